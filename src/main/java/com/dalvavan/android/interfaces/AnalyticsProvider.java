/*
 * Contract for an analytics backend: labelled events and screen views.
 */
package com.dalvavan.android.interfaces;

import android.content.Context;

public interface AnalyticsProvider {

    void logEvent(Context context, String event, String label);

    void logScreen(Context context, String name);
}
