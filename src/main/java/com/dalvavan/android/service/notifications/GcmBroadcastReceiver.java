package com.dalvavan.android.service.notifications;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvavan.android.activity.BaseActivity;

import com.dalvavan.android.util.Dates;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Stores the text of received push notifications in the preferences.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(final Context context, final Intent intent) {
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        final String messageType = gcm.getMessageType(intent);
        // Send-error and deleted-messages notices carry no text to store, so only other message
        // types reach the storage branch.
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            //do nothing
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            //do nothing
        } else {
            // A message with no extras or with an "error" extra is dropped without touching the
            // stored text or the node to open.
            if (intent.getExtras() != null && !intent.hasExtra("error")) {
                // The body is read without a null check, so a message lacking it is stored as the
                // date followed by ": null".
                String notificationTextFromServer = Dates.getCurrentDate() + ": " + intent.getStringExtra("gcm.notification.body");
                //check to see if there's any existing notifications
                final String existingNotification = Prefs.getString(Prefs.KEYS.PUSH_NOTIFICATION_TEXT, "");
                // Entries are joined oldest first with a blank line between them, and the stored
                // text keeps growing with each message.
                if (Strings.isNotEmpty(existingNotification)) {
                    //put the existing notifications before the newest string
                    notificationTextFromServer = existingNotification + "\n\n" + notificationTextFromServer;
                }
                //remember the node to open on the next launch
                if (intent.hasExtra("nid")) {
                    final String nid = intent.getStringExtra("nid");
                    // A later message with a node id replaces any earlier one, so only the newest
                    // node is opened on launch.
                    Prefs.setPref(Prefs.KEYS.OPEN_THIS_NID_ON_LAUNCH, nid);
                }
                //store the combined notification text
                Prefs.setPref(Prefs.KEYS.PUSH_NOTIFICATION_TEXT, notificationTextFromServer);
                // an open BaseActivity shows it at once
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BaseActivity.NOTIFICATION_RECEIVED_ACTION));
            }
        }
    }

    /**
     * Cancels every notification this app has posted, not only push ones.
     */
    public static void removeNotification(final Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }


}
