/*
 * Subscribes to or unsubscribes from a Firebase Cloud Messaging topic, printing and swallowing any
 * thrown exception so callers never see a failure.
 */
package com.dalvavan.android.util;

import com.google.firebase.messaging.FirebaseMessaging;

public class MessagingSubscriptions {
    public static void suscribeToTopic(String topic) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unsuscribeFromTopic(String topic) {
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
