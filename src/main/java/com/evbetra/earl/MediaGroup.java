/*
 * Reads a media:group element into its list of contents and its shared title, description and
 * thumbnail. Each content child is parsed by MediaContent.read, other children go to the common
 * builder, and unknown ones are skipped.
 */
package com.evbetra.earl;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A media:group element: the contents it groups, with its common media fields.
 */
public class MediaGroup extends MediaCommon {
  public final @NonNull List<MediaContent> contents;

  MediaGroup(@NonNull List<MediaContent> contents, MediaCommon common) {
    super(common);
    this.contents = contents;
  }

  static MediaGroup read(XmlPullParser parser) throws XmlPullParserException, IOException {
    // Contents keep their document order, which is the order mediaImage searches them in.
    List<MediaContent> contents = new LinkedList<>();
    MediaCommonBuilder builder = new MediaCommonBuilder();
    while (EarlParser.nextChild(parser)) {
      // A content child is read in full here, so it never reaches the builder.
      if ("content".equals(parser.getName())) {
        contents.add(MediaContent.read(parser));
      } else if (!builder.parseTag(parser)) {
        EarlParser.skip(parser);
      }
    }
    return new MediaGroup(contents, builder.build());
  }
}
