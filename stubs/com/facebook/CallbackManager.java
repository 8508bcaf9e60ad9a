/*
 * Stand-in for the Facebook SDK's CallbackManager (a sign-in service that can't be had here).
 * The login screen answers the LoginButton's request with RESULT_OK and an "access_token" extra,
 * with an "error" extra, or with RESULT_CANCELED; the activity forwards that result here and the
 * callback registered for the request code hears of it.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void registerCallback(int requestCode, FacebookCallback<LoginResult> callback);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                private final Map<Integer, FacebookCallback<LoginResult>> callbacks = new HashMap<>();

                @Override
                public void registerCallback(int requestCode, FacebookCallback<LoginResult> callback) {
                    callbacks.put(requestCode, callback);
                }

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    FacebookCallback<LoginResult> callback = callbacks.get(requestCode);
                    if (callback == null) {
                        return false;
                    }
                    // The SDK decodes its own login result, but this stub reads plain extras: an
                    // "error" extra wins over any result code, and RESULT_OK without
                    // "access_token" counts as a cancel.
                    String error = data == null ? null : data.getStringExtra("error");
                    String token = data == null ? null : data.getStringExtra("access_token");
                    if (error != null) {
                        callback.onError(new FacebookException(error));
                    } else if (resultCode == Activity.RESULT_OK && token != null) {
                        callback.onSuccess(new LoginResult(new AccessToken(token)));
                    } else {
                        callback.onCancel();
                    }
                    return true;
                }
            };
        }
    }
}
