/*
 * Reads the latest version name from saved preferences and compares it with the installed
 * versionName through compareVersions. It then checks the postponed version and the reminder time,
 * and only after that builds the two button actions and hands them to DialogManager. Each check
 * returns early, so nothing is shown unless the config names a newer version.
 */
package com.dalvavan.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dalvavan.android.R;
import com.dalvavan.android.service.ConfigDumpService;

/**
 * Offers the store page when the config names a newer version than the installed one. "Later"
 * silences that version for a few days; a still newer version is offered at once.
 */
public class AppUpdate {

    /**
     * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000.
     */
    private static final long REMIND_AFTER_MS = 3 * 24 * 60 * 60 * 1000L;

    public static void showUpdateOptions(final Activity activity) {
        // The config entry holds the latest version name, e.g. "2.1.0".
        final String latestVersion = Prefs.getString(ConfigDumpService.LATEST_ANDROID_VERSION_VALUE);
        if (Strings.isEmpty(latestVersion)) {
            return;
        }

        String installedVersion;
        try {
            installedVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        // Example: config 2.1.0 against installed 2.1 compares equal, because the missing third
        // part reads 0, so no offer is made.
        if (Strings.isEmpty(installedVersion) || compareVersions(latestVersion, installedVersion) <= 0) {
            return;
        }

        String postponedVersion = Prefs.getString(Prefs.KEYS.REMIND_VERSION_GREATER_THAN);
        long remindAfter = Prefs.getLong(Prefs.KEYS.REMIND_USER_DATE, 0L);
        // The offer is skipped only while all three conditions hold; with no stored date
        // remindAfter is 0, so the time test fails and the offer shows.
        if (Strings.isNotEmpty(postponedVersion) && compareVersions(latestVersion, postponedVersion) <= 0
                && System.currentTimeMillis() < remindAfter) {
            return;
        }

        Runnable update = new Runnable() {
            @Override
            public void run() {
                String packageName = activity.getPackageName();
                try {
                    // The market: scheme opens the store app; on a device where nothing handles
                    // it, ActivityNotFoundException is thrown and the web page is opened instead.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        };
        Runnable later = new Runnable() {
            @Override
            public void run() {
                // Cancelling the dialog runs neither button, so nothing is postponed and the next
                // call offers the update again.
                Prefs.setPref(Prefs.KEYS.REMIND_VERSION_GREATER_THAN, latestVersion);
                Prefs.setPref(Prefs.KEYS.REMIND_USER_DATE, System.currentTimeMillis() + REMIND_AFTER_MS);
            }
        };
        // Shown at once but never passed to addDialog, so removeAllDialogs leaves it up and
        // isShowingDialog does not see it.
        DialogManager.showTwoOptionDialog(activity, R.string.app_update_title, R.string.app_update_message, true,
                R.string.app_update_now, R.string.app_update_later, update, later, true);
    }

    /**
     * Compares dotted version names part by part as numbers ("1.10" is newer than "1.9"); the
     * digits a part starts with count, so "2.0-beta" reads as 2.0.
     */
    static int compareVersions(String a, String b) {
        String[] partsA = a.trim().split("\\.");
        String[] partsB = b.trim().split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            // Example: 1.10 against 1.9 gives 10 − 9 = 1 at the second part, so the first is
            // newer.
            int diff = leadingNumber(partsA, i) - leadingNumber(partsB, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int leadingNumber(String[] parts, int index) {
        // A shorter version reads 0 for each part it lacks.
        if (index >= parts.length) {
            return 0;
        }
        // Keeps only the part's leading digits; a part with none, such as beta, or with too many
        // digits for an int fails to parse and reads 0.
        String digits = parts[index].replaceFirst("^(\\d*).*$", "$1");
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
