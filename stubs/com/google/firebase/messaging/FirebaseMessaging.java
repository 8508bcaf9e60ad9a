/*
 * Stand-in for Firebase Cloud Messaging's client (a push service that can't be reached here):
 * it hands out this install's push token, made once per process until a new one is delivered.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Here the task is finished at once, while Firebase fetches the token from its servers and the
     * task may fail.
     */
    public Task<String> getToken() {
        return new Task<>(token, true);
    }

    /** A delivered token becomes the install's current one. */
    void setToken(String token) {
        this.token = token;
    }
}
