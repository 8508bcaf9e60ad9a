/*
 * Stand-in for the Facebook SDK's login button (a sign-in service that can't be had here).
 * A click asks for a login result from the Facebook login screen; CallbackManager delivers it.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class LoginButton extends Button {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";

    private String[] permissions = new String[0];

    /**
     * Unlike the SDK's button, there's no AttributeSet constructor for XML layouts, and a click
     * only sends ACTION_LOGIN.
     */
    public LoginButton(Context context) {
        super(context);
        setOnClickListener(v -> ((Activity) getContext()).startActivityForResult(
                new Intent(ACTION_LOGIN).putExtra("permissions", permissions), REQUEST_CODE));
    }

    public void setPermissions(String... permissions) {
        this.permissions = Arrays.copyOf(permissions, permissions.length);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback);
    }
}
