/*
 * Stand-in for the Facebook SDK's AccessToken (Facebook sign-in cannot happen here). The
 * stand-in knows one Facebook account, given below in this one place; its LoginButton signs that
 * account in and GraphRequest's me-request answers with it. The backend stand-in knows the same
 * values (tp_auth_token = ACCOUNT_TOKEN).
 */
package com.facebook;

public final class AccessToken {

    public static final String ACCOUNT_ID = "100000000000001";
    public static final String ACCOUNT_NAME = "Asha Verma";
    public static final String ACCOUNT_EMAIL = "asha.verma@example.com";
    public static final String ACCOUNT_TOKEN = "standin-facebook-token-100000000000001";

    // The signed-in account's token, null while nobody is signed in; GraphRequest answers only
    // for it.
    static AccessToken current;

    private final String token;

    private AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /** Signs the one account in (the stand-in's LoginButton) and gives its token. */
    public static AccessToken signIn() {
        current = new AccessToken(ACCOUNT_TOKEN);
        return current;
    }

    /** Signs the account out (the stand-in's LoginManager.logOut). */
    public static void signOut() {
        current = null;
    }
}
