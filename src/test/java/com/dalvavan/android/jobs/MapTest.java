/*
 * Tests the Google Maps fragment shown for a map category, for a list's Map sort and for a node's
 * show-in-map option. The helpers find the first view of a type in the view tree (first) and
 * scroll a list until a row shows a text (scrollTo, tapInList). They also reach the fragment in
 * fragment_wrapper (shown) and pull the GoogleMap out of the fragment's MapView by reflection
 * (map). This lets the tests read markers and call onInfoWindowClick directly. sortBy fires the
 * toolbar's Sort item and taps the named sort, which switches the same screen between list and
 * map.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.view.MenuItem;
import android.view.Window;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.fragment.CategoryFragment;
import com.dalvavan.android.fragment.GoogleMapsFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.kml.KmlLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Job 3: the map of a map category and of "show in map", its info windows and its sort menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * Depth-first, pre-order search. It returns the view itself if it matches, else the first
     * match among the children in order, else null. For a view that is not a ViewGroup, the loop
     * condition stops at once.
     */
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void tapInList(Host host, String text, boolean inSideMenu) {
        scrollTo(host, text, inSideMenu);
        host.tap(text);
    }

    /** Scrolls the list (the screen's, or the opened side menu's) until a row shows the text. */
    static void scrollTo(Host host, String text, boolean inSideMenu) {
        // The drawer opens without animation, and settle() runs before the list is looked up.
        if (inSideMenu) {
            ((DrawerLayout) host.current().findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
            host.settle();
        }
        // In the side menu the list is the drawer's. Otherwise it is the first ListView under
        // fragment_wrapper, which is null if the shown fragment has none.
        ListView list = inSideMenu ? (ListView) host.current().findViewById(R.id.drawer_listview)
                : first(host.current().findViewById(R.id.fragment_wrapper), ListView.class);
        // Scrolls half a list height per step, so no row is skipped between checks. It stops after
        // 50 steps without failing, leaving the caller's tap to find the text.
        for (int i = 0; host.viewWithText(text) == null && i < 50; i++) {
            list.scrollListBy(list.getHeight() / 2);
            host.settle();
        }
    }

    static Fragment shown(Host host) {
        return ((BaseActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.fragment_wrapper);
    }

    /** The map the fragment's MapView handed over, as the real map would be drawn. */
    static GoogleMap map(Fragment fragment) throws Exception {
        // Reads the private mapView field of GoogleMapsFragment and then the private map field of
        // MapView. getDeclaredField throws NoSuchFieldException if either name does not match.
        Field mapView = GoogleMapsFragment.class.getDeclaredField("mapView");
        mapView.setAccessible(true);
        Field map = MapView.class.getDeclaredField("map");
        map.setAccessible(true);
        return (GoogleMap) map.get(mapView.get(fragment));
    }

    /**
     * Returns the first marker whose title equals the given one. A marker with a null title never
     * matches, and no match fails the test.
     */
    static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("No marker " + title);
    }

    /** Picks a sort from the toolbar's Sort item, as a tap on it does. */
    static void sortBy(Host host, String sort) {
        MenuItem item = null;
        Toolbar toolbar = (Toolbar) host.current().findViewById(R.id.toolbar);
        // Every item is compared with the sort_menu string, and the last matching item is kept.
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            if (host.app.getString(R.string.sort_menu).equals(toolbar.getMenu().getItem(i).getTitle().toString())) {
                item = toolbar.getMenu().getItem(i);
            }
        }
        // onMenuItemSelected runs the activity's item handling as a tap would. The sort choices
        // then appear, and the named one is tapped.
        host.current().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        host.settle();
        host.tap(sort);
    }

    @Test
    public void aMapCategoryMarksEachLocatedNodeOpensTheTappedOneAndSortsBackToTheList() throws Exception {
        Host host = Host.home();
        // The map from a list's sort menu marks its located contents past the first page too.
        sortBy(host, "Map");
        // marker() throws unless a marker exists for that title, so the map reached from the
        // list's sort marks nodes past the first page.
        marker(map(shown(host)), "Old Town Brewery");
        sortBy(host, "Suggested");
        tapInList(host, "Map of Places", false);
        GoogleMapsFragment fragment = (GoogleMapsFragment) shown(host);
        Set<String> titles = new TreeSet<>();
        for (Marker marker : map(fragment).getMarkers()) {
            titles.add(marker.getTitle());
        }
        Set<String> located = new TreeSet<>();
        // Node 56's contents field is a pipe-separated list of node ids. Their titles are compared
        // as sorted sets, so marker order does not matter.
        for (String nid : Host.server.node("56").get("contents").getAsString().split("\\|")) {
            located.add(Host.server.node(nid).get("title").getAsString());
        }
        assertEquals(located, titles);
        // The KML layer's placemarks, drawn as the download does (its bucket is not here), have no
        // node to open.
        new KmlLayer(map(fragment), new URL(Host.base + "/map.kml").openStream(), host.app).addLayerToMap();
        List<Marker> markers = map(fragment).getMarkers();
        // The last marker is taken as a placemark added by the layer. Its info-window tap leaves
        // the same fragment shown.
        fragment.onInfoWindowClick(markers.get(markers.size() - 1));
        host.settle();
        assertTrue(fragment == shown(host));

        fragment.onInfoWindowClick(marker(map(fragment), "Blue Note Bar"));
        host.settle();
        assertEquals("Blue Note Bar", host.current().getTitle().toString());
        host.back();

        // The Map and Alphabetical sorts swap the fragment in place, between map and category
        // list.
        sortBy(host, "Map");
        assertTrue(shown(host) instanceof GoogleMapsFragment);
        sortBy(host, "Alphabetical");
        assertTrue(shown(host) instanceof CategoryFragment);
        List<String> texts = host.textsThroughList();
        // Each title, in TreeSet alphabetical order, must sit at a higher index than the one
        // before. A missing title gives -1 and fails even as the first, since -1 > -1 is false.
        int last = -1;
        for (String title : located) {
            assertTrue(title + " out of order in " + texts, texts.indexOf(title) > last);
            last = texts.indexOf(title);
        }
    }

    @Test
    public void showInMapMarksTheOneNodeWhoseOwnInfoWindowStaysAndANodeWithoutPlaceGetsNone() throws Exception {
        Host host = Host.home();
        // Node 10 is opened, its static map tapped, and show in map chosen from the options.
        BaseActivity.startWithNodeId(host.app, 10, false);
        host.settle();
        host.tap(host.current().findViewById(R.id.node_base_static_map_map));
        host.tap(host.app.getString(R.string.map_options_show_in_map));
        GoogleMapsFragment fragment = (GoogleMapsFragment) shown(host);
        List<Marker> markers = map(fragment).getMarkers();
        assertEquals(1, markers.size());
        assertEquals("Harbour Grill", markers.get(0).getTitle());
        // The activity is kept so the test can check that the info-window tap on the node already
        // shown opens nothing new.
        BaseActivity shownMap = (BaseActivity) host.current();
        fragment.onInfoWindowClick(markers.get(0));
        host.settle();
        assertTrue(shownMap == host.current());

        BaseActivity.startWithNodeId(host.app, 60, true);
        host.settle();
        // Node 60 has no place, so its map has no markers and no camera update recorded.
        GoogleMap empty = map(shown(host));
        assertEquals(0, empty.getMarkers().size());
        assertNull(empty.getCameraUpdate());
    }
}
