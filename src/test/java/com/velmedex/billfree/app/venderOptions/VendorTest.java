/*
 * Tests the vendor tools for an account whose menu shows the vendor entry but not online
 * discovery. The first test also checks that building the menu leaves no UserManager cursor open.
 * It then looks up a merchant by id, refusing an unknown id, and returns a place-picker result
 * built by hand. Submitting that location must store the coordinates on the server, read back
 * through get-merchant-info. The second test reuses one MerchantLoaderCallbacks for two merchant
 * ids and expects two separate answers, in order.
 */
package com.velmedex.billfree.app.venderOptions;

import static com.velmedex.billfree.app.AppRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import com.velmedex.billfree.app.NavMainActivity;
import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.loaders.MerchantLoaderCallbacks;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VendorTest {

    @Test
    public void aVendorLooksUpAMerchantAndSavesItsPickedLocation() throws Exception {
        signIn("meera.iyer@example.com", "Meera@2017");
        NavMainActivity main = open(NavMainActivity.class);
        // optionsMenu builds the activity's menu so that visibility can be read without the menu
        // being shown.
        Menu menu = optionsMenu(main);
        assertTrue(menu.findItem(R.id.nav_vendor).isVisible());
        assertFalse(menu.findItem(R.id.nav_online_discovery).isVisible());
        for (Throwable open : ShadowCloseGuard.getErrors()) {   // the menu's look-ups of the user leave no cursor open
            assertFalse("a cursor of UserManager is left open", Arrays.toString(open.getStackTrace()).contains("UserManager"));
        }
        shadowOf(main).clickMenuItem(R.id.nav_vendor);
        // Clicking the menu item only starts the activity; waitForStart returns its intent, which
        // open() launches.
        VendorActivity vendor = open(VendorActivity.class, waitForStart(VendorActivity.class));

        // a wrong id is refused
        type(vendor, R.id.edittext_vendorMerchantId, "9999");
        tap(vendor, R.id.button_vendorDetails);
        // The refusal is dismissed so that the next lookup is not hidden behind the dialog.
        waitForDialog("No merchant has the id 9999.").dismiss();

        type(vendor, R.id.edittext_vendorMerchantId, "1101");
        tap(vendor, R.id.button_vendorDetails);
        // The lookup is asynchronous, so the test waits for the merchant's name before it checks
        // the address.
        waitFor("the merchant", () -> text(vendor, R.id.textView_vendorMerchantName).equals("Offers Test Kiosk"));
        assertEquals("Sector 18, Noida 201301", text(vendor, R.id.textView_vendorMerAddress));

        // The permission is granted beforehand, because the tap below is expected to open the
        // picker right away.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(vendor, R.id.button_vendorGetLocation);
        // The picker is only started for a result; its intent is captured so that a result can be
        // returned by hand.
        Intent picker = shadowOf(vendor).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.location.places.ui.PICK_PLACE", picker.getAction());
        // The result carries a name, address, latitude and longitude; only the address shows on
        // screen, and the coordinates are checked once they are saved.
        Intent place = new Intent().putExtra("name", "Kiosk").putExtra("address", "Atta Market, Sector 18, Noida")
                .putExtra("latitude", 28.5708).putExtra("longitude", 77.3261);
        shadowOf(vendor).receiveResult(picker, Activity.RESULT_OK, place);
        assertEquals("Atta Market, Sector 18, Noida", text(vendor, R.id.textView_vendorLocation));

        tap(vendor, R.id.button_vendorSubmitLocation);
        waitForDialog("The location of Offers Test Kiosk is saved: 28.5708, 77.3261.");
        JSONObject stored = serverCall("get-merchant-info", "auth_token", PreferenceStore.getInstance(app()).getAuthToken(), "merchant_id", "1101")
                .getJSONObject("merchantInfo");
        // The server returns the saved coordinates as strings equal to those the picker sent.
        assertEquals("28.5708", stored.getString("lat"));
        assertEquals("77.3261", stored.getString("lng"));
    }

    @Test
    public void theSameLoaderCallbacksAskAgainForAnotherMerchant() {
        signIn("meera.iyer@example.com", "Meera@2017");
        VendorActivity vendor = open(VendorActivity.class);
        java.util.List<String> names = new java.util.ArrayList<>();
        // Each answer adds the merchant_name found in its merchantInfo, so the list records both
        // the order and the number of answers.
        MerchantLoaderCallbacks callbacks = new MerchantLoaderCallbacks(vendor, info -> names.add(info.optJSONObject("merchantInfo").optString("merchant_name")));
        for (String id : new String[]{"1101", "4"}) {
            android.os.Bundle args = new android.os.Bundle();
            args.putString("merchant_id", id);
            args.putString("url", "https://service.example/api/get-merchant-info");
            // The size expected after this answer is computed before starting, so the wait ends
            // only on a new answer.
            int answers = names.size() + 1;
            // The same callbacks start a loader for the second id; the test passes only if this
            // fetches again instead of handing back the first merchant.
            callbacks.startLoader(vendor.getLoaderManager(), args);
            waitFor("merchant " + id, () -> names.size() == answers);
        }
        assertEquals(java.util.List.of("Offers Test Kiosk", "PizzaHut"), names);
    }

    /**
     * Package-visible, so that other tests in this package can read a TextView's text by id.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
