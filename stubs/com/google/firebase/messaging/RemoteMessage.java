/*
 * Stand-in for Firebase Messaging's RemoteMessage (Firebase cannot be reached here): a message's
 * data payload, key to value.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
