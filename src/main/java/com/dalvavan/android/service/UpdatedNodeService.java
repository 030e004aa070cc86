package com.dalvavan.android.service;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.dalvavan.android.util.Api;

/**
 * Brings the stored nodes up to date with the server: refetches the nodes changed since the last
 * run, then drops the deleted ones. Sends no reply.
 */
public class UpdatedNodeService extends BaseService {

    /**
     * Static so the throttle survives between service instances.
     */
    private static long lastUpdateMs;
    /**
     * 60 000 ms, compared against the static lastUpdateMs.
     */
    private final long UPDATE_FREQUENCY_MS = DateUtils.MINUTE_IN_MILLIS; // only once per minute

    @Override
    protected void onHandleIntent(Intent intent) {
        // A throttled run just returns; this service never replies.
        if (!checkServiceMaxRunFrequency("UpdatedNodeService", lastUpdateMs, UPDATE_FREQUENCY_MS)) {
            return;
        }
        // Stamped before the calls, so a failed run also waits a minute before the next one.
        lastUpdateMs = System.currentTimeMillis();

        // Results are not checked, so the second pass runs whatever the first did.
        Api.getUpdatedAndDeletedNodes(this, true);
        Api.getUpdatedAndDeletedNodes(this, false);
    }

    public static void start(Context context) {
        context.startService(new Intent(context, UpdatedNodeService.class));
    }
}
