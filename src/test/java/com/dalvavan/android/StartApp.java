/*
 * Drives the app as a user would, from the Splash screen through onboarding to home, and checks
 * home against the server's node 1. startFresh walks the splash, taps skip on each onboarding page
 * until the get-started button appears, taps it, and lets the second splash hand over to home.
 * assertShowsHome compares the current title and the texts gathered through the list with node 1's
 * title and contents. The tests reuse startFresh for a first and a second launch, and launch with
 * an unreachable config server to reach the error path.
 */
package com.dalvavan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.activity.Splash;
import com.dalvavan.android.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The start: the app launched from its launcher on a fresh install, through onboarding to home,
 * on the stand-in CMS server. Run it alone with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Each node listed in node 1's contents must appear among the texts gathered through the list,
     * except ads.
     */
    static void assertShowsHome(Host host, List<String> shown) {
        List<String> texts = host.textsThroughList();
        assertTrue(host.current() instanceof BaseActivity);
        assertEquals(Host.server.node("1").get("title").getAsString(), host.current().getTitle().toString());
        // split takes a regex, so the pipe is escaped; contents "56|57" yield the ids 56 and 57.
        for (String nid : Host.server.node("1").get("contents").getAsString().split("\\|")) {
            String type = Host.server.node(nid).get("type").getAsString();
            // A game's row shows its teams; an ad's only its image.
            String title = Host.server.node(nid).get("game".equals(type) ? "home_team_name" : "title").getAsString();
            if (!"ad".equals(type)) {
                assertTrue(title + " not in " + texts, texts.contains(title));
            }
        }
    }

    /**
     * Splash, then onboarding skipped page by page to "get started", then home.
     */
    static Host startFresh() {
        Host host = Host.start();
        host.launch(Splash.class);
        host.screen("splash");
        // Advancing one second lets the splash hand over to WelcomeActivity before the check.
        host.advance(1000);
        assertTrue(host.current() instanceof WelcomeActivity);
        List<String> page = host.screen("onboarding");
        // Each pass taps skip once, so with three onboarding pages two passes reach the last page,
        // where the get-started text shows and the loop ends.
        while (!page.contains(host.app.getString(R.string.welcome_get_started_button))) {
            host.tap(host.current().findViewById(R.id.welcome_skip_tv));
            host.advance(1000); // the pager's slide to the next page ends
            page = host.screen("onboarding");
        }
        // The button is tapped by its text, then the splash runs again and 4000 ms lets it reach
        // home.
        host.tap(host.app.getString(R.string.welcome_get_started_button));
        host.screen("splash-again");
        host.advance(4000);
        return host;
    }

    @Test
    public void startsFromTheLauncherThroughOnboardingToHome() {
        Host host = startFresh();
        assertShowsHome(host, host.screen("home"));
    }

    @Test
    public void aSecondLaunchGoesStraightToHome() {
        Host host = startFresh();
        // Finishing home and settling ends the first run with onboarding done, so the next Splash
        // launch must go straight to home, with 5000 ms for the splash's wait.
        host.current().finish();
        host.settle();
        host.launch(Splash.class);
        host.advance(5000);
        assertShowsHome(host, host.screen("home-second-launch"));
    }

    @Test
    public void withNoServerAndNoSavedConfigSplashShowsItsErrorAndEnds() {
        Host host = Host.start();
        // Port 1 on localhost refuses the config fetch, and a fresh start has no saved config for
        // Splash to fall back on.
        com.dalvavan.android.util.Prefs.setPref(com.dalvavan.android.service.ConfigDumpService.CMS_CONFIG.CONFIG_SERVER, "http://localhost:1");
        host.launch(Splash.class);
        List<String> texts = host.screen("splash-no-server");
        // Either of the two error texts is accepted.
        assertTrue(texts.toString(), texts.contains(host.app.getString(R.string.could_not_load_content))
                || texts.contains(host.app.getString(R.string.no_internet)));
        host.tap(host.app.getString(android.R.string.ok));
        // After OK the splash ends and no activity is left current.
        assertEquals(null, host.current());
    }
}
