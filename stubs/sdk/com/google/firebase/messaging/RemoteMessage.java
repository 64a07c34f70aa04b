// Stand-in for Firebase Cloud Messaging's RemoteMessage (needs Google Play services, not served here).
package com.google.firebase.messaging;

import android.os.Bundle;

/** A push message, built from the Bundle that FCM delivers (gcm.notification.* keys). */
public class RemoteMessage {

    private final Bundle data;

    public RemoteMessage(Bundle data) {
        this.data = data;
    }

    /** The notification payload (gcm.notification.* keys), or null for a data-only message. */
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
    }
}
