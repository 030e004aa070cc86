/*
 * Checks Twitter timelines by comparing what the screen lists against tweets computed from the
 * JSON in RssFeedTest.data(). Timelines load on their own thread, so textsWhenShown advances
 * Host's clock until the newest expected tweet appears. assertShowsInOrder then checks that each
 * expected text lies after the one before it. The second test edits the JSON of nodes 82 and 12 to
 * supply an unknown handle and a tweet address, and it expects the not-found text every time.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.node.LinkNode;
import com.dalvavan.android.node.Node;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Twitter timelines (HelperNodes.TwitterFeedNode on the Twitter Kit replacement): the Twitter
 * links of the side menu and a place's Twitter block.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

    /** The served tweets' texts of these users, newest first. */
    private static List<String> tweets(String... users) {
        // Each entry pairs a tweet id with the index of its text in texts, so sorting the pairs
        // reorders texts across all given users; e.g. ids 1003 at index 0 and 1005 at index 1 sort
        // to [1005,1], [1003,0], giving text 1 then text 0.
        List<long[]> ids = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (String user : users) {
            for (JsonElement tweet : RssFeedTest.data().getAsJsonObject("twitter").getAsJsonObject("users")
                    .getAsJsonObject(user).getAsJsonArray("tweets")) {
                ids.add(new long[]{tweet.getAsJsonObject().get("id").getAsLong(), texts.size()});
                texts.add(tweet.getAsJsonObject().get("text").getAsString());
            }
        }
        // Comparing b before a gives descending ids, and List.sort is stable, so equal ids keep
        // the order in which they were read.
        ids.sort((a, b) -> Long.compare(b[0], a[0]));
        List<String> sorted = new ArrayList<>();
        for (long[] id : ids) {
            // The index was stored as a long in the pair array, so it is narrowed back to int for
            // get.
            sorted.add(texts.get((int) id[1]));
        }
        return sorted;
    }

    /** The texts once the timeline (fetched on its own thread) has shown this text, 10 s at most. */
    static List<String> textsWhenShown(Host host, String text) {
        // Polls up to 100 times and advances 100 ms each time. If the text never appears, the loop
        // just ends and the caller's assertion fails on the returned texts.
        for (int i = 0; i < 100 && !host.textsThroughList().contains(text); i++) {
            host.advance(100);
        }
        return host.textsThroughList();
    }

    private static void assertShowsInOrder(List<String> expected, List<String> texts) {
        // at starts at -1, so the first expected text only has to be present.
        int at = -1;
        for (String text : expected) {
            // indexOf gives the first occurrence, so a text repeated earlier on screen is judged
            // by that earlier position.
            assertTrue(text + " after " + at + " in " + texts, texts.indexOf(text) > at);
            at = texts.indexOf(text);
        }
    }

    @Test
    public void theTwitterLinksListAUserAndAListTimelineAndAPlaceShowsItsTweets() {
        Host host = Host.home();
        RssFeedTest.menu(host, "Barz on Twitter");
        List<String> user = tweets("barzapp");
        assertShowsInOrder(user, textsWhenShown(host, user.get(0)));
        host.back();

        RssFeedTest.menu(host, "Local spots on Twitter");
        List<String> list = tweets("harbourgrill", "bluenotebar");
        assertShowsInOrder(list, textsWhenShown(host, list.get(0)));
        host.back();

        host.tap("Harbour Grill");
        List<String> place = tweets("harbourgrill");
        List<String> texts = textsWhenShown(host, place.get(0));
        // The place screen must also show the Twitter block's heading.
        assertTrue(texts.contains(host.app.getString(R.string.twitter)));
        assertShowsInOrder(place, texts);
    }

    @Test
    public void anUnknownHandleOrAnUnreadableTwitterAddressShowsTwitterFeedNotFound() {
        Host host = Host.home();
        String notFound = host.app.getString(R.string.twitter_feed_not_found);
        JsonObject link = Host.server.node("82");
        link.addProperty("external_url", "@nosuchbar");
        // Runs the link's selection action directly on the current activity, without going through
        // the side menu.
        new LinkNode(link.toString()).doWhenSelected(host.current()).run();
        host.settle();
        assertTrue(textsWhenShown(host, notFound).contains(notFound));
        host.tap(host.app.getString(android.R.string.ok));
        // Dismissing the dialog leads back to home, whose title is node 1's title.
        assertEquals(Host.server.node("1").get("title").getAsString(), host.current().getTitle().toString());

        // A tweet's address names no user timeline or list.
        link.addProperty("external_url", "https://twitter.com/barzapp/status/1008");
        new LinkNode(link.toString()).doWhenSelected(host.current()).run();
        host.settle();
        assertTrue(host.texts().contains(notFound));
        host.back();

        // A place whose handle is unknown says so in its Twitter block.
        JsonObject place = Host.server.node("12");
        place.addProperty("twitter_id", "nosuchbar");
        // Opens the edited place as a node screen without passing through a list.
        BaseActivity.startWithNode(host.current(), new Node(place.toString()), false);
        host.settle();
        assertTrue(textsWhenShown(host, notFound).contains(notFound));
    }
}
