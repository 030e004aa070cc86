/*
 * Robolectric tests that drive the app through Host: they open category lists, read their texts
 * down the whole list, change the sort from the options menu, and check text order, which texts
 * share a list row, the empty-category dialog, a refetch by local id, and how
 * CategoryFragment.setupItemsAsGrid groups cells into rows. The helpers build on each other.
 * assertInOrder checks the order of collected texts. rowOf climbs from a view to its list row.
 * sameRow scrolls until two texts show and compares their rows. sortBy opens the sort menu and
 * taps a sort name.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.view.View;
import android.widget.ListView;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.fragment.CategoryFragment;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.service.DataFetchService;
import com.dalvavan.android.service.TriggeringService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Job 2: a category's list, its pages, its sorts and its cells.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryListTest {

    /**
     * Each expected text must sit at an index greater than the one before it. indexOf gives the
     * first occurrence, and a missing text gives -1, which fails because last starts at -1.
     * Example: texts [A, B, C] with expected A, C gives 0 then 2 and passes; expected C, A fails
     * at A, since 0 is not after 2. Texts that are not listed may sit between.
     */
    private static void assertInOrder(List<String> texts, String... expected) {
        int last = -1;
        for (String text : expected) {
            int at = texts.indexOf(text);
            assertTrue(text + " after " + last + " in " + texts, at > last);
            last = at;
        }
    }

    /**
     * Climbs parents until the parent is a ListView, so the result is the list's direct child, the
     * row holding the view. The view must sit inside a ListView for the loop to end there.
     */
    private static View rowOf(View view) {
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Whether the two texts show in one row of the list, scrolled from its top until both show. */
    private static boolean sameRow(Host host, String a, String b) {
        ListView list = Host.firstList(host.current().findViewById(R.id.fragment_wrapper));
        // Starting at the first row lets the scroll below reach both texts from the top down.
        list.setSelection(0);
        host.settle();
        // Stops after at most 50 scrolls of 100 pixels, even if a text never shows.
        for (int i = 0; i < 50 && (host.viewWithText(a) == null || host.viewWithText(b) == null); i++) {
            list.scrollListBy(100);
            host.settle();
        }
        // Rows are compared by identity: two texts share a row only when they climb to the same
        // list child.
        return rowOf(host.viewWithText(a)) == rowOf(host.viewWithText(b));
    }

    /**
     * Opens the menu item titled by sort_menu, then taps the sort whose name is the given string
     * resource.
     */
    private static void sortBy(Host host, int sortName) {
        NodeDetailTest.menu(host, host.app.getString(R.string.sort_menu));
        host.tap(host.app.getString(sortName));
    }

    @Test
    public void whatsOnFromHomeListsByDateUnderHeadersOpensANodeAndSortsFromTheMenu() {
        Host host = Host.home();
        host.textsThroughList();
        host.tap("What's On");
        assertEquals("What's On", host.current().getTitle().toString());
        List<String> texts = host.textsThroughList();
        // The date sort puts headers before their nodes: the festival under "Happening today", and
        // the later nodes under "Happening later".
        assertInOrder(texts, "Happening today", "Craft Beer Festival", "Happening later", "Jazz Night at Blue Note", "Sunday Market");

        host.tap("Sunday Market");
        assertEquals("Sunday Market", host.current().getTitle().toString());
        host.back();

        NodeDetailTest.menu(host, host.app.getString(R.string.sort_menu));
        assertInOrder(host.texts(), "Alphabetical", "Schedules", "Scores", "Date");
        host.tap("Alphabetical");
        texts = host.textsThroughList();
        // The alphabetical sort lists the same nodes by title and shows no date headers.
        assertInOrder(texts, "Craft Beer Festival", "Jazz Night at Blue Note", "Sunday Market");
        assertFalse(texts.contains("Happening today"));
        sortBy(host, R.string.sort_string_schedules);
        texts = host.textsThroughList();
        // The schedules sort shows River Foxes and leaves out these event and market nodes.
        assertTrue(texts.contains("River Foxes") && !texts.contains("Sunday Market") && !texts.contains("Craft Beer Festival"));

        // Home by date keeps an undated node whose nid is part of another stored nid (12 in 912).
        host.back();
        HashMap<String, Object> data = new HashMap<>();
        data.put("nid", "912");
        // A node made only of a nid, saved to the local database, so it carries no date.
        BarzDbAdapter.saveNode(host.app, new Node(data), false, true);
        sortBy(host, R.string.sort_string_date);
        ListView list = MapTest.first(host.current().findViewById(R.id.fragment_wrapper), ListView.class);
        // Selecting the last row and then the first runs the list through its end before its texts
        // are read from the top.
        list.setSelection(list.getCount() - 1);
        host.settle();
        list.setSelection(0);
        assertTrue(host.textsThroughList().contains("Old Town Brewery"));
    }

    @Test
    public void aLongCategoryLoadsItsSecondPageOnScrollingAndSortsByAuthoredAndDistance() {
        Host host = Host.home();
        // Node 701 is opened directly. textsThroughList scrolls the list, so the items past the
        // first page, down to River Foxes, are among the collected texts.
        BaseActivity.startWithNodeId(host.app, 701, false, false);
        host.settle();
        assertInOrder(host.textsThroughList(), "Harbour Grill", "Craft Beer Festival", "Blue Note Bar", "Old Town Brewery", "Lantern Nights",
                "Quayside Stroll", "Sunday Market", "Free Drink", "About Barz", "Register", "Feedback", "River Foxes");
        // Blue Note Bar with Old Town Brewery, and Lantern Nights with Quayside Stroll, share a
        // row. The pairs in the next check each fall in separate rows.
        assertTrue(sameRow(host, "Blue Note Bar", "Old Town Brewery") && sameRow(host, "Lantern Nights", "Quayside Stroll"));
        assertFalse(sameRow(host, "Harbour Grill", "Craft Beer Festival") || sameRow(host, "Sunday Market", "Free Drink"));

        sortBy(host, R.string.sort_string_authored);
        // The authored sort's order. Only these items are checked, and others may sit between
        // them.
        assertInOrder(host.textsThroughList(), "Sunday Market", "Lantern Nights", "Old Town Brewery", "Craft Beer Festival", "Blue Note Bar",
                "Harbour Grill", "Quayside Stroll", "Feedback");

        Location here = new Location("test");
        here.setLatitude(9.9352);
        here.setLongitude(-84.0753);
        // A fixed user location is handed to TriggeringService, and the distance sort orders from
        // it. The expected order below holds for this point.
        TriggeringService.setLastKnownUserLocation(here);
        sortBy(host, R.string.sort_string_distance);
        assertInOrder(host.textsThroughList(), "Blue Note Bar", "Harbour Grill", "Old Town Brewery", "Lantern Nights");
    }

    @Test
    public void anEmptyCategorySaysSoAndCloses() {
        Host host = Host.home();
        // Node 702 has no items. Its dialog shows the no-items text, and its OK leads back to the
        // screen titled Welcome to Barz.
        BaseActivity.startWithNodeId(host.app, 702, false, false);
        host.settle();
        assertTrue(host.texts().contains(host.app.getString(R.string.sort_no_items_found)));
        host.tap(host.app.getString(android.R.string.ok));
        assertEquals("Welcome to Barz", host.current().getTitle().toString());
    }

    @Test
    public void aCategoryAskedForByItsLocalIdAloneIsFetchedAgainFromTheServer() throws Exception {
        Host host = Host.start();
        // A category stored locally with a stale title. Fetching it by its local id, with -1 as
        // the nid, must return the server's current title.
        Node stale = BackgroundSyncTest.stored(host, "57", "category", "What's On (old)", "");
        List<Node> nodes = DataFetchService.dataFetchUsingIdOrNid(host.app, stale.getId(), -1);
        assertEquals("What's On", nodes.get(0).getValue(NodeKeys.NODE_KEY.TITLE));
    }

    /**
     * Builds a page node with one image and the given cell display, the value setupItemsAsGrid
     * groups by.
     */
    private static Node cell(String title, String display) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("title", title);
        data.put("type", "page");
        data.put("images", "a.png");
        data.put("cell_default_display", display);
        return new Node(data);
    }

    @Test
    public void gridRowsPairHalvesAndQuartersAndGiveFullSlideAndLoneCellsARowEach() {
        Host.start();
        Node lone = cell("lone", "half");
        ArrayList<ArrayList<Node>> rows = CategoryFragment.setupItemsAsGrid(new ArrayList<>(Arrays.asList(cell("full", "full"),
                cell("h1", "half"), cell("h2", "half"), cell("slide", "slide"), cell("q1", "quarter"), cell("q2", "quarter"),
                cell("h3", "half"), cell("q3", "quarter"), cell("q4", "quarter"), lone, cell("short", "short"))));
        // The trace runs as follows. full stands alone and h1 pairs with h2. slide stands alone
        // and q1 pairs with q2. h3 shares a row with q3 and q4. lone is a half followed by a short
        // cell, so it stands alone, and short stands alone too.
        assertEquals("[[full], [h1, h2], [slide], [q1, q2], [h3, q3, q4], [lone], [short]]", rows.toString());
        // setupItemsAsGrid changes the node itself: a half that finds no partner has its display
        // set to short.
        assertEquals("short", lone.getValue(com.dalvavan.android.node.NodeKeys.NODE_KEY.CELL_DEFAULT_DISPLAY));

        // A cell of a display the grid does not know leaves a row no pattern fits: each cell of it
        // gets a row, before a cell with a row of its own and at the end.
        rows = CategoryFragment.setupItemsAsGrid(new ArrayList<>(Arrays.asList(cell("h1", "half"), cell("t1", "tile"),
                cell("q1", "quarter"), cell("full", "full"), cell("h2", "half"), cell("t2", "tile"), cell("q2", "quarter"))));
        assertEquals("[[h1], [t1], [q1], [full], [h2], [t2], [q2]]", rows.toString());
    }
}
