/*
 * Stand-in for the Facebook SDK's LoginManager (Facebook sign-in cannot happen here): logOut
 * signs the stand-in's one account out.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
        AccessToken.signOut();
    }
}
