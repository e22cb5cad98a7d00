/*
 * Stand-in for Firebase's RemoteMessage (not served to this build): a message made from the Bundle
 * that FCM delivers; its notification part is read from the gcm.notification.* keys.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    private final Bundle data;

    public RemoteMessage(Bundle data) {
        this.data = data != null ? data : new Bundle();
    }

    /**
     * Null when the message has no notification part.
     */
    public Notification getNotification() {
        for (String key : data.keySet()) {
            if (key.startsWith("gcm.notification.")) {
                return new Notification();
            }
        }
        return null;
    }

    public class Notification {
        public String getTitle() {
            return data.getString("gcm.notification.title");
        }

        public String getBody() {
            return data.getString("gcm.notification.body");
        }

        public String getSound() {
            return data.getString("gcm.notification.sound");
        }
    }
}
