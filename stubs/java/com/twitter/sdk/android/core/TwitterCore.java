/*
 * Stand-in for Twitter Kit's initialisation: keeps the app's consumer key and secret. The
 * stand-in timelines send no authentication, so nothing reads them yet.
 */
package com.twitter.sdk.android.core;

import android.content.Context;

public final class TwitterCore {

    private static String consumerKey;
    private static String consumerSecret;

    private TwitterCore() {
    }

    public static synchronized void init(Context context, String consumerKey, String consumerSecret) {
        TwitterCore.consumerKey = consumerKey;
        TwitterCore.consumerSecret = consumerSecret;
    }
}
