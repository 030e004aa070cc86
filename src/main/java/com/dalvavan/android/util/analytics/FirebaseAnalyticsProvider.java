/*
 * Adapts AnalyticsProvider calls to Firebase Analytics: each event carries its label as a single
 * "label" parameter, and a screen view is logged as an event named "screen" with the screen name
 * as its label.
 */
package com.dalvavan.android.util.analytics;

import android.content.Context;
import android.os.Bundle;

import com.dalvavan.android.interfaces.AnalyticsProvider;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsProvider implements AnalyticsProvider {

    private FirebaseAnalytics mFirebaseAnalytics;
    FirebaseAnalyticsProvider(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }
    @Override
    public void logEvent(Context context, String event,String label) {
        Bundle bundle = new Bundle();
        bundle.putString("label", label);
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    @Override
    public void logScreen(Context context, String name) {
        logEvent(context, "screen", name);
    }
}
