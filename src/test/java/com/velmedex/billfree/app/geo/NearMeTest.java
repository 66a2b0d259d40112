/*
 * Tests the Near Me tab of the Offers screen under Robolectric. The nearMe helper signs in, grants
 * fine location, plants a current GPS fix in the shadow LocationManager, then switches the Near Me
 * preference on while the activity is paused, so the tab is present once it resumes. The tests
 * then read the store list, the two geofence buttons and a flag in default shared preferences.
 * After each tap they use assertButtons and geofencesAdded to check that the buttons and the
 * stored flag agree.
 */
package com.velmedex.billfree.app.geo;

import static com.velmedex.billfree.app.AppRobot.*;
import static com.velmedex.billfree.app.DataUsageSettingsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.velmedex.billfree.app.NavMainActivity;
import com.velmedex.billfree.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NearMeTest {

    /**
     * Offers, then Settings → About & Help → Near Me switched on, back on Offers → the Near Me tab,
     * with the location permission and this last known location.
     */
    static NavMainActivity nearMe(double latitude, double longitude) {
        signIn("ravi.kumar@example.com", "Ravi@2017");
        // The permission and the last known fix are set up before the activity is built, so they
        // are in place from its first lifecycle call.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // Gives the fix the current time instead of the default of zero.
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled as well as given a last location; the test sets up both.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ActivityController<NavMainActivity> offers = Robolectric.buildActivity(NavMainActivity.class).setup();
        NavMainActivity main = offers.get();
        tap(main, R.id.navigation_offers);
        // Before the preference is switched on no Near Me tab shows, which proves that the switch
        // is what adds it.
        assertFalse(shows(main, "Near Me"));
        // Pausing before the settings change and resuming after it mirrors leaving Offers for
        // Settings and coming back.
        offers.pause();
        // Row index 2 is the About & Help row named in the method comment.
        tapPreference(settingsRow(2), "Near Me (beta)");
        offers.resume();
        tapText(main, "Near Me");
        return main;
    }

    @Test
    public void nearestStoresFirstWithTheirDistanceOpenTheStore() {
        // A position for which Home is the nearer of the two stores and Office the farther.
        NavMainActivity main = nearMe(28.5950, 77.3650);
        RecyclerView stores = (RecyclerView) main.findViewById(R.id.near_me_recycler_view);
        waitFor("the stores", () -> shows(main, "Home") && shows(main, "Office"));
        // Exactly two stores are in range here; a third would mean the distance filter let one
        // through.
        assertEquals(2, stores.getAdapter().getItemCount());
        TextView first = (TextView) stores.getChildAt(0).findViewById(R.id.StoreList_tvMerchantId);
        assertEquals("Home", first.getText().toString());
        // The distance shows as whole metres, digits then " m", such as "412 m".
        assertTrue(((TextView) stores.getChildAt(0).findViewById(R.id.StoreList_distance)).getText().toString().matches("\\d+ m"));
        // Kept so the preview can be checked for the same text.
        String officeDistance = ((TextView) stores.getChildAt(1).findViewById(R.id.StoreList_distance)).getText().toString();

        tapText(main, "Office");
        // waitForStart hands back the intent that was started, and open builds the preview
        // activity from it.
        Intent store = waitForStart(ParticularStorePreviewActivity.class);
        ParticularStorePreviewActivity preview = open(ParticularStorePreviewActivity.class, store);
        assertEquals("Office", preview.getSupportActionBar().getTitle().toString());
        assertTrue(shows(preview, officeDistance));
        // The store's latitude travels as a double extra; the default of 0 would fail the 1e-9
        // tolerance if it were missing.
        assertEquals(28.591219, store.getDoubleExtra("latitude", 0), 1e-9);
    }

    @Test
    public void geofencesGoAroundTheListedStoresAndAreRemovedAnAddWithoutPermissionWaitsForIt() {
        NavMainActivity main = nearMe(28.5950, 77.3650);
        waitFor("the stores", () -> shows(main, "Home") && shows(main, "Office"));
        // At the start nothing is added, so Add is enabled and Remove is not.
        assertButtons(main, true);
        tap(main, R.id.add_geofences_button);
        assertEquals("Geofences added", ShadowToast.getTextOfLatestToast());
        // The stored flag is set along with the toast, and the buttons swap on the next line.
        assertTrue(geofencesAdded());
        assertButtons(main, false);
        tap(main, R.id.remove_geofences_button);
        assertEquals("Geofences removed", ShadowToast.getTextOfLatestToast());
        assertFalse(geofencesAdded());
        assertButtons(main, true);
        // without the permission Add asks for it first and runs once it is granted
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(main, R.id.add_geofences_button);
        // The last request the activity made; its request code is replayed below so the activity
        // can match the answer.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // While the request is pending nothing is added yet.
        assertFalse(geofencesAdded());
        // The permission is granted in the shadow as well as in the result array, so any check
        // made after the callback also passes.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Geofences added", ShadowToast.getTextOfLatestToast());
        assertTrue(geofencesAdded());
        // a Near Me screen opened again shows the stored state
        NavMainActivity again = Robolectric.buildActivity(NavMainActivity.class).setup().get();
        tap(again, R.id.navigation_offers);
        tapText(again, "Near Me");
        assertButtons(again, false);
    }

    /** Add is enabled only while no geofences are added, Remove only while they are. */
    private static void assertButtons(NavMainActivity main, boolean addEnabled) {
        assertEquals(addEnabled, main.findViewById(R.id.add_geofences_button).isEnabled());
        assertEquals(!addEnabled, main.findViewById(R.id.remove_geofences_button).isEnabled());
    }

    private static boolean geofencesAdded() {
        // Defaults to false when the key was never written, so a fresh install counts as no
        // geofences.
        return PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("com.google.android.gms.location.Geofence.GEOFENCES_ADDED_KEY", false);
    }

    @Test
    public void farFromEveryStoreShowsNoStores() {
        // A position far from both stores.
        NavMainActivity main = nearMe(19.0760, 72.8777);
        waitFor("the no-stores panel", () -> shows(main, "No stores to show nearby"));
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.near_me_recycler_view)).getAdapter().getItemCount());
        assertFalse(shows(main, "Office"));
        // Add sends nothing: an empty request would stop the app on a phone
        int toasts = ShadowToast.shownToastCount();
        tap(main, R.id.add_geofences_button);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(geofencesAdded());
    }
}
