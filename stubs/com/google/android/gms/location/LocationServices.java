/*
 * Stand-in for Google Play services' LocationServices (the Play services program is on no machine
 * here): gives the stand-in FusedLocationProviderClient and GeofencingClient.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient();
    }
}
