/*
 * Stand-in for the Facebook SDK's CallbackManager (Facebook sign-in cannot happen here). The real
 * one hands the result of Facebook's login screen, arriving through onActivityResult, to the
 * registered callback. The stand-in's LoginButton signs in without any screen and calls its
 * callback itself, so no result ever arrives here for it.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
