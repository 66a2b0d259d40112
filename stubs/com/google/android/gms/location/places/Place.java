/*
 * Stand-in for Google Play services' Place (the Play services program is on no machine here): a
 * picked place, as PlacePicker.getPlace reads it.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
