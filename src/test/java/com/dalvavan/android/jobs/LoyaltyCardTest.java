/*
 * Drives the loyalty card of node 50 under Robolectric. card() opens the card with a scanner
 * activity registered and fine location granted. moveTo() feeds a simulated GPS fix, and scan()
 * taps the stamp button and answers the scanner request with a QR result. The tests chain these
 * steps in order: open, locate, scan, then dismiss the dialog with OK. Each scan's outcome depends
 * on the last fix and on stamps already given. They cover stamp progress, completing a card and
 * redeeming its reward, a one-stamp card, and the message for each scan the card refuses.
 */
package com.dalvavan.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.node.LoyaltyCardNode;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Job 6: the loyalty card (node 50), stamped with codes a scanner app returns.
 */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyCardTest {

    /**
     * Two card codes used with location numbers in qr(). At location 10, CODE_2 takes progress
     * from 0 to 2 of 5 in the first test, while CODE_1 takes it to 1 of 5 in the rule test, so the
     * same location gives each code a different count.
     */
    private static final String CODE_1 = "3f1c0a10-5b1e-4c1e-9b1a-000000000010";
    private static final String CODE_2 = "3f1c0a10-5b1e-4c1e-9b1a-000000000012";

    /** The card opened from home, with a scanner app installed and location granted. */
    static Host card() {
        Host host = Host.home();
        // The resolver for the SCAN action in the default category makes the package manager
        // report a scanner app. Its package name is one IntentIntegrator recognises, so the stamp
        // button can send its scan request.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new android.content.pm.ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        // The grant comes before the screen opens. The rule test relies on having the grant but no
        // fix yet to get the no-GPS-fix error.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BaseActivity.startWithNodeId(host.app, 50, false);
        host.settle();
        return host;
    }

    static void moveTo(Host host, double lat, double lon) {
        // The host advances 16000 ms before the time fields are read, so each fix carries the
        // later clock.
        host.advance(16000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        // Android treats a Location without both wall time and elapsed-realtime nanos as
        // incomplete, so both are set.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        host.settle();
    }

    /**
     * Builds a stamp payload: scheme barzqr, host stamp, card code in c and location number in l.
     * The rule test shows that an http URL with the same parameters, or a tel: string, is refused
     * as a scan error.
     */
    static String qr(String code, int location) {
        return "barzqr://stamp?c=" + code + "&l=" + location;
    }

    /** The scanner app's answer to the stamp button, as IntentIntegrator reads it. */
    static void scan(Host host, String contents) {
        // The tap makes the card ask for a scan. The last entry of host.external is taken as that
        // request, and its action is checked.
        host.tap(host.current().findViewById(R.id.loyalty_card_stamp_button));
        Intent asked = host.external.get(host.external.size() - 1);
        assertEquals("com.google.zxing.client.android.SCAN", asked.getAction());
        // SCAN_RESULT and SCAN_RESULT_FORMAT are the extras IntentIntegrator.parseActivityResult
        // reads, so the card sees the payload as if the scanner app had returned it.
        Intent result = new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        // receiveResult delivers RESULT_OK and the data to the activity's onActivityResult, paired
        // with the recorded request.
        shadowOf(host.current()).receiveResult(asked, Activity.RESULT_OK, result);
        host.settle();
    }

    private static String s(Host host, int id, Object... args) {
        return host.app.getString(id, args);
    }

    @Test
    public void stampsFillTheCardEarnARewardThatIsRedeemedAndTheLocationsOpen() {
        Host host = card();
        // A fix comes before any scan. Without one, a scan fails with the no-GPS-fix error, as the
        // rule test shows.
        moveTo(host, 9.9325, -84.0796);
        List<String> texts = host.texts();
        // A fresh card reads 0 of 5 and has one child in the stamp row per required stamp.
        assertTrue(texts.toString(), texts.contains(s(host, R.string.loyalty_card_progress, 0, 5)));
        assertEquals(5, ((ViewGroup) host.current().findViewById(R.id.loyalty_card_stamps)).getChildCount());
        // This scan gives the success message with quantity 2 for the first place. The dialog must
        // be closed with OK before the progress text is read.
        scan(host, qr(CODE_2, 10));
        assertTrue(host.texts().contains(host.app.getResources().getQuantityString(R.plurals.loyalty_card_scan_success, 2, 2, "Harbour Grill")));
        host.tap(s(host, android.R.string.ok));
        assertTrue(host.texts().contains(s(host, R.string.loyalty_card_progress, 2, 5)));
        // A second scan at location 12 from the same spot; only the dialog is closed, and its
        // message is not asserted.
        scan(host, qr(CODE_2, 12));
        host.tap(s(host, android.R.string.ok));
        // The device moves before location 11 is scanned. The rule test shows that location 11 is
        // refused as not-at-location from the first coordinates.
        moveTo(host, 9.9351, -84.0752);
        scan(host, qr(CODE_1, 11));
        // Filling the card shows the completion message, resets progress to 0 of 5 and adds the
        // available-rewards section.
        assertTrue(host.texts().toString(), host.texts().toString().contains(s(host, R.string.loyalty_card_scan_card_complete)));
        host.tap(s(host, android.R.string.ok));
        assertTrue(host.texts().contains(s(host, R.string.loyalty_card_progress, 0, 5)));
        assertTrue(host.texts().contains(s(host, R.string.loyalty_card_available_rewards)));

        // Opening the reward and confirming redeem shows a screen titled with the reward. After
        // back, the reward moves from available to already redeemed.
        host.tap(host.current().findViewById(R.id.reward_description));
        host.tap(s(host, R.string.loyalty_card_redeem_title));
        assertEquals("Free Drink", host.current().getTitle().toString());
        host.back();
        texts = host.texts();
        assertFalse(texts.contains(s(host, R.string.loyalty_card_available_rewards)));
        assertTrue(texts.contains(s(host, R.string.loyalty_card_already_redeemed_rewards)));

        // Tapping a location in the card's list opens that location's node.
        host.tap("Old Town Brewery");
        assertEquals("Old Town Brewery", host.current().getTitle().toString());
    }

    @Test
    public void aScanThatFillsTwoCardsLeavesTheSecondRewardAfterTheFirstIsRedeemed() {
        Host host = card();
        // Takes node 50's JSON from the fake server and sets required_stamps to the string "1".
        // The edited node is then opened directly, replacing the card from home.
        JsonObject card = Host.server.node("50");
        card.addProperty("required_stamps", "1");
        BaseActivity.startWithNode(host.current(), new LoyaltyCardNode(card.toString()), false);
        host.settle();
        moveTo(host, 9.9325, -84.0796);
        // The two-stamp scan fills the one-stamp card twice. After one reward is redeemed, both
        // the available and the redeemed sections show.
        scan(host, qr(CODE_2, 10));
        host.tap(s(host, android.R.string.ok));
        host.tap(host.current().findViewById(R.id.reward_description));
        host.tap(s(host, R.string.loyalty_card_redeem_title));
        host.back();
        List<String> texts = host.texts();
        assertTrue(texts.contains(s(host, R.string.loyalty_card_available_rewards)));
        assertTrue(texts.contains(s(host, R.string.loyalty_card_already_redeemed_rewards)));
    }

    /**
     * Scans, checks that the dialog shows the given message, and closes it with OK so that the
     * next scan can reach the stamp button.
     */
    private static void scanSays(Host host, String contents, int message) {
        scan(host, contents);
        assertTrue(host.texts().toString(), host.texts().contains(s(host, message)));
        host.tap(s(host, android.R.string.ok));
    }

    @Test
    public void aScanThatBreaksARuleAddsNoStampAndSaysWhy() {
        Host host = card();
        // With no fix yet, the scan is refused for want of GPS. Each later case tests one rule at
        // the first coordinates.
        scanSays(host, qr(CODE_1, 10), R.string.loyalty_card_scan_error_no_gps_fix);
        moveTo(host, 9.9325, -84.0796);
        scanSays(host, "http://example.com/?c=" + CODE_1 + "&l=10", R.string.loyalty_card_scan_error_scan);
        scanSays(host, "tel:5551234", R.string.loyalty_card_scan_error_scan);
        // Location 13 is refused as an invalid location for this card.
        scanSays(host, qr(CODE_1, 13), R.string.loyalty_card_scan_error_invalid_location);
        // A code that belongs to no card here is refused as belonging to another card.
        scanSays(host, qr("3f1c0a10-5b1e-4c1e-9b1a-000000000099", 10), R.string.loyalty_card_scan_error_other_card);
        // Location 11 is valid for the card, but the device is not there.
        scanSays(host, qr(CODE_1, 11), R.string.loyalty_card_scan_error_not_at_location);
        // None of the refused scans added a stamp.
        assertTrue(host.texts().contains(s(host, R.string.loyalty_card_progress, 0, 5)));
        // A valid scan adds one stamp. The other code scanned right after at the same place is
        // refused on frequency, and progress stays at 1 of 5.
        scan(host, qr(CODE_1, 10));
        host.tap(s(host, android.R.string.ok));
        scanSays(host, qr(CODE_2, 10), R.string.loyalty_card_scan_error_frequency);
        assertTrue(host.texts().contains(s(host, R.string.loyalty_card_progress, 1, 5)));
    }
}
