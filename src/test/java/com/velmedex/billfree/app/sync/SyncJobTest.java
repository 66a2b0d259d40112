/*
 * Tests BillFirebaseJobService as it replays the request table, where each row names a local bill,
 * a server bill id, an action code, an optional module and time, and a flagInRequest counter. In
 * these tests 1 adds, 2 edits, 3 deletes, 4 uploads, 5 downloads, 6 sends feedback and 7 sends
 * stats. The helpers insert request rows, read them back as a map of row id to counter, look up
 * bill columns, and run one sync by requesting it and then running the job service that request
 * starts. A second server session, opened with the same credentials, checks on the server what the
 * job did without touching the app's own token.
 */
package com.velmedex.billfree.app.sync;

import static com.velmedex.billfree.app.AppRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;

import com.velmedex.billfree.app.charts.WelcomeActivity;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.utilities.BillDeleter;
import com.velmedex.billfree.app.utilities.BillEditor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** The sync job replays the pending requests. Account 1202 (Leela). */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {

    private static final String USER = "leela.nair@example.com", PASSWORD = "Leela@2017";

    /**
     * The app signs in, and a separate server login returns another token for the checks made
     * later.
     */
    private static String signInHereAndElsewhere() throws Exception {
        signIn(USER, PASSWORD);
        return serverCall("login", "LoginForm[username]", USER, "LoginForm[password]", PASSWORD).getString("auth_token");
    }

    /** The next service the app started of this kind (others are passed over). */
    static Intent started(Class<?> kind) {
        // Consumes the started-service queue, dropping intents of other kinds, and throws an
        // AssertionError once the queue runs out.
        for (Intent next = shadowOf(app()).getNextStartedService(); next != null; next = shadowOf(app()).getNextStartedService()) {
            if (next.getComponent().getClassName().equals(kind.getName())) {
                return next;
            }
        }
        throw new AssertionError(kind.getSimpleName() + " was not started");
    }

    /**
     * Returns the new row's id, the same key requests() reports it under.
     */
    private static long request(long billId, long serverId, int action, String module, String time) {
        ContentValues v = new ContentValues();
        v.put("requestBillId", billId);
        v.put("requestBillIdServer", serverId);
        v.put("requestAction", action);
        v.put("contentItem", module);
        v.put("timeStamp", time);
        return ContentUris.parseId(app().getContentResolver().insert(DataContract.RequestContract.contentUri, v));
    }

    /** Pending requests: row id to retry counter. */
    private static Map<Long, Integer> requests() {
        // Maps each request row's _id to its flagInRequest value.
        Map<Long, Integer> rows = new HashMap<>();
        try (Cursor c = app().getContentResolver().query(DataContract.RequestContract.contentUri,
                new String[]{"_id", "flagInRequest"}, null, null, null)) {
            while (c.moveToNext()) {
                rows.put(c.getLong(0), c.getInt(1));
            }
        }
        return rows;
    }

    /**
     * Reads one column of the first bill whose where-column equals value, bound as a selection
     * argument; null when no bill matches.
     */
    private static String column(String column, String where, String value) {
        try (Cursor c = app().getContentResolver().query(DataContract.BillContract.contentUri,
                new String[]{column}, where + "=?", new String[]{value}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static long localId(long serverId) {
        // Long.parseLong throws a NumberFormatException when no bill has this server id, because
        // column then returns null.
        return Long.parseLong(column("_id", "billId", String.valueOf(serverId)));
    }

    private static void update(long localId, ContentValues values) {
        app().getContentResolver().update(new DataContract().billUri(localId), values, null, null);
    }

    private static void runSyncNow() {
        // requestSync is expected to start the job service; started() takes its intent from the
        // queue and runService then runs it.
        SyncScheduler.requestSync(app());
        runService(started(BillFirebaseJobService.class));
    }

    private static JSONObject fetch(String token, long serverId) throws Exception {
        return serverCall("bill", "mode", "fetch", "auth_token", token, "BfBills[id]", String.valueOf(serverId));
    }

    @Test
    public void requestSyncSendsAddsEditsDeletesAndKeepsWhatTheServerRefuses() throws Exception {
        String elsewhere = signInHereAndElsewhere();
        Bundle added = new Bundle();   // a bill added on this phone, stored as AddBillFormat stores it
        added.putString("BfBills[user_id]", PreferenceStore.getInstance(app()).getEmail());
        added.putString("BfBills[merchant_id]", "5");
        added.putString("BfBills[merchant_name]", "PVR Cinema");
        added.putString("BfBills[category_id]", "Entertainment");
        added.putInt("BfBills[bill_amount]", 450);
        added.putString("BfBills[bill_date]", "2026-12-10 19:00:00");
        added.putString("BfBills[description]", "Popcorn");
        added.putString("BfBills[bill_type]", "app");
        added.putString("localFileAddress", "none");
        added.putInt("BfContentRepository[upload_status]", 8);
        added.putInt("flagToUpdateToEc2", 1);
        added.putString("currency", "INR");
        added.putString("timeStamp", "2026-12-10 19:05:00");
        added.putInt("year", 2026);
        added.putInt("monthYear", 12);
        // insertBill returns the local row id; the add request has server id 0 because the bill is
        // not yet on the server.
        long popcorn = new BillSyncManager(app()).insertBill(added);
        request(popcorn, 0, 1, null, null);
        // Bill 12013 gets a local amount of 300, and updateBillAndSync then queues its edit.
        long lunch = localId(12013);
        ContentValues amount = new ContentValues();
        amount.put("billAmount", 300);
        update(lunch, amount);
        new BillEditor(app()).updateBillAndSync(new DataContract().billUri(lunch));   // queues action 2
        new BillDeleter(app()).deleteBill(localId(12014));                             // queues action 3
        long refused = request(0, 2, 7, null, "2026-12-17 10:00:00");                // stats without a module: reply 73
        long paise = serverCall("bill", "mode", "add", "auth_token", elsewhere, "BfBills[merchant_id]", "10",   // comes with the add's full sync
                "BfBills[bill_date]", "2026-12-11 13:00:00", "BfBills[bill_amount]", "199.50").getJSONObject("billInfo").getLong("server_bill_id");

        runSyncNow();

        // The bill added through the other session arrives with the full sync that the add starts,
        // and its amount "199.50" is stored locally as "199".
        assertEquals("199", column("billAmount", "billId", String.valueOf(paise)));

        // Every request but the refused stats row is gone, and that row is kept with its counter
        // at 9.
        assertEquals(Map.of(refused, 9), requests());
        // After the add, the bill's billId column holds the server id that the add returned.
        long popcornOnServer = Long.parseLong(column("billId", "_id", String.valueOf(popcorn)));
        assertEquals("Popcorn", fetch(elsewhere, popcornOnServer).getJSONArray("billInfo").getJSONObject(0).getString("description"));
        assertEquals("300", fetch(elsewhere, 12013).getJSONArray("billInfo").getJSONObject(0).getString("bill_amount"));
        // Fetching the deleted bill answers 28 instead of a bill.
        assertEquals(28, fetch(elsewhere, 12014).getInt("response"));
    }

    @Test
    public void requestSyncMovesFilesAndSendsFeedbackAndStats() throws Exception {
        String elsewhere = signInHereAndElsewhere();
        // upload: the server expects the picture of bill 12015 that this phone holds
        File picture = new File(app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "watch.png");
        // The picture is written into the app's external downloads directory, which is where the
        // upload reads it from.
        Files.write(picture.toPath(), "a watch receipt".getBytes());
        // The other session first registers watch.png as bill 12015's file, expecting response 22,
        // so the server waits for that picture.
        assertEquals(22, serverCall("bill", "mode", "edit", "auth_token", elsewhere, "BfBills[id]", "12015",
                "BfContentRepository[unique_name]", "watch.png", "BfContentRepository[file_name]", "watch.png").getInt("response"));
        long watch = localId(12015);
        ContentValues file = new ContentValues();
        file.put("billFile", picture.getPath());
        file.put("unique_name", "watch.png");
        update(watch, file);
        // download: the receipt of bill 12012 is on the server only (the instant download never ran)
        long speaker = localId(12012);
        // Bill 12012 is queued for download and bill 12015 for upload, with its server id 12015
        // filled in.
        long download = request(speaker, 0, 5, null, null);
        long upload = request(watch, 12015, 4, null, null);
        // feedback, stored as FeedbackDialogFragment stores it
        long groceries = localId(12011);
        ContentValues rating = new ContentValues();
        rating.put("feedbackRating", 4);
        rating.put("feedbackDesc", "Fresh vegetables");
        update(groceries, rating);
        // Feedback is queued after the rating is already stored on the bill row.
        long feedback = request(groceries, 0, 6, null, null);
        long stats = request(0, 2, 7, "merchant-offer", "2026-12-17 10:00:00");

        runSyncNow();

        // Transfers finish asynchronously; an awsDownloadStatus of "5" on both rows is the sign
        // the test waits for.
        waitFor("the receipt and the picture to move", () -> "5".equals(column("awsDownloadStatus", "_id", String.valueOf(speaker)))
                && "5".equals(column("awsDownloadStatus", "_id", String.valueOf(watch))));
        // The downloaded receipt's file must exist and must not be empty.
        assertTrue(new File(column("billFile", "_id", String.valueOf(speaker))).length() > 0);
        // After the upload, the server answers 76 when asked for bill 12015's download path.
        assertEquals(76, serverCall("get-bill-path", "type", "download", "auth_token", elsewhere, "bill_id", "12015").getInt("response"));
        // Sending the feedback turns isFeedbackRequired from "y" to "s".
        assertEquals("s", column("isFeedbackRequired", "_id", String.valueOf(groceries)));
        // A second feedback for 12011 is answered with 85.
        assertEquals(85, serverCall("feedback", "mode", "add", "auth_token", elsewhere, "bill_id", "12011", "rating", "2").getInt("response"));
        Map<Long, Integer> left = requests();
        assertFalse(left.containsKey(download) || left.containsKey(feedback) || left.containsKey(stats));
        assertTrue("the uploader leaves its request", left.containsKey(upload));

        runSyncNow();   // the next run finds the picture sent and drops the request

        assertFalse(requests().containsKey(upload));
    }

    @Test
    public void aFetchReplyWithoutABillChangesNothing() throws Exception {
        // One call gets an empty array and the other an array holding a bare number instead of a
        // bill object; the test passes only if neither call throws.
        new BillSyncManager(app()).upsertBillFromJson(new org.json.JSONArray());
        new BillSyncManager(app()).upsertBillFromJson(new org.json.JSONArray("[12013]"));
    }

    @Test
    public void aSessionTheServerNoLongerKnowsSignsTheAppOut() {
        // Only the backend is started and nothing is signed in, so the app holds just the token
        // set on the next line.
        backend();
        PreferenceStore.getInstance(app()).setAuthToken("an-expired-session");
        request(0, 2, 7, "merchant-offer", "2026-12-17 10:00:00");
        runSyncNow();   // reply 0
        waitForStart(WelcomeActivity.class);
        assertNull(PreferenceStore.getInstance(app()).getAuthToken());
        // Signing out also empties the request table.
        assertTrue(requests().isEmpty());
    }

    @Test
    public void scheduleSyncRunsTheJobEvery30MinutesWhichDropsSpentRequests() throws Exception {
        // The flag is cleared so that scheduleSync really schedules in this JVM.
        java.lang.reflect.Field scheduled = SyncScheduler.class.getDeclaredField("syncScheduled");
        scheduled.setAccessible(true);
        scheduled.setBoolean(null, false);   // as in a new process
        // A request whose counter is already 0 must be deleted by the job without being sent.
        ContentValues spent = new ContentValues();
        spent.put("requestBillId", 1);
        spent.put("requestAction", 2);
        spent.put("flagInRequest", 0);
        app().getContentResolver().insert(DataContract.RequestContract.contentUri, spent);

        SyncScheduler.scheduleSync(app());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // The sync alarm is expected to be the only one scheduled, so it is taken as the first in
        // the list.
        ShadowAlarmManager.ScheduledAlarm sync = alarms.getScheduledAlarms().get(0);
        assertEquals(30 * 60 * 1000L, sync.interval);
        alarms.fireAlarm(sync);
        runService(started(BillFirebaseJobService.class));

        assertTrue(requests().isEmpty());
    }
}
