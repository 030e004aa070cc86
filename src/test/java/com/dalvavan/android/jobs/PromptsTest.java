/*
 * Robolectric tests of the three start-up prompts: the registration form prompt, the rate prompt
 * and the update prompt. One test goes through the launcher to home and taps each prompt's
 * buttons, relaunching in between. The others call Regform.show, Rate.showAppRateSequence and
 * AppUpdate.showUpdateOptions directly on a bare themed Activity, and record whether each call
 * brought up a dialog as a string of Y and n. State kept in Prefs between calls decides each
 * outcome, such as start counters, the never and don't-ask flags and a reminder time, so the calls
 * within a test depend on their order.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.activity.Splash;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.AppUpdate;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Rate;
import com.dalvavan.android.util.Regform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

    /** Closes the app and starts it again from the launcher, to home. */
    private static void relaunch(Host host) {
        // Finishes activities one at a time, settling after each so the next one becomes current,
        // until none is left.
        while (host.current() != null) {
            host.current().finish();
            host.settle();
        }
        host.launch(Splash.class);
        // Five seconds give the splash screen time to hand over to home and its prompt.
        host.advance(5000);
    }

    private static String message(Host host) {
        Dialog dialog = Host.dialog();
        // Returns null when no dialog is showing; otherwise returns the text of the dialog's
        // standard message view.
        return dialog == null ? null : ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void onTheFirstScreenEachPromptShowsAndItsButtonsAct() {
        Host host = Host.home();
        // The registration prompt: "Sign up" opens the form, and the prompt comes again next start.
        assertEquals(host.app.getString(R.string.welcome_regform), message(host));
        host.tap(host.app.getString(R.string.welcome_regform_button));
        // Sign up opens the form screen, titled from node 70.
        assertEquals(Host.server.node("70").get("title").getAsString(), host.current().getTitle().toString());
        relaunch(host);
        assertEquals(host.app.getString(R.string.welcome_regform), message(host));
        // Never stops the registration prompt, so the later starts in this test reach the other
        // prompts.
        host.tap(host.app.getString(R.string.regform_never));

        // The rate prompt, once five starts are counted: "not really" leads to the feedback form.
        Prefs.setPref("countsincelastdisplaypref", 5);
        relaunch(host);
        assertEquals(host.app.getString(R.string.rate_message), message(host));
        host.tap(host.app.getString(R.string.rate_dont_like));
        // Confirming the dialog that follows not really opens the feedback form, node 71.
        host.tap(host.app.getString(android.R.string.ok));
        assertEquals(Host.server.node("71").get("title").getAsString(), host.current().getTitle().toString());

        // The update prompt, once the config names a newer version: "update" opens the store page.
        // (Stamped as fetched just now, so the next start keeps this config however long the test ran.)
        Prefs.setPref(ConfigDumpService.LATEST_ANDROID_VERSION_VALUE, "1.1");
        // Sets ConfigDumpService's static lastUpdateMs through Host.setStatic.
        Host.setStatic(ConfigDumpService.class, "lastUpdateMs", System.currentTimeMillis());
        relaunch(host);
        assertEquals(host.app.getString(R.string.app_update_message), message(host));
        host.tap(host.app.getString(R.string.app_update_now));
        // The last intent the host recorded leaving the app is the store link for this package.
        Intent store = host.external.get(host.external.size() - 1);
        assertEquals("market://details?id=" + host.app.getPackageName(), store.getDataString());
    }

    private static Activity activity() {
        Host.start();
        // A plain Activity, brought through setup and given the app theme before any dialog is
        // built on it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        return activity;
    }

    /** Presses the showing dialog's button with this text. */
    private static void press(String text) {
        AlertDialog dialog = (AlertDialog) Host.dialog();
        // Tries the positive, negative and neutral buttons in turn; getButton gives null for a
        // button the dialog does not have.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && text.equals(button.getText().toString())) {
                button.performClick();
                // Idles the main looper so work posted by the click, such as a follow-up dialog,
                // runs before the caller's next step.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No button " + text);
    }

    /**
     * Gives one character per call: Y when Regform.show returns true, n otherwise, so three calls
     * returning true, false, false give Ynn.
     */
    private static String regformShows(Activity activity, int starts) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < starts; i++) {
            shown.append(Regform.show(activity) ? 'Y' : 'n');
        }
        return shown.toString();
    }

    private static String rateShows(Activity activity, int starts) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < starts; i++) {
            // Compares dialog identity before and after the call, so a dialog left showing by an
            // earlier call is not counted again.
            Dialog before = Host.dialog();
            Rate.showAppRateSequence(activity);
            shown.append(Host.dialog() != before ? 'Y' : 'n');
        }
        return shown.toString();
    }

    @Test
    public void theRegformPromptComesBackAfterLaterEveryFifthStartAndStopsAfterNeverOrASentForm() {
        Activity activity = activity();
        // With no form node configured, no prompt shows.
        assertEquals("n", regformShows(activity, 1));
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.REGFORM_NODE_ID.beNm(), "70");
        // Right after the welcome screens, no prompt shows either.
        Prefs.setPref(Prefs.KEYS.BASE_ACTIVITY_AFTER_WELCOME_SCREEN, true);
        assertEquals("n", regformShows(activity, 1));
        Prefs.removePref(Prefs.KEYS.BASE_ACTIVITY_AFTER_WELCOME_SCREEN);

        assertEquals("Y", regformShows(activity, 1));
        press(activity.getString(R.string.regform_later));
        // After later, the prompt shows on the first and sixth of the next seven starts.
        assertEquals("YnnnnYn", regformShows(activity, 7));
        // Never is pressed on the dialog raised by the sixth start.
        press(activity.getString(R.string.regform_never));
        assertEquals("nn", regformShows(activity, 2));
        // Settings offers it all the same.
        assertTrue(Regform.show(activity, true));

        // Only a submit of the configured form node, 70, marks the form as submitted; node 71 does
        // not.
        Regform.wasThisTheRegformSubmit(71, null);
        assertFalse(Regform.regformHasBeenSubmitted());
        Regform.wasThisTheRegformSubmit(70, null);
        assertTrue(Regform.regformHasBeenSubmitted());
        assertEquals("n", regformShows(activity, 1));
    }

    @Test
    public void theRatePromptNeedsItsConfigComesEverySixthStartAndStopsOnceAnswered() {
        Activity activity = activity();
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.APP_RATING_ENABLED.beNm(), "1");
        // With rating enabled but no feedback form node, the prompt never shows.
        assertEquals("nnnnnnn", rateShows(activity, 7));
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.FEEDBACK_WEBFORM_NID.beNm(), "71");
        // With a feedback node but rating set to 0, it still never shows.
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.APP_RATING_ENABLED.beNm(), "0");
        assertEquals("nnnnnnn", rateShows(activity, 7));
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.APP_RATING_ENABLED.beNm(), "1");

        // With both set, it shows on the sixth start.
        assertEquals("nnnnnY", rateShows(activity, 6));
        press(activity.getString(R.string.rate_like));
        // Like, followed by the store button, starts the store intent for this package.
        press(activity.getString(R.string.rate_go_to_play));
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        // Once it has been answered, it stays away.
        assertEquals("nnnnnnn", rateShows(activity, 7));

        // Clearing the flag stored under this key brings the prompt back after another six starts.
        Prefs.removePref("alreadywenttorateordontaskagain");
        assertEquals("nnnnnY", rateShows(activity, 6));
        press(activity.getString(R.string.rate_dont_ask_again));
        assertEquals("nnnnnnn", rateShows(activity, 7));
    }

    @Test
    public void theUpdatePromptComesForANewerVersionOnlyAndLaterSilencesThatVersionForAWhile() throws Exception {
        Activity activity = activity();
        // The installed version reads 1.0 and is then raised to 1.9 through the package manager's
        // shadow.
        assertEquals("1.0", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.9";
        // With no latest version stored there is no prompt, nor for equal or older ones. Because
        // 1.9.0 and 0.10 do not prompt either, versions compare part by part as numbers.
        AppUpdate.showUpdateOptions(activity);
        for (String older : new String[]{"1.9", "1.9.0", "1.8.5", "0.10"}) {
            Prefs.setPref(ConfigDumpService.LATEST_ANDROID_VERSION_VALUE, older);
            AppUpdate.showUpdateOptions(activity);
        }
        assertNull(Host.dialog());

        // 1.10 counts as newer than 1.9, which again shows numeric comparison; pressing later then
        // silences it.
        Prefs.setPref(ConfigDumpService.LATEST_ANDROID_VERSION_VALUE, "1.10");
        AppUpdate.showUpdateOptions(activity);
        press(activity.getString(R.string.app_update_later));
        AppUpdate.showUpdateOptions(activity);
        assertNull(Host.dialog());
        // A version newer again prompts despite the earlier later; press would throw if no dialog
        // showed.
        Prefs.setPref(ConfigDumpService.LATEST_ANDROID_VERSION_VALUE, "1.10.1");
        AppUpdate.showUpdateOptions(activity);
        press(activity.getString(R.string.app_update_later));
        // Moving the reminder time just into the past makes the same version prompt again.
        Prefs.setPref(Prefs.KEYS.REMIND_USER_DATE, System.currentTimeMillis() - 1);
        AppUpdate.showUpdateOptions(activity);
        assertTrue(Host.dialog() != null);
    }
}
