/*
 * Checks runtime permissions and requests one when it is missing, first showing the
 * platform-suggested rationale as an OK dialog whose confirmation triggers the request. Requests
 * are skipped entirely while the after-welcome-screen preference is true.
 */
package com.dalvavan.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class Permissions {

    public static void requestPermissions(final Activity activity, final String permission, int requestMessage, final int requestCode) {

        Boolean after_welcome_screen = Prefs.getBoolean(Prefs.KEYS.BASE_ACTIVITY_AFTER_WELCOME_SCREEN, false);
        if (after_welcome_screen) {
            return;
        }

        if (!Permissions.hasPermission(activity, permission)) {

            // The result of either path is delivered to the activity's onRequestPermissionsResult
            // under requestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                DialogManager.showOkDialog(activity, requestMessage, true, new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                    }
                }, true, true);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }

        }
    }

    public static boolean hasLocationPermission(Context context) {
        return Permissions.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasWriteExternalPermission(Context context) {
        return Permissions.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasPermission(Context context, String permission) {
        // Only PERMISSION_GRANTED counts as granted; every other result counts as missing.
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
