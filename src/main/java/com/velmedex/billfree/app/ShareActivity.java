/*
 * Lets the user pick a phone contact and sends each bill id from the "id" intent extra to a share
 * endpoint along with that contact's number. onCreate makes sure the contacts permission is
 * granted, requesting it when needed, and then opens the contact picker. onActivityResult reads
 * the picked number and name and opens a confirmation dialog. Confirming starts one
 * AsyncTaskLoader per bill, and each loader POSTs a JSON body and hands the reply to
 * handleShareResponse, which either shows a success toast and finishes or shows an error dialog
 * that finishes when dismissed. contactPhone, contactName, selectedBillCount and progressDialog
 * are fields shared by these steps.
 */
package com.velmedex.billfree.app;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares the selected bills with a picked contact
 */
public class ShareActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks{

    /**
     * Created in onCreate, shown once for each bill when its load starts, and dismissed on a 91
     * reply or a null result.
     */
    private ProgressDialog progressDialog;
    /**
     * selectedBillCount chooses between singular and plural messages. pickContactRequestCode ties
     * the picker launch to the check in onActivityResult.
     */
    private int selectedBillCount=0, pickContactRequestCode = 4;
    /**
     * contactPhone and contactName are filled from the picked contact before the confirmation
     * dialog reads them. cachedResponse is read by each loader's onStartLoading.
     */
    private String  cachedResponse = null, contactPhone = null, contactName = null;
    private Cursor contactCursor = null;

    /**
     * Must run after onActivityResult has set contactPhone, because the Share button normalizes it
     * into every request bundle.
     */
    private void showShareConfirmDialog() {

        final ArrayList<String> ids = getIntent().getStringArrayListExtra("id");

        AlertDialog.Builder ad = new AlertDialog.Builder(ShareActivity.this, R.style.MyAlertDialogStyle);

        // Adds one per id each time the dialog is built. Three ids raise the count by 3, which
        // makes the later messages plural.
        for (String id : ids) {
            selectedBillCount++;
        }

        ad.setPositiveButton("Share", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Without a network connection nothing is sent: a toast is shown and the activity
                // finishes.
                if(dialog != null  && AppUtils.isNetworkAvailable(getBaseContext())){
                    dialog.dismiss();
                    for (String id : ids) {
                        //Initialize the bundle
                        Bundle bundle = new Bundle();
                        bundle.putString("ids", id);
                        // Every bill is sent with the same normalized phone number of the one
                        // picked contact.
                        bundle.putString("phone", AppUtils.normalizePhoneNumber(contactPhone));

                        //initiate the request
                        progressDialog.setMessage("Please wait");
                        // The same dialog is shown again on each pass, so with several bills it
                        // stays up until a reply dismisses it.
                        progressDialog.show();

                        LoaderManager loaderManager = getSupportLoaderManager();


                        // One loader per bill: restarting a single loader cancels the request of
                        // the bill before when it has not started yet.
                        int loaderId = ids.indexOf(id) + 1;
                        // indexOf returns the first match, so for ids ["a","b"] the loader ids are
                        // 1 and 2. A repeated id gets the loader id of its first occurrence.
                        // getLoader returns a loader only if an earlier confirmation created one
                        // with that id.
                        Loader<String> shareLoader = loaderManager.getLoader(loaderId);

                        // Clearing cachedResponse makes onStartLoading call forceLoad and send a new
                        // request instead of redelivering a stored string.
                        cachedResponse = null;

                        //if loader is null create the new loader
                        if (shareLoader == null) {
                            loaderManager.initLoader(loaderId, bundle, ShareActivity.this);
                        }
                        //else restart the loader
                        else {
                            // restartLoader drops the existing loader with this id and builds a
                            // new one from the new bundle, so the bill is requested again rather
                            // than the earlier result being kept.
                            loaderManager.restartLoader(loaderId, bundle, ShareActivity.this);
                        }
                    } //for loop
                } //if network available
                else {
                    Toast toast = Toast.makeText(ShareActivity.this, "no internet connection!!", Toast.LENGTH_SHORT);
                    toast.show();
                    finish();
                }
            } //onClick for positive button
        }); //positive button behavior

        ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();

                    Toast toast ;
                    // A count above 1 selects the plural wording, and a count of 0 or 1 selects
                    // the singular.
                    if (selectedBillCount > 1)
                        toast = Toast.makeText(ShareActivity.this, "bills not shared!!", Toast.LENGTH_SHORT);
                    else toast = Toast.makeText(ShareActivity.this, "bill not shared!!", Toast.LENGTH_SHORT);
                    toast.show();
                    finish();
                }
            }
        });
        // contactName comes from the DISPLAY_NAME column of the picked row.
        ad.setMessage("Share bill with " + contactName + " ?");

        AlertDialog alert = ad.create();
        alert.show();
    }


    /**
     * Only ACTION_SEARCH intents are acted on, and any other action is ignored. It runs from
     * onCreate and again from onNewIntent.
     */
    private void handleIntent(Intent intent){

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            onSearchQuery(query);
        }
    }

    public void onSearchQuery(String query){

    }

    private void requestContactsPermission(){

        // When the permission is already granted the picker opens at once. Otherwise, on API 23
        // and later, it is requested with code 104, which onRequestPermissionsResult matches. On
        // older versions no request is made here.
        if (ActivityCompat.checkSelfPermission(ShareActivity.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            pickContact();

        } else {

            // Request the permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        104);
            }
        }
    }

    /**
     * The only button is OK, and it finishes the activity, so every error path shown through this
     * dialog ends the share screen.
     */
    private void showErrorDialog(String message) {

        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(message)
                .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                .show();
    }



    private void pickContact(){

        // Setting the phone content type limits the picker to phone entries, so the returned URI
        // points at a row that has the NUMBER column read in onActivityResult.
        Uri uri = Uri.parse("content://contacts");
        Intent intent = new Intent(Intent.ACTION_PICK, uri);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

        // Verify that the intent will resolve to an activity
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent,  pickContactRequestCode);
        }
        else {
            Toast toast = Toast.makeText(this, "No app available", Toast.LENGTH_SHORT);
            toast.show();
        }

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        setTitle("");
        // Has to exist before any loader starts, since the confirmation dialog and
        // handleShareResponse both use it without a null check.
        progressDialog = new ProgressDialog(this);

        //if contact permission not available
        if (ActivityCompat.checkSelfPermission(ShareActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // This path goes through requestContactsPermission, which checks the permission again
            // and only asks for it on API 23 and later.
            requestContactsPermission();
        } else pickContact();

        //extract intent
        Intent intent = getIntent();

        //handle searches
        handleIntent(intent);
    }

    //handle the result of the contacts permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 104:
                // An empty grantResults array is treated the same as a denial: a toast is shown
                // and no picker opens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickContact();
                } else {
                    Toast toast = Toast.makeText(this, "Permission not granted for Contacts", Toast.LENGTH_SHORT);
                    toast.show();
                }
        }

    }


    @Override
    public Loader<String> onCreateLoader(int id, final Bundle args) {

        // Math.min sends every id of 1 or more to case 1. For example, id 3 gives min(3, 1) = 1,
        // while 0 or a negative id falls to default.
        switch (Math.min(id, 1)) {   // every bill's loader (1, 2, ...) is a share

            case 1:

                return new AsyncTaskLoader<String>(this) {
                    //Override the onStartLoading method
                    @Override
                    protected void onStartLoading() {
                        super.onStartLoading();

                        // A non-null cachedResponse is delivered as it is, with no network call.
                        if (cachedResponse != null)
                            deliverString(cachedResponse);
                        else
                            forceLoad();

                    }//onStartLoading

                    // Wraps deliverResult so onStartLoading can hand a stored string straight to
                    // onLoadFinished.
                    public void deliverString(String response) {
                        super.deliverResult(response);
                    }

                    // Runs on the loader's background thread. It returns the response body only
                    // for HTTP 200, and returns null for any other status or for any exception
                    // thrown on the way.
                    public String fetchShareResponse() {

                        JSONObject shareObject = null; String shareResponseString = null;

                        HttpURLConnection httpConnection = null;
                        try {

                            // create JSON object to add values
                            shareObject = new JSONObject();

                            //read values from bundle and put in JSON
                            shareObject.put("auth_token", PreferenceStore.getInstance(getContext()).getAuthToken());
                            // The bundle values are the ones the confirmation dialog put in: one
                            // bill id and the normalized phone.
                            shareObject.put("bill_id", args.getString("ids"));
                            shareObject.put("user_phone", args.getString("phone"));


                            // the URL
                            URL shareUrl = new URL("https://service.example/api/share-bill");
                            // Create an HTTP connection
                            httpConnection = (HttpURLConnection) shareUrl.openConnection();

                            // setDoOutput is needed for the request body to be written, and POST
                            // is the method used.
                            httpConnection.setDoOutput(true);
                            httpConnection.setDoInput(true);
                            httpConnection.setRequestMethod("POST");
                            // 1 × 60 × 1000 = 60000 ms. This limit applies to opening the
                            // connection.
                            httpConnection.setConnectTimeout(1 * 60 * 1000); //timeout 1 min
                            // Connect
                            httpConnection.connect();

                            // Write the request to the connection
                            OutputStream outs = new BufferedOutputStream(httpConnection.getOutputStream());
                            // getBytes with no argument encodes with the platform default charset.
                            outs.write(shareObject.toString().getBytes());
                            outs.flush();

                            // Get the response
                            StringBuilder sb = new StringBuilder();
                            // Only a 200 status reads the body, so any other status leaves
                            // shareResponseString null.
                            if(httpConnection.getResponseCode()==HttpURLConnection.HTTP_OK){
                                BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                                String line;

                                while ((line = br.readLine()) != null) {
                                    // A newline is added after every line, including the last one.
                                    // JSONObject ignores this trailing whitespace when it parses
                                    // the reply.
                                    sb.append(line+"\n");
                                }
                                br.close();
                                shareResponseString = sb.toString();
                                System.out.println("JSON OUTPUT AAAAAAAAAAAAAAA" + shareResponseString);
                            }

                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        finally {
                            if (httpConnection != null) {
                                // The finally block disconnects on both the success path and the
                                // exception path.
                                httpConnection.disconnect();
                            }
                        }

                        try {

                            System.out.println("RETURN JSON OUTPUT" + shareResponseString);
                        }

                        catch (Exception e) {
                            e.printStackTrace();
                            shareResponseString = null;

                        }

                        // A null return means failure, and handleShareResponse shows the error
                        // dialog for it.
                        return shareResponseString;
                    }

                    @Override
                    public String loadInBackground() {
                        return fetchShareResponse();
                    }//load in background
                    @Override
                    protected void onReset() {
                        super.onReset();
                    } //on reset
                };

            // Only ids from 1 up (one per bill) have a loader. Any other id gets null.
            default:
                return null;
        }// switch loaderID

    } //on Create Loader

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loaders here produce Strings, so the cast matches what loadInBackground returns.
        handleShareResponse(loader, (String) data);

    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * A null response, from a non-200 status or an error, closes the progress dialog and shows
     * the error dialog.
     */
    public void handleShareResponse (Loader<String> loader, String jsondata) {
        // handle JSONObject response
        if (jsondata != null) {
            //show the response from server
            Toast toast;
            JSONObject jsonResponse;
            try {
                //parse the json results and see the response received from server
                jsonResponse = new JSONObject(jsondata);

                // The "response" code decides the outcome: 91 is success, 89 and 90 show the error
                // dialog, and any other value does nothing, leaving the progress dialog up.
                switch(jsonResponse.getInt("response")){
                    case 91:
                        if (selectedBillCount > 1)
                            toast = Toast.makeText(ShareActivity.this, "bills shared successfully!!", Toast.LENGTH_SHORT);
                        else toast = Toast.makeText(ShareActivity.this, "bill shared successfully!!", Toast.LENGTH_SHORT);
                        toast.show();

                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        // The first 91 reply finishes the activity, even when several bills were
                        // sent.
                        finish();
                        break;
                    // Falls through to 90, so 89 and 90 show the same error dialog.
                    case 89:

                    case 90:
                        showErrorDialog("Something happened. We couldn't share your bill. Please try again later.");

                        break;
                    default:

                        break;
                }

            } catch (JSONException e) {
                // A reply that is not valid JSON, or has no integer "response", is only printed,
                // and the progress dialog stays up.
                e.printStackTrace();

            }

        }
        else {
            // The progress dialog is closed first so that only the error dialog remains on screen.
            if (progressDialog.isShowing()) progressDialog.dismiss();
            showErrorDialog("Something happened. We couldn't share your bill. Please try again later.");
        }
    }// handle Share Response



    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, such as the one that reads the "id" extra, return
        // this new intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id  == android.R.id.home) {
            // The Up button finishes this screen, and the item is then still passed to the
            // superclass.
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code other than pickContactRequestCode also ends in the "didn't pick" error
        // dialog, which finishes the activity.
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request it is that we're responding to
        if (requestCode == pickContactRequestCode) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // Get the URI and query the content provider for the phone number

                Uri contactUri = data.getData();
                // A null projection returns all columns, which includes both NUMBER and
                // DISPLAY_NAME.
                contactCursor =  getContentResolver().query(contactUri, null,
                        null, null, null);
                // The first row provides both the phone number and the name.
                contactCursor.moveToFirst();

                // Retrieve the phone number from the NUMBER column
                contactPhone = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                contactName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                // The cursor is closed as soon as both values are copied into fields, before the
                // dialog opens.
                contactCursor.close();

                // ask the user to confirm sharing with the picked contact
                showShareConfirmDialog();

            } else {
                // You didn't pick any contact
                showErrorDialog("You didn't pick any contact!!");
            }
        }
        else {
            // You didn't pick any contact
            showErrorDialog("You didn't pick any contact!!");
        }
    }



}
