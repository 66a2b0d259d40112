/*
 * Stand-in for the Facebook SDK's AccessToken (Facebook sign-in cannot happen here). The
 * stand-in knows one Facebook account, given below in this one place (another person can be named, see email()); its LoginButton signs that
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

    /**
     * The e-mail and name of the account that signs in: the one above, or another person's, given
     * as "e-mail|name" by the system property billfree.facebook.account (read by the backend
     * stand-in too, as Facebook would tell a server whose token it is).
     */
    public static String email() {
        return account()[0];
    }

    public static String name() {
        return account()[1];
    }

    private static String[] account() {
        String other = System.getProperty("billfree.facebook.account");
        return other != null ? other.split("\\|", 2) : new String[]{ACCOUNT_EMAIL, ACCOUNT_NAME};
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
