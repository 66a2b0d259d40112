package com.velmedex.billfree.app.geo;

import static com.velmedex.billfree.app.AppRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.velmedex.billfree.app.NavMainActivity;
import com.velmedex.billfree.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NearMeTest {

    /** The offers screen with the Near Me tab (beta switch on), the location permission and this last known location. */
    static NavMainActivity nearMe(double latitude, double longitude) {
        signIn("ravi.kumar@example.com", "Ravi@2017");
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("betaSwitch", true).commit();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        NavMainActivity main = open(NavMainActivity.class);
        tap(main, R.id.navigation_offers);
        tapText(main, "Near Me");
        return main;
    }

    @Test
    public void nearestStoresFirstWithTheirDistanceOpenTheStore() {
        NavMainActivity main = nearMe(28.5950, 77.3650);
        RecyclerView stores = (RecyclerView) main.findViewById(R.id.near_me_recycler_view);
        waitFor("the stores", () -> shows(main, "Home") && shows(main, "Office"));
        assertEquals(2, stores.getAdapter().getItemCount());
        TextView first = (TextView) stores.getChildAt(0).findViewById(R.id.StoreList_tvMerchantId);
        assertEquals("Home", first.getText().toString());
        assertTrue(((TextView) stores.getChildAt(0).findViewById(R.id.StoreList_distance)).getText().toString().matches("\\d+ m"));
        String officeDistance = ((TextView) stores.getChildAt(1).findViewById(R.id.StoreList_distance)).getText().toString();

        tapText(main, "Office");
        Intent store = waitForStart(ParticularStorePreviewActivity.class);
        ParticularStorePreviewActivity preview = open(ParticularStorePreviewActivity.class, store);
        assertEquals("Office", preview.getSupportActionBar().getTitle().toString());
        assertTrue(shows(preview, officeDistance));
        assertEquals(28.591219, store.getDoubleExtra("latitude", 0), 1e-9);
    }

    @Test
    public void farFromEveryStoreShowsNoStores() {
        NavMainActivity main = nearMe(19.0760, 72.8777);
        waitFor("the no-stores panel", () -> shows(main, "No stores to show nearby"));
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.near_me_recycler_view)).getAdapter().getItemCount());
        assertFalse(shows(main, "Office"));
    }
}
