/*
 * Stand-in for Google Play services' GeofencingClient (the Play services program is on no machine
 * here): it keeps the added geofences under the PendingIntent they were added with, for as long
 * as the process lives, and its tasks are finished when made. Nothing watches the device's
 * position, so no geofence transition is ever sent.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {

    private static final Map<PendingIntent, List<Geofence>> added = new HashMap<>();

    GeofencingClient() {
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (added) {
            if (!added.containsKey(pendingIntent)) {
                added.put(pendingIntent, new ArrayList<Geofence>());
            }
            added.get(pendingIntent).addAll(request.geofences);
        }
        return new Task<>(null, null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (added) {
            added.remove(pendingIntent);
        }
        return new Task<>(null, null);
    }
}
