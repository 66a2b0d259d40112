/*
 * Turns bill, feedback and offer rows read through the app's content provider into server request
 * payloads (JSON objects) and screen or share data (Bundles). Each method resolves a Uri with
 * DataContract, queries the ContentResolver of the stored Context, reads only the first row,
 * copies columns under form-style keys, and closes the cursor. The same Context also reaches
 * PreferenceStore, which supplies the auth_token included in each of the four JSON payloads. No
 * call order is needed between methods; each one is self-contained and reads the provider fresh.
 */
package com.velmedex.billfree.app.sync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.firebase.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

//payload for server transaction
public class BillSyncPayloads {

    /**
     * Held for the object's lifetime and used both for ContentResolver queries and for
     * PreferenceStore lookups.
     */
    Context context;

    public BillSyncPayloads(Context context) {

        this.context = context;
    }

    /**
     * Builds the create-style bill payload for a local row, returning null when the query gives no
     * cursor, no row, or a JSONException is thrown.
     */
    public JSONObject getLocalBillJson(long billId) {
        Uri uri;
        DataContract dataContract;
        Cursor cursor;
        JSONObject json;

        dataContract = new DataContract();
        uri = dataContract.billUri(billId);
        //Query
        cursor = context.getContentResolver().query(uri, DataContract.billExtendedColumns, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    json = new JSONObject();
                    json.put("auth_token", PreferenceStore.getInstance(context).getAuthToken());
                    // The local row id is sent as a string under local_bill_id, whereas
                    // getBillJson sends the billId column under BfBills[id].
                    json.put("local_bill_id", String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("_id"))));
                    // JSONObject.put with a null value removes the key, so any column here that
                    // reads as SQL NULL is simply absent from the payload rather than sent as
                    // null.
                    json.put("BfBills[user_id]", cursor.getString(cursor.getColumnIndexOrThrow("userId")));
                    json.put("BfBills[merchant_id]", cursor.getString(cursor.getColumnIndexOrThrow("merchantId")));
                    json.put("BfBills[category_id]", cursor.getString(cursor.getColumnIndexOrThrow("billType")));
                    json.put("BfBills[bill_date]", cursor.getString(cursor.getColumnIndexOrThrow("billDate")));
                    // The amount is read with getInt and then turned into text, so a stored 250 is
                    // sent as "250".
                    json.put("BfBills[bill_amount]", String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("billAmount"))));
                    json.put("BfBills[starred]", cursor.getString(cursor.getColumnIndexOrThrow("starred")));
                    json.put("BfBills[title]", cursor.getString(cursor.getColumnIndexOrThrow("merchantId")));
                    json.put("BfBills[description]", cursor.getString(cursor.getColumnIndexOrThrow("billDescription")));
                    // String.valueOf on a String reference picks the Object overload, so a null
                    // billMode is sent as the text "null" instead of being dropped like the other
                    // null columns.
                    json.put("BfBills[bill_type]", String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("billMode"))));
                    //Add Content repo for bill
                    json.put("BfContentRepository[file_name]", cursor.getString(cursor.getColumnIndexOrThrow("original_name")));
                    json.put("BfContentRepository[unique_name]", cursor.getString(cursor.getColumnIndexOrThrow("unique_name")));
                    json.put("BfContentRepository[file_extension]", cursor.getString(cursor.getColumnIndexOrThrow("billFileFormat")));
                    json.put("BfContentRepository[mime_type]", cursor.getString(cursor.getColumnIndexOrThrow("billMimeType")));
                    // Only the status value 5 maps to "y"; every other value, including 0 for an
                    // unset column, maps to "n".
                    int uploadResult = cursor.getInt(cursor.getColumnIndexOrThrow("awsDownloadStatus"));
                    if (uploadResult == 5) {
                        json.put("BfContentRepository[upload_status]", "y");
                    } else {
                        json.put("BfContentRepository[upload_status]", "n");
                    }
                    json.put("BfContentRepository[size]", cursor.getString(cursor.getColumnIndexOrThrow("billFileSize")));

                    // Closed here on the success path because the early return at the end of the
                    // block skips the close below.
                    cursor.close();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Nulling the object on failure makes the caller get no payload instead of a
                    // partly filled one, and the cursor is still closed before returning.
                    json = null;
                    cursor.close();
                }
                return json;
            }
            // Reached only when the cursor has no row, so it is closed and the method falls
            // through to null.
            cursor.close();
        }
        return null;
    }

    /**
     * Builds the update-style payload for an already known bill, identified by the billId column
     * rather than the local _id, and otherwise mirrors getLocalBillJson.
     */
    public JSONObject getBillJson(long billId) {
        Uri uri;
        Cursor cursor;
        JSONObject json;
        boolean flag;
        DataContract dataContract;

        dataContract = new DataContract();
        uri = dataContract.billUri(billId);
        //Query
        cursor = context.getContentResolver().query(uri, DataContract.billExtendedColumns, null, null, null);
        if (cursor != null) {
            // The row check is taken before the try so that the close after the catch runs both
            // when there is no row and after a JSONException, with null returned in either case.
            flag = cursor.moveToFirst();
            try {
                if (flag) {
                    json = new JSONObject();

                    json.put("auth_token", PreferenceStore.getInstance(context).getAuthToken());
                    json.put("BfBills[id]", String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("billId"))));
                    json.put("BfBills[user_id]", cursor.getString(cursor.getColumnIndexOrThrow("userId")));
                    json.put("BfBills[merchant_id]", cursor.getString(cursor.getColumnIndexOrThrow("merchantId")));
                    json.put("BfBills[category_id]", cursor.getString(cursor.getColumnIndexOrThrow("billType")));
                    json.put("BfBills[bill_date]", cursor.getString(cursor.getColumnIndexOrThrow("billDate")));
                    json.put("BfBills[bill_amount]", String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("billAmount"))));

                    json.put("BfBills[starred]", cursor.getString(cursor.getColumnIndexOrThrow("starred")));
                    json.put("BfBills[title]", cursor.getString(cursor.getColumnIndexOrThrow("merchantId")));
                    json.put("BfBills[description]", cursor.getString(cursor.getColumnIndexOrThrow("billDescription")));
                    json.put("BfBills[bill_type]", String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("billMode"))));
                    //Add Content repo for bill
                    json.put("BfContentRepository[file_name]", cursor.getString(cursor.getColumnIndexOrThrow("original_name")));
                    // A null unique_name is replaced by an empty string, so this key is always
                    // present, whereas a null in getLocalBillJson would drop it.
                    String uniq = cursor.getString(cursor.getColumnIndexOrThrow("unique_name"));
                    if (uniq != null)
                        json.put("BfContentRepository[unique_name]", uniq);
                    else
                        json.put("BfContentRepository[unique_name]", "");

                    json.put("BfContentRepository[file_extension]", cursor.getString(cursor.getColumnIndexOrThrow("billFileFormat")));
                    json.put("BfContentRepository[mime_type]", cursor.getString(cursor.getColumnIndexOrThrow("billMimeType")));

                    int uploadResult = cursor.getInt(cursor.getColumnIndexOrThrow("awsDownloadStatus"));
                    if (uploadResult == 5) {
                        json.put("BfContentRepository[upload_status]", "y");
                    } else {
                        json.put("BfContentRepository[upload_status]", "n");
                    }
                    json.put("BfContentRepository[size]", cursor.getString(cursor.getColumnIndexOrThrow("billFileSize")));

                    // Closed before the early return because the close after the catch is only
                    // reached on the no-row and exception paths.
                    cursor.close();
                    return json;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.close();

        }
        return null;
    }

    /**
     * Needs no query: the delete payload is just the auth token and the given id, and the id is
     * put as a number, not a string as in the other payloads.
     */
    public JSONObject getDeleteBillJson(long billId) {
        JSONObject json;
        json = new JSONObject();
        try {
            json.put("auth_token", PreferenceStore.getInstance(context).getAuthToken());
            json.put("BfBills[id]", billId);
        } catch (JSONException e) {
            // A JSONException is only logged, and the object built so far is still returned.
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Builds a feedback payload from the bill row plus the user's first name from a second query,
     * always returning an object even when nothing was found.
     */
    public JSONObject getFeedbackJson(long billId) {
        Uri uri;
        Cursor cursor;
        Cursor c;
        JSONObject json;
        DataContract dataContract;

        String name = null;
        dataContract = new DataContract();
        uri = dataContract.billUri(billId);
        //Query
        cursor = context.getContentResolver().query(uri, DataContract.feedbackColumns, null, null, null);
        // Created before the null and row checks, so a missing cursor or row yields an empty
        // object with no auth token rather than null.
        json = new JSONObject();
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                String userId = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
                // The user row is addressed by appending the bill's userId to the user content
                // Uri.
                Uri feedbackUri = DataContract.UserContract.contentUri.buildUpon().appendPath(userId).build();
                c = context.getContentResolver().query(feedbackUri
                        , new String[]{"userFirstName"}
                        , null
                        , null
                        , null);
                // The second cursor is closed on both branches; when it has no row, name stays
                // null and the username key is left out of the payload.
                if (c != null && c.moveToFirst())
                {
                    name = c.getString(c.getColumnIndexOrThrow("userFirstName"));
                    c.close();
                }
                else if (c != null)
                    c.close();
                try {


                    json.put("auth_token", PreferenceStore.getInstance(context).getAuthToken());
                    json.put("bill_id", cursor.getString(cursor.getColumnIndexOrThrow("billId")));
                    json.put("rating", cursor.getString(cursor.getColumnIndexOrThrow("feedbackRating")));
                    json.put("comment", cursor.getString(cursor.getColumnIndexOrThrow("feedbackDesc")));
                    // The mode is fixed to "add", so every payload built here is sent as a new
                    // feedback entry.
                    json.put("mode", "add");
                    json.put("user_id", userId);
                    json.put("username", name);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cursor.close();
            }

        }

        return json;
    }

    /**
     * Looks the bill up by server id through billServerUri and returns the local _id under
     * bill_id, giving the share screen the local row for a server bill.
     */
    public Bundle getBillShareBundle(long billId) {
        Bundle bundle;
        DataContract dataContract;
        Uri uri;
        Cursor cursor;


        bundle = new Bundle();

        dataContract = new DataContract();
        uri = dataContract.billServerUri(billId);
        cursor = context.getContentResolver().query(uri, DataContract.billSummaryColumns, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String mName = cursor.getString(cursor.getColumnIndexOrThrow("merchantName"));
            String desc = cursor.getString(cursor.getColumnIndexOrThrow("billDescription"));
            String amount = cursor.getString(cursor.getColumnIndexOrThrow("billAmount"));
            // Read into a boxed Long and unboxed again by putLong; a non-numeric _id would read as
            // 0.
            Long localBillId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));


            bundle.putString("merchant_name", mName);
            bundle.putString("description", desc);
            // The amount is kept as text and prefixed with the rupee sign and a space, so "450"
            // becomes "₹ 450".
            bundle.putString("bill_amount", "\u20B9 " + amount);
            bundle.putLong("bill_id", localBillId);
            cursor.close();
            return bundle;
        }
        return null;
    }

    /**
     * Finds the first offer row whose offerServerId equals the given id and returns its display
     * fields, or null when there is no match.
     */
    public Bundle getOfferBundle(long baseServerId) {
        Bundle bundle;
        Cursor mCursor;
        Uri uri;
        String validDate;
        long maxId;
        String offerName;
        String logoPathLocal;
        String localPath;
        String discount;
        String logoPath;

        bundle = new Bundle();
        uri = DataContract.OfferContract.contentUri;
        // The id is bound as a selection argument string, so the match is done on its decimal
        // text.
        mCursor = context.getContentResolver().query(
                uri,
                DataContract.offerColumns,
                "offerServerId=?",
                new String[]{String.valueOf(baseServerId)},
                null);
        if (mCursor != null && mCursor.moveToFirst()) {
            offerName = mCursor.getString(mCursor.getColumnIndexOrThrow("offerMerchantName"));

            maxId = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
            validDate = mCursor.getString(mCursor.getColumnIndexOrThrow("offerValidTill"));
            logoPath = mCursor.getString(mCursor.getColumnIndexOrThrow("Column4"));
            logoPathLocal = mCursor.getString(mCursor.getColumnIndexOrThrow("offerLocalLogoPath"));
            localPath = mCursor.getString(mCursor.getColumnIndexOrThrow("offerLocalFilePath"));
            discount = mCursor.getString(mCursor.getColumnIndexOrThrow("Column2"));
            bundle.putString("merchant_disp_name", offerName);
            // The bundle carries both the server id passed in, under id, and the local row id,
            // under max_id.
            bundle.putLong("id", baseServerId);
            bundle.putString("validity_date", validDate);
            bundle.putString("merchant_logo", logoPath);
            bundle.putString("store_logo", logoPathLocal);
            bundle.putLong("max_id", maxId);
            bundle.putString("localFileAddress", localPath);
            // Column9, Column4 and Column2 are copied under the names they stand in the
            // projection; their values are passed through unchanged.
            bundle.putString("aws_path", mCursor.getString(mCursor.getColumnIndexOrThrow("Column9")));
            bundle.putString("discount", discount);
            mCursor.close();
            return bundle;
        }
        return null;
    }

    /**
     * Same fields as getBillShareBundle but queried by local id through billUri, and the caller's
     * billId is echoed back instead of reading _id.
     */
    public Bundle getBillDetailBundle(long billId) {
        Bundle bundle;
        DataContract dataContract;
        Uri uri;
        Cursor cursor;

        bundle = new Bundle();

        dataContract = new DataContract();
        uri = dataContract.billUri(billId);
        cursor = context.getContentResolver().query(uri, DataContract.billSummaryColumns, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String mName = cursor.getString(cursor.getColumnIndexOrThrow("merchantName"));
            String desc = cursor.getString(cursor.getColumnIndexOrThrow("billDescription"));
            String amount = cursor.getString(cursor.getColumnIndexOrThrow("billAmount"));

            bundle.putString("merchant_name", mName);
            bundle.putString("description", desc);
            bundle.putString("bill_amount", "\u20B9 " + amount);
            bundle.putLong("bill_id", billId);

            // Closed only on the found path; when the row is missing the method returns null
            // straight away.
            cursor.close();
            return bundle;
        }
        return null;
    }

}
