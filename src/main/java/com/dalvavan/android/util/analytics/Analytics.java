/*
 * Sends app analytics events and screen views to a static provider list, which currently holds one
 * Firebase-backed provider. Both public entry points first check the ENABLE_ANALYTICS preference,
 * which counts as on when it is unset. They then call init so the providers exist before the loop,
 * and hand the call to each provider.
 */
package com.dalvavan.android.util.analytics;

import android.content.Context;

import com.dalvavan.android.interfaces.AnalyticsProvider;
import com.dalvavan.android.util.Prefs;

import java.util.ArrayList;
import java.util.List;

public class Analytics {
    private static final List<AnalyticsProvider> providers = new ArrayList<>();
    /**
     * Guards init so the provider list is filled once per process; later calls return early
     * instead of adding duplicate providers.
     */
    private static boolean initialized = false;

    private static void init(Context context) {
        if (initialized) {
            return;
        }
        providers.add(new FirebaseAnalyticsProvider(context));
        initialized = true;
    }

    /**
     * Sends the enum's wire string rather than the constant name, e.g. PASSPORT_COMPLETE goes out
     * as "passportcomplete".
     */
    public static void logEvent(Context context, EVENTS event, String label) {
        logEvent(context, event.toString(), label);
    }

    private static void logEvent(Context context, String eventString, String label) {
        if (!Prefs.getBoolean(Prefs.KEYS.ENABLE_ANALYTICS, true))
        {
            return;
        }

        init(context);
        for (AnalyticsProvider provider : providers) {
            // Each provider call is wrapped on its own, so one that throws neither stops the rest
            // nor reaches the caller; such failures are dropped silently.
            try {
                provider.logEvent(context, eventString, label);
            } catch (Exception e) {}
        }
    }

    public static void logScreen(Context context, String name) {
        if (!Prefs.getBoolean(Prefs.KEYS.ENABLE_ANALYTICS, true))
        {
            return;

        }init(context);
        for (AnalyticsProvider provider : providers) {
            try {
                provider.logScreen(context,name);
            }catch(Exception e) {}
        }
    }

    public enum EVENTS {
         IMPRESSION("Impression")
         , PASSPORT_COMPLETE("passportcomplete")
        , PASSPORT_STAMPED("passportstamped")
        , PASSPORT_REDEEMED("passportredeemed")
        , VIDEO("video")
        , AUDIO("audio")
        , TWITTER("twitter")
        , FB("fb")
        , INSTAGRAM("instagram")
        , YELP("yelp")
        , WEB("web")
        , SEARCH("search")
        , SHOW_DRIVING("showdriving")
        , SHOW_MAP("showmap")
        , DEAL_REDEEMED("dealredeemed")
        , CALENDAR("calendar")
        , EMAIL ("email")
        , CALL("call")
        , NODE_FAVORITE ("favorite")
        , NODE_UNFAVORITE ("unfavorite")
        , AD_INLINE_DISPLAYED("inlinedisplay")
        , AD_INLINE_CLICKED("inlineclick")
        , AD_BANNER_DISPLAYED("bannerdisplay")
        , AD_BANNER_CLICKED("bannerclick")
        , AD_INTERSTITIAL_DISPLAYED("interstitialdisplay")
        , AD_INTERSTITIAL_CLICKED("interstitialclick")
        , DEBUGGING_UHOH("debugging_uhoh")
        ;

        /**
         * This is the name providers receive, because toString returns it in place of the constant
         * name.
         */
        private String eventStr;

        EVENTS(String val) {
            eventStr = val;
        }

        public String toString() {
            return eventStr;
        }
    }

}
