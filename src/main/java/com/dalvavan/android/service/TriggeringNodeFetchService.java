package com.dalvavan.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.DateUtils;

import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Reflection;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fetches the nodes that trigger on location, stores them in the DB and the cache, and tells
 * TriggeringService to recalculate. Replies with DATA_CALLBACK_ACTION_NOTIFY_TRIGGER_SERVICE so
 * the caller refreshes its triggering badge.
 */
public class TriggeringNodeFetchService extends BaseService {

    /**
     * Static so the throttle survives between service instances.
     */
    private static long lastUpdateMs;
    private final long UPDATE_FREQUENCY_MS = 5 * DateUtils.MINUTE_IN_MILLIS; // at most once per five minutes

    @Override
    protected void onHandleIntent(Intent intent) {
        // A throttled call returns before notifyUI, so the caller gets no reply at all.
        if (!checkServiceMaxRunFrequency("TriggeringNodeFetchService", lastUpdateMs, UPDATE_FREQUENCY_MS)) {
            return;
        }
        // Stamped before the fetch, so a failed fetch also waits five minutes (300 000 ms).
        lastUpdateMs = System.currentTimeMillis();

        // null means no connection or a failed call: the nodes stored earlier stay.
        ArrayList<HashMap<String, String>> triggeringNodes = Api.getTriggeringNodes(this);
        boolean success = triggeringNodes != null;
        if (success) {
            for (HashMap<String, String> item : triggeringNodes) {
                try {
                    // An exception skips only this entry; the rest are still saved. A type with no
                    // class of its own becomes a plain Node.
                    Node node = Reflection.getNode(item.get(NodeKeys.NODE_KEY.TYPE.toString()), item);
                    // The old rows go first, so only the fresh copy stays under this nid.
                    Node.deleteNodeFromDBUsingNodeId(this, String.valueOf(node.getNodeId()));
                    DataFetchService.processAndSaveIncomingNode(this, node);
                } catch (Exception e) {
                    L.p("TriggeringNodeFetchService - skipping triggering node " + item + ": " + e.getMessage());
                }
            }
            // Set after every successful fetch, even an empty list or one where every entry
            // failed.
            TriggeringService.setForceTriggeringNodeCalc(true);
            L.p("TriggeringNodeFetchService - saved " + triggeringNodes.size() + " triggering nodes.");
        }

        // Sent after the saves, so the caller's refresh sees the new nodes. Success means only
        // that the fetch returned a list.
        notifyUI(intent, success);
    }

    private void notifyUI(Intent intent, boolean success) {
        Messenger messenger = intent.getParcelableExtra(PARAM_MESSENGER);
        if (messenger == null) {
            return;
        }
        Bundle b = new Bundle();
        b.putInt(RESULT_CALLBACK_ACTION, DATA_CALLBACK_ACTION_NOTIFY_TRIGGER_SERVICE);
        Message message = Message.obtain();
        message.setData(b);
        message.arg1 = success ? DATA_RETRIEVE_SUCCESS : DATA_RETRIEVE_FAIL;
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            L.p("In TriggeringNodeFetchService RemoteException");
        }
    }

    /**
     * The callback is usually the calling activity; the Handler is built on the calling thread, so
     * the reply runs there.
     */
    public static void start(Handler.Callback callback, Context context) {
        Intent intent = new Intent(context, TriggeringNodeFetchService.class);
        intent.putExtra(PARAM_MESSENGER, new Messenger(new Handler(callback)));
        intent.putExtra(PARAM_CALLBACK_ACTION, DATA_CALLBACK_ACTION_NOTIFY_TRIGGER_SERVICE);
        context.startService(intent);
    }
}
