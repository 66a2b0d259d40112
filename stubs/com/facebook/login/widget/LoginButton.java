/*
 * Stand-in for the Facebook SDK's LoginButton (Facebook sign-in cannot happen here). A plain
 * button, usable in a layout as com.facebook.login.widget.LoginButton; a tap signs in the
 * stand-in's one account (see com.facebook.AccessToken) at once, without any Facebook screen, and
 * calls the registered callback's onSuccess with a LoginResult for it.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Log in with Facebook");
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onSuccess(new LoginResult(AccessToken.signIn()));
                }
            }
        });
    }

    /** The stand-in account grants every permission; nothing to ask for. */
    public void setReadPermissions(String... permissions) {
    }

    /** No Facebook screen is started, so the fragment is not needed. */
    public void setFragment(Fragment fragment) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
