/*
 * Exercises a static dialog helper on a Robolectric activity: which dialogs removeAllDialogs
 * closes, and how the list and loading dialogs hand results back. The last boolean argument of
 * showOkDialog decides whether the dialog is shown at once. A dialog built unshown and shown by
 * the caller is closed by removeAllDialogs only after addDialog registers it.
 */
package com.dalvavan.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.dalvavan.android.Host;
import com.dalvavan.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {

    private Activity activity;

    @Before
    public void setUp() {
        Host.resetStatics(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app theme is set before any dialog is built from this activity.
        activity.setTheme(R.style.AppTheme);
    }

    @Test
    public void removeAllDialogsClosesLoadingAndTrackedDialogsButNotAPromptShownMeanwhile() {
        // Shown at once, yet removeAllDialogs leaves it open.
        Dialog prompt = DialogManager.showOkDialog(activity, R.string.loading, true, (Runnable) null, true);
        Dialog loading = DialogManager.showLoadingDialog(activity, false);
        Dialog handedBack = DialogManager.showOkDialog(activity, R.string.loading, true, (Runnable) null, false);
        assertFalse(handedBack.isShowing());
        handedBack.show();
        DialogManager.addDialog(handedBack);
        assertTrue(DialogManager.isShowingDialog());

        // Closes the loading dialog and the registered one; isShowingDialog then reports false
        // even though the first prompt is still open.
        DialogManager.removeAllDialogs();

        assertTrue(prompt.isShowing());
        assertFalse(loading.isShowing());
        assertFalse(handedBack.isShowing());
        assertFalse(DialogManager.isShowingDialog());
        assertTrue(prompt.isShowing());
    }

    @Test
    public void theListDialogHandsBackTheIndexAndTheLoadingDialogsCancelRuns() {
        final int[] chosen = {-1};
        AlertDialog list = (AlertDialog) DialogManager.showListDialog(activity, R.string.sort_dialog_title, new String[]{"a", "b"}, true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chosen[0] = which;
                    }
                }, true);
        // A click on position 1 reaches the listener as which == 1.
        list.getListView().performItemClick(null, 1, 1);
        assertEquals(1, chosen[0]);

        final boolean[] cancelled = {false};
        Dialog loading = DialogManager.showLoadingDialog(activity, R.string.loading, new Runnable() {
            @Override
            public void run() {
                cancelled[0] = true;
            }
        }, true, true);
        loading.cancel();
        // Dialog.cancel delivers its cancel message through the main looper's handler, so the
        // listener has not run until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
    }
}
