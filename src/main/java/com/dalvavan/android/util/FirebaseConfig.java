package com.dalvavan.android.util;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Firebase set-up at app start, and the app's report of caught exceptions.
 */
public class FirebaseConfig {

    public static void config(Context context) {
        FirebaseApp.initializeApp(context);
    }

    public static void reportCrash(Throwable throwable) {
        // Only logs the stack trace through L; nothing is sent on to Firebase.
        L.p("Reported exception: " + Misc.getStackTrace(throwable));
    }
}
