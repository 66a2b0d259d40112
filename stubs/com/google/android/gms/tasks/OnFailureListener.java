/*
 * Stand-in for Google Play services' OnFailureListener (the Play services program is on no
 * machine here).
 */
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnFailureListener {

    void onFailure(@NonNull Exception e);
}
