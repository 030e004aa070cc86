/*
 * Tests the side menu, its info and settings buttons, and the app logo in the drawer header.
 * sideMenu() collects row titles by scrolling the drawer list half a height at a time until its
 * last position is visible. The result is the menu in order without repeats, and the tests compare
 * it with the titles of node 2's contents. The settings tests tap labels that embed each setting's
 * current on/off state and then read Prefs. The last test removes config entries and clears the
 * shared drawer node list to reach the fallbacks.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.activity.PushByTopicConfig;
import com.dalvavan.android.activity.WelcomeActivity;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.NavigationDrawer;
import com.dalvavan.android.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 4: the side menu from side_nid, its info and settings buttons and the app logo.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    /** The side menu's titles, scrolled through from its top. */
    static List<String> sideMenu(Host host) {
        ((DrawerLayout) host.current().findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        host.settle();
        ListView list = (ListView) host.current().findViewById(R.id.drawer_listview);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            // The result of host.texts() is discarded. Titles come from the rows the list
            // currently has attached.
            host.texts();
            for (int c = 0; c < list.getChildCount(); c++) {
                String text = ((TextView) list.getChildAt(c).findViewById(R.id.nav_menu_textview)).getText().toString();
                // Half-height scrolls show rows again, so titles already collected are skipped; a
                // true duplicate title would be dropped too.
                if (!titles.contains(text)) {
                    titles.add(text);
                }
            }
            // Stops once the last adapter position is on screen, after at most 50 rounds.
            if (list.getLastVisiblePosition() >= list.getCount() - 1) {
                return titles;
            }
            list.scrollListBy(list.getHeight() / 2);
            host.settle();
        }
        return titles;
    }

    /**
     * Reads the title from the fake server's JSON. A node or title that is absent gives a
     * NullPointerException.
     */
    static String title(String nid) {
        return Host.server.node(nid).get("title").getAsString();
    }

    @Test
    public void theDrawerListsTheSideMenuAndOpensItsItemsTheInfoPageAndTheSettings() {
        Host host = Host.home();
        List<String> titles = new ArrayList<>();
        for (String nid : Host.server.node("2").get("contents").getAsString().split("\\|")) {
            titles.add(title(nid));
        }
        // The lists are compared in order, so the drawer must keep node 2's content order.
        assertEquals(titles, sideMenu(host));
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.applogo).getVisibility());
        assertNotNull(((ImageView) host.current().findViewById(R.id.applogo)).getDrawable());

        // Opens the drawer, scrolls it until node 57's title shows, and opens that node.
        MapTest.tapInList(host, title("57"), true);
        assertEquals(title("57"), host.current().getTitle().toString());
        host.back();

        // The info button opens node 60.
        host.tap(host.current().findViewById(R.id.navigation_drawer_info_button));
        assertEquals(title("60"), host.current().getTitle().toString());
        host.back();

        // The settings button shows the config list, and its push-topics entry starts
        // PushByTopicConfig.
        host.tap(host.current().findViewById(R.id.navigation_drawer_config_button));
        assertTrue(host.texts().contains(host.app.getString(R.string.config_title)));
        host.tap(host.app.getString(R.string.config_push_topics));
        assertTrue(host.current() instanceof PushByTopicConfig);
    }

    @Test
    public void eachSettingDoesWhatItNames() {
        Host host = Host.home();
        String on = host.app.getString(R.string.config_on);
        String off = host.app.getString(R.string.config_off);
        View settings = host.current().findViewById(R.id.navigation_drawer_config_button);

        host.tap(settings);
        // Each label carries the setting's current state. Dev mode starts off and analytics on, so
        // tapping those labels flips them, and Prefs shows the new values.
        host.tap(host.app.getString(R.string.config_dev_mode, off));
        assertTrue(Prefs.getBoolean(Prefs.KEYS.ENABLE_DEV_MODE, false));
        host.tap(settings);
        host.tap(host.app.getString(R.string.config_analytics, on));
        assertFalse(Prefs.getBoolean(Prefs.KEYS.ENABLE_ANALYTICS, true));
        host.tap(settings);
        // Reopened settings label dev mode on and analytics off.
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains(host.app.getString(R.string.config_dev_mode, on)) && texts.contains(host.app.getString(R.string.config_analytics, off)));

        // The registration entry leads to a form button that opens node 70.
        host.tap(host.app.getString(R.string.config_registration));
        host.tap(host.app.getString(R.string.welcome_regform_button));
        assertEquals(title("70"), host.current().getTitle().toString());
        host.back();

        // Without a registration form in the config the entry is not offered.
        Prefs.removePref(ConfigDumpService.CMS_CONFIG.REGFORM_NODE_ID.beNm());
        host.tap(settings);
        assertFalse(host.texts().contains(host.app.getString(R.string.config_registration)));

        // Clearing data resets Prefs, so dev mode reads false again. After 5000 ms the welcome
        // screen is current.
        host.tap(host.app.getString(R.string.config_clear_data));
        assertFalse(Prefs.getBoolean(Prefs.KEYS.ENABLE_DEV_MODE, false));
        host.advance(5000);
        assertTrue(host.current().toString(), host.current() instanceof WelcomeActivity);
    }

    @Test
    public void withoutAnInfoPageOrALogoOrASideMenuTheDrawerSaysSoHidesAndLocks() {
        Host host = Host.home();
        // With no info node id and APP_LOGO set to "0", a screen opened afterwards hides the logo
        // as INVISIBLE, not GONE.
        Prefs.removePref(ConfigDumpService.CMS_CONFIG.INFO_NODE_ID.beNm());
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.APP_LOGO.beNm(), "0");
        BaseActivity.startWithNodeId(host.app, 57, false);
        host.settle();
        assertEquals(View.INVISIBLE, host.current().findViewById(R.id.applogo).getVisibility());
        host.tap(host.current().findViewById(R.id.navigation_drawer_info_button));
        // The info button then reports that the info node could not be loaded.
        assertTrue(host.texts().contains(host.app.getString(R.string.could_not_load_info_node)));

        // A side menu that cannot be fetched locks the drawer closed. The open screen's drawer
        // list drops its adapter first: the app never clears the shared list under a shown drawer.
        ((ListView) host.current().findViewById(R.id.drawer_listview)).setAdapter(null);
        // Clearing the shared navigationDrawerNodes makes the next screen fetch the side menu
        // again, from id 999.
        Host.setStatic(NavigationDrawer.class, "navigationDrawerNodes", null);
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.SIDE_MENU_NODE_ID.beNm(), "999");
        BaseActivity.startWithNodeId(host.app, 58, false);
        host.settle();
        DrawerLayout drawer = (DrawerLayout) host.current().findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
    }
}
