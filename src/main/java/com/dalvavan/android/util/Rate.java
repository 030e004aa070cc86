/*
 * Decides when to show an app-rating prompt and wires its three answers. The prompt is skipped
 * while the after-welcome-screen preference is true, when rating is disabled in config, after the
 * user has rated, sent feedback or opted out, and when no feedback webform node is configured.
 * Otherwise a counter stored in prefs shows the dialog on every sixth qualifying call.
 */
package com.dalvavan.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.service.ConfigDumpService;

public class Rate {

    private static final String ALREADY_WENT_TO_RATE_OR_DONT_ASK_AGAIN = "alreadywenttorateordontaskagain";
    private static final String COUNT_SINCE_LAST_DISPLAY_PREF = "countsincelastdisplaypref";
    private static final int OPEN_COUNT_UNTIL_NEXT_DISPLAY = 5;
    /**
     * Set by showAppRateSequence before the dialog appears, and read later when the feedback
     * action runs.
     */
    private static int feedbackWebformNid = -1;


    public static void showAppRateSequence(final Context context) {
        Boolean after_welcome_screen = Prefs.getBoolean(Prefs.KEYS.BASE_ACTIVITY_AFTER_WELCOME_SCREEN, false);
        if (after_welcome_screen) {
            return;
        }

        int app_rating_enabled = Prefs.getInt(ConfigDumpService.CMS_CONFIG.APP_RATING_ENABLED, 0);
        if (app_rating_enabled <= 0) {
            return;
        }

        if (Prefs.getBoolean(ALREADY_WENT_TO_RATE_OR_DONT_ASK_AGAIN, false)) {
            return;
        }

        Rate.feedbackWebformNid = Prefs.getInt(ConfigDumpService.CMS_CONFIG.FEEDBACK_WEBFORM_NID.beNm(), -1);
        if (Rate.feedbackWebformNid == -1) {
            return;
        }

        // Tracing from 0: five calls raise the count to 5, and the sixth sees 5 >= 5, resets it to
        // 0 and shows the dialog.
        int count_since_last_display = Prefs.getInt(COUNT_SINCE_LAST_DISPLAY_PREF, 0);
        if (count_since_last_display >= Rate.OPEN_COUNT_UNTIL_NEXT_DISPLAY) {
            // The count is reset before showing, so a dismissed dialog still waits another full
            // cycle.
            Prefs.setPref(COUNT_SINCE_LAST_DISPLAY_PREF, 0);

            DialogManager.showThreeOptionDialog(context, 0, R.string.rate_message,
                false, R.string.rate_like, R.string.rate_dont_like, R.string.rate_dont_ask_again,
                getLikeRunnable(context), getDontLikeRunnable(context), getDontAskRunnable(),
                true, true);

        } else {
            count_since_last_display++;
            Prefs.setPref(COUNT_SINCE_LAST_DISPLAY_PREF, count_since_last_display);
        }
    }

    /**
     * Runs when the user likes the app; a second dialog offers to open the store listing.
     */
    private static Runnable getLikeRunnable(final Context context) {
        return new Runnable() {
            @Override
            public void run() {
                DialogManager.showOneOptionCancelDialog(context,
                    0, R.string.rate_likes_message, true,
                    R.string.rate_go_to_play, getOpenGooglePlayRunnable(context),
                    true);
            }
        };
    }

    private static Runnable getOpenGooglePlayRunnable(final Context context) {
        return new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY drops the opened store activity from the history once the user leaves
                // it.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                try {
                    context.startActivity(goToMarket);
                    // The opt-out flag is set only when the market intent starts; the web-page
                    // fallback below leaves it unset, so the prompt can return.
                    Prefs.setPref(ALREADY_WENT_TO_RATE_OR_DONT_ASK_AGAIN,true);
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" +
                        context.getPackageName())));
                }

            }
        };
    }

    private static Runnable getDontLikeRunnable(final Context context) {
        return new Runnable() {
            @Override
            public void run() {
                DialogManager.showOkCancelDialog(context, 0, R.string.rate_dont_like_long,
                    true, 0, getSendFeedbackRunnable(context), true);
            }
        };
    }

    private static Runnable getSendFeedbackRunnable(final Context context) {
        return new Runnable() {
            @Override
            public void run() {
                // Opens the feedback node stored earlier, then stops future prompts.
                BaseActivity.startWithNodeId(context, Rate.feedbackWebformNid, false);
                Prefs.setPref(ALREADY_WENT_TO_RATE_OR_DONT_ASK_AGAIN,true);
            }
        };
    }

    private static Runnable getDontAskRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // This persisted flag is checked at the start of showAppRateSequence, so this
                // choice ends all later prompts.
                Prefs.setPref(ALREADY_WENT_TO_RATE_OR_DONT_ASK_AGAIN,true);
            }
        };
    }

}
