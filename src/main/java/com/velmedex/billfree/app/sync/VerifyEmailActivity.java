/*
 * Lets the user enter an emailed OTP and posts it, with the auth token from the starting intent,
 * to the verify-otp endpoint. Each submit restarts an AsyncTaskLoader that does the POST off the
 * main thread and caches the reply in lastResponse. When the loader starts again without a new
 * submit, it delivers that cache instead of posting again. onLoadFinished passes the reply to
 * handleResponse. That method restarts the app for every response code except 38. For 38, an
 * unparsable reply or no reply, it shows an error dialog that finishes the activity.
 */
package com.velmedex.billfree.app.sync;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.utilities.AppUtils;
import com.velmedex.billfree.app.utilities.LoadingDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyEmailActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks{
    /**
     * authToken comes from the intent, otpCode from the last submit, and lastResponse is the
     * loader's cache. The loader's start and background callbacks read all three.
     */
    String authToken, otpCode, lastResponse;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);

        // The intent must carry extras, and this auth_token is sent with every OTP.
        authToken = getIntent().getExtras().getString("auth_token");
        final EditText otpInput = (EditText) findViewById(R.id.etVerifyEmail);
        Button submitOtp = (Button) findViewById(R.id.bVerifyEmail);

        // The dialog shown while the POST runs is created with the text Signing out.
        progressDialog = new LoadingDialog(this).createProgressDialog("Signing out");

        submitOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                otpCode = otpInput.getText().toString();
                // Each tap clears the cached response and restarts loader id 0, so the typed OTP
                // is always sent.
                lastResponse = null;
                getSupportLoaderManager().restartLoader(0, null, VerifyEmailActivity.this);
            }
        });
    }

    @Override
    public Loader<String> onCreateLoader(int i, Bundle bundle) {
        return new AsyncTaskLoader<String>(this) {

            @Override
            public void deliverResult(String data) {
                // Every delivery, cached or fresh, goes through deliverResponse, so the cache and
                // the dialog are handled the same way.
                deliverResponse(data);
            }

            public void deliverResponse(String response){
                // A null result is cached as the text in progress. A later start without a submit
                // delivers that text, which handleResponse cannot parse, so it shows the
                // processing error.
                if(response!=null){
                    lastResponse = response;
                } else {
                    lastResponse = "in progress";
                }
                super.deliverResult(response);
                // The dialog is dismissed after the result is handed on, also for cached
                // deliveries where it was never shown.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                if(lastResponse !=null){
                    deliverResponse(lastResponse);
                } else {
                    // forceLoad runs loadInBackground, and the dialog stays up until
                    // deliverResponse dismisses it.
                    forceLoad();
                    progressDialog.show();
                }
            }

            @Override
            public String loadInBackground() {
                return loadResponse();
            }

            public String loadResponse(){
                String response = null;
                URL url;
                HttpURLConnection conn = null;
                OutputStreamWriter wr;
                // The body holds the token, the OTP and an empty phone field, form-encoded by
                // AppUtils.getPostDataString and written as UTF-8.
                try {
                    JSONObject postParams = new JSONObject();
                    postParams.put("BfOtp[token]", authToken);
                    postParams.put("BfOtp[otp]", otpCode);
                    postParams.put("BfOtp[phone]", "");
                    url = new URL("https://service.example/api/verify-otp");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestMethod("POST");
                    // The 60000 ms limit covers only connecting.
                    conn.setConnectTimeout(60000);
                    wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                    wr.write(AppUtils.getPostDataString(postParams));
                    wr.flush();
                    StringBuilder sb = new StringBuilder();
                    int responseCode = conn.getResponseCode();
                    // Any status other than 200 leaves response null, the same result as an
                    // exception, and handleResponse reports that as servers out of reach.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // The body is read line by line in the platform default charset, and a
                        // newline is appended after each line.
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line;
                        while ((line = br.readLine()) != null)
                            sb.append(line + "\n");
                        br.close();
                        response = sb.toString();
                    }
                } catch (Exception e) {
                    // Any failure, whether URL, JSON or I/O, returns null, and the finally block
                    // still disconnects.
                    return null;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return response;
            }

            @Override
            protected void onReset() {
                super.onReset();
                // A reset also cancels a load that is still running.
                cancelLoad();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleResponse(loader, (String) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    public void handleResponse(Loader<String> loader, String response) {
        if(response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // The reply must hold error, response and message. Any missing key throws
                // JSONException, which leads to the processing error dialog.
                Boolean error = jsonObject.getBoolean("error");
                int errorCode = jsonObject.getInt("response");
                final String message = jsonObject.getString("message");
                // Only code 38 keeps the user here, showing the server's message. 0, 41 and every
                // other code restart the app.
                switch (errorCode) {
                    case 0:
                        AppUtils.restartApp(getApplicationContext());
                        break;
                    case 38:
                        showError(0, message);
                        break;
                    case 41:
                        AppUtils.restartApp(getApplicationContext());
                        break;
                    default:
                        AppUtils.restartApp(getApplicationContext());
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showError(0, "Cannot process request right now. Try again later.");
            }
        } else {
            showError(0, "Cannot reach servers right now. Try again later.");
        }
    }

    /**
     * Flag 0 shows an alert whose OK button finishes this activity, and any other flag restarts
     * the app. Every call here passes 0.
     */
    private void showError(int flag, String message){
        switch (flag){
            case 0:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.alertError)
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
                break;
            default:
                AppUtils.restartApp(this);
                break;
        }
    }
}
