/*
 * Collects the title, description and thumbnail shared by Media RSS items, groups and contents
 * while their children are read. The caller offers each child tag to parseTag and skips the tag
 * itself on false. build then makes the immutable MediaCommon.
 */
package com.evbetra.earl;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class MediaCommonBuilder {
  private String title;
  private String description;
  private String thumbnailUrl;

  /**
   * Returns true when the tag was consumed, up to and including its end tag.
   */
  boolean parseTag(XmlPullParser parser) throws XmlPullParserException, IOException {
    switch (parser.getName()) {
      case "title":
        title = EarlParser.readText(parser);
        return true;
      case "description":
        description = EarlParser.readText(parser);
        return true;
      case "thumbnail":
        // Only the first thumbnail is kept, so a later one does not replace it.
        if (thumbnailUrl == null) {
          thumbnailUrl = parser.getAttributeValue(null, "url");
        }
        EarlParser.skip(parser);
        return true;
      default:
        // The parser stays on the start tag, and the caller must skip it.
        return false;
    }
  }

  MediaCommon build() {
    return new MediaCommon(title, description, thumbnailUrl);
  }
}
