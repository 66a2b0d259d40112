/*
 * Exercises the push path end to end. A data message with a response type and JSON info goes into
 * MyFirebaseMessagingService, which, while a session exists, starts a sync service with an action
 * and extras chosen by the type. The tests then run that service against the backend, so the local
 * tables change and notifications appear. Changes on the server are made through a second login,
 * so this device learns of them only through the push. The last test follows the push token from
 * the instance-ID service into the backend's log at signup and login, and out again at logout.
 */
package com.velmedex.billfree.app.firebase;

import static com.velmedex.billfree.app.AppRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import com.google.firebase.iid.FirebaseInstanceId;
import com.velmedex.billfree.app.BillParticularActivity;
import com.velmedex.billfree.app.MobileOTPInsertActivity;
import com.velmedex.billfree.app.NavMainActivity;
import com.velmedex.billfree.app.PreferenceActivity;
import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.SignUpActivity;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.offers.myOffers.MyOfferDetailActivity;
import com.velmedex.billfree.app.utilities.AppConstants;
import com.velmedex.billfree.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/** Push messages, their notifications, the push token. Account 1201 (Dev). */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    /**
     * Credentials of the account the sign-in tests use; the same pair logs in twice.
     */
    private static final String USER = "dev.patel@example.com", PASSWORD = "Dev@2017";

    /** Signs in on this phone and on another device, whose session changes the server. */
    private String signInHereAndElsewhere() throws Exception {
        // signIn sets up this device's session through the app.
        signIn(USER, PASSWORD);
        NotificationHelper.notificationCount = 1;   // the count of a new process (static)
        // A second login made straight to the server yields a separate auth token for changing
        // data outside the app.
        return serverCall("login", "LoginForm[username]", USER, "LoginForm[password]", PASSWORD).getString("auth_token");
    }

    /**
     * Adds a bill on the server, dated now in the app's date format with a fixed category and
     * amount, and returns the server-assigned id from billInfo.
     */
    private static long addBill(String token, String merchantId, String description) throws Exception {
        return serverCall("bill", "mode", "add", "auth_token", token, "BfBills[merchant_id]", merchantId,
                "BfBills[category_id]", "Food", "BfBills[bill_date]", AppConstants.dateTimeFormat.format(new Date()),
                "BfBills[bill_amount]", "640", "BfBills[description]", description)
                .getJSONObject("billInfo").getLong("server_bill_id");
    }

    /** Delivers a data message as FCM would; returns the service it started, or null. */
    private static Intent push(String response, String info) {
        // getNextStartedService pops one entry per call, so the loop empties the queue and stops
        // at null.
        while (shadowOf(app()).getNextStartedService() != null) {
            // earlier starts are not this message's
        }
        // The message service runs synchronously, with the type as response and the JSON as info,
        // as a data payload would carry them.
        runService(new Intent(app(), MyFirebaseMessagingService.class).putExtra("response", response).putExtra("info", info));
        // Null here means the message started nothing, as with no session, bad info or an unknown
        // type.
        return shadowOf(app()).getNextStartedService();
    }

    /**
     * Reads the local id, amount and description of the bill stored under a server id; null when
     * no row has it.
     */
    private static String[] bill(long serverId) {
        try (Cursor c = app().getContentResolver().query(DataContract.BillContract.contentUri,
                new String[]{"_id", "billAmount", "billDescription"}, "billId=?", new String[]{String.valueOf(serverId)}, null)) {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2)} : null;
        }
    }

    private static Intent opens(Notification notification) {
        // Unwraps the notification's PendingIntent to the intent it would open.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void eachMessageTypeStartsItsSyncActionWhileSignedIn() {
        // With no auth token yet, even a valid type is ignored.
        assertNull("no session: dropped", push("n1", "{}"));
        PreferenceStore.getInstance(app()).setAuthToken("a-session");
        // Types n1, n4 and n5 all map to the same add-fetch action.
        for (String type : new String[]{"n1", "n4", "n5"}) {
            assertEquals("fetch-for-add-notification", push(type, "{}").getAction());
        }
        Intent edited = push("n2", "{\"bill_id\":12002}");
        assertEquals("fetch-for-edit-notification", edited.getAction());
        // bill_id from info becomes the long extra BfBills[id]; the default is 0, so a missing
        // extra would fail.
        assertEquals(12002L, edited.getLongExtra("BfBills[id]", 0));
        Intent deleted = push("n3", "{\"bill_id\":12001}");
        assertEquals("delete-bill-notification", deleted.getAction());
        assertEquals(12001L, deleted.getLongExtra("BfBills[id]", 0));
        Intent offer = push("n6", "{\"campaign_id\":\"12\"}");
        assertEquals("fetch-for-new-merchant-offer", offer.getAction());
        assertEquals("12", offer.getStringExtra("campaign_id"));
        // Only the new-offer message asks the sync to show a notification.
        assertTrue(offer.getBooleanExtra("show_notification", false));
        Intent offerEdited = push("n7", "{\"offer_id\":2}");
        assertEquals("fetch-for-edit-merchant-offer", offerEdited.getAction());
        assertEquals(2L, offerEdited.getLongExtra("offer_id", 0));
        // A non-numeric bill_id, missing info and an unrecognised type each start no service.
        assertNull("a bill id that is no number", push("n2", "{\"bill_id\":\"x\"}"));
        assertNull("no info", push("n1", null));
        assertNull("an unknown type", push("n8", "{}"));
    }

    @Test
    public void newBillPushesBringTheBillsAndNotifyOneOrSeveral() throws Exception {
        String elsewhere = signInHereAndElsewhere();
        long pizza = addBill(elsewhere, "9", "Pizza order");
        // push returns the started intent, and runService executes it so the sync actually reaches
        // the server.
        runService(push("n1", "{}"));
        // One new bill posts notification 1000, which opens that bill's screen.
        Intent one = opens(shadowOf(notifications()).getNotification(1000));
        assertEquals(BillParticularActivity.class.getName(), one.getComponent().getClassName());
        // bill(pizza)[0] is the local _id, so the extra carries the local id, not the server id.
        assertEquals(Long.parseLong(bill(pizza)[0]), one.getLongExtra("iddd", -1));

        long bread = addBill(elsewhere, "9", "Garlic bread"), coffee = addBill(elsewhere, "10", "Coffee");
        // After two new bills, both are stored, and notification 1000 is replaced by one that
        // opens the home screen instead of a single bill.
        runService(push("n5", "{}"));
        assertEquals("Garlic bread", bill(bread)[2]);
        assertEquals("Coffee", bill(coffee)[2]);
        Intent several = opens(shadowOf(notifications()).getNotification(1000));
        assertEquals(NavMainActivity.class.getName(), several.getComponent().getClassName());
    }

    @Test
    public void editedAndDeletedBillPushesChangeTheTables() throws Exception {
        String elsewhere = signInHereAndElsewhere();
        // The other session's edit of bill 12002 must get response 24 from the server before the
        // push is sent.
        assertEquals(24, serverCall("bill", "mode", "edit", "auth_token", elsewhere, "BfBills[id]", "12002",
                "BfBills[bill_amount]", "375", "BfBills[description]", "Lunch and coffee").getInt("response"));
        runService(push("n2", "{\"bill_id\":12002}"));
        // After the edit push, the local amount and description match the server's edit.
        assertEquals("375", bill(12002)[1]);
        assertEquals("Lunch and coffee", bill(12002)[2]);

        assertEquals(26, serverCall("bill", "mode", "delete", "auth_token", elsewhere, "BfBills[id]", "12001").getInt("response"));
        runService(push("n3", "{\"bill_id\":12001}"));
        // The delete push removes the local row for bill 12001 entirely.
        assertNull(bill(12001));
    }

    @Test
    public void offerPushesBringTheOffersAndNotifyTheNewOne() throws Exception {
        String elsewhere = signInHereAndElsewhere();
        addBill(elsewhere, "4", "Pizza");   // a PizzaHut bill makes PizzaHut's offer 2 (campaign 12) his
        runService(push("n6", "{\"campaign_id\":\"12\"}"));
        long offer;
        try (Cursor c = app().getContentResolver().query(DataContract.OfferContract.contentUri, new String[]{"_id"},
                "offerServerId=?", new String[]{"2"}, null)) {
            assertTrue(c.moveToFirst());
            offer = c.getLong(0);
        }
        Intent opened = null;
        // The loop keeps the intent of the last notification listed, which must be the offer's.
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            opened = opens(n);
        }
        assertEquals(MyOfferDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The offer screen gets the offer's local _id, looked up above by server id 2.
        assertEquals(offer, opened.getLongExtra("iddd", -1));

        ContentValues stale = new ContentValues();
        stale.put("Column2", "An old title");
        // The title is overwritten locally through server id 2, so only the edit push can bring
        // back the server's title.
        app().getContentResolver().update(new DataContract().offerUri(2), stale, null, null);
        runService(push("n7", "{\"offer_id\":2}"));
        try (Cursor c = app().getContentResolver().query(DataContract.OfferContract.contentUri, new String[]{"Column2"},
                "offerServerId=?", new String[]{"2"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Free garlic bread", c.getString(0));
        }
        // The offer's files download in AsyncTasks, one after the other. The test ends after them,
        // so that none writes to the provider while the next test sets up.
        AtomicBoolean downloaded = new AtomicBoolean();
        // The serial executor runs tasks in the order queued, so this flag turns true only after
        // the downloads queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> downloaded.set(true));
        waitFor("the offer's downloads to end", downloaded::get);
    }

    @Test
    public void theTokenIsStoredWhenAndroidStartsTheServiceSentAtLoginClearedAtLogout() throws Exception {
        backend();
        // Running the instance-ID service as Android would on a token refresh stores the token in
        // preferences.
        runService(new Intent(app(), MyFirebaseInstanceIDService.class));
        String token = PreferenceStore.getInstance(app()).getTagToken();
        // The stored token must equal the one FirebaseInstanceId hands out for this sender and
        // scope.
        assertEquals(FirebaseInstanceId.getInstance().getToken("YOUR_SENDER_ID", "FCM"), token);

        SignUpActivity signUp = open(SignUpActivity.class);
        type(signUp, R.id.tvNewName, "Iqbal");
        type(signUp, R.id.tvNewMobileNumber, "+91 98220 01209");
        type(signUp, R.id.tvNewEmailAddress, "iqbal.sheikh@example.com");
        type(signUp, R.id.tvNewPassword, "Iqbal@2017");
        tap(signUp, R.id.cbTnC);
        tap(signUp, R.id.bSignup);
        // Waiting for the OTP screen makes sure the signup request has completed before the log is
        // read.
        waitForStart(MobileOTPInsertActivity.class);
        signIn("zoya.khan@example.com", "Zoya@2017");
        // The backend's log records each device registration with the route that carried it;
        // signup and login must both have sent the same token.
        String log = new String(Files.readAllBytes(BackendServer.logFile().toPath()));
        assertTrue(log.contains("DEVICE " + token + " registered by /api/signup"));
        assertTrue(log.contains("DEVICE " + token + " registered by /api/login"));

        PreferenceActivity profile = open(PreferenceActivity.class);
        tap(profile, R.id.profile_bLogout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The token is not cleared at once, so the test polls until it reads null.
        waitFor("the token to be forgotten", () -> PreferenceStore.getInstance(app()).getTagToken() == null);
    }
}
