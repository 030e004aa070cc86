/*
 * Holds one parsed media item: its nested groups, its content entries, and the shared fields from
 * MediaCommon. During parsing the builder is fed one XML tag at a time, and build then produces
 * the item with read-only lists.
 */
package com.evbetra.earl;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaItem extends MediaCommon {
  private static final String TAG = "Earl." + MediaItem.class.getSimpleName();

  public final @NonNull List<MediaGroup> groups;
  public final @NonNull List<MediaContent> contents;

  public MediaItem(@NonNull List<MediaGroup> groups, @NonNull List<MediaContent> contents,
                   @NonNull MediaCommon common) {
    super(common);
    // These are read-only views over the given lists, not copies, so the builder's lists still
    // back them.
    this.groups = Collections.unmodifiableList(groups);
    this.contents = Collections.unmodifiableList(contents);
  }

  static class MediaItemBuilder {
    private final List<MediaGroup> groups = new LinkedList<>();
    private final List<MediaContent> contents = new LinkedList<>();
    private final MediaCommonBuilder builder = new MediaCommonBuilder();

    /**
     * Handles group and content tags itself and returns true for them; any other tag goes to the
     * common builder, whose answer is returned.
     */
    boolean parseTag(XmlPullParser parser) throws XmlPullParserException, IOException {
      switch (parser.getName()) {
        case "group": {
          groups.add(MediaGroup.read(parser));
          break;
        }
        case "content": {
          contents.add(MediaContent.read(parser));
          break;
        }
        default: {
          return builder.parseTag(parser);
        }
      }
      return true;
    }

    MediaItem build() {
      return new MediaItem(groups, contents, builder.build());
    }
  }

}
