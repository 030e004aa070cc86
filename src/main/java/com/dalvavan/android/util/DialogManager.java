/*
 * Every AlertDialog here starts from builder, and each button action passes through run, which
 * turns a Runnable into a click listener. Finish then either shows the result or hands it back
 * untouched. Loading dialogs are ProgressDialogs instead, and only they join the shared list, at
 * the moment they are shown. The list is static and every read or change locks on it, so dialogs
 * from any screen or thread are tracked together.
 */
package com.dalvavan.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dalvavan.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the app's dialogs. A dialog built with show = true is shown at once; one built with
 * show = false is handed back for the caller to show and track (addDialog). Loading dialogs are
 * tracked when shown. removeAllDialogs closes every tracked dialog, so the end of a load closes its
 * loading dialog but not a prompt or a message shown meanwhile.
 */
public class DialogManager {

    private static final List<Dialog> dialogs = new ArrayList<>();

    /**
     * The same dialog added twice is held twice; removeAllDialogs checks isShowing before each
     * dismiss, so the second entry is skipped.
     */
    public static void addDialog(Dialog dialog) {
        synchronized (dialogs) {
            dialogs.add(dialog);
        }
    }

    /**
     * Only dialogs still up are dismissed, but the list is emptied either way, so a tracked dialog
     * that was already hidden is simply forgotten. Dismissing is not cancelling, so a loading
     * dialog's onCancel action does not run here.
     */
    public static void removeAllDialogs() {
        synchronized (dialogs) {
            for (Dialog dialog : dialogs) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            dialogs.clear();
        }
    }

    /**
     * Only tracked dialogs count: a prompt shown through finish is never in the list, so it leaves
     * this false.
     */
    public static boolean isShowingDialog() {
        synchronized (dialogs) {
            for (Dialog dialog : dialogs) {
                if (dialog.isShowing()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null Runnable gives a listener that does nothing; the button still closes the dialog, as
     * every AlertDialog button does.
     */
    private static DialogInterface.OnClickListener run(final Runnable runnable) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        };
    }

    /**
     * Passing 0 for titleRes or msgRes leaves that part out.
     */
    private static AlertDialog.Builder builder(Context context, int titleRes, int msgRes, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(cancelable);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        if (msgRes != 0) {
            builder.setMessage(msgRes);
        }
        return builder;
    }

    /**
     * The same dialog is returned in both cases, so callers of the show variants can still keep it
     * and dismiss it later.
     */
    private static Dialog finish(Dialog dialog, boolean show) {
        if (show) {
            dialog.show();
        }
        return dialog;
    }

    //=============== OK dialogs =====================//

    public static Dialog showOkDialog(Context context, int msgRes, boolean cancelable, Runnable onOk, boolean show) {
        return showOkDialog(context, msgRes, cancelable, run(onOk), show);
    }

    /**
     * No title: the message is the only text above the OK button.
     */
    public static Dialog showOkDialog(Context context, int msgRes, boolean cancelable, DialogInterface.OnClickListener onOk, boolean show) {
        return finish(builder(context, 0, msgRes, cancelable).setPositiveButton(android.R.string.ok, onOk).create(), show);
    }

    /**
     * setCanceledOnTouchOutside is set after create because it is a method of the Dialog, not of
     * the builder.
     */
    public static Dialog showOkDialog(Context context, int msgRes, boolean cancelable, Runnable onOk, boolean cancelOnTouchOutside, boolean show) {
        Dialog dialog = builder(context, 0, msgRes, cancelable).setPositiveButton(android.R.string.ok, run(onOk)).create();
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return finish(dialog, show);
    }

    public static Dialog showOkDialog(Context context, String title, String msg, boolean cancelable, String okText, String cancelText,
                                      Runnable onOk, Runnable onCancel, boolean cancelOnTouchOutside, boolean show) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(cancelable).setTitle(title).setMessage(msg);
        // A null okText falls back to the platform OK label.
        builder.setPositiveButton(okText == null ? context.getString(android.R.string.ok) : okText, run(onOk));
        // The negative button appears only when a label or an action is given; given an action
        // alone, it carries the platform Cancel label.
        if (cancelText != null || onCancel != null) {
            builder.setNegativeButton(cancelText == null ? context.getString(android.R.string.cancel) : cancelText, run(onCancel));
        }
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return finish(dialog, show);
    }

    public static Dialog showOkDialogAndClose(final Activity activity, int msgRes, boolean cancelable, boolean show) {
        // OK runs the Runnable that Intents.getEndActivityRunnable gives for this activity.
        return showOkDialog(activity, msgRes, cancelable, Intents.getEndActivityRunnable(activity), show);
    }

    public static Dialog showOkCancelDialog(Context context, int titleRes, int msgRes, boolean cancelable, int okRes, Runnable onOk, boolean show) {
        // okRes 0 falls back to OK; Cancel has no listener, so it only closes the dialog.
        return finish(builder(context, titleRes, msgRes, cancelable).setPositiveButton(okRes == 0 ? android.R.string.ok : okRes, run(onOk))
                .setNegativeButton(android.R.string.cancel, null).create(), show);
    }

    public static Dialog showOneOptionCancelDialog(Context context, int titleRes, int msgRes, boolean cancelable, int optionRes, Runnable option, boolean show) {
        // The same dialog as showOkCancelDialog, with optionRes as the positive label.
        return showOkCancelDialog(context, titleRes, msgRes, cancelable, optionRes, option, show);
    }

    //=============== option dialogs =====================//

    public static Dialog showTwoOptionDialog(Context context, int titleRes, int msgRes, boolean cancelable, int option1Res, int option2Res,
                                             Runnable option1, Runnable option2, boolean show) {
        // option1 sits on the positive button and option2 on the negative; cancelling the dialog
        // runs neither.
        return finish(builder(context, titleRes, msgRes, cancelable).setPositiveButton(option1Res, run(option1))
                .setNegativeButton(option2Res, run(option2)).create(), show);
    }

    public static Dialog showTwoOptionDialog(Context context, String title, String msg, boolean cancelable, String option1, String option2,
                                             Runnable runnable1, Runnable runnable2, boolean show) {
        return finish(new AlertDialog.Builder(context).setCancelable(cancelable).setTitle(title).setMessage(msg)
                .setPositiveButton(option1, run(runnable1)).setNegativeButton(option2, run(runnable2)).create(), show);
    }

    public static Dialog showThreeOptionDialog(Context context, int titleRes, int msgRes, boolean cancelable, int option1Res, int option2Res, int option3Res,
                                               Runnable option1, Runnable option2, Runnable option3, boolean cancelOnTouchOutside, boolean show) {
        // The third option goes on the neutral button.
        Dialog dialog = builder(context, titleRes, msgRes, cancelable).setPositiveButton(option1Res, run(option1))
                .setNegativeButton(option2Res, run(option2)).setNeutralButton(option3Res, run(option3)).create();
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return finish(dialog, show);
    }

    public static Dialog showRegformDialog(Context context, Runnable open, Runnable later, Runnable never, boolean show) {
        // Cancelable, but a tap outside does not close it, so only back or a button ends it.
        return showThreeOptionDialog(context, R.string.welcome_regform_title, R.string.welcome_regform, true,
                R.string.welcome_regform_button, R.string.regform_later, R.string.regform_never, open, later, never, false, show);
    }

    /**
     * Handed every tap of a favourite star with the count since the star was set up; no caller
     * gives it a text to show, so it shows nothing.
     */
    public static void showReflectionDialog(Context context, int clickCount) {
    }

    public static Dialog showListDialog(Context context, int titleRes, String[] items, boolean cancelable, DialogInterface.OnClickListener onItem, boolean show) {
        // A tap on an item calls onItem with its index in items and closes the dialog; no message
        // is set.
        return finish(builder(context, titleRes, 0, cancelable).setItems(items, onItem).create(), show);
    }

    //=============== loading dialogs =====================//

    public static Dialog showLoadingDialog(Context context) {
        return showLoadingDialog(context, true);
    }

    public static Dialog showLoadingDialog(Context context, boolean cancelable) {
        // Shown at once with the loading text, cancelable, and tracked.
        return showLoadingDialog(context, R.string.loading, null, cancelable, true);
    }

    public static Dialog showLoadingDialog(Context context, int msgRes, boolean cancelable, boolean show) {
        // No cancel action; the dialog is tracked only when show is true.
        return showLoadingDialog(context, msgRes, null, cancelable, show);
    }

    public static Dialog showLoadingDialog(Context context, int msgRes, final Runnable onCancel, boolean cancelable, boolean show) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(msgRes));
        dialog.setIndeterminate(true);
        // With cancelable false, back does not cancel the dialog, so onCancel runs only if code
        // cancels it.
        dialog.setCancelable(cancelable);
        if (onCancel != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onCancel.run();
                }
            });
        }
        if (show) {
            dialog.show();
            // Added after show, so the list holds only dialogs that were put up; one built with
            // show false stays untracked even after the caller shows it.
            addDialog(dialog);
        }
        return dialog;
    }
}
