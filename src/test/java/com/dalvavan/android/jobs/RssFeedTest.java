/*
 * Robolectric tests of the side menu's RSS links. Opening a feed lists its items, and tapping an
 * item either shows its body in a WebView or loads its link, depending on the RSS_BODY config.
 * Expected items are read from the data.json resource next to CmsServer, with {base} replaced by
 * Host.base. The last test runs its own loopback HttpServer, which answers every path with an HTML
 * page and a Location header and counts hits per path, to show that one redirect is followed and
 * no more.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.node.HelperNodes;
import com.dalvavan.android.node.LinkNode;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Prefs;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import barz.server.CmsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The RSS links of the side menu (LinkNode.FeedDownloader, com.evbetra.earl, HelperNodes.RssItemNode).
 */
@RunWith(RobolectricTestRunner.class)
public class RssFeedTest {

    /** Opens the side menu and taps the item with this title. */
    static void menu(Host host, String title) {
        ((DrawerLayout) host.current().findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        // Settling after opening the drawer lets its items be laid out before one is tapped.
        host.settle();
        host.tap(title);
    }

    /**
     * Searches depth-first for the first WebView under view, and returns null when there is none.
     */
    static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The stand-in server's data file, with {base} filled in. */
    static JsonObject data() {
        try (InputStream in = CmsServer.class.getResourceAsStream("data.json")) {
            // The \A delimiter makes next() return the whole stream as one token.
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replace("{base}", Host.base);
            return new JsonParser().parse(text).getAsJsonObject();
        } catch (IOException e) {
            // An IOException here comes from closing the stream; it is rethrown unchecked so
            // callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static JsonArray rssItems() {
        return data().getAsJsonObject("rss").getAsJsonArray("items");
    }

    private static JsonObject item(int i) {
        return rssItems().get(i).getAsJsonObject();
    }

    @Test
    public void theFeedListsItsItemsAndATapOpensTheBodyOrTheLinkAsRssBodySays() {
        Host host = Host.home();
        menu(host, "Barz News");
        List<String> texts = host.texts();
        // Every item title in the data file must appear in the list.
        for (JsonElement item : rssItems()) {
            assertTrue(texts.toString(), texts.contains(item.getAsJsonObject().get("title").getAsString()));
        }
        JsonObject second = item(1);
        host.tap(second.get("title").getAsString());
        assertTrue(host.texts().contains(second.get("title").getAsString()));
        // With RSS_BODY left at its default, the item's description is loaded into the WebView as
        // HTML.
        assertEquals(second.get("description").getAsString(),
                shadowOf(webView(host.current().getWindow().getDecorView())).getLastLoadDataWithBaseURL().data);
        host.back();

        // Setting RSS_BODY to 0 makes the item open its link instead.
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.RSS_BODY.beNm(), "0");
        host.tap(second.get("title").getAsString());
        // Gives the link a moment to load before the WebView is checked.
        host.advance(100);
        assertEquals(second.get("link").getAsString(), shadowOf(webView(host.current().getWindow().getDecorView())).getLastLoadedUrl());
    }

    @Test
    public void anItemWithNeitherBodyNorLinkSaysSoAndOneWithOnlyABodyShowsItInTheApp() {
        Host host = Host.home();
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.RSS_BODY.beNm(), "0");
        HelperNodes.RssItemNode empty = new HelperNodes.RssItemNode();
        empty.setValue(NodeKeys.NODE_KEY.TITLE, "Empty");
        // doWhenSelected returns a Runnable, and running it performs the selection.
        empty.doWhenSelected(host.current()).run();
        host.settle();
        assertTrue(host.texts().contains(host.app.getString(R.string.rss_no_body_or_url)));
        host.tap(host.app.getString(android.R.string.ok));

        HelperNodes.RssItemNode bodyOnly = new HelperNodes.RssItemNode();
        bodyOnly.setValue(NodeKeys.NODE_KEY.TITLE, "Body only");
        // With RSS_BODY at 0 but no link, the body is still shown in the app.
        bodyOnly.setValue(NodeKeys.NODE_KEY.BODY, "<p>Only a body.</p>");
        bodyOnly.doWhenSelected(host.current()).run();
        host.settle();
        assertEquals("<p>Only a body.</p>", shadowOf(webView(host.current().getWindow().getDecorView())).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aFeedThatAnswersWithAnHtmlPageIsReadAtItsRedirectOnceOnly() throws Exception {
        Host host = Host.home();
        // This feed answers with HTML and is read at its redirect.
        menu(host, "Barz News (moved feed)");
        assertTrue(host.texts().contains(item(0).get("title").getAsString()));
        host.back();

        // A page that sends to a page that sends on again: the second redirect is not followed.
        final Map<String, Integer> hits = new ConcurrentHashMap<>();
        // Port 0 lets the system pick a free port on the loopback address.
        final HttpServer pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final String base = "http://localhost:" + pages.getAddress().getPort();
        pages.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            // Each response names its own path plus an x as the next location, so /feed points to
            // /feedx and /feedx points to /feedxx.
            ex.getResponseHeaders().set("Location", base + path + "x");
            byte[] body = "<!DOCTYPE html PUBLIC>\n<html/>".getBytes("UTF-8");
            // Status 200 with an HTML body; the redirect exists only in the Location header.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        pages.start();
        try {
            // Node 89's data with external_url pointed at this server's feed path.
            JsonObject link = Host.server.node("89");
            link.addProperty("external_url", base + "/feed");
            new LinkNode(link.toString()).doWhenSelected(host.current()).run();
            host.settle();
        } finally {
            // Stops the server even if the selection throws.
            pages.stop(0);
        }
        // The redirect from /feed was followed once, and the one from /feedx was not.
        assertEquals(1, (int) hits.get("/feedx"));
        assertEquals(null, hits.get("/feedxx"));
        assertTrue(host.texts().contains(host.app.getString(R.string.sort_no_items_found)));
    }
}
