package com.dalvavan.android.util;

import android.content.Context;

import com.dalvavan.android.service.ConfigDumpService;
import com.twitter.sdk.android.core.TwitterCore;

/**
 * Initialises Twitter Kit with the config's consumer key and secret. Runs at app start (with the
 * config saved earlier, if any) and again after each config fetch.
 */
public class Twitter {

    public static void initTwitter(Context context) {
        String consumerKey = Prefs.getString(ConfigDumpService.CMS_CONFIG.TWITTER_CONSUMER_KEY);
        String consumerSecret = Prefs.getString(ConfigDumpService.CMS_CONFIG.TWITTER_CONSUMER_SECRET);
        // Both must be present. Without them Twitter Kit stays uninitialised until a later config
        // fetch calls this again.
        if (Strings.isEmpty(consumerKey) || Strings.isEmpty(consumerSecret)) {
            L.p("Twitter - no consumer key or secret in the config, not initialising.");
            return;
        }
        // The application context, so no activity is passed on.
        TwitterCore.init(context.getApplicationContext(), consumerKey, consumerSecret);
    }
}
