/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (the Play services program is on no
 * machine here): the stand-ins do the work themselves, so Play services counts as available.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
