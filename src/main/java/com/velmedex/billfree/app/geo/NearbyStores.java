package com.velmedex.billfree.app.geo;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.velmedex.billfree.app.offers2.Store;
import com.velmedex.billfree.app.utilities.AppConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Finds the app's store locations (AppConstants.officeLocations) near a point.
 */
public class NearbyStores {

    /** Stores farther than this from the point are not near it. */
    private static final float NEAR_METRES = 10000f;

    /**
     * The stores within NEAR_METRES of the point, nearest first.
     */
    public static ArrayList<Store> findNear(double latitude, double longitude) {
        final Map<Store, Float> metres = new HashMap<Store, Float>();
        ArrayList<Store> stores = new ArrayList<Store>();
        for (Map.Entry<String, LatLng> location : AppConstants.officeLocations.entrySet()) {
            LatLng point = location.getValue();
            float[] result = new float[1];
            Location.distanceBetween(latitude, longitude, point.latitude, point.longitude, result);
            if (result[0] > NEAR_METRES)
                continue;
            String distance = result[0] < 1000 ? Math.round(result[0]) + " m"
                    : String.format(Locale.US, "%.1f km", result[0] / 1000);
            String address = String.format(Locale.US, "%.6f, %.6f", point.latitude, point.longitude);
            Store store = new Store(location.getKey(), address, distance, "", point.latitude, point.longitude);
            metres.put(store, result[0]);
            stores.add(store);
        }
        Collections.sort(stores, new Comparator<Store>() {
            @Override
            public int compare(Store a, Store b) {
                return Float.compare(metres.get(a), metres.get(b));
            }
        });
        return stores;
    }
}
