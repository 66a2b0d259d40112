/*
 * Stand-in for Google Play services' Geofence (the Play services program is on no machine here):
 * the code only keeps an (always empty) list of them.
 */
package com.google.android.gms.location;

public interface Geofence {
}
