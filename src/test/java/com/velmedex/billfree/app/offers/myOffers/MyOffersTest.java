/*
 * Tests My Offers under Robolectric. refreshedOffers signs in, pulls the list, runs the
 * "fetch-for-new-merchant-offer" service and waits for five offers plus one more adapter item. The
 * detail tests check the offer's fields, the dial and web intents, a pull that restores a column
 * from the server, and a downloaded logo that a later refresh leaves in place. The helpers query
 * the offer table by local _id or by server id, and runNext finds and runs a started service.
 */
package com.velmedex.billfree.app.offers.myOffers;

import static com.velmedex.billfree.app.AppRobot.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velmedex.billfree.app.NavMainActivity;
import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.data.DataContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyOffersTest {

    @Test
    public void refreshBringsTheAccountsOffersAndAnOfferShowsItsDetails() throws Exception {
        NavMainActivity main = refreshedOffers();
        ListView list = (ListView) main.findViewById(R.id.myoffers_lv);
        assertTrue(shows(main, "Pizza Wednesday"));
        // An offer that the refresh leaves out must not appear among the rows.
        assertNull(findText(list, "End of season sale"));

        int row = rowOf(list, "PizzaHut");
        // Server id 2 is the PizzaHut offer; its logo path is set once the logo is on the phone.
        waitFor("the logo that the list shows", () -> column(2, "offerLocalLogoPath") != null);
        // The list's item ids are local _id values, which localFile looks up.
        waitFor("the offer's picture to be downloaded", () -> localFile(list.getItemIdAtPosition(row)) != null);
        // A fresh view for that row is built and clicked, as a tap would do.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
        Intent opened = waitForStart(MyOfferDetailActivity.class);
        MyOfferDetailActivity detail = open(MyOfferDetailActivity.class, opened);
        assertEquals("PizzaHut", detail.getSupportActionBar().getTitle().toString());
        assertEquals("Free garlic bread", text(detail, R.id.tvMyOfferTitle));
        assertEquals("Free", text(detail, R.id.tvMyOfferDiscount));
        assertEquals("Linking Road, Bandra West, Mumbai 400050", text(detail, R.id.tvMyOfferAddress));
        // The validity shows as two digits, a three-letter month and a four-digit year, separated
        // by dashes.
        assertTrue(text(detail, R.id.tvMyOfferValidity).matches("\\d\\d-\\w\\w\\w-\\d{4}"));
        assertTrue(((ImageView) detail.findViewById(R.id.ivOfferImage)).getDrawable() instanceof BitmapDrawable);

        tap(detail, R.id.tvMyOfferContact);
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+91 22 2640 1111", dial.getDataString());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/pizzahut")), browser);
        tap(detail, R.id.tvMyOfferWebLink);
        assertEquals("https://www.example.com/pizzahut", shadowOf(detail).getNextStartedActivity().getDataString());

        // refresh brings the offer from the server again
        ContentValues stale = new ContentValues();
        // Column2 holds the title, as the wait below shows; overwriting it locally lets the test
        // see the refresh put it back.
        stale.put("Column2", "stale title");
        app().getContentResolver().update(new DataContract().offerUri(2), stale, null, null);
        pull((SwipeRefreshLayout) detail.findViewById(R.id.swipeRefreshMerchantParticularOffer));
        // The fetch service carries the offer's server id as a long extra.
        assertEquals(2L, runNext("fetch-for-edit-merchant-offer").getLongExtra("offer_id", 0));
        waitFor("the offer from the server", () -> "Free garlic bread".equals(column(2, "Column2")));

        // with it comes the merchant's logo, which the next refresh finds on the phone
        waitFor("the logo", () -> column(2, "offerLocalLogoPath") != null);
        java.nio.file.Path logo = java.nio.file.Paths.get(column(2, "offerLocalLogoPath"));
        // The test fetches the logo URL itself and compares those bytes with the file on the
        // phone.
        assertArrayEquals(new java.net.URL("https://offers.example/img/merchant/4.png").openStream().readAllBytes(), java.nio.file.Files.readAllBytes(logo));
        // The logo file is overwritten so the test can see whether the next refresh downloads it
        // again.
        java.nio.file.Files.write(logo, "kept".getBytes());
        pull((SwipeRefreshLayout) detail.findViewById(R.id.swipeRefreshMerchantParticularOffer));
        runNext("fetch-for-edit-merchant-offer");
        // The test waits for the status column to read "5" before checking the file.
        waitFor("the logo's status", () -> "5".equals(column(2, "awsLogoStatus")));
        // The file still holds "kept", so the second refresh did not replace the logo.
        assertEquals("kept", new String(java.nio.file.Files.readAllBytes(logo)));
    }

    @Test
    public void refreshWithoutNetworkSaysSo() {
        signIn("ravi.kumar@example.com", "Ravi@2017");
        NavMainActivity main = open(NavMainActivity.class);
        tap(main, R.id.navigation_offers);
        tapText(main, "My Offers");
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        pull((SwipeRefreshLayout) main.findViewById(R.id.swipeRefreshMerchantOfferList));
        assertEquals("No internet connectivity!", ShadowToast.getTextOfLatestToast());
        // The adapter holds one item beyond the offers, so a count of one means no offers at all.
        assertEquals(0, ((ListView) main.findViewById(R.id.myoffers_lv)).getAdapter().getCount() - 1);
    }

    @Test
    public void anOfferWithoutLinkOrLogoShowsNeither() {
        ListView list = (ListView) refreshedOffers().findViewById(R.id.myoffers_lv);
        // Dominos gave no link and no logo; PizzaHut's logo is on the phone
        long dominos = list.getItemIdAtPosition(rowOf(list, "Dominos")), pizzaHut = list.getItemIdAtPosition(rowOf(list, "PizzaHut"));
        waitFor("PizzaHut's picture", () -> localFile(pizzaHut) != null);
        ContentValues none = new ContentValues();
        none.putNull("Column11");
        none.put("Column4", "");
        // This update goes by server id 5, while dominos holds the local id that the detail screen
        // needs.
        app().getContentResolver().update(new DataContract().offerUri(5), none, null, null);   // by server id
        ContentValues logo = new ContentValues();
        // PizzaHut's downloaded picture is set as its logo so that its row shows a bitmap.
        logo.put("offerLocalLogoPath", localFile(pizzaHut));
        app().getContentResolver().update(new DataContract().offerUri(2), logo, null, null);
        NavMainActivity again = open(NavMainActivity.class);
        tap(again, R.id.navigation_offers);
        tapText(again, "My Offers");
        ListView offers = (ListView) again.findViewById(R.id.myoffers_lv);
        // A new activity loads the list again: five offers plus the extra item.
        waitFor("the offers again", () -> offers.getAdapter().getCount() == 5 + 1);

        // a PizzaHut row scrolled away and reused for Dominos
        android.view.View row = offers.getAdapter().getView(rowOf(offers, "PizzaHut"), null, offers);
        assertTrue(((ImageView) row.findViewById(R.id.myoffercard_ivLogo)).getDrawable() instanceof BitmapDrawable);
        offers.getAdapter().getView(rowOf(offers, "Dominos"), row, offers);
        assertNull(((ImageView) row.findViewById(R.id.myoffercard_ivLogo)).getDrawable());

        // The "iddd" extra carries the local _id as a long.
        MyOfferDetailActivity detail = open(MyOfferDetailActivity.class, new Intent(app(), MyOfferDetailActivity.class).putExtra("iddd", dominos));
        assertEquals("Pizza Wednesday", text(detail, R.id.tvMyOfferTitle));
        assertEquals("", text(detail, R.id.tvMyOfferWebLink));
        tap(detail, R.id.tvMyOfferWebLink);
        // With an empty link, tapping starts no activity.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    /** Signs Ravi in, opens My Offers and pulls it, which brings the account's offers. */
    static NavMainActivity refreshedOffers() {
        signIn("ravi.kumar@example.com", "Ravi@2017");
        NavMainActivity main = open(NavMainActivity.class);
        tap(main, R.id.navigation_offers);
        tapText(main, "My Offers");
        ListView list = (ListView) main.findViewById(R.id.myoffers_lv);
        // The pull only starts the service, so runNext runs it.
        pull((SwipeRefreshLayout) main.findViewById(R.id.swipeRefreshMerchantOfferList));
        runNext("fetch-for-new-merchant-offer");
        // the offers of the merchants the account has bills with, the ended campaign (Pantaloons) left out
        waitFor("the account's offers", () -> list.getAdapter().getCount() == 5 + 1);
        return main;
    }

    static String text(MyOfferDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int rowOf(ListView list, String merchant) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is a cursor moved to that row; a null item is skipped.
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            if (c != null && merchant.equals(c.getString(c.getColumnIndex("offerMerchantName")))) {
                return i;
            }
        }
        throw new AssertionError("no offer of " + merchant);
    }

    static String localFile(long localId) {
        try (Cursor c = app().getContentResolver().query(DataContract.OfferContract.contentUri, new String[]{"offerLocalFilePath"},
                "_id=?", new String[]{String.valueOf(localId)}, null)) {
            // Null when no row has that local id.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static String column(long serverId, String column) {
        try (Cursor c = app().getContentResolver().query(DataContract.OfferContract.contentUri, new String[]{column},
                "offerServerId=?", new String[]{String.valueOf(serverId)}, null)) {
            // Null when no offer has that server id.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Runs the next service the app started with this action (others are skipped). */
    static Intent runNext(String action) {
        // Each getNextStartedService call removes an intent from the queue, so the starts skipped
        // here are gone for later calls.
        for (Intent next = shadowOf(app()).getNextStartedService(); next != null; next = shadowOf(app()).getNextStartedService()) {
            if (action.equals(next.getAction())) {
                runService(next);
                return next;
            }
        }
        throw new AssertionError("no service started for " + action);
    }
}
