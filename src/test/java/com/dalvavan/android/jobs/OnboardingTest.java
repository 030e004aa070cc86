/*
 * Robolectric tests that drive the welcome screens from start to finish. They follow each
 * onboarding page's action through to home, and check how the set of pages depends on stored
 * config, the location grant and pages finished in earlier runs. The helpers find the page the
 * ViewPager actually shows by comparing child offsets with the scroll position. They also read
 * that page's title, tap its button, and skip through the rest of the pages to collect their
 * titles. Prefs entries written between launches change which pages the next WelcomeActivity
 * builds, so the steps within a test depend on their order.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.activity.PushByTopicConfig;
import com.dalvavan.android.activity.Splash;
import com.dalvavan.android.activity.WelcomeActivity;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Prefs;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * The page shown now, once the pager has scrolled to it. (After a page goes, the pager's page
     * offsets restart at the current page, so the page is found by its place against the scroll.)
     */
    private static View shown(Host host) {
        // Advances the host by a second first, so a page change started by the last tap can finish
        // before the pager is read.
        host.advance(1000);
        host.texts();
        ViewPager pager = (ViewPager) host.current().findViewById(R.id.pager);
        // computeScroll applies any scroll still pending in the pager's scroller, so getScrollX
        // gives the settled position rather than one partway through the animation.
        pager.computeScroll();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // A child counts as shown when its left edge lies within half a page width of the
            // scroll position. For example, with width 480 and scrollX 480, a child at left 480
            // matches, while neighbours at 0 and 960 are 480 away and do not.
            if (Math.abs(child.getLeft() - pager.getScrollX()) < pager.getWidth() / 2) {
                return child;
            }
        }
        // Reached when no child lies near the scroll position, for instance when the pager has no
        // children.
        throw new AssertionError("No onboarding page shows");
    }

    private static String page(Host host) {
        return ((TextView) shown(host).findViewById(R.id.welcome_title)).getText().toString();
    }

    private static void tapButton(Host host) {
        host.tap(shown(host).findViewById(R.id.welcome_button));
    }

    /** The titles of the pages, skipping from the one shown to the last. */
    private static List<String> pages(Host host) {
        // Arrays.asList is wrapped in an ArrayList because the fixed-size list it returns cannot
        // be added to.
        List<String> pages = new ArrayList<>(Arrays.asList(page(host)));
        // Keeps tapping skip while the shown page makes it visible; the loop ends on the first
        // page that hides skip, and that page's title is the last one added.
        while (shown(host).findViewById(R.id.welcome_skip_tv).getVisibility() == View.VISIBLE) {
            host.tap(shown(host).findViewById(R.id.welcome_skip_tv));
            pages.add(page(host));
        }
        return pages;
    }

    /**
     * Resolves the string resource ids, in order, into the app's text so they can be compared with
     * what pages() returns.
     */
    private static List<String> titles(Host host, int... titles) {
        List<String> out = new ArrayList<>();
        for (int title : titles) {
            out.add(host.app.getString(title));
        }
        return out;
    }

    /**
     * Fills EditText fields depth-first in layout order, taking one value from the front of the
     * mutable list for each field. The loop stops once the values run out, so with two values and
     * three fields only the first two fields are set.
     */
    private static void fill(View view, List<String> values) {
        if (view instanceof EditText) {
            ((EditText) view).setText(values.remove(0));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount() && !values.isEmpty(); i++) {
                fill(((ViewGroup) view).getChildAt(i), values);
            }
        }
    }

    @Test
    public void fromTheLauncherEachPageDoesItsActionAndGetStartedOpensHome() {
        Host host = Host.start();
        host.launch(Splash.class);
        // Lets the splash screen hand over to the welcome screen before the current activity is
        // cast.
        host.advance(1000);
        WelcomeActivity welcome = (WelcomeActivity) host.current();
        assertEquals(host.app.getString(R.string.welcome_location_title), page(host));

        // Location: the system's permission dialog answers "allow", and the page goes.
        tapButton(host);
        // The last permission request supplies the request code and permissions that have to be
        // passed back to the result callback.
        ShadowActivity.PermissionsRequest asked = shadowOf(welcome).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(asked.requestedPermissions));
        // The grant is recorded on the shadow application as well as reported in the callback, so
        // any later permission check also sees it as granted.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        welcome.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(host.app.getString(R.string.welcome_push_subscriptions_title), page(host));

        // Push: the topics chosen and saved are subscribed, and the next page shows.
        tapButton(host);
        // The push page opens the topic screen as a separate activity, and saving returns to the
        // same WelcomeActivity instance.
        assertTrue(host.current() instanceof PushByTopicConfig);
        host.tap("Events");
        host.tap(host.app.getString(R.string.button_save_subscriptions));
        assertEquals(welcome, host.current());
        assertEquals(host.app.getString(R.string.welcome_regform_title), page(host));
        // Only the one tapped topic ends up subscribed.
        assertEquals("[Events]", FirebaseMessaging.getInstance().getTopics().toString());

        // Registration: the form node opens; once sent, its page goes.
        tapButton(host);
        // The form screen takes its title from node 70 as served by Host.server.
        assertEquals(Host.server.node("70").get("title").getAsString(), host.current().getTitle().toString());
        // A name and an address go into the first two text fields found in the form's layout.
        fill(host.current().getWindow().getDecorView(), new ArrayList<>(Arrays.asList("Ana", "ana@example.com")));
        host.tap(host.app.getString(R.string.button_submit));
        // Confirms the dialog shown after submitting, which brings the welcome screen back.
        host.tap(host.app.getString(android.R.string.ok));
        assertEquals(welcome, host.current());
        // Once the form is sent, get started is the only page left.
        assertEquals(titles(host, R.string.welcome_get_started_title), pages(host));

        tapButton(host);
        // Four seconds give home time to open after get started is tapped.
        host.advance(4000);
        assertTrue(host.current() instanceof BaseActivity);
        assertEquals(Host.server.node("1").get("title").getAsString(), host.current().getTitle().toString());
        assertTrue(WelcomeActivity.hasCompletedOnboarding());
        // Straight after the welcome screens, home prompts for nothing.
        assertNull(Host.dialog());
    }

    @Test
    public void thePagesFollowTheConfigTheGrantedLocationAndThePagesDoneBefore() {
        Host host = Host.start();
        // No config: neither push topics nor a registration form.
        host.launch(WelcomeActivity.class);
        // The location page shows because location is not granted, and with no topics or form
        // configured those two pages are left out.
        assertEquals(titles(host, R.string.welcome_location_title, R.string.welcome_get_started_title), pages(host));

        // Storing topics, a form node and a menu node, and then granting location, makes the next
        // launch drop the location page and add the topics and form pages.
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.PUSH_BY_SUBJECT.beNm(), "News,Events");
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.REGFORM_NODE_ID.beNm(), "70");
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.SIDE_MENU_NODE_ID.beNm(), "2");
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.launch(WelcomeActivity.class);
        assertEquals(titles(host, R.string.welcome_push_subscriptions_title, R.string.welcome_regform_title,
                R.string.welcome_get_started_title), pages(host));

        // Leaving the topics unsaved moves on but keeps the page for the next run; so does
        // leaving the form unsent, which stays on its page.
        host.current().finish();
        host.launch(WelcomeActivity.class);
        tapButton(host);
        // Backing out of the topic screen without saving still moves the pager on, to the form
        // page.
        host.back();
        assertEquals(host.app.getString(R.string.welcome_regform_title), page(host));
        tapButton(host);
        // The form page opens the form as a BaseActivity screen.
        assertTrue(host.current() instanceof BaseActivity);
        host.back();
        assertEquals(host.app.getString(R.string.welcome_regform_title), page(host));
        host.current().finish();
        host.launch(WelcomeActivity.class);
        // On a fresh launch the unsaved topics page comes back first.
        assertEquals(host.app.getString(R.string.welcome_push_subscriptions_title), page(host));

        // Topics saved in an earlier run: that page is gone.
        tapButton(host);
        // Saving with nothing ticked still counts as done, so a later launch leaves the topics
        // page out.
        host.tap(host.app.getString(R.string.button_save_subscriptions));
        host.current().finish();
        host.launch(WelcomeActivity.class);
        assertEquals(titles(host, R.string.welcome_regform_title, R.string.welcome_get_started_title), pages(host));

        // With only "get started" left, the app starts at once.
        host.current().finish();
        // With the topics and form config gone, only get started remains, yet onboarding is not
        // marked complete until the next launch.
        Prefs.removePref(ConfigDumpService.CMS_CONFIG.PUSH_BY_SUBJECT.beNm());
        Prefs.removePref(ConfigDumpService.CMS_CONFIG.REGFORM_NODE_ID.beNm());
        assertFalse(WelcomeActivity.hasCompletedOnboarding());
        host.launch(WelcomeActivity.class);
        // That launch leaves the welcome screen at once and marks onboarding as completed.
        assertFalse(host.current() instanceof WelcomeActivity);
        assertTrue(WelcomeActivity.hasCompletedOnboarding());
    }
}
