/*
 * Stand-in for Google Play services' OnSuccessListener (the Play services program is on no
 * machine here).
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
