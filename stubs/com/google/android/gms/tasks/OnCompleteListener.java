/*
 * Stand-in for Google Play services' OnCompleteListener (the Play services program is on no
 * machine here).
 */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnCompleteListener<TResult> {

    void onComplete(@NonNull Task<TResult> task);
}
