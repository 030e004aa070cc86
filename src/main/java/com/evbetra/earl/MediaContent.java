package com.evbetra.earl;

import android.support.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A media:content element: the media's URL, MIME type and medium, with its common media fields.
 */
public class MediaContent extends MediaCommon {
  public final @Nullable String url;
  public final @Nullable String type;
  public final @Nullable String medium;

  MediaContent(String url, String type, String medium, MediaCommon common) {
    super(common);
    this.url = url;
    this.type = type;
    this.medium = medium;
  }

  /**
   * Is this content an image, by its medium or its MIME type?
   */
  boolean isImage() {
    // For example, medium "image" counts whatever its type, and so does type "image/png" with no
    // medium.
    return "image".equals(medium) || (type != null && type.startsWith("image/"));
  }

  static MediaContent read(XmlPullParser parser) throws XmlPullParserException, IOException {
    // Attributes are read on the start tag, before nextChild moves into the children.
    String url = parser.getAttributeValue(null, "url");
    String type = parser.getAttributeValue(null, "type");
    String medium = parser.getAttributeValue(null, "medium");
    MediaCommonBuilder builder = new MediaCommonBuilder();
    // Children that are not common media tags are consumed and dropped.
    while (EarlParser.nextChild(parser)) {
      if (!builder.parseTag(parser)) {
        EarlParser.skip(parser);
      }
    }
    return new MediaContent(url, type, medium, builder.build());
  }
}
