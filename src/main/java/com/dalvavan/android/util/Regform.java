/*
 * Decides whether to show a registration-form prompt and keeps the user's answer in Prefs. show
 * reads the stored state: nothing chosen, later, never, or already submitted. Depending on that
 * state it opens the dialog, counts down app starts, or does nothing. The dialog's callbacks write
 * the new state. wasThisTheRegformSubmit marks the form as submitted when the submitted node
 * matches the configured form node id, which stops further prompts. regformHasBeenSubmitted reads
 * that mark back.
 */
package com.dalvavan.android.util;

import android.content.Context;

import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.service.ConfigDumpService;

import org.json.JSONObject;

public class Regform {
    private static final String SHOW_REGFORM_STATE = "com.dalvavan.android.util.Regform.SHOW_REGFORM_STATE";
    private static final String SHOW_REGFORM_APP_START_COUNT = "com.dalvavan.android.util.Regform.SHOW_REGFORM_APP_START_COUNT";

    /**
     * Values stored under SHOW_REGFORM_STATE. NO_SETTING is also the fallback when nothing is
     * stored, so the first qualifying call opens the dialog.
     */
    private static final int NO_SETTING = 0;
    private static final int SHOW_LATER = 1;
    private static final int DONT_SHOW_AGAIN = 2;
    private static final int DONT_SHOW_AGAIN_ALREADY_SUBMITTED = 3;

    public static boolean show(final Context context) {
        return show(context, false);
    }

    /**
     * Returns true only when the dialog was opened. With override set, the stored choice is
     * ignored, even "already submitted". The dialog then opens whenever a form node id is
     * configured and the welcome-screen flag is not set.
     */
    public static boolean show(final Context context, boolean override) {
        if (Prefs.getBoolean(Prefs.KEYS.BASE_ACTIVITY_AFTER_WELCOME_SCREEN, false)) {
            return false;
        }
        // -1 means no form node is configured, so nothing is shown.
        final int regformNId = Prefs.getInt(ConfigDumpService.CMS_CONFIG.REGFORM_NODE_ID, -1);

        if (regformNId != -1) {
            final int state = override ? NO_SETTING : Prefs.getInt(SHOW_REGFORM_STATE, NO_SETTING);

            switch (state) {
                case SHOW_LATER:
                    return checkIfShouldShowDialog(context, regformNId);
                case DONT_SHOW_AGAIN:
                case DONT_SHOW_AGAIN_ALREADY_SUBMITTED:
                    break;
                default:
                    showDialog(context, regformNId);
                    return true;
            }
        }
        return false;
    }

    /**
     * Counts calls while the state is SHOW_LATER. With the default of 4, the first call reaches 5
     * and shows the dialog. After the reset, the next four calls store 1 to 4 and return false,
     * and the fifth call shows it again.
     */
    private static boolean checkIfShouldShowDialog(final Context context, final int regformNId) {
        // the default value for Prefs is 4 so that this first time it is called the dialog will be shown
        final int appStartCount = Prefs.getInt(SHOW_REGFORM_APP_START_COUNT, 4) + 1;
        if (appStartCount == 5) {
            // reset to 0 so that it only shows again 5 starts from here
            Prefs.setPref(SHOW_REGFORM_APP_START_COUNT, 0);
            showDialog(context, regformNId);
            return true;
        } else {
            Prefs.setPref(SHOW_REGFORM_APP_START_COUNT, appStartCount);
            return false;
        }
    }

    private static void showDialog(final Context context, final int regformNId) {
        // The three callbacks are passed in this order: open the form node, store SHOW_LATER,
        // store DONT_SHOW_AGAIN. Opening the form leaves the state unchanged, so the prompt can
        // come back until wasThisTheRegformSubmit records a submission.
        DialogManager.showRegformDialog(context, new Runnable() {
                                            @Override public void run() {
                                                BaseActivity.startWithNodeId(context, regformNId, false);
                                            }
                                        }, new Runnable() {
                                            @Override public void run() {
                                                Prefs.setPref(SHOW_REGFORM_STATE, SHOW_LATER);
                                            }
                                        }, new Runnable() {
                                            @Override public void run() {
                                                Prefs.setPref(SHOW_REGFORM_STATE, DONT_SHOW_AGAIN);
                                            }
                                        }, true
        );
    }

    public static void wasThisTheRegformSubmit(int nId, JSONObject meta) {
        final int regformNId = Prefs.getInt(ConfigDumpService.CMS_CONFIG.REGFORM_NODE_ID.beNm(), -1);
        if (regformNId == nId) {
            Prefs.setPref(SHOW_REGFORM_STATE, DONT_SHOW_AGAIN_ALREADY_SUBMITTED);
        }
    }

    /**
     * Integer.MAX_VALUE as the default matches none of the state constants, so this stays false
     * until a submission has been recorded.
     */
    public static boolean regformHasBeenSubmitted() {
        return Prefs.getInt(SHOW_REGFORM_STATE, Integer.MAX_VALUE) == DONT_SHOW_AGAIN_ALREADY_SUBMITTED;
    }
}
