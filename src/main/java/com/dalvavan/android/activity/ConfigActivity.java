/*
 * Builds the settings list dialog from two lists filled in step, one of row labels and one of
 * Runnables, so the row index a tap reports picks the matching action. The registration row
 * appears only when the config holds a registration form id. The two toggle rows show the state
 * read while the dialog is built, and tapping one writes the opposite value. Clearing data wipes
 * the stored config, the database and the preferences, then relaunches Splash in a fresh task so
 * config and content are loaded again.
 */
package com.dalvavan.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalvavan.android.R;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Regform;

import java.util.ArrayList;

/**
 * The app's settings, shown as a list dialog over the current screen (drawer config button and
 * "Settings" links).
 */
public class ConfigActivity extends Activity {

    /**
     * @param showNow as DialogManager's last argument: show the dialog now and track it.
     */
    public static Dialog showConfigDialog(final Context context, boolean showNow) {
        // Every items.add below is followed at once by its actions.add, so index i of one list
        // always matches index i of the other; without a registration form, for example, index 1
        // is "clear data".
        final ArrayList<String> items = new ArrayList<>();
        final ArrayList<Runnable> actions = new ArrayList<>();

        items.add(context.getString(R.string.config_push_topics));
        actions.add(new Runnable() {
            @Override
            public void run() {
                PushByTopicConfig.start(context);
            }
        });

        // Only offered when the config names a registration form.
        if (Prefs.getInt(ConfigDumpService.CMS_CONFIG.REGFORM_NODE_ID, -1) != -1) {
            items.add(context.getString(R.string.config_registration));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    Regform.show(context, true);
                }
            });
        }

        items.add(context.getString(R.string.config_clear_data));
        actions.add(new Runnable() {
            @Override
            public void run() {
                clearDataAndRestart(context);
            }
        });

        // Snapshot taken when the dialog is built: the label and the toggle both use it, so a tap
        // stores !devMode, and the label only shows the new state the next time the dialog is
        // opened.
        final boolean devMode = Prefs.getBoolean(Prefs.KEYS.ENABLE_DEV_MODE, false);
        items.add(context.getString(R.string.config_dev_mode, context.getString(devMode ? R.string.config_on : R.string.config_off)));
        actions.add(new Runnable() {
            @Override
            public void run() {
                Prefs.setPref(Prefs.KEYS.ENABLE_DEV_MODE, !devMode);
            }
        });

        // Unlike dev mode, analytics counts as on when the preference has never been set.
        final boolean analytics = Prefs.getBoolean(Prefs.KEYS.ENABLE_ANALYTICS, true);
        items.add(context.getString(R.string.config_analytics, context.getString(analytics ? R.string.config_on : R.string.config_off)));
        actions.add(new Runnable() {
            @Override
            public void run() {
                Prefs.setPref(Prefs.KEYS.ENABLE_ANALYTICS, !analytics);
            }
        });

        return DialogManager.showListDialog(context, R.string.config_title, items.toArray(new String[items.size()]), true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position in the array built from items, so it indexes
                // actions directly.
                actions.get(which).run();
            }
        }, showNow);
    }

    /**
     * Prefs.clear and clearConfig remove the stored values; values this process already read stay
     * cached until it restarts. Splash then fetches config and content again.
     */
    private static void clearDataAndRestart(Context context) {
        ConfigDumpService.clearConfig();
        BarzDbAdapter.clear(context);
        Prefs.clear();

        Intent splash = new Intent(context, Splash.class);
        // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK; with
        // both set, the screens of the existing task are removed and Splash is left as the only
        // one. NEW_TASK also lets a context that is not an Activity start it.
        splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(splash);
    }
}
