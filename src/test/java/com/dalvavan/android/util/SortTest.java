/*
 * Runs Sort.sort on lists of nodes built from key/value pairs and compares the titles in the
 * result, where headers such as "Featured", "Happening today", "Happening later" and "Past" appear
 * as entries between the nodes. Times are made relative to the current clock, so the cases hold on
 * any day. The distance test also sets the last known user location through TriggeringService,
 * which changes the order Sort gives.
 */
package com.dalvavan.android.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;

import com.dalvavan.android.Host;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.service.TriggeringService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * The orders a category's list is put in (util/Sort.java), with the date headers.
 */
@RunWith(RobolectricTestRunner.class)
public class SortTest {

    /**
     * Milliseconds in an hour and a day; hours() takes its offsets in these units.
     */
    private static final long HOUR = 3600 * 1000L, DAY = 24 * HOUR;
    private Context context;

    @Before
    public void setUp() {
        // Unlike the other tests, the context comes from Host.start().
        context = Host.start().app;
    }

    /** A node from key/value pairs; "from"/"to" are hours from now, written in GMT as the server does. */
    private static Node node(String title, String... pairs) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("title", title);
        data.put("type", "page");
        // Pairs are read two at a time as key then value, and a later pair replaces an earlier
        // key, so a "type" pair overrides "page".
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return new Node(data);
    }

    private static String hours(long from, long to) {
        // Example: hours(-HOUR, HOUR) gives a span from one hour before the current time to one
        // hour after, as two timestamps joined by " to ".
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        long now = System.currentTimeMillis();
        return gmt.format(new Date(now + from)) + " to " + gmt.format(new Date(now + to));
    }

    private ArrayList<Node> sorted(Sort.SORT_ORDER order, boolean sticky, Node... nodes) {
        // Copied into an ArrayList because Sort.sort works on the list it is given and inserts
        // header entries into it.
        ArrayList<Node> list = new ArrayList<>(Arrays.asList(nodes));
        Sort.sort(context, list, order, sticky);
        return list;
    }

    @Test
    public void dateGroupsUnderFeaturedTodayLaterAndPastHeadersEachByStart() {
        Node undated = node("undated");
        Node sticky = node("sticky", "time", hours(3 * DAY, 3 * DAY + HOUR), "sticky", "1");
        Node now = node("now", "time", hours(-HOUR, HOUR));
        Node later = node("later", "time", hours(2 * DAY, 2 * DAY + HOUR));
        Node past = node("past", "time", hours(-3 * DAY, -3 * DAY + HOUR));
        Node earlier = node("earlier", "time", hours(-5 * DAY, -5 * DAY + HOUR));
        // With sticky on, the node marked "sticky" joins the undated one under Featured though it
        // starts in three days; past nodes run oldest first, earlier at minus five days before
        // past at minus three.
        assertEquals("[Featured, undated, sticky, Happening today, now, Happening later, later, Past, earlier, past]",
                sorted(Sort.SORT_ORDER.DATE, true, undated, sticky, now, past, later, earlier).toString());
        // With sticky off, the sticky node is sorted by its start, three days out, after later at
        // two days; the undated node still heads the list under Featured.
        assertEquals("[Featured, undated, Happening later, later, sticky]",
                sorted(Sort.SORT_ORDER.DATE, false, sticky, later, undated).toString());
    }

    @Test
    public void alphabeticalIsByTitleThenSubtitleAndAuthoredNewestFirst() {
        // apple before Banana shows titles compare without case; the two Bananas are then ordered
        // by subtitle, "a" before "b". No headers are added.
        assertEquals("[apple, Banana, banana, cherry]", sorted(Sort.SORT_ORDER.ALPHABETICAL, true, node("cherry"),
                node("banana", "subtitle", "b"), node("Banana", "subtitle", "a"), node("apple")).toString());
        // Newest post_date first, and a node without one last.
        assertEquals("[new, old, none]", sorted(Sort.SORT_ORDER.AUTHORED, true, node("none"),
                node("old", "post_date", "2026-01-01T10:00:00"), node("new", "post_date", "2026-03-01T10:00:00")).toString());
    }

    @Test
    public void distanceOrdersNearestFirstAndUnlocatedLastOrLeavesTheOrderWithoutALocation() {
        Node far = node("far", "latitude", "9.99", "longitude", "-84.2");
        Node near = node("near", "latitude", "9.9352", "longitude", "-84.0753");
        Node nowhere = node("nowhere");
        // With no user location known yet, the input order is kept.
        assertEquals("[nowhere, far, near]", sorted(Sort.SORT_ORDER.DISTANCE, true, nowhere, far, near).toString());
        Location here = new Location("test");
        here.setLatitude(9.935);
        here.setLongitude(-84.075);
        TriggeringService.setLastKnownUserLocation(here);
        assertEquals("[near, far, nowhere]", sorted(Sort.SORT_ORDER.DISTANCE, true, nowhere, far, near).toString());
    }

    @Test
    public void manyPastNodesWithoutAStartSortAfterTheDatedOnes() {
        ArrayList<Node> list = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            // Even indices get a weekly "mo|we" time with no start date; odd ones a one-hour span
            // 3 to 33 days ago, giving 16 of each.
            list.add(i % 2 == 0 ? node("weekly", "time", "mo|we") : node("dated", "time", hours(-(i + 2) * DAY, -(i + 2) * DAY + HOUR)));
        }
        Sort.sort(context, list, Sort.SORT_ORDER.DATE, true);
        // The asserts expect the dated group, behind one header, to fill indices 0 to 16 and the
        // weekly nodes to start at 17.
        assertEquals("dated", list.get(16).toString());
        assertEquals("weekly", list.get(17).toString());
    }

    @Test
    public void schedulesAndScoresShowTheirGamesUnderOneHeaderEach() {
        Node playing = node("playing", "type", "game", "time", hours(-HOUR, HOUR));
        Node coming = node("coming", "type", "game", "time", hours(2 * DAY, 2 * DAY + HOUR));
        // SCHEDULES keeps only the game still to come; SCORES keeps only the one under way, each
        // under its single header.
        assertEquals("[Happening later, coming]", sorted(Sort.SORT_ORDER.SCHEDULES, true, playing, coming).toString());
        assertEquals("[Happening today, playing]", sorted(Sort.SORT_ORDER.SCORES, true, playing, coming).toString());
    }
}
