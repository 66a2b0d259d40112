/*
 * Drives phone OTP verification and the sign-in steps that follow it, using four AsyncTaskLoaders
 * whose ids pick the request: 103 verifies the OTP, 104 resends it, 100 logs in and 101 fetches
 * bills. Every loader result goes through onLoadFinished to handleResponse, which switches on the
 * JSON "response" code and starts the next step, so a code-13 reply to verify starts login, a
 * code-6 reply to login resets local tables and starts the bill fetch, and a code-30 reply to the
 * bill fetch saves bills and the user and opens NavMainActivity. Each loader caches its last reply
 * in one of the result fields; callers set that field to null before init or restart so a fresh
 * request is sent. The progress dialog, authToken, extras and userInfo are shared across these
 * steps, and userInfo must be set by the login step before the bill step reads it.
 */
package com.velmedex.billfree.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velmedex.billfree.app.data.BillDatabaseHelper;
import com.velmedex.billfree.app.data.MerchantSeeder;
import com.velmedex.billfree.app.data.UserManager;
import com.velmedex.billfree.app.firebase.MyFirebaseInstanceIDService;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.sync.BillSyncManager;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the raw LoaderCallbacks type, so onLoadFinished receives an Object that is cast to String;
 * all four loaders produce Strings.
 */
public class MobileOTPInsertActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks {
    /**
     * Bound in onCreate; submitOtp looks the same view up again by id rather than reading this
     * field.
     */
    EditText otpField;
    /**
     * Token taken from the launching intent; sent with verify and resend requests, and replaced
     * when a code-14 reply carries a new one.
     */
    String authToken;
    String phoneNumber;
    private ProgressDialog progressDialog;
    /**
     * Starts at 3 and is recomputed from the server's attemptCount on a code-12 reply; submitOtp
     * refuses to send once it reaches 0 or below.
     */
    int attemptsLeft = 3;
    /**
     * Intent extras, reused as the resend loader's args, as the source of emailAddress and
     * password for login, and forwarded to the email OTP screen.
     */
    Bundle extras;
    /**
     * Null until a code-6 login reply sets it; the code-30 and code-31 branches read its "id", so
     * they rely on login having run first.
     */
    JSONObject userInfo = null;
    /**
     * Per-loader reply caches: null means the next start fetches, any other value is redelivered;
     * the verify, resend and login loaders store the marker "in progress" when they deliver a null
     * reply.
     */
    String verifyResult, resendResult, loginResult, billsResult;

    static {
        // Lets AppCompat load vector drawables from resources; it runs once when the class loads,
        // before any instance exists.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }


    /**
     * Builds the loader for one of four ids and returns null for any other id; each loader wraps
     * deliverResult so its result is cached in the matching activity field.
     */
    @Override
    public Loader<String> onCreateLoader(final int id, final Bundle args) {
        // Verify loader, created with the activity as its context while the other three use the
        // base context.
        if (id == 103) {   //process otp
            return new AsyncTaskLoader<String>(this) {
                @Override
                public void deliverResult(String data) {
                    // Routing through storeResult records the reply in verifyResult before it
                    // reaches onLoadFinished.
                    storeResult(data);
                }

                @Override
                public String loadInBackground() {
                    // Runs on the loader's worker thread, so the network call stays off the UI
                    // thread.
                    return fetchResponse();
                }

                @Override
                protected void onReset() {
                    super.onReset();
                    // Ensure the loader is stopped
                    cancelLoad();
                }

                @Override
                protected void onStartLoading() {
                    super.onStartLoading();
                    // With no args there is nothing to verify, so the loader stays idle; submitOtp
                    // always passes a bundle.
                    if (args != null) {
                        // A cached reply is redelivered without a network call, for example when
                        // loading restarts after the activity is recreated.
                        if (verifyResult != null) {
                            storeResult(verifyResult);
                        } else {
                            forceLoad();
                            // The dialog appears only when a real request starts; handleResponse
                            // dismisses it on every branch except a few that hand off to another
                            // loader.
                            progressDialog.setMessage("Verifying OTP");
                            progressDialog.show();
                        }
                    }
                }

                // A null reply is cached as "in progress" while the null itself is still
                // delivered, so handleResponse sees null and shows the "Cannot reach servers"
                // dialog.
                private void storeResult(String data) {
                    if (data != null) {
                        verifyResult = data;
                    } else {
                        verifyResult = "in progress";
                    }

                    super.deliverResult(data);
                }

                String fetchResponse() {

                    // These keys match the ones submitOtp puts into the query bundle.
                    String otp = args.getString("BfOtp[otp]");
                    String auth_token = args.getString("auth_token");
                    String phoneNumber = args.getString("BfOtp[phone]");
                    HttpURLConnection urlConnection = null;
                    String response = null;

                    try {
                        // The JSON object only carries key/value pairs; AppUtils.getPostDataString
                        // turns it into the request body.
                        JSONObject json = new JSONObject();
                        json.put("BfOtp[otp]", otp);
                        json.put("BfOtp[phone]", phoneNumber);
                        json.put("BfOtp[token]", auth_token);

                        URL url = new URL("https://backend.example/api/verify-otp");
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setDoOutput(true);
                        urlConnection.setDoInput(true);
                        urlConnection.setRequestMethod("POST");
                        // Only the connect timeout is set, to 60 seconds; the read timeout keeps
                        // HttpURLConnection's default.
                        urlConnection.setConnectTimeout(60 * 1000);

                        // The body is written with UTF-8 and sent in the form produced by
                        // AppUtils.getPostDataString from the JSON keys above.
                        OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                        String outputString = AppUtils.getPostDataString(json);
                        out.write(outputString);
                        out.flush();

                        StringBuilder builder = new StringBuilder();
                        // Asking for the status sends the written body and waits for the server's
                        // reply line.
                        int status = urlConnection.getResponseCode();

                        // Only a 200 reply body is read; any other status leaves response null,
                        // which handleResponse reports as unreachable servers.
                        if (status == HttpURLConnection.HTTP_OK) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            String currentLine;
                            while ((currentLine = reader.readLine()) != null) {
                                // A newline is added after every line; JSON parsing ignores that
                                // whitespace.
                                builder.append(currentLine + "\n");
                            }
                            reader.close();
                            response = builder.toString();
                        }

                        return response;

                    } catch (Exception e) {

                    } finally {
                        // Runs for both the normal and the exception path, so the connection is
                        // released either way.
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }

                    return response;

                }

            };

        } else if (id == 100) { //Login Loader after otp success.
            // Login loader, started by handleResponse after a code-13 verify reply.
            return new AsyncTaskLoader<String>(getBaseContext()) {
                @Override
                public void deliverResult(String data) {
                    storeResult(data);
                }

                @Override
                public String loadInBackground() {
                    return fetchResponse();
                }

                @Override
                protected void onReset() {
                    super.onReset();
                    // Ensure the loader is stopped
                    cancelLoad();
                }

                @Override
                protected void onStartLoading() {
                    super.onStartLoading();
                    // Unlike verify and resend there is no args check; args is always a bundle
                    // built from extras in the code-13 branch.
                    if (loginResult != null) {
                        storeResult(loginResult);
                    } else {
                        forceLoad();
                    }

                }

                // Caches the login reply in loginResult; a null reply becomes the "in progress"
                // marker while null is still delivered.
                private void storeResult(String data) {
                    if (data != null) {
                        loginResult = data;
                    } else {
                        loginResult = "in progress";
                    }

                    super.deliverResult(data);
                }

                String fetchResponse() {
                    String result = null;
                    // Called before the tag token is read from PreferenceStore further down, so
                    // that read happens afterwards.
                    new MyFirebaseInstanceIDService(getContext()).onTokenRefresh();

                    String username = args.getString("LoginForm[username]");
                    String password = args.getString("LoginForm[password]");
                    // The device's ANDROID_ID is sent as dev_info together with the push token and
                    // os "android".
                    String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(),Settings.Secure.ANDROID_ID);

                    HttpURLConnection urlConnection = null;
                    try {
                        JSONObject json = new JSONObject();
                        json.put("LoginForm[username]", username);
                        json.put("LoginForm[password]", password);
                        json.put("dev_info",android_id);
                        json.put("dev_token", PreferenceStore.getInstance(getContext()).getTagToken());
                        json.put("os","android");

                        URL url = new URL("https://backend.example/api/login");
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setDoOutput(true);
                        urlConnection.setDoInput(true);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setConnectTimeout(60 * 1000);

                        OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                        String outputString = AppUtils.getPostDataString(json);
                        out.write(outputString);
                        out.flush();

                        StringBuilder builder = new StringBuilder();
                        int status = urlConnection.getResponseCode();

                        if (status == HttpURLConnection.HTTP_OK) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            String currentLine;
                            while ((currentLine = reader.readLine()) != null) {
                                builder.append(currentLine + "\n");
                            }
                            reader.close();
                            result = builder.toString();
                        }

                        return result;

                    } catch (Exception e) {

                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }

                    // Reached only when an exception was thrown, so result is still null here.
                    return result;

                }

            };
        } else if (id == 104) { //resend otp
            // Resend loader, started from the resend text view's click handler.
            return new AsyncTaskLoader<String>(getBaseContext()) {

                @Override
                public void deliverResult(String data) {
                    storeResult(data);
                }

                @Override
                public String loadInBackground() {
                    return fetchResponse();
                }

                @Override
                protected void onReset() {
                    super.onReset();
                    // Ensure the loader is stopped
                    cancelLoad();
                }

                // A non-null resendResult is redelivered instead of requesting a new OTP, except
                // the "in progress" marker, which is no reply. The resend click handler clears it
                // first so each tap sends a request.
                @Override
                protected void onStartLoading() {
                    super.onStartLoading();
                    if (args != null) {
                        if (resendResult != null) {
                            if (!resendResult.equals("in progress")) {
                                storeResult(resendResult);
                            }
                        } else {
                            // Marked before the request starts, so a loader start during the wait
                            // neither posts a second resend nor redelivers the marker.
                            resendResult = "in progress";
                            forceLoad();
                            progressDialog.setMessage("Resending Otp...");
                            progressDialog.show();
                        }
                    }
                }

                private void storeResult(String data) {
                    if (data != null) {
                        resendResult = data;
                    } else {
                        resendResult = "in progress";
                    }

                    super.deliverResult(data);
                    // Unlike the other loaders, this one dismisses the progress dialog itself once
                    // a reply is delivered.
                    if(progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                String fetchResponse() {
                    String response = null;

                    HttpURLConnection urlConnection = null;

                    try {
                        JSONObject json = new JSONObject();
                        // Reads the activity's authToken field rather than args, so a token
                        // replaced by a code-14 reply is the one sent.
                        json.put("BfOtp[token]", authToken);

                        URL url = new URL("https://backend.example/api/resend-otp");
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setDoOutput(true);
                        urlConnection.setDoInput(true);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setConnectTimeout(60 * 1000);

                        OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                        String outputString = AppUtils.getPostDataString(json);
                        out.write(outputString);
                        out.flush();

                        StringBuilder builder = new StringBuilder();
                        int status = urlConnection.getResponseCode();

                        if (status == HttpURLConnection.HTTP_OK) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            String currentLine;
                            while ((currentLine = reader.readLine()) != null) {
                                builder.append(currentLine + "\n");
                            }
                            reader.close();
                            response = builder.toString();

                        }

                        return response;

                    } catch (Exception e) {
                        // Only a TimeoutException caused by a SocketTimeoutException opens the
                        // timeout dialog; any other exception just returns null.
                        if (e instanceof TimeoutException) {
                            if (e.getCause() instanceof SocketTimeoutException) {
                                // response timed out..
                                showErrorDialog(0,"Request timeout",0);
                            }
                        }
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }

                    return response;

                }

            };
        } else if (id == 101) {     //request bills

            // Bill fetch loader, started with null args by the code-6 login branch.
            return new AsyncTaskLoader<String>(getBaseContext()) {

                @Override
                public void deliverResult(String data) {
                    storeResult(data);
                }

                @Override
                public String loadInBackground() {
                    return fetchResponse();
                }

                @Override
                protected void onReset() {
                    super.onReset();
                    // Ensure the loader is stopped
                    cancelLoad();
                }

                @Override
                protected void onStartLoading() {
                    super.onStartLoading();
                    // billsResult is set to null by the code-6 branch right before this loader
                    // starts, so that start always fetches.
                    if (billsResult != null) {
                        storeResult(billsResult);
                    } else {
                        forceLoad();
                    }
                }

                private void storeResult(String data) {
                    // No marker is used here: a null reply is cached as null, so the next start
                    // fetches again.
                    billsResult = data;
                    super.deliverResult(data);
                }

                String fetchResponse() {
                    String result = null;

                    HttpURLConnection urlConnection = null;

                    try {
                        //form body
                        JSONObject json = new JSONObject();
                        json.put("mode", "fetch");
                        // Reads the auth token that the code-6 branch saved to PreferenceStore
                        // just before starting this loader.
                        json.put("auth_token", PreferenceStore.getInstance(getContext()).getAuthToken());
                        // Bill id 0 is sent under both keys together with mode "fetch".
                        json.put("BfBills[id]", "0");
                        json.put("bill_id", 0);

                        //form link and add timeout
                        URL url = new URL("https://backend.example/api/bill");
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setDoOutput(true);
                        urlConnection.setDoInput(true);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setConnectTimeout(60 * 1000);

                        OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                        String outputString = AppUtils.getPostDataString(json);
                        out.write(outputString);
                        out.flush();

                        StringBuilder builder = new StringBuilder();
                        int status = urlConnection.getResponseCode();
                        if (status == HttpURLConnection.HTTP_OK) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            String currentLine;
                            while ((currentLine = reader.readLine()) != null) {
                                builder.append(currentLine + "\n");

                            }
                            reader.close();
                            result = builder.toString();
                        }

                        return result;

                    } catch (Exception e) {

                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }

                    return result;

                }
            };
        } else {
            // Unknown ids get no loader; every id used in this class is handled above.
            return null;
        }
    }


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // All four loaders arrive here; handleResponse chooses its action from the reply's
        // response code, not from which loader finished.
        handleResponse(loader, (String) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Only the verify cache is cleared, whichever loader is reset.
        verifyResult = null;
    }

    /**
     * Checks attempts, connectivity and a non-empty entry before starting the verify loader with
     * the OTP, phone number and auth token.
     */
    private void submitOtp() {

        if (attemptsLeft > 0) { //allow if the attempt count is above 0
            ConnectivityManager connectivityManager = (ConnectivityManager) getBaseContext().getSystemService(CONNECTIVITY_SERVICE);
            // Counts as connected only when there is an active network and it reports itself
            // connected; a null NetworkInfo means offline.
            Boolean isConnected = connectivityManager.getActiveNetworkInfo() != null
                    && connectivityManager.getActiveNetworkInfo().isConnected();
            if (isConnected) {

                EditText etOTP = (EditText) findViewById(R.id.etOTP);
                String otp = etOTP.getText().toString();

                if (!TextUtils.isEmpty(otp)) {
                    Bundle queryBundle = new Bundle();
                    queryBundle.putString("auth_token", authToken);
                    queryBundle.putString("BfOtp[phone]", phoneNumber);
                    queryBundle.putString("BfOtp[otp]", otp);

                    // Clearing the cache makes onStartLoading send a new request instead of
                    // redelivering the previous reply.
                    verifyResult = null;
                    LoaderManager loaderManager = getSupportLoaderManager();

                    //if the loader exists, restartLoader. Else initLoader.
                    if (loaderManager.getLoader(103) == null) {
                        loaderManager.initLoader(103, queryBundle, this);
                    } else {
                        loaderManager.restartLoader(103, queryBundle, this);
                    }
                } else {
                    // An empty entry shows a dialog and sends nothing, so attemptsLeft is not
                    // affected.
                    new AlertDialog.Builder(this)
                            .setTitle("Invalid OTP")
                            .setMessage("Enter OTP")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setIcon(R.drawable.billfreelogo)
                            .show();
                }

            }//end of if is connected
            else {
                Toast.makeText(getBaseContext(), "No internet connectivity", Toast.LENGTH_SHORT).show();
            }
        }//end of if attemptsLeftCheck
        else {
            // With no attempts left, the user is offered only the way back to sign-up.
            showErrorDialog(0, "Otp expired.", 0);
        }
    }//end of submitOtp

    /**
     * The type picks the dialog: 0 leads back to sign-up, 1 shows remaining tries, 3 opens email
     * verification, 4 and any other value just close; the attemptsLeft argument hides the field
     * and is read only by type 1.
     */
    private void showErrorDialog(int type, String message, final int attemptsLeft) {
        switch (type) {
            case 1:
                new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage(message + "Otp Trials remaining: " + String.valueOf(attemptsLeft))
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // With tries left the button only closes the dialog so the user
                                // can type again; at 0 or below it opens the expired dialog.
                                if (attemptsLeft <= 0) {
                                    showErrorDialog(0, "Otp expired.", 0);
                                }
                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
                break;

            case 3:
                new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage(message)
                        .setPositiveButton("VERIFY", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Writes the current authToken into extras before forwarding them,
                                // then starts the email OTP screen as a new task with the old one
                                // cleared.
                                Intent intent = new Intent(getBaseContext(), EmailOtpInsertActivity.class);
                                extras.putString("auth_token", authToken);
                                intent.putExtras(extras);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
                break;

            case 4:
                new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
                break;

            case 0:
                new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage(message)
                        .setPositiveButton("Start over", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Navigates up to SignUpActivity, leaving this screen.
                                Intent intent = new Intent(getBaseContext(), SignUpActivity.class);
                                NavUtils.navigateUpTo(MobileOTPInsertActivity.this, intent);
                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
                break;

            default:
                // Any unlisted type ignores the message passed in and shows a fixed text.
                new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage("Cannot process the request. Please try again later.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
        }
    }

    /**
     * Expects "error", "response" and "message" keys; a reply missing any of them, or that is not
     * JSON, goes to the JSONException branch.
     */
    public void handleResponse(Loader loader, String response) {
        if (response != null) {
            try {
                JSONObject responseObject = new JSONObject(response);
                Boolean error = responseObject.getBoolean("error");
                int responseCode = responseObject.getInt("response");
                String message = responseObject.getString("message");

                switch (responseCode) {
                    // Code 0 restarts the whole app after the dialog is dismissed.
                    case 0:
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        AppUtils.restartApp(getApplicationContext());
                        break;

                    // Code 6 is the login reply: it saves the new auth token and userInfo, wipes
                    // five local tables, seeds default merchants and then starts the bill fetch.
                    case 6:
                        PreferenceStore.getInstance(getBaseContext()).setAuthToken(responseObject.getString("auth_token"));
                        userInfo = responseObject.getJSONObject("userInfo");

                        // clear all locally stored data
                        SQLiteDatabase db = new BillDatabaseHelper(getBaseContext()).getWritableDatabase();
                        db.delete("billTable", null, null);
                        db.delete("userTable", null, null);
                        db.delete("requestTable", null, null);
                        db.delete("ftsTable", null, null);
                        db.delete("merchantTable", null, null);
                        db.close();

                        MerchantSeeder merchantSeeder = new MerchantSeeder(getBaseContext());
                        merchantSeeder.insertDefaultMerchants();

                        LoaderManager loaderManager = getSupportLoaderManager();
                        Loader existingLoader = loaderManager.getLoader(101);
                        billsResult = null;
                        if (existingLoader == null) {
                            // Null args are fine because the bill loader takes all its request
                            // fields from PreferenceStore.
                            loaderManager.initLoader(101, null, this);
                        } else {
                            loaderManager.restartLoader(101, null, this);
                        }
                        break;

                    case 12:    //otp wrong
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // For example attemptCount 1 gives 2 tries left, and attemptCount 3 gives
                        // 0, after which submitOtp shows the expired dialog.
                        attemptsLeft = 3 - responseObject.getInt("attemptCount");
                        showErrorDialog(1, message, attemptsLeft);
                        break;

                    case 13:    //otp correct
                        // Code 13 starts login with the email address and password carried in the
                        // intent extras.
                        Bundle queryBundle = new Bundle();
                        queryBundle.putString("LoginForm[username]", extras.getString("emailAddress"));
                        queryBundle.putString("LoginForm[password]", extras.getString("password"));

                        // loaderManager and existingLoader were declared in the code-6 case; every
                        // case shares one switch scope, so they are only assigned here.
                        loaderManager = getSupportLoaderManager();
                        existingLoader = loaderManager.getLoader(100);
                        loginResult = null;
                        if (existingLoader == null) {
                            loaderManager.initLoader(100, queryBundle, this);
                        } else {
                            loaderManager.restartLoader(100, queryBundle, this);
                        }

                        break;

                    case 14:
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Saves the new token so the email verification dialog forwards it.
                        authToken = responseObject.getString("auth_token");
                        showErrorDialog(3, message, 0);
                        break;

                    case 43:
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showErrorDialog(4, message, 0);
                        break;

                    case 42:
                        // Shows the same email verification dialog without updating authToken or
                        // dismissing the progress dialog.
                        showErrorDialog(3, message, 0);
                        break;

                    case 36:
                        showErrorDialog(0, message, 0);
                        break;

                    case 30:
                        // The reply is parsed a second time only to reach its billInfo array.
                        JSONObject rootObject = new JSONObject(response);
                        JSONArray billInfo = rootObject.getJSONArray("billInfo");

                        BillSyncManager billSyncManager = new BillSyncManager(getBaseContext());
                        billSyncManager.saveBillsFromJson(billInfo);

                        // Depends on userInfo set by the earlier code-6 reply; its "id" is stored
                        // through setEmail before the user row is inserted.
                        PreferenceStore.getInstance(getBaseContext()).setEmail(userInfo.getString("id"));
                        UserManager userManager = new UserManager(getBaseContext());
                        userManager.insertUser(userInfo);

                        Intent intent = new Intent(getBaseContext(), NavMainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        // The new task flags clear this activity along with the rest of the task.
                        startActivity(intent);
                        break;

                    // Code 44 does nothing, so the progress dialog is left as it is.
                    case 44:
                        break;
                    // Code 31 does the same as code 30 except that no bills are saved.
                    case 31:
                        PreferenceStore.getInstance(getBaseContext()).setEmail(userInfo.getString("id"));
                        UserManager userSaver = new UserManager(getBaseContext());
                        userSaver.insertUser(userInfo);

                        Intent mainIntent = new Intent(getBaseContext(), NavMainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        startActivity(mainIntent);
                        break;

                    // Any other code is treated as a server failure and leads back to sign-up.
                    default:
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        showErrorDialog(0, "Cannot reach servers right now. Try again later.", 0);
                }

            } catch (JSONException e) {
                // Malformed or incomplete JSON ends the flow with the start-over dialog.
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                showErrorDialog(0, "Cannot process request right now. Try again later.", 0);
            }

        } else {
            // A null reply, from a non-200 status or a failed request, also ends with the
            // start-over dialog.
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            showErrorDialog(0, "Cannot reach servers right now. Try again later.", 0);
        }

    }

    /**
     * Reads the token, phone number and extras from the intent, creates the shared progress
     * dialog, and wires the log-in link, resend text and submit button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otpinsert);
        otpField = (EditText) findViewById(R.id.etOTP);

        Intent intent = getIntent();
        if (intent != null) {
            extras = intent.getExtras();
            // The extras are read directly; an intent without extras would fail here.
            authToken = intent.getExtras().getString("auth_token");
            phoneNumber = intent.getExtras().getString("phoneNumber");
            // The progress dialog is created only inside this block, and every loader and
            // handleResponse use it.
            progressDialog = new ProgressDialog(this);

            SpannableString spannableString = new SpannableString("Already have an account? Log in");
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(MobileOTPInsertActivity.this,LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {// override updateDrawState
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false); // set to false to remove underline
                }
            };
            
            // Positions 25 to 31 cover "Log in" at the end of the 31-character text.
            spannableString.setSpan(clickableSpan, 25, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 25, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // make "Log in" bold

            TextView textView = (TextView) findViewById(R.id.otpLoginButton);

            textView.setText(spannableString);
            // The ClickableSpan receives taps only once LinkMovementMethod is set.
            textView.setMovementMethod(LinkMovementMethod.getInstance());      // Allow hyperlink click
            // A transparent highlight hides the colour the link would show while pressed.
            textView.setHighlightColor(Color.TRANSPARENT);


            TextView resendTextView = (TextView) findViewById(R.id.tvOtpResend);
            resendTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Clearing the cache makes the resend loader send a request on each tap
                    // instead of redelivering the last reply.
                    resendResult = null;
                    LoaderManager loaderManager = getSupportLoaderManager();

                    //if the resend loader exists, restartLoader. Else initLoader.
                    if (loaderManager.getLoader(104) == null) {
                        // extras serve only as non-null args to enable loading; the request body
                        // uses the authToken field.
                        loaderManager.initLoader(104, extras, MobileOTPInsertActivity.this);
                    } else {
                        loaderManager.restartLoader(104, extras, MobileOTPInsertActivity.this);
                    }

                }
            });
            Button button = (Button) findViewById(R.id.bOTPSubmit);
            // Each tap goes through submitOtp, which applies the attempt, connectivity and
            // empty-entry checks.
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    submitOtp();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Adds nothing beyond the superclass call.
        super.onDestroy();
    }
}//end of class
