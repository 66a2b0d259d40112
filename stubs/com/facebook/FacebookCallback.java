/*
 * Stand-in for the Facebook SDK's FacebookCallback (Facebook sign-in cannot happen here): what
 * the caller hears when a sign-in succeeds, is cancelled or fails.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
