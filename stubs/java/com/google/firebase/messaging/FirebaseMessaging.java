package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the Firebase Cloud Messaging client (Google's push service needs Play services and
 * Google's servers). It keeps the topics the app subscribes to; nothing is sent anywhere.
 */
public class FirebaseMessaging {
    private static FirebaseMessaging instance = null;

    private final Set<String> topics = new LinkedHashSet<>();

    /** The process-wide instance. */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** Subscribes to a topic. */
    public synchronized void subscribeToTopic(String topic) {
        // Only stores the topic; Firebase's version returns a Task and subscribes on its server.
        topics.add(topic);
    }
}
