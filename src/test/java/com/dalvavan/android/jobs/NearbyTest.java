/*
 * Tests trigger nodes from the trigger endpoint. It checks the drawer badge count, the
 * distance-sorted list behind it, TriggeringService's radius check and its distance formatting.
 * at() builds a GPS fix with a time. place() builds an unsaved place node with nid 5 and the given
 * position and trigger radius, all as strings. The string overload of triggersAt and the count and
 * distance calls use the stored last known location. Those tests therefore call
 * setLastKnownUserLocation first.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.service.TriggeringService;
import com.dalvavan.android.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

/**
 * Nearby: the trigger nodes of /api/barz_node_trigger, counted on the badge when the device's
 * location is inside their trigger radius, and listed by distance when the badge is tapped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearbyTest {

    static Location at(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void theBadgeCountsTheNodesInRangeAndListsThemByDistance() {
        Host host = Host.home();
        // The first screen asks for the location; the user allows it.
        assertEquals(PackageManager.PERMISSION_DENIED, host.app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.current().onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        // Node 13 is in no category: only the trigger fetch stores it.
        assertEquals(1, BarzDbAdapter.getNodeUsingNodeId(host.app, 13).size());

        // The device reports the user at Harbour Grill.
        shadowOf(host.app.getSystemService(LocationManager.class)).simulateLocation(at(9.9325, -84.0796));
        host.settle();
        TextView badge = host.current().findViewById(R.id.navigation_drawer_triggering_count);
        // 10 (0 m, radius 250 m), 13 (222 m, radius 500 m), 12 (anywhere); 11 never triggers.
        assertEquals("3", badge.getText().toString());
        // With three nodes in range, the badge is visible and reads 3.
        assertEquals(View.VISIBLE, badge.getVisibility());
        ((DrawerLayout) host.current().findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        host.screen("drawer-nearby");

        host.tap(host.current().findViewById(R.id.navigation_drawer_triggering_button));
        assertEquals(host.app.getString(R.string.nearby_locations), host.current().getTitle().toString());
        List<String> texts = host.textsThroughList();
        // A node that never triggers is absent from the list.
        assertFalse(texts.toString(), texts.contains("Blue Note Bar"));
        // Rows run nearest first. 1000 m or more shows in km with two decimals, as 1.32 km.
        int grill = texts.indexOf("Harbour Grill"), kiosk = texts.indexOf("Mirador Kiosk"), brewery = texts.indexOf("Old Town Brewery");
        assertTrue(texts.toString(), 0 <= grill && grill < kiosk && kiosk < brewery);
        assertTrue(texts.toString(), texts.contains("0 m") && texts.contains("222 m") && texts.contains("1.32 km"));
    }

    @Test
    public void withNoLocationTheBadgeIsHiddenAndTappingItSaysNothingIsNearby() {
        Host host = Host.home();
        TextView badge = host.current().findViewById(R.id.navigation_drawer_triggering_count);
        // With no fix, the badge stays INVISIBLE, and its button shows the no-nodes toast.
        assertEquals(View.INVISIBLE, badge.getVisibility());
        host.tap(host.current().findViewById(R.id.navigation_drawer_triggering_button));
        assertEquals(host.app.getString(R.string.triggering_no_nodes), ShadowToast.getTextOfLatestToast());
    }

    static Node place(String lat, String lon, String radius) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("nid", "5");
        data.put("type", "place");
        data.put("latitude", lat);
        data.put("longitude", lon);
        data.put("trigger_radius", radius);
        return new Node(data);
    }

    @Test
    public void aNodeTriggersOnlyWithinItsRadiusInMetresAndNeverAtMinusOne() {
        Host.start();
        Location user = at(9.9325, -84.0796);
        // 222 m away.
        assertTrue(TriggeringService.triggersAt(place("9.9345", "-84.0796", "250"), user));
        assertFalse(TriggeringService.triggersAt(place("9.9345", "-84.0796", "200"), user));
        assertFalse(TriggeringService.triggersAt(place("9.9325", "-84.0796", "-1"), user));
        // The three-string overload uses the stored location instead of a passed one and gives the
        // same answers.
        TriggeringService.setLastKnownUserLocation(user);
        assertTrue(TriggeringService.triggersAt("9.9345", "-84.0796", "250"));
        assertFalse(TriggeringService.triggersAt("9.9345", "-84.0796", "200"));
        assertFalse(TriggeringService.triggersAt("9.9325", "-84.0796", "-1"));
    }

    @Test
    public void aNodeInRangeAtAHigherLatitudeIsCounted() {
        Host host = Host.start();
        // At latitude 44, 0.3 degree of longitude is 24 km: inside a radius of 25 km.
        place("44", "0.3", "25000").save(host.app);
        TriggeringService.setLastKnownUserLocation(at(44, 0));
        // The count of 1 shows that longitude is scaled by the cosine of the latitude. At the
        // equator, 0.3 degree would be about 33 km and fall outside 25 km.
        TriggeringService.start(host.app, null, 1);
        host.settle();
        assertEquals(1, TriggeringService.getCount());
    }

    @Test
    public void aRowReusedForANodeWithADistanceShowsItsSubtitle() {
        Host host = Host.start();
        TriggeringService.setLastKnownUserLocation(at(0, 0));
        // A row is built for an empty node and then passed back as the convertView for a node with
        // a distance and a subtitle.
        View row = new Node(new HashMap<String, Object>()).getListViewView(host.app, null, true);
        Node near = place("0.001", "0", "1");
        near.setValue(NodeKeys.NODE_KEY.NODE_SUBTITLE, "Round the corner");
        near.getListViewView(host.app, row, true);
        // The subtitle must be visible whatever the first binding left on the reused row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.node_base_listview_style_one_subtitle).getVisibility());
    }

    @Test
    public void distancesShowInTheConfiguredUnit() {
        Host host = Host.start();
        TriggeringService.setLastKnownUserLocation(at(0, 0));
        // 0.001 degree of latitude here is 111 m; 0.05 is 5.56 km; 0.2 is 22.2 km; 1 is 111 km.
        Node near = place("0.001", "0", "1"), mid = place("0.05", "0", "1"), far = place("0.2", "0", "1"), farther = place("1", "0", "1");
        assertEquals("111 m", TriggeringService.getDistanceInUserFriendlyString(host.app, near));
        // 5.56 km keeps two decimals while 22.2 km shows as 22 km, so larger distances are rounded
        // to whole units.
        assertEquals("5.56 km", TriggeringService.getDistanceInUserFriendlyString(host.app, mid));
        assertEquals("22 km", TriggeringService.getDistanceInUserFriendlyString(host.app, far));
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.DISTANCE_UNIT, "miles");
        // In miles, 111 m is 0.069 mi, shown as 0.07. 22.2 km is 13.82 mi and keeps its decimals,
        // while 111 km is 69.09 mi, shown as 69.
        assertEquals("0.07 mi", TriggeringService.getDistanceInUserFriendlyString(host.app, near));
        assertEquals("13.82 mi", TriggeringService.getDistanceInUserFriendlyString(host.app, far));
        assertEquals("69 mi", TriggeringService.getDistanceInUserFriendlyString(host.app, farther));
    }
}
