/*
 * Builds the JSON bodies for bill fetch, download and upload calls, each carrying the stored auth
 * token. The after-fetch body asks for bills after the highest local billId, which getMaxBillId
 * reads from the bill provider. The single-bill fetch also inserts a pending row into the request
 * table. JSON errors are only printed, and the partly built object is still returned.
 */
package com.velmedex.billfree.app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.firebase.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncRequests {
    Context context;

    public SyncRequests(Context context){
        this.context = context;
    }

    /**
     * Returns 0 when the query gives no cursor or no first row.
     */
    public Long getMaxBillId(){
        Long maxId = 0L;
        Cursor maxIdCursor = context.getContentResolver().query(
                DataContract.BillContract.contentUri,
                new String[] {"MAX(billId)"},
                null,
                null,
                null
        );

        if(maxIdCursor != null) {
            if (maxIdCursor.moveToFirst()) {
                maxId = maxIdCursor.getLong(0);
                maxIdCursor.close();
            }
        }
        return maxId;
    }

    public JSONObject buildFetchRequest(Long fetchId){
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("mode", "fetch");
            postParams.put("auth_token", PreferenceStore.getInstance(context).getAuthToken());
            // highestBill is always 0 here, and the bill is picked by BfBills[id].
            postParams.put("BfBills[id]", fetchId);
            postParams.put("highestBill", 0);
        } catch (JSONException e){
            e.printStackTrace();
        }

        ContentValues pendingRequest = new ContentValues();
        pendingRequest.put(
                "requestBillId",
                "local_bill_id");
        pendingRequest.put(
                "requestBillIdServer",
                fetchId);
        // Action 2 is the code that BillFirebaseJobService replays through editBill, using fetchId
        // as the server bill id.
        pendingRequest.put(
                "requestAction",
                2);
        // The insert happens each time this body is built, so building it twice records two
        // pending rows.
        context.getContentResolver().insert(DataContract.RequestContract.contentUri, pendingRequest);
        return postParams;
    }

    public JSONObject buildFetchAfterRequest(){
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("mode", "fetch");
            postParams.put("auth_token", PreferenceStore.getInstance(context).getAuthToken());
            // BfBills[id] goes as the string 0. With local billIds 3, 7 and 12, getMaxBillId gives
            // 12, and the body carries bill_id 12 with order after.
            postParams.put("BfBills[id]", "0");
            postParams.put("bill_id", getMaxBillId());
            postParams.put("order", "after");
        } catch (JSONException e){
            e.printStackTrace();
        }
        return postParams;
    }

    public JSONObject buildDownloadRequest(Long downloadId){
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("type", "download");
            postParams.put("auth_token", PreferenceStore.getInstance(context).getAuthToken());
            postParams.put("bill_id", downloadId);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return postParams;
    }

    public JSONObject buildUploadRequest(Long uploadId){
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("type", "upload");
            postParams.put("auth_token", PreferenceStore.getInstance(context).getAuthToken());
            // The upload body differs from the download body only in its type value.
            postParams.put("bill_id", uploadId);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return postParams;
    }
}
