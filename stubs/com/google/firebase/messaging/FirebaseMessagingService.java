/*
 * Stand-in for Firebase Cloud Messaging's service (a push service that can't be reached here).
 * The push arrives as the "com.google.firebase.MESSAGING_EVENT" intent that the manifest routes
 * to the app's subclass: a "token" extra is a new token, the action's "deleted" flag a purge of
 * pending messages, and any other extras are the message's data.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class FirebaseMessagingService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The callbacks below run on the main thread inside onStartCommand, while Firebase calls
        // them on a background thread.
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        if (extras.containsKey("token")) {
            FirebaseMessaging.getInstance().setToken(extras.getString("token"));
            onNewToken(extras.getString("token"));
        } else if (extras.getBoolean("deleted")) {
            onDeletedMessages();
        } else {
            Map<String, String> data = new HashMap<>();
            // Every extra lands in the data map here, while Firebase leaves out its reserved keys,
            // such as from and the google.-prefixed ones.
            for (String key : extras.keySet()) {
                data.put(key, String.valueOf(extras.get(key)));
            }
            onMessageReceived(new RemoteMessage(data));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }
}
