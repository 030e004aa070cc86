/*
 * Parses an RSS 2.0, RDF or Atom document in a single pass with a pull parser. Every reader starts
 * on an element's start tag and leaves the parser on that element's end tag. nextChild walks the
 * children, readText reads text, and skip moves past elements that are not used. readContainer
 * descends through rss, RDF or channel, while readItem fills each Item. Media RSS children go to a
 * separate builder, whose result fills the image link only when no enclosure image was found.
 */
package com.evbetra.earl;

import android.support.annotation.NonNull;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an RSS 2.0, RSS 1.0 (RDF) or Atom document into a Feed. The platform parser's
 * exceptions pass through unchanged, so callers can act on its messages.
 */
public class EarlParser {
  /**
   * Children in this namespace are handed to the media builder instead of the plain tag switch.
   */
  private static final String MEDIA_NAMESPACE = "http://search.yahoo.com/mrss/";

  /**
   * Parses at most maxItems items, or all of them when maxItems is 0.
   */
  public static @NonNull Feed parseOrThrow(InputStream in, int maxItems)
      throws XmlPullParserException, IOException, DataFormatException {
    XmlPullParser parser = Xml.newPullParser();
    // Namespace processing makes getName return local names such as "RDF", and lets getNamespace
    // pick out Media RSS tags.
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
    parser.setInput(in, null);
    // Moves to the root start tag, passing the prolog and comments.
    parser.nextTag();
    String root = parser.getName();
    if (!"rss".equals(root) && !"feed".equals(root) && !"RDF".equals(root)) {
      throw new DataFormatException("Not an RSS or Atom feed: <" + root + ">");
    }
    List<Item> items = new ArrayList<>();
    // The root is read as a container, so an RSS channel nested inside rss is reached by
    // recursion.
    String title = readContainer(parser, items, maxItems);
    return new Feed(title, items);
  }

  /**
   * Reads the children of rss, RDF, channel or feed, collecting the items, and returns the title.
   */
  private static String readContainer(XmlPullParser parser, List<Item> items, int maxItems)
      throws XmlPullParserException, IOException {
    String title = null;
    while (nextChild(parser)) {
      String name = parser.getName();
      if ("channel".equals(name)) {
        // Items from the channel go into the same list. The first title found, whether the root's
        // or the channel's, is kept.
        String channelTitle = readContainer(parser, items, maxItems);
        title = title == null ? channelTitle : title;
      } else if ("title".equals(name) && title == null) {
        title = readText(parser);
      } else if (("item".equals(name) || "entry".equals(name)) && (maxItems <= 0 || items.size() < maxItems)) {
        items.add(readItem(parser));
      } else {
        skip(parser);
      }
    }
    return title;
  }

  private static Item readItem(XmlPullParser parser) throws XmlPullParserException, IOException {
    Item item = new Item();
    MediaItem.MediaItemBuilder media = new MediaItem.MediaItemBuilder();
    while (nextChild(parser)) {
      if (MEDIA_NAMESPACE.equals(parser.getNamespace())) {
        if (!media.parseTag(parser)) {
          skip(parser);
        }
        continue;
      }
      // Attributes are read here, before the switch, because readText moves the parser off the
      // start tag where they can be read.
      String href = parser.getAttributeValue(null, "href");
      String type = parser.getAttributeValue(null, "type");
      switch (parser.getName()) {
        case "title":
          item.title = readText(parser);
          break;
        case "description":
        case "summary":
          item.description = readText(parser);
          break;
        case "content":
          // Content fills the description only when no description or summary came first. A later
          // description or summary still replaces it.
          item.description = item.description == null ? readText(parser) : item.description;
          skip(parser);
          break;
        case "link":
          // A link without href is an RSS text link. With href it is an Atom link whose rel
          // decides its use.
          if (href == null) {
            item.link = readText(parser);
          } else {
            String rel = parser.getAttributeValue(null, "rel");
            if ("enclosure".equals(rel)) {
              item.imageLink = imageLink(item.imageLink, href, type);
            } else if ((rel == null || "alternate".equals(rel)) && item.link == null) {
              item.link = href;
            }
          }
          // After readText the parser is already on the end tag, so this skip does nothing.
          skip(parser);
          break;
        case "enclosure":
          item.imageLink = imageLink(item.imageLink, parser.getAttributeValue(null, "url"), type);
          skip(parser);
          break;
        default:
          skip(parser);
      }
    }
    // Media thumbnails or content are used only when no image enclosure was found.
    if (item.imageLink == null) {
      item.imageLink = mediaImage(media.build());
    }
    return item;
  }

  private static String imageLink(String current, String url, String type) {
    // Keeps the first image found. An enclosure of type "audio/mpeg", or one with no type, leaves
    // current unchanged.
    return current == null && type != null && type.startsWith("image/") ? url : current;
  }

  /**
   * Searches in this order: the first group thumbnail, then the item's thumbnail, then every
   * content (the item's own, then each group's) in turn for its thumbnail or its image URL.
   */
  private static String mediaImage(MediaItem media) {
    List<MediaContent> contents = new ArrayList<>(media.contents);
    for (MediaGroup group : media.groups) {
      if (group.thumbnailUrl != null) {
        return group.thumbnailUrl;
      }
      contents.addAll(group.contents);
    }
    if (media.thumbnailUrl != null) {
      return media.thumbnailUrl;
    }
    for (MediaContent content : contents) {
      if (content.thumbnailUrl != null) {
        return content.thumbnailUrl;
      }
      if (content.isImage()) {
        return content.url;
      }
    }
    return null;
  }

  /**
   * Moves to the next child start tag of the current element and returns true, or to the
   * element's end tag and returns false.
   */
  static boolean nextChild(XmlPullParser parser) throws XmlPullParserException, IOException {
    int event;
    // Text and other events between tags are passed over until a start tag or the enclosing end
    // tag is reached.
    while ((event = parser.next()) != XmlPullParser.END_TAG) {
      if (event == XmlPullParser.START_TAG) {
        return true;
      }
      if (event == XmlPullParser.END_DOCUMENT) {
        throw new XmlPullParserException("Unexpected end of document");
      }
    }
    return false;
  }

  /**
   * Returns the trimmed text within the current element and moves to its end tag.
   */
  static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
    StringBuilder text = new StringBuilder();
    // Counts nested tags, so text inside child elements is joined. For <title>a<b>c</b></title>
    // the result is "ac".
    for (int depth = 1; depth > 0; ) {
      switch (parser.next()) {
        case XmlPullParser.TEXT:
          text.append(parser.getText());
          break;
        case XmlPullParser.START_TAG:
          depth++;
          break;
        case XmlPullParser.END_TAG:
          depth--;
          break;
        case XmlPullParser.END_DOCUMENT:
          throw new XmlPullParserException("Unexpected end of document");
      }
    }
    return text.toString().trim();
  }

  /**
   * Moves past the end tag of the current element; does nothing when already on an end tag.
   */
  static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
    // On a start tag, reads to the matching end tag and throws the text away.
    if (parser.getEventType() == XmlPullParser.START_TAG) {
      readText(parser);
    }
  }
}
