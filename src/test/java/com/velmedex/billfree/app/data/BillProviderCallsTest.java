/*
 * Drives the bill provider through a ContentResolver the way the app's own code does. Bills are
 * reached by local row id, by server id and through the full-text table, and the request, user and
 * offer rows through URIs built by DataContract. The helpers first and count each run one query
 * and close its cursor: first returns the first row's single column, or null when there are no
 * rows, and count returns the row count. Tests seed rows either through the app's sync and user
 * managers or by direct inserts, then check reads, updates and deletes on the same rows.
 */
package com.velmedex.billfree.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.velmedex.billfree.app.data.DataContract.BillContract;
import com.velmedex.billfree.app.data.DataContract.OfferContract;
import com.velmedex.billfree.app.data.DataContract.RequestContract;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.sync.BillSyncManager;
import com.velmedex.billfree.app.sync.BillSyncPayloads;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each URI the app's code uses answers as its callers expect (BillProviderTest: the groupings). */
@RunWith(RobolectricTestRunner.class)
public class BillProviderCallsTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Builds the per-row URIs; one instance serves every test.
     */
    private final DataContract contract = new DataContract();

    private String first(Uri uri, String column, String selection, String... args) {
        // An empty varargs array becomes null selection args, so calls without placeholders pass
        // no args at all.
        try (Cursor c = resolver.query(uri, new String[]{column}, selection, args.length == 0 ? null : args, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = resolver.query(uri, null, selection, args.length == 0 ? null : args, null)) {
            return c.getCount();
        }
    }

    /**
     * One bill in the shape the server returns, with fixed user, merchant id and amount; only the
     * server id, merchant name and description vary.
     */
    private static JSONObject serverBill(long id, String merchant, String description) throws Exception {
        return new JSONObject().put("id", id).put("user_id", 7).put("merchant_id", "4").put("merchant_name", merchant)
                .put("category_id", "Food").put("bill_amount", "640").put("bill_date", "2026-11-20 20:00:00").put("starred", "0")
                .put("bill_type", "merchant").put("bill_sender", merchant).put("description", description)
                .put("date_added", "2026-11-20 20:00:00").put("files", new JSONArray()).put("get_feedback", "y");
    }

    @Test
    public void billsAnswerByLocalIdAndServerIdAndTheSearchFollowsThem() throws Exception {
        // as login and the push sync store them
        new BillSyncManager(RuntimeEnvironment.getApplication()).saveBillsFromJson(new JSONArray()
                .put(serverBill(501, "PizzaHut", "Family dinner")).put(serverBill(502, "Dominos", "Pizza order")));
        // The local _id differs from the server's billId 501, so it is looked up from the stored
        // row before any per-row URI is used.
        long dinner = Long.parseLong(first(BillContract.contentUri, "_id", "billId=?", "501"));
        assertEquals("Family dinner", first(contract.billUri(dinner), "billDescription", null));
        // The share bundle is requested by server id 501 but must carry the local id as bill_id.
        assertEquals(dinner, new BillSyncPayloads(RuntimeEnvironment.getApplication()).getBillShareBundle(501).getLong("bill_id"));
        // The two saved bills have different merchants, giving two merchant rows.
        assertEquals(2, count(BillContract.merchantUri, null));
        // Appending a merchant name to the merchant URI reads that merchant's row; saving a bill
        // must mark its merchant as the user's own, flag 1.
        assertEquals("1", first(Uri.withAppendedPath(DataContract.MerchantContract.contentUri, "PizzaHut"), "merchantIsUserMerchant", null));

        ContentValues edit = new ContentValues();
        edit.put("billDescription", "Birthday dinner");
        assertEquals(1, resolver.update(contract.billUri(dinner), edit, null, null));
        // The lowercase query matching the capitalised new description shows the full-text index
        // follows edits made through the row URI.
        assertEquals(String.valueOf(dinner), first(DataContract.FtsContract.contentUri, "_id", "ftsTable MATCH ?", "birthday"));

        // Deleting through the row URI must also drop the full-text entry and leave the other
        // bill, so one row stays.
        assertEquals(1, resolver.delete(contract.billUri(dinner), null, null));
        assertEquals(0, count(contract.billUri(dinner), null));
        assertEquals(0, count(DataContract.FtsContract.contentUri, "ftsTable MATCH ?", "birthday"));
        assertEquals(1, count(BillContract.contentUri, null));
    }

    @Test
    public void requestsCountDownAndGoByTheirIds() {
        ContentValues v = new ContentValues();
        v.put("requestBillId", 42);
        v.put("requestAction", 2);
        // The new row's local id is parsed from the URI that insert returns.
        long request = ContentUris.parseId(resolver.insert(RequestContract.contentUri, v));
        assertEquals(String.valueOf(request), first(contract.requestUri(42), "_id", null));   // by the bill's local id
        resolver.update(contract.requestForBillUri(request), null, null, null);                // BillSyncManager.refreshBillRow
        // The update passed null values, yet flagInRequest now reads 9, so the URI itself carries
        // the change.
        assertEquals("9", first(RequestContract.contentUri, "flagInRequest", "_id=?", String.valueOf(request)));
        // Here requestUri takes the request's own _id, whereas the lookup above passed the bill's
        // id; both reach this row.
        assertEquals(1, resolver.delete(contract.requestUri(request), null, null));
        assertEquals(0, count(RequestContract.contentUri, null));
    }

    @Test
    public void theUserRowAnswersByTheServersUserId() throws Exception {
        // The user JSON has the fields the server sends; admin_access starts empty, so the user is
        // not yet a vendor.
        JSONObject user = new JSONObject().put("id", 1203).put("user_fname", "Zoya").put("user_lname", "Khan")
                .put("user_email", "zoya.khan@example.com").put("token", "t").put("user_phone", "9822001203").put("user_summary", "")
                .put("user_profile_image", "").put("user_email_verified", "y").put("user_phone_verified", "y")
                .put("date_added", "2017-06-03 10:00:00").put("date_updated", "2017-06-03 10:00:00").put("status", "active")
                .put("admin_access", "").put("feature_access", "").put("is_merchant", "n");
        UserManager users = new UserManager(RuntimeEnvironment.getApplication());
        users.insertUser(user);
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setEmail("1203");   // the user id, as login stores it
        assertFalse(users.isVendor());
        // JSONObject.put changes and returns the same object, so the update sends the original
        // user with two fields changed, keyed by server user id 1203.
        users.updateUser(user.put("admin_access", "vendor").put("user_fname", "Zoya A."), "1203");
        // isVendor now reads the vendor admin_access of the row for the stored id.
        assertTrue(users.isVendor());
        assertEquals("Zoya A.", first(contract.userUri("1203"), "userFirstName", null));
        // Another id yields no rows, so userUri filters by user id.
        assertEquals(0, count(contract.userUri("1204"), null));
    }

    @Test
    public void offersAreUpdatedByServerIdAndReadAndDeletedByLocalId() {
        ContentValues[] offers = new ContentValues[2];
        // Two offers with server ids 7 and 8, the same merchant and validity window; Column2 holds
        // the title.
        for (int i = 0; i < 2; i++) {
            offers[i] = new ContentValues();
            offers[i].put("offerServerId", 7 + i);
            offers[i].put("offerUserId", "1203");
            offers[i].put("offerMerchantId", "4");
            offers[i].put("offerMerchantName", "PizzaHut");
            offers[i].put("offerValidFrom", "2026-12-01 00:00:00");
            offers[i].put("offerValidTill", "2026-12-31 23:59:00");
            offers[i].put("Column2", "Offer " + i);
        }
        // bulkInsert reports how many rows were inserted.
        assertEquals(2, resolver.bulkInsert(OfferContract.contentUri, offers));
        ContentValues title = new ContentValues();
        title.put("Column2", "Free garlic bread");
        assertEquals(1, resolver.update(contract.offerUri(8), title, null, null));   // OfferSync.saveOfferDetail
        // The update above went by server id 8; reads and deletes need the local _id, looked up
        // here.
        long local = Long.parseLong(first(OfferContract.contentUri, "_id", "offerServerId=?", "8"));
        assertEquals("Free garlic bread", first(contract.offerUri(local), "Column2", null));
        assertEquals(1, resolver.delete(contract.offerUri(local), null, null));
        // Only the offer with server id 7 remains.
        assertEquals(1, count(OfferContract.contentUri, null));
    }
}
