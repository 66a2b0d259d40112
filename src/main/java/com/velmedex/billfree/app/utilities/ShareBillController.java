/*
 * Confirms a bill share with the user and sends one POST per bill through its own support loader.
 * showShareDialog raises the static BillsFragment.loadCount and builds the dialog. On Share it
 * starts a MinVersionChecker on the activity's framework LoaderManager, plus one share loader per
 * bill on the support LoaderManager passed in. onCreateLoader builds each share loader, and
 * onLoadFinished routes each body to handleShareResponse. All share loaders use one progress
 * dialog and one cachedResponse field, so their replies affect the same state.
 */
package com.velmedex.billfree.app.utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.velmedex.billfree.app.data.preview.BillsFragment;
import com.velmedex.billfree.app.firebase.PreferenceStore;

/**
 * Shows a confirm dialog and, on Share, runs one loader per bill id (ids 1, 2, ...), posting the
 * bill id and the phone. Results come back as toasts or an alert. It also takes min-version
 * callbacks and stores the version through AppUtils.handleMinVersion.
 */
public class ShareBillController implements LoaderManager.LoaderCallbacks<String>,MinVersionChecker.VersionListener{

    Context context;
    ArrayList<String> billIds;
    /**
     * One dialog serves every bill in a share, so the first reply to arrive dismisses it even
     * while other bills are still loading.
     */
    private ProgressDialog progressDialog;
    private LoaderManager loaderManager;
    private Cursor cursor = null;
    Activity activity;
    private String lastMessage = null;
    private String lastError = null;
    private int retryLimit = 4;
    /**
     * Holds the last body delivered by any share loader. It is not kept per loader, so every
     * bill's loader reads and writes this same field.
     */
    private String cachedResponse = null;

    public ShareBillController(Context context, ArrayList<String> billIds,Activity activity,LoaderManager loaderManager) {
        this.context = context;
        this.billIds = billIds;
        this.loaderManager = loaderManager;
        this.activity = activity;
        progressDialog = new ProgressDialog(context);

    }

    private void showAlert(String alertMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(alertMessage).setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    @Override
    public void onVersionReceived(long version) {
        // Hands the version parsed by MinVersionChecker to AppUtils.handleMinVersion, using this
        // controller's context.
        AppUtils.handleMinVersion(context,version);
    }

    /**
     * Every result dismisses the progress dialog. Expects an integer "response" in the body: 91
     * means success, and 89 or 90 show an alert. Any other code, null output or malformed JSON
     * shows nothing more.
     */
    public void handleShareResponse(Loader<String> loader, String output) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (output != null) {
            JSONObject json;
            try {
                json = new JSONObject(output);
                int responseCode = json.getInt("response");
                switch (responseCode) {
                    case 91:
                        // The counter is raised in showShareDialog. Starting from 0, two bills
                        // make it 2 and show the plural text; one bill makes it 1 and shows the
                        // singular text.
                        if (BillsFragment.loadCount > 1) {
                            Toast.makeText(context, "Bills were shared successfully!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "Bill was shared successfully!", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 89:
                    case 90:
                        showAlert("Something happened. We couldn't share your bill. Please try again later.");
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void showShareDialog(final String phone, String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Adds one per bill id each time the dialog is built (three ids add 3), before the user
        // picks Share or Cancel, so both buttons read the same count.
        for (String id : billIds) {
            BillsFragment.loadCount = BillsFragment.loadCount + 1;
        }
        builder.setPositiveButton("Share", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Loaders start only when AppUtils.isNetworkAvailable reports a network; otherwise
                // nothing is requested and only the toast below is shown.
                if (dialog != null && AppUtils.isNetworkAvailable(context)) {
                    dialog.dismiss();
                    // This is the framework LoaderManager, separate from the support one used for
                    // bills, so id 1 here does not clash with bill loader 1. On a later Share,
                    // initLoader reuses the loader already registered under id 1 instead of
                    // building a new one.
                    activity.getLoaderManager().initLoader(1, null, new MinVersionChecker(context, ShareBillController.this));
                    for (String id : billIds) {
                        Bundle args = new Bundle();
                        args.putString("ids",id);
                        args.putString("phone",phone);
                        progressDialog.setMessage("Please wait");
                        progressDialog.show();
                        // One loader per bill: restarting a single loader cancels the request of
                        // the bill before when it has not started yet. initLoader on an existing
                        // id would keep the old loader and ignore the new args, so a later share
                        // restarts it.
                        int loaderId = billIds.indexOf(id) + 1;
                        Loader loader = loaderManager.getLoader(loaderId);
                        // Cleared before each loader starts, so that loader's onStartLoading finds
                        // nothing cached and forces a fresh request.
                        cachedResponse = null;
                        if (loader == null) {
                            loaderManager.initLoader(loaderId, args, ShareBillController.this);
                        } else {
                            loaderManager.restartLoader(loaderId, args, ShareBillController.this);
                        }
                    }
                } else {
                    Toast.makeText(context, "No internet connection!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Cancel sends nothing; the counter was already raised when the dialog was built.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                    if (BillsFragment.loadCount > 1) {
                        Toast.makeText(context, "Bills were not shared!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Bill was not shared!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        builder.setMessage("Share bill with " + name + " ?");
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // Only ids from 1 up (one per bill) are supported. Any other id gets null.
        switch (Math.min(id, 1)) {
            case 1:
                return new AsyncTaskLoader<String>(context) {
                    // Sends the JSON as a raw body, encoded with getBytes() in the platform
                    // default charset. The body is kept only for HTTP 200; another status or any
                    // exception leaves output null, which handleShareResponse ignores after
                    // dismissing the dialog. The finally block disconnects on every path.
                    public String fetchShareResult(){
                        String output = null;
                        HttpURLConnection connection = null;
                        try {
                            JSONObject json = new JSONObject();
                            // The token is read from PreferenceStore when the request runs in the
                            // background, not when the dialog was built.
                            json.put("auth_token",PreferenceStore.getInstance(getContext()).getAuthToken());
                            // args is the bundle passed to this loader's initLoader or
                            // restartLoader call, so each loader posts its own bill id and phone.
                            json.put("bill_id", args.getString("ids"));
                            json.put("user_phone", args.getString("phone"));
                            URL url = new URL("https://service.example/api/share-bill");
                            connection = (HttpURLConnection) url.openConnection();
                            connection.setDoOutput(true);
                            connection.setDoInput(true);
                            connection.setRequestMethod("POST");
                            connection.setConnectTimeout(60000);
                            connection.connect();
                            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                            byte[] data = json.toString().getBytes();
                            out.write(data);
                            out.flush();
                            final StringBuilder body = new StringBuilder();
                            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                String line = "";
                                InputStream inputStream = connection.getInputStream();
                                //Create a bufferedreader to read response
                                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                                while ((line = reader.readLine()) != null) {
                                    body.append(line + "\n");
                                }
                                reader.close();
                                output = body.toString();
                                System.out.println("JSON OUTPUT AAAAAAAAAAAAAAA" + output);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                        try {
                            System.out.println("RETURN JSON OUTPUT" + output);
                        } catch (Exception e) {
                            e.printStackTrace();
                            output = null;
                        }
                        return output;
                    }

                    // Every delivery, fresh or replayed, goes through here, so cachedResponse
                    // holds the latest body delivered by any share loader, null included.
                    public void cacheAndDeliver(String cache){
                        cachedResponse = cache;
                        super.deliverResult(cache);
                    }

                    @Override
                    public void deliverResult(String data) {
                        cacheAndDeliver(data);
                    }

                    @Override
                    public String loadInBackground() {
                        return fetchShareResult();
                    }

                    @Override
                    protected void onStartLoading() {
                        super.onStartLoading();

                        // When the loader is started again and a body is already cached, that body
                        // is delivered at once and no new request is made.
                        if(cachedResponse != null) {
                            cacheAndDeliver(cachedResponse);
                        } else {
                            forceLoad();
                        }
                    }

                    @Override
                    protected void onReset() {
                        super.onReset();
                    }
                };
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        // Each bill's loader reports here separately, so a share of three bills can produce three
        // toasts or alerts.
        handleShareResponse(loader, data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }
}
