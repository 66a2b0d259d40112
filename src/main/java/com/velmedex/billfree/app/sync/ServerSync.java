/*
 * Drives the app's traffic with its sync server: each public method builds a JSON payload, mostly
 * through SyncRequests, MerchantSyncRequests or BillSyncPayloads, posts it through sendRequest,
 * and acts on the integer "response" code in the reply. sendRequest blocks on a Volley future,
 * marks a bill id as in-request through BillSyncManager for the wait, and returns null on any
 * failure, which every caller treats as nothing to do. Request-driven methods take the id of a
 * pending request row and delete it through DataContract.requestUri only on handled codes or when
 * local state makes the request moot, so an unhandled code or a failed call leaves the row in
 * place. A reply code of 0 calls AppUtils.restartApp in every sending method except deleteBill.
 * addBill and editBill can chain straight into uploadBill within the same call.
 */
package com.velmedex.billfree.app.sync;

import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.data.DataContract.BillContract;
import com.velmedex.billfree.app.data.DataContract.RequestContract;
import com.velmedex.billfree.app.data.BillDatabaseHelper;
import com.velmedex.billfree.app.firebase.MyFirebaseMessagingService;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.network.NetworkApplication;
import com.velmedex.billfree.app.transfer.BillFileDownloader;
import com.velmedex.billfree.app.transfer.BillFileUploader;
import com.velmedex.billfree.app.utilities.AppUtils;
import com.velmedex.billfree.app.utilities.BillDeleter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no network state of its own; each call builds fresh helpers such as BillSyncManager and
 * SyncRequests from the stored context, so the only state shared between calls is the billId
 * field.
 */
public class ServerSync {

    /**
     * Used for content resolver queries, the shared Volley queue lookup, notification services and
     * every helper constructed in these methods.
     */
    Context context;
    /**
     * Overwritten by addBill, editBill, uploadBill, sendFeedback and deleteBill, so one instance
     * should not run two of these at once.
     */
    Long billId;

    /**
     * Only stores the context; nothing is sent until one of the public methods is called.
     */
    public ServerSync(Context context) {
        this.context = context;
    }

    //send HTTP request to server with required data
    private String sendRequest(final JSONObject payload, Long requestId, Long billId, final int requestType) {

        // Blocks the calling thread until the POST completes or 60 seconds pass, so it must run
        // off the main thread: Volley delivers results on the main thread, and a main thread
        // blocked here would only return at the timeout.
        String url = null;

        // requestType picks the endpoint: 1 bill, 2 offer, 3 get-bill-path, 4 feedback, 5 stats;
        // every call in this class passes one of these five values.
        switch (requestType) {
            case 1:
                url = "https://sync-server.example/api/bill";
                break;

            case 2:
                url = "https://sync-server.example/api/offer";
                break;

            case 3:
                url = "https://sync-server.example/api/get-bill-path";
                break;

            case 4:
                url = "https://sync-server.example/api/feedback";
                break;

            case 5:
                url = "https://sync-server.example/api/stats";
                break;
        }

        RequestFuture<String> future = RequestFuture.newFuture();
        // The same RequestFuture serves as success and error listener, so future.get either
        // returns the body string or throws an ExecutionException that wraps the Volley error.
        StringRequest request = new StringRequest(Request.Method.POST, url, future, future) {
            @Override
            public String getBodyContentType() {
                // The body is form-encoded to match the map from getParams, not sent as raw JSON.
                return "application/x-www-form-urlencoded;charset=UTF-8";
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = null;
                try {
                    // AppUtils.buildParams flattens the JSON payload into form fields; if it
                    // throws, the error is only printed and null is returned.
                    map = AppUtils.buildParams(payload);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return map;
            }

            @Override
            public Map<String, String> getHeaders() {
                // An empty map adds no headers beyond Volley's defaults, so any token must travel
                // inside the payload, as sendStats does with auth_token.
                return new HashMap<String, String>();
            }
        };
        // The request goes on the shared queue from NetworkApplication, which is the queue that
        // completes the future below.
        RequestQueue requestQueue = NetworkApplication.getRequestQueue(context);

        // Timeout 60000 ms, zero retries and backoff multiplier 1.0, so Volley makes exactly one
        // attempt, in step with the 60-second wait on the future.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 0, 1.0F));

        Volley.newRequestQueue(context);

        requestQueue.add(request);

        // The in-request marker is set just before waiting and cleared after it; callers that pass
        // 0 as billId set and clear the marker for id 0.
        BillSyncManager syncManager = new BillSyncManager(context);

        String responseString;
        try {
            syncManager.setInRequest(billId);
            // Timeout, interruption and any Volley error all collapse into null, so callers cannot
            // tell a network failure from a timeout or a server error.
            responseString = future.get(60L, TimeUnit.SECONDS);
        } catch (Exception e) {
            responseString = null;
        }
        // Runs whether or not get threw, because the catch above absorbs every exception, so the
        // marker is cleared on each path out of the wait.
        syncManager.clearInRequest(billId);

        return responseString;
    }

    /**
     * Sends the fetch-after request as type 1 with ids 0. Code 30 saves the returned bills and
     * raises one notification of type 101 per saved id; code 0 signs the app out.
     */
    public void syncBills() {
        // The request is tied to no pending row, so request id and bill id 0 are passed; a null
        // response simply ends the method with nothing saved.
        SyncRequests requests = new SyncRequests(context);
        JSONObject fetchAfterRequest = requests.buildFetchAfterRequest();
        String response = null;
        try {
            response = sendRequest(fetchAfterRequest, 0L, 0L, 1);

        } catch (Exception e) {
            e.printStackTrace();
        }
        //get JSON object from service response string
        JSONObject responseObject;
        try {
            if (response != null) {
                responseObject = new JSONObject(response);
                // Reply codes other than 0 and 30 are ignored.
                switch (responseObject.getInt("response")) {
                    case 0:
                        AppUtils.restartApp(context);
                        break;

                    case 30:
                        // Here billInfo is an array of bills, whereas addBill reads billInfo as a
                        // single object.
                        JSONArray bills = responseObject.getJSONArray("billInfo");
                        BillSyncManager syncManager = new BillSyncManager(context);
                        long[] ids = syncManager.saveBillsFromJson(bills);

                        // One notification per id returned by saveBillsFromJson; for example two
                        // saved bills with ids 14 and 15 give two type-101 notifications, each
                        // carrying the share bundle of its own id, and an empty array shows none.
                        for (int i = 0; i < ids.length; i++) {
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            new MyFirebaseMessagingService().showNotificationByType(builder, manager, context, 101, new BillSyncPayloads(context).getBillShareBundle(ids[i]));
                        }
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes one bill. When the fetch request built for billId carries 0 under BfBills[id], no
     * request is sent and a close broadcast goes out instead; the same broadcast follows reply
     * code 28, while code 27 hands the returned billInfo array to upsertBillFromJson.
     */
    public void syncBill(Long billId) {
        SyncRequests requests = new SyncRequests(context);
        JSONObject fetchRequest = requests.buildFetchRequest(billId);
        Log.d("sync request", String.valueOf(fetchRequest));
        String response = null;
        try {
            // getLong throws JSONException when the key is absent; the catch absorbs it, so
            // neither the request nor the broadcast happens and response stays null.
            if (fetchRequest.getLong("BfBills[id]") != 0L) {
                response = sendRequest(fetchRequest, 0L, 0L, 1);

            } else {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.velmedex.billfree.action.close"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //get JSON object from service response string
        JSONObject responseObject;
        try {
            if (response != null) {
                responseObject = new JSONObject(response);
                switch (responseObject.getInt("response")) {
                    case 0:
                        AppUtils.restartApp(context);
                        break;

                    case 27:
                        // Code 27 only writes the returned bills locally and sends no close
                        // broadcast.
                        JSONArray bills = responseObject.getJSONArray("billInfo");
                        BillSyncManager syncManager = new BillSyncManager(context);
                        syncManager.upsertBillFromJson(bills);
                        break;

                    case 28:
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.velmedex.billfree.action.close"));
                        break;

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes a bill with mode "add". A bill row missing from the provider, or one whose
     * flagUpdateToEc2Required is 0, only deletes the request row without sending anything.
     */
    public void addBill(Long requestId, Long billId) {
        this.billId = billId;
        DataContract dataContract = new DataContract();
        Uri billUri = dataContract.billUri(this.billId);
        Cursor billCursor = context.getContentResolver().query(
                billUri,
                new String[]{"flagUpdateToEc2Required"},
                null,
                null,
                null);

        int updateToServerIsRequired;
        // A failed moveToFirst means no bill row for this id, which the else branch at the end
        // handles by dropping the request.
        if (billCursor != null && billCursor.moveToFirst()) {
            updateToServerIsRequired = billCursor.getInt(billCursor.getColumnIndexOrThrow("flagUpdateToEc2Required"));
            billCursor.close();

            if (updateToServerIsRequired == 0) {
                Uri requestUri = dataContract.requestUri(requestId);
                context.getContentResolver().delete(requestUri, null, null);
            } else {
                // getLocalBillJson is used for adds, while editBill builds its payload with
                // getBillJson.
                JSONObject payload = new BillSyncPayloads(context).getLocalBillJson(this.billId);
                try {
                    payload.put("mode", "add");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String response = null;
                try {
                    // Passing the bill id makes BillSyncManager mark this bill as in-request while
                    // the call is pending.
                    response = sendRequest(payload, requestId, billId, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //get JSON object from service response string
                JSONObject responseObject;
                int responseCode;
                try {
                    if (response != null) {
                        responseObject = new JSONObject(response);
                        responseCode = responseObject.getInt("response");
                        // billInfo is read before dispatch, so every handled reply must carry it;
                        // a reply without it throws JSONException and no code, 0 included, is
                        // acted on.
                        JSONObject billIdObject = responseObject.getJSONObject("billInfo");

                        switch (responseCode) {
                            case 0:
                                AppUtils.restartApp(context);
                                break;

                            // Order matters here. The server id is recorded and the add request is
                            // deleted. Only then is a follow-up request with action 4 inserted for
                            // the same bill and handed straight to uploadBill with an empty
                            // address, so a URL is asked for first. If that run fails, the
                            // action-4 row remains.
                            case 18:
                                Long localId = billIdObject.getLong("local_bill_id");
                                Long serverId = billIdObject.getLong("server_bill_id");

                                BillSyncManager syncManager = new BillSyncManager(context);
                                syncManager.updateBillId(localId, serverId);
                                //delete request from pending request table
                                context.getContentResolver().delete(new DataContract().requestUri(requestId), null, null);
                                ContentValues updatedRequestValues = new ContentValues();
                                updatedRequestValues.put("requestBillId", billId);
                                updatedRequestValues.put("requestAction", 4);
                                // Insert returns the new row's URI; the new request row holds only
                                // the bill id and action 4.
                                Uri updatedRequest = context.getContentResolver().insert(RequestContract.contentUri, updatedRequestValues);
                                // The new request id comes from the inserted row's URI and is what
                                // uploadBill later deletes.
                                Long newRequestId = ContentUris.parseId(updatedRequest);

                                uploadBill("", billId, newRequestId);
                                break;

                            // Codes 19 and 20 record the server id and delete the request as 18
                            // does, but start no upload.
                            case 19:
                                localId = billIdObject.getLong("local_bill_id");
                                serverId = billIdObject.getLong("server_bill_id");

                                syncManager = new BillSyncManager(context);
                                syncManager.updateBillId(localId, serverId);
                                //delete request from pending request table
                                context.getContentResolver().delete(new DataContract().requestUri(requestId), null, null);
                                break;

                            case 20:
                                localId = billIdObject.getLong("local_bill_id");
                                serverId = billIdObject.getLong("server_bill_id");

                                syncManager = new BillSyncManager(context);
                                syncManager.updateBillId(localId, serverId);
                                //delete request from pending request table
                                context.getContentResolver().delete(new DataContract().requestUri(requestId), null, null);

                                break;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } else {
            // No bill row exists for this id, so any open cursor is closed and the request row is
            // dropped unsent.
            if (billCursor != null) {
                billCursor.close();
            }
            context.getContentResolver().delete(new DataContract().requestUri(requestId), null, null);
        }
    }

    /**
     * Reports one stats event through endpoint type 5; only code 77 deletes the request row, so
     * any other reply or a failed call leaves it pending.
     */
    public void sendStats(Long requestId, Long billId, String module, String timeStamp) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("module", module);
            payload.put("content_id", billId);
            payload.put("time_stamp", timeStamp);
            // The token is read from PreferenceStore at call time, so the payload carries whatever
            // token is stored when this method runs.
            payload.put("auth_token", PreferenceStore.getInstance(context).getAuthToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String response = null;
        try {
            // Bill id 0 is passed, so the in-request marker is set on id 0 rather than on the bill
            // being reported.
            response = sendRequest(payload, requestId, 0L, 5);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //get JSON object from service response string
        JSONObject responseObject;
        try {
            if (response != null) {
                responseObject = new JSONObject(response);

                // Reply codes other than 0 and 77 are ignored.
                switch (responseObject.getInt("response")) {
                    case 0:
                        AppUtils.restartApp(context);
                        break;

                    case 77:
                        //delete request from pending request table
                        context.getContentResolver().delete(new DataContract().requestUri(requestId), null, null);
                        break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches offers for the merchant list through endpoint type 2 and, on code 72, replaces the
     * whole of offersForMeTable with the returned offerInfo, optionally notifying about offers
     * from one merchant account.
     */
    public void requestMerchantOffers(final String merchantAccountId, final Boolean showNotification) {

        MerchantSyncRequests offersRequests = new MerchantSyncRequests(context);
        JSONObject requestObject = offersRequests.buildMerchantListRequest();
        Log.d("request: merchant offer", requestObject.toString());
        String response = null;
        try {
            response = sendRequest(requestObject, 0L, 0L, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //get JSON object from service response string
        JSONObject responseObject;
        try {
            if (response != null) {
                responseObject = new JSONObject(response);
                Log.d("response: merchantoffer", responseObject.toString());
                switch (responseObject.getInt("response")) {
                    case 0:
                        AppUtils.restartApp(context);
                        break;

                    case 72:
                        BillDatabaseHelper helper = new BillDatabaseHelper(context);
                        SQLiteDatabase db = helper.getWritableDatabase();

                        // The table is emptied before offerInfo is read, so a code-72 reply
                        // without offerInfo leaves the table empty once the JSONException is
                        // caught.
                        db.delete("offersForMeTable", null, null);
                        db.close();
                        JSONArray offers = responseObject.getJSONArray("offerInfo");
                        OfferSync offerSync = new OfferSync(context);
                        // saveOffers returns two parallel rows: index 0 holds the offer ids used
                        // for notification bundles and index 1 the merchant account id compared
                        // against the argument.
                        long[][] offerIds = offerSync.saveOffers(offers);

                        for (int i = 0; i < offerIds[0].length; i++) {
                            // Example: offerIds {{11, 12}, {7, 9}} with merchantAccountId "9" and
                            // showNotification true raises one type-102 notification, for offer
                            // 12. Non-numeric text makes parseLong throw NumberFormatException,
                            // which the JSONException catch does not cover; showNotification is
                            // unboxed only after the first two tests pass.
                            if (merchantAccountId != null && (offerIds[1][i] == Long.parseLong(merchantAccountId)) && showNotification) {
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                new MyFirebaseMessagingService().showNotificationByType(builder, manager, context, 102, new BillSyncPayloads(context).getOfferBundle(offerIds[0][i]));
                            }
                        }
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches offers for a single merchant account and, on code 72, stores them through
     * saveOfferDetail; unlike requestMerchantOffers it clears no table and shows no notification.
     */
    public void fetchOffers(Long merchantAccountId) {
        MerchantSyncRequests offersRequests = new MerchantSyncRequests(context);
        JSONObject requestObject = offersRequests.buildMerchantRequest(merchantAccountId);
        String response = null;
        try {
            response = sendRequest(requestObject, 0L, 0L, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //get JSON object from service response string
        JSONObject responseObject;
        try {
            if (response != null) {
                responseObject = new JSONObject(response);

                switch (responseObject.getInt("response")) {
                    case 0:
                        AppUtils.restartApp(context);
                        break;

                    case 72:
                        JSONArray offer = responseObject.getJSONArray("offerInfo");
                        OfferSync offerSync = new OfferSync(context);
                        // No break follows, but this is the last case in the switch, so nothing
                        // falls through.
                        offerSync.saveOfferDetail(offer);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the bill locally through BillDeleter only; no request is sent and no pending request
     * row is touched here.
     */
    public void discardBill(Long billId) {
        BillDeleter billDeleter = new BillDeleter(context);
        billDeleter.deleteBillByBillId(billId);
    }

    /**
     * Uploads the bill's local file (billFile). An empty uploadAddress
     * first asks endpoint 3 for a URL and uploads only on code 76; a non-empty address is used
     * directly.
     */
    public void uploadBill(String uploadAddress, Long billId, Long requestId) {
        this.billId = billId;
        String response = null;

        Uri uri = BillContract.contentUri;
        // The bill row URI is the content URI with the local id appended, built directly rather
        // than through DataContract.billUri.
        uri = uri.buildUpon().appendPath(String.valueOf(this.billId)).build();
        Cursor cursor = context.getContentResolver().query(
                uri,
                new String[]{
                        "awsAddress",
                        "billFile",
                        "awsDownloadStatus",
                        "billId",
                        "unique_name"
                },
                null,
                null,
                null);

        String downloadStatus;
        String formFilePath;
        long serverBillId;
        // A missing bill row sends the method to the else branch at the end, which drops the
        // request without any upload.
        if (cursor != null && cursor.moveToFirst()) {
            downloadStatus = cursor.getString(cursor.getColumnIndexOrThrow("awsDownloadStatus"));
            formFilePath = cursor.getString(cursor.getColumnIndexOrThrow("billFile"));
            // The billId column is read as serverBillId and sent in the URL request, while
            // this.billId addresses the local row.
            serverBillId = cursor.getLong(cursor.getColumnIndexOrThrow("billId"));
            cursor.close();

            // A download status equal to the string "5" drops the request without uploading, and
            // so does a billFile path with no file on disk.
            if (downloadStatus.equals(String.valueOf(5))) {
                //stop processing and return with no error
                context.getContentResolver().delete(new DataContract().requestUri(requestId), null, null);
            } else if (!new File(formFilePath).exists()) {
                context.getContentResolver().delete(new DataContract().requestUri(requestId), null, null);
            } else {
                if (TextUtils.isEmpty(uploadAddress)) {
                    SyncRequests requests = new SyncRequests(context);
                    // The upload-URL request goes to endpoint type 3; reply codes other than 0 and
                    // 76 leave the request row in place.
                    JSONObject uploadRequest = requests.buildUploadRequest(serverBillId);
                    try {
                        response = sendRequest(uploadRequest, 0L, 0L, 3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //get JSON object from service response string
                    JSONObject responseObject;
                    try {
                        if (response != null) {
                            responseObject = new JSONObject(response);

                            switch (responseObject.getInt("response")) {
                                case 0:
                                    AppUtils.restartApp(context);
                                    break;

                                case 76:
                                    String serverUrl = responseObject.getString("url");
                                    // BillFileUploader receives requestId along with the URL and
                                    // file path; this method itself deletes no request row on this
                                    // path.
                                    new BillFileUploader(context).upload(serverUrl, billId, requestId, formFilePath);
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A caller-supplied address skips the endpoint-3 round trip entirely and
                    // uploads at once.
                    new BillFileUploader(context).upload(uploadAddress, billId, requestId, formFilePath);
                }

            }
        } else {
            context.getContentResolver().delete(new DataContract().requestUri(requestId), null, null);
        }
    }

    /**
     * Sends the bill with mode "edit" behind the same gate as addBill: no bill row, or
     * flagUpdateToEc2Required equal to 0, deletes the request without sending.
     */
    public void editBill(Long requestId, Long billId) {
        this.billId = billId;
        DataContract dataContract = new DataContract();
        Uri billUri = dataContract.billUri(this.billId);
        Cursor billCursor = context.getContentResolver().query(
                billUri,
                new String[]{"flagUpdateToEc2Required"},
                null,
                null,
                null);

        int updateToServerIsRequired;
        if (billCursor != null && billCursor.moveToFirst()) {
            updateToServerIsRequired = billCursor.getInt(billCursor.getColumnIndexOrThrow("flagUpdateToEc2Required"));
            billCursor.close();

            if (updateToServerIsRequired == 0) {
                Uri requestUri = dataContract.requestUri(requestId);
                context.getContentResolver().delete(requestUri, null, null);
            } else {
                JSONObject payload = new BillSyncPayloads(context).getBillJson(this.billId);
                try {
                    payload.put("mode", "edit");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String response = null;
                try {
                    response = sendRequest(payload, requestId, billId, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //get JSON object from service response string
                JSONObject responseObject;
                int responseCode;
                try {
                    if (response != null) {
                        responseObject = new JSONObject(response);
                        // Unlike addBill, the reply needs no billInfo; only the code decides what
                        // happens.
                        responseCode = responseObject.getInt("response");

                        switch (responseCode) {
                            case 0:
                                AppUtils.restartApp(context);
                                break;

                            // As with code 18 in addBill, the edit request is replaced by an
                            // action-4 request, which is run at once through uploadBill.
                            case 22:
                                //update local data
                                BillSyncManager bs = new BillSyncManager(context);
                                bs.refreshEc2Flag(this.billId);

                                //delete request from pending request table
                                context.getContentResolver().delete(new DataContract().requestUri(requestId), null, null);

                                ContentValues updatedRequestValues = new ContentValues();
                                updatedRequestValues.put("requestBillId", billId);
                                updatedRequestValues.put("requestAction", 4);
                                Uri updatedRequest = context.getContentResolver().insert(RequestContract.contentUri, updatedRequestValues);
                                // parseId takes the new request id from the inserted row's URI;
                                // that id is what uploadBill receives and may delete.
                                Long newRequestId = ContentUris.parseId(updatedRequest);

                                uploadBill("", billId, newRequestId);
                                break;

                            // Codes 24 and 25 call refreshEc2Flag and delete the request as 22
                            // does, but start no upload.
                            case 24:
                                BillSyncManager syncManager = new BillSyncManager(context);
                                syncManager.refreshEc2Flag(this.billId);

                                //delete request from pending request table
                                context.getContentResolver().delete(new DataContract().requestUri(requestId), null, null);
                                break;

                            case 25:
                                syncManager = new BillSyncManager(context);
                                syncManager.refreshEc2Flag(this.billId);

                                //delete request from pending request table
                                context.getContentResolver().delete(new DataContract().requestUri(requestId), null, null);
                                break;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } else {
            if (billCursor != null) {
                billCursor.close();
            }
            context.getContentResolver().delete(new DataContract().requestUri(requestId), null, null);
        }
    }

    /**
     * Here requestId is the id of the pending request row that gets deleted, while localBillId
     * addresses the bill row. On code 76 this method deletes no request row itself.
     */
    public void retryBillDownload(Long requestId, Long localBillId) {
        String response = null;
        Uri uri = BillContract.contentUri;

        // The row is addressed by localBillId; status, the file's unique_name and the billId
        // column are read before the cursor is closed.
        uri = uri.buildUpon().appendPath(String.valueOf(localBillId)).build();
        Cursor cursor = context.getContentResolver().query(
                uri,
                new String[]{
                        "awsDownloadStatus",
                        "unique_name",
                        "billId"
                },
                null,
                null,
                null);

        String downloadStatus;
        String uniqueName;
        long serverBillId;

        if (cursor != null && cursor.moveToFirst()) {
            downloadStatus = cursor.getString(cursor.getColumnIndexOrThrow("awsDownloadStatus"));
            uniqueName = cursor.getString(cursor.getColumnIndexOrThrow("unique_name"));
            serverBillId = cursor.getLong(cursor.getColumnIndexOrThrow("billId"));
            cursor.close();

            // A status equal to "5" drops the request without a network call, as in uploadBill.
            if (downloadStatus.equals(String.valueOf(5))) {
                //stop processing and return with no error
                context.getContentResolver().delete(new DataContract().requestUri(requestId), null, null);
            } else {
                SyncRequests requests = new SyncRequests(context);
                // The download request also goes to endpoint type 3; reply codes other than 0 and
                // 76 leave the request row pending.
                JSONObject downloadRequest = requests.buildDownloadRequest(serverBillId);
                try {
                    response = sendRequest(downloadRequest, 0L, 0L, 3);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //get JSON object from service response string
                JSONObject responseObject;
                try {
                    if (response != null) {
                        responseObject = new JSONObject(response);

                        switch (responseObject.getInt("response")) {
                            case 0:
                                AppUtils.restartApp(context);
                                break;

                            case 76:
                                String serverUrl = responseObject.getString("url");

                                // The returned url and the row's unique_name are passed with both
                                // ids, so the downloader gets the request id as well.
                                new BillFileDownloader(context).download(serverUrl, localBillId, requestId, uniqueName);
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } else {
            // No bill row exists for localBillId, so the request row is deleted and nothing is
            // fetched.
            context.getContentResolver().delete(new DataContract().requestUri(requestId), null, null);
        }
    }

    /**
     * Sends a bill's feedback through endpoint type 4 unless isFeedbackRequired is "s" or "n", in
     * which case the request is deleted unsent; TextUtils.equals matches a null value to neither,
     * so null goes on to send.
     */
    public void sendFeedback(Long requestId, Long billId) {
        this.billId = billId;
        DataContract dataContract = new DataContract();
        Uri billUri = dataContract.billUri(this.billId);
        Cursor billCursor = context.getContentResolver().query(
                billUri,
                new String[]{"isFeedbackRequired"},
                null,
                null,
                null);

        String feedbackSubmitted;
        if (billCursor != null && billCursor.moveToFirst()) {
            feedbackSubmitted = billCursor.getString(billCursor.getColumnIndexOrThrow("isFeedbackRequired"));
            billCursor.close();

            if (TextUtils.equals(feedbackSubmitted, "s") || TextUtils.equals(feedbackSubmitted, "n")) {
                Uri requestUri = dataContract.requestUri(requestId);
                context.getContentResolver().delete(requestUri, null, null);
            } else {
                JSONObject payload = new BillSyncPayloads(context).getFeedbackJson(this.billId);
                String response = null;
                try {
                    response = sendRequest(payload, requestId, billId, 4);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //get JSON object from service response string
                JSONObject responseObject;
                try {
                    if (response != null) {
                        responseObject = new JSONObject(response);

                        switch (responseObject.getInt("response")) {
                            case 0:
                                AppUtils.restartApp(context);
                                break;

                            // Code 82 marks the feedback as sent before deleting the request,
                            // while codes 84, 85 and 86 only delete it; other codes leave the row.
                            case 82:
                                //update local data
                                BillSyncManager bs = new BillSyncManager(context);
                                bs.setFeedbackSent(this.billId);

                                //delete request from pending request table
                                context.getContentResolver().delete(new DataContract().requestUri(requestId), null, null);
                                break;

                            case 84:
                                //delete request from pending request table
                                context.getContentResolver().delete(new DataContract().requestUri(requestId), null, null);
                                break;

                            case 85:
                                //delete request from pending request table
                                context.getContentResolver().delete(new DataContract().requestUri(requestId), null, null);
                                break;

                            case 86:
                                //delete request from pending request table
                                context.getContentResolver().delete(new DataContract().requestUri(requestId), null, null);
                                break;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } else {
            if (billCursor != null) {
                billCursor.close();
            }
            // No bill row exists for this id, so any open cursor is closed and the request row is
            // dropped.
            context.getContentResolver().delete(new DataContract().requestUri(requestId), null, null);
        }
    }

    /**
     * Asks the server to delete the bill with mode "delete" without first reading the local row.
     * Only code 26 deletes the request row; there is no code-0 branch here, so a 0 reply neither
     * restarts the app nor drops the request.
     */
    public void deleteBill(Long requestId, Long billId) {
        this.billId = billId;
        JSONObject payload = new BillSyncPayloads(context).getDeleteBillJson(this.billId);
        try {
            payload.put("mode", "delete");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String response = null;
        try {
            // Bill id 0 is passed, unlike addBill and editBill, so the bill being deleted is not
            // marked as in-request.
            response = sendRequest(payload, requestId, 0L, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //get JSON object from service response string
        JSONObject responseObject;
        int responseCode;
        try {
            if (response != null) {
                responseObject = new JSONObject(response);
                responseCode = responseObject.getInt("response");

                switch (responseCode) {
                    case 26:
                        //delete request from pending request table
                        context.getContentResolver().delete(new DataContract().requestUri(requestId), null, null);
                        break;

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
