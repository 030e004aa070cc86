/*
 * Fetches the remote app configuration on a worker thread, stores each value as a preference, and
 * reports the outcome through a Messenger passed in the start intent. Runs are throttled to one
 * per minute by a static timestamp shared across service instances, and clearConfig resets it so
 * the next start fetches again. CMS_CONFIG names the known configuration keys by their backend
 * names, which are also the preference keys. A failed fetch still reports success when an earlier
 * fetch had stored config, and the follow-up initialisation and favorites cleanup run on every
 * start that passes the throttle.
 */
package com.dalvavan.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.DateUtils;

import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.Favorites;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Twitter;

import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

public class ConfigDumpService extends BaseService {

    /**
     * Kept from the current onHandleIntent call so notifyUI can read its callback action and
     * messenger.
     */
    private Intent startIntent;
    /**
     * Static because the platform can destroy an IntentService once its queue is empty and create
     * a new instance for the next start. An instance field would restart at zero each time and the
     * throttle would never apply.
     */
    private static long lastUpdateMs; // <--- ** MUST BE *STATIC*!!!
    /**
     * Example: a run stamped at time t makes any start before t + 60000 ms return at once.
     */
    private final long UPDATE_FREQUENCY_MS = DateUtils.MINUTE_IN_MILLIS; // only once per minute

    public static final String PUSH_BY_SUBJECT_SELECTED_ITEMS = "push_by_subject_selected_items";

    /**
     * Each constant's backendName is both the key in the config response and the preference key
     * its value is stored under.
     */
    public enum CMS_CONFIG {
        // the name this is in the backend server, and also the bucket directory name (Example: US-games)
        CONTENT_BUCKET("amazons3_bucket"),
        /**
         * For images etc.
         */
        CONTENT_SERVER("content_server"),
        CONFIG_SERVER("config_server"),
        BASE_SHARING_URL("social_media_base_url"),
        HOME_NODE_ID("home_nid"),
        INFO_NODE_ID("info_nid"),
        FEEDBACK_WEBFORM_NID("feedback_nid"),
        FAVORITE_NODE_TYPES("fav_node_types"),
        FAV_ICON_SELECTED("fav_icon_selected"),
        FAV_ICON_DESELECTED("fav_icon_unselected"),
        REGFORM_NODE_ID("regform_nid"),
        SIDE_MENU_NODE_ID("side_nid"),
        DISTANCE_UNIT("distance_unit"),
        APP_COLOR("main_color"),
        SHOW_DEBUG_OUTPUT("debug_level"),
        SPLASH_SCREEN_IMAGE("splash_img"),
        SPLASH_SCREEN_DURATION("splash_seconds"),
        APP_RATING_ENABLED("app_rating_enabled"),
        WEATHER_API_KEY("dark_sky_api_key"),
        FORECAST_BASE_URL("forecast_base_url"),
        TWITTER_CONSUMER_KEY("twitter_consumer_key"),
        TWITTER_CONSUMER_SECRET("twitter_consumer_secret"),
        OPEN_IN_BROWSER_OR_APP("link_open"),
        SHOW_PARENTS_IN_YMAL("show_parents"),
        SHOW_PUBLICATION_DATE("show_pub_date"),
        PUSH_BY_SUBJECT("push_by_subject"),
        RSS_BODY("rss_body"),
        /**
         * The only constant flagged for removal, so a logo missing from the response is also
         * dropped from prefs.
         */
        APP_LOGO("app_logo", true),
        FLURRY_API_KEY("flurry_key"),
        HOME_TEAM_FIRST("home_team_first"),
        GLOBAL_BANNER_AD_ID("banner_default_android"),
        GLOBAL_INTERSTITIAL_AD_ID("interstitial_default_android"),
        GOOGLE_MAPS_API_KEY("google_maps_api_key"),
        YOUTUBE_PLAYER_API_KEY("youtube_player_api_key"),
        GOOGLE_ANALYTICS_TRACKING_ID("google_analytics_tracking_id_android"),
        // FIREBASE SOLUTION:
        FIREBASE_GOOGLE_APP_ID("firebase_googleapp_id"),
        FIREBASE_BUNDLE_ID("firebase_bundle_id"),
        FIREBASE_GCM_SENDER_ID("firebase_gcm_sender_id"),
        FIREBASE_API_KEY("firebase_api_key"),
        FIREBASE_CLIENT_ID("firebase_client_id"),
        FIREBASE_TRACKING_ID("firebase_tracking_id");

        /** What is the backend name for this value? */
        private final String backendName;

        /**
         * Should this config value be cleared from 'prefs.xml' if it is not in the API response?
         */
        private final boolean shouldBeRemovedIfNotInApi;

        CMS_CONFIG(String backendName, boolean shouldBeRemovedIfNotInApi) {
            this.backendName = backendName;
            this.shouldBeRemovedIfNotInApi = shouldBeRemovedIfNotInApi;
        }
        CMS_CONFIG(String backendName) {
            this.backendName = backendName;
            this.shouldBeRemovedIfNotInApi = false;
        }

        /**
         * Shortcut for the backend name of this value.
         */
        public String beNm() { return backendName; }

        /**
         * Return the CMS backend name for this value. Many APIs require this value.
         * As a shortcut, call beNm()
         */
        public String toString(){ return beNm(); }
    }

    public static final String LATEST_ANDROID_VERSION_KEY   = "name";
    public static final String LATEST_ANDROID_VERSION_VALUE = "barzapp_version_android";
    public static final int OPEN_IN_BROWSER = 1;

    @Override
    public void onHandleIntent(Intent intent) {
        long currentTimeMillis = System.currentTimeMillis();
        // A throttled start returns without calling notifyUI, so a caller waiting on its callback
        // gets no message.
        if(lastUpdateMs + UPDATE_FREQUENCY_MS > currentTimeMillis){
            L.p("BarzService - NOT starting ConfigDumpService. Is too soon.");
            return;
        }
        L.p("In ConfigDumpService onHandleIntent()");

        // The stamp is set before the fetch, so a failed fetch also blocks retries for a minute.
        lastUpdateMs = System.currentTimeMillis();

        startIntent = intent;
        boolean successfulApiCall = false;

        try {
            final HashMap<String, Object> configMapData = Api.getConfigData(this);

            // Reached only when getConfigData returns; if it throws, the stored prefs are left
            // untouched. The empty prefix keeps stored keys equal to the backend names.
            saveConfigVars("", configMapData);     // <-- This saves the prefs.xml
            L.p("ConfigDumpService - Success when retrieving config data JSON. Data is:" + configMapData.toString());

            successfulApiCall = true;
        }catch (Exception e){
            L.p("ConfigDumpService - Exception when retrieving config data: " + e.getMessage());
        }

        boolean appHasRemoteConfig = false;
        if(successfulApiCall){
            Prefs.setPref(Prefs.KEYS.APP_HAS_REMOTE_CONFIG, true);
            appHasRemoteConfig = true;
        }else{
            // Falls back to the flag from an earlier successful fetch, so cached config still
            // counts as success.
            appHasRemoteConfig = Prefs.getBoolean(Prefs.KEYS.APP_HAS_REMOTE_CONFIG, false);
        }

        if(appHasRemoteConfig){
            notifyUI(true);
        }else{
            notifyUI(false);
        }

        // Both calls run whether or not the fetch succeeded.
        Twitter.initTwitter(getApplication());
        Favorites.clearFavoriteForOtherTypes(this);
    }

    /**
     * Flagged keys are removed first, so a flagged key present in the response is written back by
     * the loop below, and one absent from it stays removed. Every response entry is stored,
     * including keys that are not CMS_CONFIG members.
     */
    private void saveConfigVars(String prePendKey, HashMap<String, Object> configData){
        // go over each entry and check if it's null. If it is: remove from prefs
        // otherwise save to prefs


         for(CMS_CONFIG conf : CMS_CONFIG.values()){
            if(conf.shouldBeRemovedIfNotInApi){
                Prefs.removePref(conf.beNm());
            }
        }

        Set<Entry<String, Object>> entrySet = configData.entrySet();
        for(Entry<String, Object> anEntry : entrySet){
            // A null value in the response removes that preference instead of storing it.
            if(anEntry.getValue() == null){
                Prefs.removePref(prePendKey + anEntry.getKey());
            }else{
                Prefs.setPref(prePendKey + anEntry.getKey(), anEntry.getValue());
            }
        }
    }

    /**
     * Sends arg1 as success or fail and puts the original callback action in the bundle, so one
     * handler can serve several actions.
     */
    private void notifyUI(boolean success){
        final int serviceCallbackAction = startIntent.getIntExtra(PARAM_CALLBACK_ACTION, DATA_CALLBACK_ACTION_NONE);
        // The start overload without a callback sets NONE, so its absent messenger is never read.
        if(DATA_CALLBACK_ACTION_NONE == serviceCallbackAction){
            return;
        }

        Bundle b = new Bundle();
        b.putInt(RESULT_CALLBACK_ACTION, serviceCallbackAction);

        Message message = Message.obtain();
        message.setData(b);
        if (success) {
            message.arg1 = DATA_RETRIEVE_SUCCESS;
        }else{
            message.arg1 = DATA_RETRIEVE_FAIL;
        }
        try {
            Messenger messenger = startIntent.getParcelableExtra(PARAM_MESSENGER);
            messenger.send(message);
        } catch (RemoteException e) {
            L.p("In onHandleIntent RemoteException");
            e.printStackTrace();
        }
    }

    /**
     * Also clears the remote-config flag, so a later failed fetch reports failure instead of
     * falling back to cached config. Resets the last run, so the next fetch runs.
     */
    public static void clearConfig(){
        lastUpdateMs = 0;
        // Only CMS_CONFIG keys are removed; other keys saved from a response stay in prefs.
        for(CMS_CONFIG conf : CMS_CONFIG.values()){
            Prefs.removePref(conf.beNm());
        }
        Prefs.removePref(Prefs.KEYS.APP_HAS_REMOTE_CONFIG);
    }

    public static void start(Context context, Callback callback, int serviceCallbackAction){
        // The Handler binds to the calling thread's Looper, so the callback runs on that thread
        // and start must be called from a thread that has one.
        Messenger messenger = new Messenger(new Handler(callback));

        Intent i = new Intent(context, ConfigDumpService.class);
        i.putExtra(PARAM_MESSENGER, messenger);
        i.putExtra(PARAM_CALLBACK_ACTION, serviceCallbackAction);
        context.startService(i);
    }

    public static void start(Context context){
        Intent i = new Intent(context, ConfigDumpService.class);
        i.putExtra(PARAM_CALLBACK_ACTION, DATA_CALLBACK_ACTION_NONE);
        context.startService(i);
    }
}
