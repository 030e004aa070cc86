/*
 * Runs a node data dump on the service's worker thread. Each node map is wrapped in a Node, handed
 * to DataFetchService.processAndSaveIncomingNode and, when requested, has all its resources saved.
 * The number of maps processed is then sent to the caller through the Messenger in the start
 * intent. Starting with a callback sets the simple callback action, while starting without one
 * leaves the action at its default of none, so notifyUI returns without sending.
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

import com.dalvavan.android.node.Node;
import com.dalvavan.android.util.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataDumpService extends BaseService {

    /**
     * Held so notifyUI can read the callback extras of the intent being handled.
     */
    private Intent startIntent;

    public static final String SAVE_ALL_RESOURCES = "save_all_data";

    @Override
    protected void onHandleIntent(Intent intent) {
        startIntent = intent;
        int numNodesProcessed = doDataDump(this, intent);
        notifyUI(numNodesProcessed);
    }

    /**
     * You are already running on a background thread with this method, so be careful.
     *
     * @return Number of nodes processed
     */
    public static int doDataDump(Context context, Intent intent){
        List<HashMap<String,Object>> nodeMaps = new ArrayList<>();

        final boolean saveAllResources;
        // A null intent means resources are not saved.
        if(intent != null){
            saveAllResources = intent.getBooleanExtra(SAVE_ALL_RESOURCES, false);
        }else{
            saveAllResources = false;
        }

        for(HashMap<String,Object> nodeMap : nodeMaps){

            Node node = new Node(nodeMap);
            DataFetchService.processAndSaveIncomingNode(context, node);

            if(saveAllResources){
                node.saveAllResources(context);
            }
        }

        return nodeMaps.size();
    }

    private void notifyUI(int numNodesProcessed){
        final int serviceCallbackAction = startIntent.getIntExtra(PARAM_CALLBACK_ACTION, DATA_CALLBACK_ACTION_NONE);
        if(DATA_CALLBACK_ACTION_NONE == serviceCallbackAction){
            return;
        }

        Message message = Message.obtain();

        // arg1 is always success here and arg2 carries the node count; the action goes into the
        // bundle as a Serializable.
        message.arg1 = DATA_RETRIEVE_SUCCESS;
        message.arg2 = numNodesProcessed;

        Bundle b = new Bundle();
        b.putSerializable(RESULT_CALLBACK_ACTION, serviceCallbackAction);

        message.setData(b);

        try {
            Messenger messenger = startIntent.getParcelableExtra(PARAM_MESSENGER);
            // The early return above already covers a start without a callback; this check guards
            // an intent that sets an action but no messenger.
            if(messenger != null){
                messenger.send(message);
            }
        } catch (RemoteException e) {
            L.p("In DataDumpService's onHandleIntent RemoteException");
            e.printStackTrace();
        }
    }

    public static void start(Context context, Callback callback, boolean saveAllResources){

        Intent i = new Intent(context, DataDumpService.class);

        // Without a callback neither extra is set, so the action read in notifyUI defaults to
        // none.
        if(callback != null){
            Messenger messenger = new Messenger(new Handler(callback));
            i.putExtra(PARAM_MESSENGER, messenger);
            i.putExtra(PARAM_CALLBACK_ACTION, DATA_CALLBACK_ACTION_SIMPLE);
        }

        i.putExtra(SAVE_ALL_RESOURCES, saveAllResources);
        context.startService(i);
    }


    public static void start(Context context, boolean saveAllResources){
        start(context, null, saveAllResources);
    }
}
