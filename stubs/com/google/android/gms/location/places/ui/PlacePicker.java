/*
 * Stand-in for Google Play services' PlacePicker (the Play services program is on no machine
 * here). IntentBuilder gives an intent with the action
 * "com.google.android.gms.location.places.ui.PICK_PLACE"; whatever answers it returns the place
 * in the result intent's extras: "name" and "address" (strings), "latitude" and "longitude"
 * (doubles, in degrees). getPlace reads them back.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {

    public static Place getPlace(Context context, Intent intent) {
        final String name = intent.getStringExtra("name");
        final String address = intent.getStringExtra("address");
        final LatLng latLng = new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));
        return new Place() {
            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public CharSequence getAddress() {
                return address;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static class IntentBuilder {

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE");
        }
    }
}
