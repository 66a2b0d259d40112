/*
 * Stand-in for the Facebook SDK's LoginResult (Facebook sign-in cannot happen here): the
 * outcome of a sign-in, carrying the signed-in account's AccessToken.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
