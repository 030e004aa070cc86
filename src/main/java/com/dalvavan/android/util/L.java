package com.dalvavan.android.util;

import android.util.Log;

/**
 * The app's log. It must not read Prefs: Prefs' getters log through here.
 */
public class L {

    private static final String TAG = "Barz";

    public static void p(String msg) {
        // Log.d rejects a null message, so null is logged as the text "null".
        Log.d(TAG, msg == null ? "null" : msg);
    }
}
