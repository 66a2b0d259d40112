package com.velmedex.billfree.app.geo;

import android.content.Context;

/**
 * Text for the log when adding or removing geofences fails.
 */
public class GeofenceErrors {

    public static String getErrorMessage(Context context, Exception e) {
        if (e == null)
            return "Unknown geofence error";
        return "Geofence error: " + e.getMessage();
    }
}
