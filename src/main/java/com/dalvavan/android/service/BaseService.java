package com.dalvavan.android.service;

import android.app.IntentService;

import com.dalvavan.android.util.L;

/**
 * Shared intent keys, callback codes and run throttling for the app's IntentServices. Results go
 * back through a Messenger passed with the start intent.
 */
public abstract class BaseService extends IntentService {

    public static final String PARAM_MESSENGER = "PARAM_MESSENGER";             /* Pass with start Intent */
    public static final String RESULT_CALLBACK_ACTION = "RESULT_CALLBACK_ACTION";/* Pass with callback    */
    public static final String PARAM_CALLBACK_ACTION = "PARAM_CALLBACK_ACTION";  /* Pass with start Intent */
    public static final String PARAM_NODE = "PARAM_NODE";                        /* Pass with start Intent */
    public static final String RESULT_NODE = "RESULT_NODE";                      /* Pass with callback    */
    public static final String PARAM_NID = "PARAM_NID";                          /* Pass with start Intent */
    public static final String PARAM_ID = "PARAM_ID";                          /* Pass with start Intent */
    public static final String PARAM_SEARCH_TERM = "PARAM_SEARCH_TERM";          /* Pass with start Intent */
    public static final String PARAM_NID_LIST = "PARAM_NID_LIST";                /* Pass with start Intent */

    /**
     * Passed as PARAM_CALLBACK_ACTION. The services send no message when the value is NONE, which
     * is also the default when the extra is absent.
     */
    public static final int DATA_CALLBACK_ACTION_NONE                               = 1;
    public static final int DATA_CALLBACK_ACTION_SIMPLE                             = 2;
    public static final int DATA_CALLBACK_ACTION_SHOW_NODE_IN_NAVIGATION_DRAWER     = 3;
    public static final int DATA_CALLBACK_ACTION_SHOW_NODE_IN_FRAGMENT              = 4;
    public static final int DATA_CALLBACK_ACTION_NOTIFY_TRIGGER_SERVICE             = 5;
    public static final int DATA_CALLBACK_ACTION_ADD_TO_CATEGORY_PAGINATION         = 6;


    /**
     * What to do in callback msg.arg1
     *
     * Example of how it's used:
     * Message message = Message.obtain();
     * message.arg1 = hasSubscription ? DATA_RETRIEVE_SUCCESS : DATA_RETRIEVE_FAIL;
     */
    public static final int DATA_RETRIEVE_SUCCESS = 0;
    public static final int DATA_RETRIEVE_FAIL = 1;

    /**
     * What to do in callback msg.arg2
     *
     * Example of how it's used:
     * Message message = Message.obtain();
     * message.arg2 = hasSubscription ? DATA_EXTRA_CAN_DISPLAY : DATA_EXTRA_CANNOT_DISPLAY;
     */
    public static final int DATA_EXTRA_CAN_DISPLAY = 0;
    public static final int DATA_EXTRA_ERROR_BUT_CAN_DISPLAY = 1;  // <-- Example: We could not log in, but are showing content anyway.
    public static final int DATA_EXTRA_CANNOT_DISPLAY = 2;         // <-- Example: we did something, but we can't show the actual intended data.

    public BaseService() {
        super("BaseService");
    }

    /**
     * Returns false while fewer than frequency ms have passed since lastUpdated. With lastUpdated
     * 0 it always allows the run. Callers must record lastUpdated themselves.
     */
    protected boolean checkServiceMaxRunFrequency(String serviceName, long lastUpdated, final long frequency){
        if(lastUpdated + frequency > System.currentTimeMillis()){
            L.p("BarzService - NOT starting " + serviceName + " service. Is too soon (lastUpdateMs is "+ lastUpdated + ").");
            return false;
        }
        L.p("BarzService - We're starting " + serviceName + " service. lastUpdateMs is "+ lastUpdated);
        return true;
    }

}
