/*
 * Checks EarlParser.parseOrThrow on RSS and Atom files read from the test resources under /feeds/,
 * and on input that is no feed. maxItems 0 returns every item, here all 3 of the RSS file, while 2
 * keeps the first two. A document with an html root is refused with DataFormatException, while one
 * the XML pull parser cannot read raises that parser's own XmlPullParserException.
 */
package com.evbetra.earl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.DataFormatException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class EarlParserTest {

  private static Feed parse(String name, int maxItems) throws Exception {
    // The resource path is absolute on the classpath; try-with-resources closes the stream once
    // parsing returns or throws.
    try (InputStream in = EarlParserTest.class.getResourceAsStream("/feeds/" + name)) {
      return EarlParser.parseOrThrow(in, maxItems);
    }
  }

  @Test
  public void readsRssItemsWithEnclosureAndMediaImages() throws Exception {
    Feed feed = parse("rss.xml", 0);
    assertEquals("Town news", feed.getTitle());
    List<Item> items = feed.getItems();
    assertEquals(3, items.size());
    assertEquals("Market opens", items.get(0).getTitle());
    assertEquals("http://localhost/news/1", items.get(0).getLink());
    // The description keeps its HTML tags as text.
    assertEquals("<p>The <b>market</b> opens today.</p>", items.get(0).getDescription());
    assertEquals("http://localhost/img/1.png", items.get(0).getImageLink());
    assertEquals("http://localhost/img/2.jpg", items.get(1).getImageLink());
    // The third item has no image, so its link is null.
    assertNull(items.get(2).getImageLink());
  }

  @Test
  public void readsAtomEntries() throws Exception {
    Feed feed = parse("atom.xml", 0);
    assertEquals("Club blog", feed.getTitle());
    Item first = feed.getItems().get(0);
    assertEquals("http://localhost/blog/1", first.getLink());
    assertEquals("First game on Sunday.", first.getDescription());
    assertEquals("http://localhost/img/a.jpg", first.getImageLink());
    Item second = feed.getItems().get(1);
    assertEquals("New coach", second.getTitle());
    assertEquals("Welcome to the new coach.", second.getDescription());
    assertEquals("http://localhost/img/b.jpg", second.getImageLink());
  }

  @Test
  public void maxItemsLimitsTheItems() throws Exception {
    List<Item> items = parse("rss.xml", 2).getItems();
    assertEquals(2, items.size());
    assertEquals("Band plays", items.get(1).getTitle());
  }

  @Test(expected = DataFormatException.class)
  public void aDocumentThatIsNoFeedIsRefused() throws Exception {
    EarlParser.parseOrThrow(new ByteArrayInputStream("<html><body/></html>".getBytes("UTF-8")), 0);
  }

  @Test
  public void anHtmlDoctypePassesTheParsersOwnMessage() throws Exception {
    try {
      EarlParser.parseOrThrow(new ByteArrayInputStream("<!DOCTYPE html PUBLIC><html/>".getBytes("UTF-8")), 0);
    } catch (XmlPullParserException e) {
      assertEquals(true, e.getMessage().contains("Expected a quoted string (position:DOCDECL"));
      // Returning here passes; falling through to the throw below fails the test when no parse
      // error came.
      return;
    }
    throw new AssertionError("no parse error");
  }
}
