/*
 * Checks what reaches FirebaseAnalytics' recorded event list: the impressions and screens logged
 * while browsing home, a feed, one of its articles and another feed, and the names and labels
 * Analytics.logEvent and logScreen use, including that nothing is logged once analytics is off.
 * Each test reads the list's size before acting and looks only at events after it, so events from
 * earlier steps or tests do not count.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvavan.android.Host;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.analytics.Analytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * What the jobs log reaches the analytics stand-in through Analytics and FirebaseAnalyticsProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** The events logged since the first "from" events, as "name: label". */
    private static List<String> events(int from) {
        List<String> events = new ArrayList<>();
        List<FirebaseAnalytics.Event> all = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getEvents();
        // Each entry is the event name and its label param; an event without a label reads as
        // "name: null".
        for (FirebaseAnalytics.Event event : all.subList(from, all.size())) {
            events.add(event.name + ": " + event.params.getString("label"));
        }
        return events;
    }

    private static int logged() {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getEvents().size();
    }

    @Test
    public void theFeedsAndTheWeatherLogTheirImpressionsAndScreens() {
        int from = logged();
        Host host = Host.home();
        String weather = Host.server.node("86").get("title").getAsString();
        WeatherTest.listTexts(host);
        assertTrue(events(from).contains("Impression:  - " + weather + " (weather link node)"));

        from = logged();
        RssFeedTest.menu(host, "Barz News");
        String item = RssFeedTest.data().getAsJsonObject("rss").getAsJsonArray("items").get(0).getAsJsonObject().get("title").getAsString();
        host.tap(item);
        // Two backs leave the article and then the feed, so the Twitter feed is opened from the
        // menu again.
        host.back();
        host.back();
        RssFeedTest.menu(host, "Barz on Twitter");
        List<String> events = events(from);
        assertTrue(events.toString(), events.contains("screen: 81 - Barz News"));
        assertTrue(events.toString(), events.contains("screen: RSS article: " + item));
        assertTrue(events.toString(), events.contains("screen: 82 - Barz on Twitter"));
    }

    @Test
    public void anEventIsLoggedUnderItsOwnNameAndNothingWhenAnalyticsIsOff() {
        Host host = Host.start();
        int from = logged();
        Analytics.logEvent(host.app, Analytics.EVENTS.SHOW_MAP, "10 - Harbour Grill");
        Analytics.logScreen(host.app, "10 - Harbour Grill");
        // SHOW_MAP is logged under the name showmap and logScreen under screen, each with the
        // given text as label.
        assertEquals("[showmap: 10 - Harbour Grill, screen: 10 - Harbour Grill]", events(from).toString());

        // With ENABLE_ANALYTICS false none of the four calls below, empty labels included, may add
        // an event: the count stays at the two logged before.
        Prefs.setPref(Prefs.KEYS.ENABLE_ANALYTICS, false, true);
        Analytics.logEvent(host.app, Analytics.EVENTS.SHOW_MAP, "10 - Harbour Grill");
        Analytics.logScreen(host.app, "10 - Harbour Grill");
        Analytics.logEvent(host.app, Analytics.EVENTS.SEARCH, "");
        Analytics.logScreen(host.app, "");
        assertEquals(from + 2, logged());
    }
}
