/*
 * Starts the config fetch with this activity as the reply callback and arms a timeout at the same
 * time. Whichever comes first, the reply in handleMessage or the timeout, calls onConfig, and
 * configHandled makes sure only that first call acts. onConfig either shows an error dialog that
 * ends the app, or shows the splash image and posts route, which leads to startNextScreen.
 * startNextScreen picks onboarding, a node stored by a push notification, or the home node, and
 * then finishes. onDestroy cancels both pending runnables and blocks late replies.
 */
package com.dalvavan.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.dalvavan.android.R;
import com.dalvavan.android.service.BaseService;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Images;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;

/**
 * The launcher. Fetches the config first, shows the config's splash image for its seconds, then
 * routes to onboarding, to a node a push notification asked for, or to home, and finishes.
 */
public class Splash extends AppCompatActivity implements Handler.Callback {

    /**
     * ConfigDumpService sends no reply when started again within a minute of its last run, so the
     * wait is bounded. With config saved earlier that config is used after a short wait.
     */
    private static final long CONFIG_TIMEOUT_MS = 20 * 1000;
    private static final long CONFIG_TIMEOUT_WITH_SAVED_CONFIG_MS = 3 * 1000;

    /**
     * Created on the thread that builds the activity, so configTimeout and route both run on the
     * main thread.
     */
    private final Handler handler = new Handler();
    private ImageView splashImage;
    /**
     * Turns true on the first onConfig call (or in onDestroy); any later reply or timeout then
     * returns without acting.
     */
    private boolean configHandled = false;

    private final Runnable configTimeout = new Runnable() {
        @Override
        public void run() {
            L.p("Splash - no config reply, saved config: " + Prefs.hasRemoteConfig());
            // Without a reply, config saved by an earlier run counts as success; with none saved,
            // the error dialog is shown.
            onConfig(Prefs.hasRemoteConfig());
        }
    };

    private final Runnable route = new Runnable() {
        @Override
        public void run() {
            startNextScreen();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashImage = new ImageView(this);
        splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splashImage.setBackgroundColor(UI.getMainAppColor());
        setContentView(splashImage);

        // Read before the service starts, so the timeout depends on what was stored before this
        // fetch could save anything.
        boolean hasSavedConfig = Prefs.hasRemoteConfig();
        // The SIMPLE action tags the reply, which is how handleMessage recognises it.
        ConfigDumpService.start(this, this, BaseService.DATA_CALLBACK_ACTION_SIMPLE);
        handler.postDelayed(configTimeout, hasSavedConfig ? CONFIG_TIMEOUT_WITH_SAVED_CONFIG_MS : CONFIG_TIMEOUT_MS);
    }

    @Override
    public boolean handleMessage(Message m) {
        // Messages tagged with any other action are ignored here.
        if (BaseService.DATA_CALLBACK_ACTION_SIMPLE == m.getData().getInt(BaseService.RESULT_CALLBACK_ACTION)) {
            // arg1 is also success when the fetch failed but config was saved before.
            onConfig(BaseService.DATA_RETRIEVE_SUCCESS == m.arg1);
        }
        // Returning false leaves the message unconsumed under the Handler.Callback contract.
        return false;
    }

    private void onConfig(boolean haveConfig) {
        // Also guards against routing after the error dialog's OK or startNextScreen has begun
        // finishing this activity.
        if (configHandled || isFinishing()) {
            return;
        }
        configHandled = true;
        // Without this, the timeout could still fire after a reply, although configHandled would
        // make it return early.
        handler.removeCallbacks(configTimeout);

        if (!haveConfig) {
            // With a connection present the fetch itself failed, so "could not load content" is
            // shown; otherwise "no internet".
            int message = Api.hasInternetConnection(this) ? R.string.could_not_load_content : R.string.no_internet;
            DialogManager.showOkDialog(this, message, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Ends Splash with no next screen, so the user cannot get past a missing
                    // config.
                    finish();
                }
            }, true);
            return;
        }

        // Read again now that config has been handled, in case the colour differs from the one
        // read in onCreate.
        splashImage.setBackgroundColor(UI.getMainAppColor());
        String image = Prefs.getString(ConfigDumpService.CMS_CONFIG.SPLASH_SCREEN_IMAGE);
        int seconds = Prefs.getInt(ConfigDumpService.CMS_CONFIG.SPLASH_SCREEN_DURATION, 0);
        // No image or a duration of 0 or less skips the wait; for example, seconds = 0 routes
        // immediately.
        if (Strings.isEmpty(image) || seconds <= 0) {
            startNextScreen();
        } else {
            Images.loadCmsImage(this, splashImage, image);
            // The 1000L makes the product a long, so large durations cannot overflow an int; 3
            // seconds becomes 3000 ms.
            handler.postDelayed(route, seconds * 1000L);
        }
    }

    private void startNextScreen() {
        // route can fire after the activity has started finishing.
        if (isFinishing()) {
            return;
        }
        // Onboarding comes first; on this path the stored push nid is neither read nor removed.
        if (!WelcomeActivity.hasCompletedOnboarding()) {
            startActivity(new Intent(this, WelcomeActivity.class));
        } else {
            String nid = Prefs.getString(Prefs.KEYS.OPEN_THIS_NID_ON_LAUNCH);
            // Removed before parsing, so the request is used once and a value that cannot be
            // parsed is not retried on the next launch.
            Prefs.removePref(Prefs.KEYS.OPEN_THIS_NID_ON_LAUNCH);

            // -1 marks "no pushed node", so a stored "-1" behaves like no request; trim lets " 42
            // " parse as 42.
            int pushedNid = -1;
            if (Strings.isNotEmpty(nid)) {
                try {
                    pushedNid = Integer.parseInt(nid.trim());
                } catch (NumberFormatException e) {
                    L.p("Splash - unusable nid to open on launch: " + nid);
                }
            }

            if (pushedNid != -1) {
                BaseActivity.startWithNodeId(this, pushedNid, false, false, true, true);
            } else {
                // Falls back to -1 when the config names no home node.
                BaseActivity.startWithNodeId(this, Prefs.getInt(ConfigDumpService.CMS_CONFIG.HOME_NODE_ID, -1), false, true);
            }
        }
        // Reached on every branch, so Splash never stays on the back stack.
        finish();
    }

    @Override
    protected void onDestroy() {
        // A late config reply must not route from a destroyed instance (e.g. after rotation).
        configHandled = true;
        handler.removeCallbacks(configTimeout);
        // Removing both runnables means neither the timeout nor a pending route runs after the
        // activity is destroyed.
        handler.removeCallbacks(route);
        super.onDestroy();
    }
}
