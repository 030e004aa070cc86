/*
 * Tests a node's detail screen: the texts it shows, and the intent each button, options-menu item
 * and map option sends. menu() selects an options item by title, and sent() reads the newest
 * intent recorded as leaving the app, unwrapping a chooser. texts() collects visible text depth
 * first from a detail view built off-screen with getDetailView. The first two tests open nodes
 * from home. The last two build nodes with AdsTest.pageNode to cover opening hours, a bare node
 * and an event with only an end time.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.node.Node;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 1: a node's detail screen, reached from home, and the intent each of its buttons sends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NodeDetailTest {

    /** Picks the options-menu item with this title, as a tap on it does. */
    static void menu(Host host, String title) {
        // Reads the menu Robolectric recorded for the activity. The first item with a matching
        // title is selected as a tap would, and a missing title fails the test.
        Menu menu = shadowOf(host.current()).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                host.current().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                host.settle();
                return;
            }
        }
        throw new AssertionError(title + " is not in the menu");
    }

    /** The last intent sent to another app, unwrapped from its chooser. */
    static Intent sent(Host host) {
        Intent intent = host.external.get(host.external.size() - 1);
        // A chooser wraps the real intent in EXTRA_INTENT, which is returned in its place. Any
        // other intent is returned as sent.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    private static void tap(Host host, int id) {
        host.tap(host.current().findViewById(id));
    }

    @Test
    public void aPlaceFromHomeShowsItsPartsAndEachButtonSendsItsIntent() {
        Host host = Host.home();
        host.tap("Harbour Grill");
        BaseActivity detail = (BaseActivity) host.current();
        assertEquals("Harbour Grill", detail.getTitle().toString());
        List<String> texts = host.screen("place-detail");
        // Each string must equal one whole text on screen. The hours entry joins its two ranges
        // with a newline.
        for (String shown : new String[]{"Seafood by the water", "12 Harbour Road, San José", "Price", "$$ (mains from $12)",
                "Opening hours", "10:00 AM - 3:00 PM\n5:30 PM - 11:30 PM", "Social", "Happy hour today from 5 to 7.", "Blue Note Bar"}) {
            assertTrue(shown + " not in " + texts, texts.contains(shown));
        }
        assertEquals(View.VISIBLE, detail.findViewById(R.id.favoriteframelayout).getVisibility());

        tap(host, R.id.node_base_action_button_call);
        // The call button sends ACTION_DIAL with a tel: URI, which opens the dialer rather than
        // placing the call.
        assertEquals(Intent.ACTION_DIAL, sent(host).getAction());
        assertEquals("tel:+50622221010", sent(host).getDataString());
        tap(host, R.id.node_base_action_button_email);
        // The email button's data is checked by its scheme-specific part, the address after the
        // scheme.
        assertEquals("hello@harbourgrill.example", sent(host).getData().getSchemeSpecificPart());
        tap(host, R.id.twitter_button);
        assertEquals("https://twitter.com/harbourgrill", sent(host).getDataString());
        tap(host, R.id.facebook_button);
        // This button opens the page inside the app, in an activity given the URL as
        // activityurltodisplay. Back returns to the detail screen.
        assertEquals("https://www.facebook.com/harbourgrill", host.current().getIntent().getStringExtra("activityurltodisplay"));
        host.back();
        menu(host, host.app.getString(R.string.share));
        // Shared text is the title, " - ", then the page URL.
        assertEquals("Harbour Grill - " + Host.base + "/pages/harbour-grill.html", sent(host).getStringExtra(Intent.EXTRA_TEXT));

        // Tapping the address offers map options. Show route sends a navigation URI with the
        // node's coordinates.
        host.tap("12 Harbour Road, San José");
        host.tap(host.app.getString(R.string.map_options_show_route));
        assertEquals("google.navigation:q=9.9325,-84.0796", sent(host).getDataString());
        host.tap("12 Harbour Road, San José");
        host.tap(host.app.getString(R.string.map_options_show_in_map));
        // Show in map opens a new activity with the show-in-map extra set and a map view.
        assertTrue(host.current() != detail && host.current().getIntent().getBooleanExtra("activityshowinmapviewfromstartextra", false));
        assertTrue(host.current().findViewById(R.id.map_view) != null);
        host.back();

        tap(host, R.id.node_base_action_button_web);
        // The web button also opens its page inside the app.
        assertEquals(Host.base + "/pages/harbour-grill.html", host.current().getIntent().getStringExtra("activityurltodisplay"));
    }

    @Test
    public void anEventsCalendarButtonAndMenuItemInsertItsTimesAndAPlacesMediaPlay() {
        Host host = Host.home();
        host.tap("Jazz Night at Blue Note");
        assertTrue(host.screen("event-detail").contains(host.app.getString(R.string.node_base_time)));
        tap(host, R.id.node_base_action_button_calendar);
        Intent insert = sent(host);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Jazz Night at Blue Note", insert.getStringExtra(CalendarContract.Events.TITLE));
        long begin = insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        // The end time minus the begin time must be 3 h, that is 10,800,000 ms.
        assertEquals(3 * 3600 * 1000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - begin);
        // The menu item sends the same begin time as the button.
        menu(host, host.app.getString(R.string.add_to_calendar_menu));
        assertEquals(begin, sent(host).getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // An event with a start and no end inserts its start alone.
        BaseActivity.startWithNodeId(host.app, 23, false, false);
        host.settle();
        tap(host, R.id.node_base_action_button_calendar);
        assertTrue(sent(host).getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) > 0 && !sent(host).hasExtra(CalendarContract.EXTRA_EVENT_END_TIME));

        BaseActivity.startWithNodeId(host.app, 12, false, false);
        host.settle();
        host.tap(host.app.getString(R.string.node_base_audio_play_text));
        assertEquals("audio/*", sent(host).getType());
        assertTrue(sent(host).getDataString().endsWith("/old-town-brewery-tour.mp3"));
        tap(host, R.id.thumbnailwrapper);
        assertTrue(sent(host).getDataString().endsWith("/old-town-brewery.mp4"));
        tap(host, R.id.instagram_button);
        assertEquals("http://instagram.com/_u/oldtownbrewery", sent(host).getDataString());
        tap(host, R.id.yelp_button);
        assertEquals("https://www.yelp.com/biz/old-town-brewery-san-jose", sent(host).getDataString());
    }

    @Test
    public void openingHoursReadMidnightAndNoonAndABadDayAsClosedAndABareNodeHasNoButtonsOrMap() {
        Host host = Host.home();
        // Monday runs 0:05 to 12:00, shown as 12:05 AM - 12:00 PM, so hour 0 reads as 12 AM and
        // hour 12 as PM. Tuesday has only a start hour and reads as closed.
        Node node = AdsTest.pageNode("nid", "900", "title", "Night Owl", "has_opening_hours", "1",
                "opening_hours", "{\"mo\":[{\"start_hours_hour\":0,\"start_hours_minute\":5,\"end_hours_hour\":12,\"end_hours_minute\":0}],"
                + "\"tu\":[{\"start_hours_hour\":9}]}");
        LinearLayout parent = new LinearLayout(host.current());
        node.getDetailView(host.current(), null, parent, null);
        List<String> texts = texts(parent, new ArrayList<String>());
        // In depth-first order each day label comes just before its hours text, so indexOf minus
        // one finds Monday's label.
        assertEquals(host.app.getString(R.string.node_base_day_of_week_mo), texts.get(texts.indexOf("12:05 AM - 12:00 PM") - 1));
        assertEquals(host.app.getString(R.string.node_base_closed), texts.get(texts.indexOf(host.app.getString(R.string.node_base_day_of_week_tu)) + 1));
        // A node without contact data gets no call button, and its static map is GONE.
        assertNull(parent.findViewById(R.id.node_base_action_button_call));
        assertEquals(View.GONE, parent.findViewById(R.id.node_base_static_map_map).getVisibility());
    }

    @Test
    public void anEventWithAnEndButNoStartShowsItsDetailAndInsertsNoBeginTime() {
        Host host = Host.home();
        // An event with one_time_end only. The calendar button's tag holds the Runnable its tap
        // runs, and the test runs it directly.
        Node node = AdsTest.pageNode("nid", "901", "title", "Closing Party", "one_time_end", "2026-05-01T23:00:00");
        LinearLayout parent = new LinearLayout(host.current());
        node.getDetailView(host.current(), null, parent, null);
        ((Runnable) parent.findViewById(R.id.node_base_action_button_calendar).getTag()).run();
        host.settle();
        assertEquals("Closing Party", sent(host).getStringExtra(CalendarContract.Events.TITLE));
        // The insert carries the title but no begin time.
        assertFalse(sent(host).hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME));
    }

    /**
     * Only a TextView's own visibility is checked, so children of a hidden group are still
     * visited.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }
}
