/*
 * Tests the offers screens under Robolectric: the cards on the Offers tab, a card's "View all"
 * list, a single offer page, and that store's list. It also covers the retry panels and the
 * refresh spinner without a network, and the tab that is chosen when arguments are given. Views
 * are counted through the "stats-to-ec2" service, which the test finds with nextService and runs
 * itself, then checks in the backend log. count reads the row count behind a content URI, used to
 * see the request table empty once it is sent.
 */
package com.velmedex.billfree.app.offers;

import static com.velmedex.billfree.app.AppRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import com.velmedex.billfree.app.NavMainActivity;
import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CouponsTest {

    @Test
    public void couponsCardsViewAllAndAnOfferWithItsStoreAndViewCount() throws Exception {
        signIn("ravi.kumar@example.com", "Ravi@2017");
        NavMainActivity main = open(NavMainActivity.class);
        tap(main, R.id.navigation_offers);
        waitFor("the offer cards", () -> shows(main, "Top offers") && shows(main, "Food deals"));
        tapText(main, "Flat Rs. 100 off on your first order");
        // The tapped offer's id arrives as the "iddd" int extra; the default of 0 would show it
        // missing.
        assertEquals(1, waitForStart(IndividualOfferActivity.class).getIntExtra("iddd", 0));

        // "View all" of the first card lists all of that card's offers
        tapText(main, "View all");
        Intent all = waitForStart(OfferListActivity.class);
        // A card's list is opened with card_type "card"; the store list below uses "merchant"
        // together with a type_id.
        assertEquals("card", all.getStringExtra("card_type"));
        OfferListActivity list = open(OfferListActivity.class, all);
        waitFor("the card's offers", () -> shows(list, "Flat Rs. 100 off on your first order") && shows(list, "12% off on domestic flights"));
        // That card holds four offers, each an adapter item.
        assertEquals(4, ((android.support.v7.widget.RecyclerView) list.findViewById(R.id.recycler_view_list)).getAdapter().getItemCount());
        assertEquals("Top offers", list.getTitle().toString());

        // an offer of the list opens its page
        tapText(list, "12% off on domestic flights");
        Intent one = waitForStart(IndividualOfferActivity.class);
        IndividualOfferActivity offer = open(IndividualOfferActivity.class, one);
        // The page fills in after loading, so the test waits for the code before reading the other
        // fields.
        waitFor("the offer", () -> text(offer, R.id.offer_code_tvOfferCode).equals("FLY12"));
        assertEquals("TravelNest", text(offer, R.id.offer_title_tvStoreName));
        assertEquals("12% off on domestic flights", text(offer, R.id.offer_title_tvDescription));
        assertEquals("Up to Rs. 1200 off per booking.", text(offer, R.id.offer_details_tvDetails));
        assertTrue(text(offer, R.id.offer_code_tvExpDate).startsWith("Valid till: "));
        // more offers from the same store
        android.support.v7.widget.RecyclerView more = (android.support.v7.widget.RecyclerView) offer.findViewById(R.id.offer_rvMoreOffersFromStore);
        // The adapter is null until the data arrives, so it is checked before its count;
        // TravelNest has two offers.
        waitFor("more offers from TravelNest", () -> more.getAdapter() != null && more.getAdapter().getItemCount() == 2);
        shows(offer, "");
        assertNotNull(findText(more, "12% off on domestic flights"));

        // "Get offer" opens its link in a browser
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/travelnest/flights"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(browse, browser);
        tap(offer, R.id.offer_title_bGetOffer);
        // getNextStartedActivity takes the intent off the shadow's queue, so each start is read
        // once.
        Intent opened = shadowOf(offer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/travelnest/flights", opened.getDataString());

        // its view is counted on the server
        Intent stats = nextService("stats-to-ec2");
        assertEquals("online-offer", stats.getStringExtra("module"));
        // The content id is the offer's id as a long; this is offer 7, the same id that opens
        // FLY12 in the offline test.
        assertEquals(7L, stats.getLongExtra("content_id", 0));
        // Robolectric only records service starts, so the test runs this one itself.
        runService(stats);
        // The request row is deleted once it has been sent, so an empty table means the call was
        // made.
        waitFor("the request row to go", () -> count(DataContract.RequestContract.contentUri) == 0);
        assertTrue(Files.readString(BackendServer.logFile().toPath()).contains("/api/stats -> 77"));

        // "View all" of the offer lists the store's offers
        tap(offer, R.id.offer_code_bViewAll);
        Intent store = waitForStart(OfferListActivity.class);
        assertEquals("merchant", store.getStringExtra("card_type"));
        // The store id travels as a string extra, "5" for TravelNest.
        assertEquals("5", store.getStringExtra("type_id"));
        OfferListActivity storeList = open(OfferListActivity.class, store);
        waitFor("TravelNest's offers", () -> shows(storeList, "Hotels from Rs. 999 a night") && shows(storeList, "12% off on domestic flights"));
        assertEquals("TravelNest", storeList.getTitle().toString());
    }

    @Test
    public void withoutNetworkTheRetryPanelLoadsTheSameScreenAgain() {
        signIn("ravi.kumar@example.com", "Ravi@2017");
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Saved so the network can be restored after the offline screens are opened.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network is how the app sees being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        NavMainActivity main = open(NavMainActivity.class);
        tap(main, R.id.navigation_offers);
        waitFor("the retry panel", () -> shows(main, "Retry"));
        // The offer page is opened directly with id 7, because offline the cards cannot be tapped.
        Intent offerIntent = new Intent(app(), IndividualOfferActivity.class).putExtra("iddd", 7);
        IndividualOfferActivity offline = open(IndividualOfferActivity.class, offerIntent);
        assertTrue(shows(offline, "Retry"));
        // The Category extra becomes the list title, as the final check on "MovieTix" shows.
        OfferListActivity offlineList = open(OfferListActivity.class, new Intent(app(), OfferListActivity.class)
                .putExtra("card_type", "merchant").putExtra("type_id", "6").putExtra("Category", "MovieTix"));
        assertTrue(shows(offlineList, "Retry"));

        shadowOf(cm).setActiveNetworkInfo(network);
        tapText(main, "Retry");
        waitFor("the offer cards", () -> shows(main, "Top offers"));
        // Retry on the offer page starts a new copy of itself and finishes the old one, as the
        // next lines check.
        tap(offline, R.id.refresh_noInternetConnection);
        Intent again = waitForStart(IndividualOfferActivity.class);
        IndividualOfferActivity offer = open(IndividualOfferActivity.class, again);
        waitFor("the offer", () -> text(offer, R.id.offer_code_tvOfferCode).equals("FLY12"));
        assertTrue(offline.isFinishing());
        tap(offlineList, R.id.refresh_noInternetConnection);
        OfferListActivity list = open(OfferListActivity.class, waitForStart(OfferListActivity.class));
        waitFor("MovieTix's offers", () -> shows(list, "2 movie tickets at Rs. 299"));
        assertEquals("MovieTix", list.getTitle().toString());
    }

    @Test
    public void pullingTheCouponsWithoutNetworkStopsTheSpinnerAndKeepsTheCards() {
        signIn("ravi.kumar@example.com", "Ravi@2017");
        NavMainActivity main = open(NavMainActivity.class);
        tap(main, R.id.navigation_offers);
        waitFor("the offer cards", () -> shows(main, "Top offers"));
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The network is dropped only after the cards have loaded, so a failing refresh has
        // something to keep.
        shadowOf(cm).setActiveNetworkInfo(null);
        android.support.v4.widget.SwipeRefreshLayout coupons = main.findViewById(R.id.swipeRefreshLayout);
        pull(coupons);
        // The spinner is stopped at once rather than left turning.
        assertFalse(coupons.isRefreshing());
        assertTrue(shows(main, "Top offers"));
    }

    @Test
    public void offersOpenedWithArgumentsShowTheSecondTab() {
        signIn("ravi.kumar@example.com", "Ravi@2017");
        NavMainActivity main = open(NavMainActivity.class);
        OffersTabFragment tabs = new OffersTabFragment();
        // An empty bundle is enough: having arguments at all selects the second tab, index 1.
        tabs.setArguments(new android.os.Bundle());
        main.getSupportFragmentManager().beginTransaction().replace(R.id.nav_container, tabs).commitNow();
        // Idling the main looper runs work the fragment posted before the pager is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, ((android.support.v4.view.ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int count(Uri uri) {
        // try-with-resources closes the cursor even when getCount throws.
        try (Cursor c = app().getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The next service start with this action (others are skipped). */
    static Intent nextService(String action) {
        // Each getNextStartedService call removes an intent from the queue, so the skipped starts
        // are gone for later calls; an empty queue ends the loop and the error follows.
        for (Intent next = shadowOf(app()).getNextStartedService(); next != null; next = shadowOf(app()).getNextStartedService()) {
            if (action.equals(next.getAction())) {
                return next;
            }
        }
        throw new AssertionError("no service started for " + action);
    }
}
