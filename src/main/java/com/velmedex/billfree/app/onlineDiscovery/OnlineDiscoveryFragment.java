/*
 * Sends an introduction message to a customer's mobile number and shows the server's reply. A send
 * click normalizes and validates the number, reads the language radio group and starts loader 100
 * with the phone, language and URL. The loader POSTs these, with the stored auth token, as form
 * data on a background thread and returns the body text, or null on any failure. handleResponse
 * then parses the "response" code. lastResponse caches the last body so that a restarted loader
 * hands it back without a new request. The click clears that cache first, so every send goes to
 * the network.
 */
package com.velmedex.billfree.app.onlineDiscovery;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineDiscoveryFragment extends Fragment {

    private EditText mobileNumberInput;
    private Button sendButton;
    private String phoneNumber;
    private ProgressDialog progressDialog;
    private RadioGroup languageGroup;
    private RadioButton englishButton;
    /**
     * Body of the last successful reply. It is set in deliverResponse, read in onStartLoading and
     * reset to null before each send.
     */
    private String lastResponse;

    /**
     * Shared by initLoader and restartLoader, so each send uses the same callbacks and loader id.
     */
    private android.support.v4.app.LoaderManager.LoaderCallbacks<String> loaderCallbacks = new  android.support.v4.app.LoaderManager.LoaderCallbacks<String>() {
        // The anonymous loader keeps a reference to this fragment because it reads lastResponse
        // and calls getContext, so the lint warning is suppressed.
        @SuppressLint("StaticFieldLeak")
        @Override
        public Loader<String> onCreateLoader(int id, final Bundle args) {

            // args is final so that fetchResponse, running later on the background thread, reads
            // the Bundle built by that click.
            return new AsyncTaskLoader<String>(getContext()) {
                @Override
                public String loadInBackground() {
                    return fetchResponse();
                }

                @Override
                public void deliverResult(String data) {
                    // Every result, fresh or cached, goes through deliverResponse so it is cached
                    // and logged before super.deliverResult passes it to onLoadFinished.
                    deliverResponse(data);
                }

                // Caches and logs the response before handing it on
                public void deliverResponse(final String data) {
                    // A null result from a failed request is not cached, so the next start fetches
                    // again.
                    if (data != null) {
                        lastResponse = data;
                        Log.d("odResponse",data);

                    }
                    super.deliverResult(data);
                }

                // Returns the reply body, or null when the status is not 200 or any exception is
                // thrown.
                private String fetchResponse() {
                    HttpURLConnection httpURLConnection = null;
                    String result = null;
                    try {

                        JSONObject params = new JSONObject();
                        // The auth token is read when the request runs, not when the send button
                        // is clicked.
                        String authToken = PreferenceStore.getInstance(getContext()).getAuthToken();
                        params.put("auth_token", authToken);
                        params.put("cust_phone", args.getString("cust_phone"));
                        params.put("lang", args.getString("lang"));
                        httpURLConnection = (HttpURLConnection) new URL(args.getString("url")).openConnection();
                        httpURLConnection.setDoOutput(true);
                        httpURLConnection.setDoInput(true);
                        httpURLConnection.setRequestMethod("POST");
                        httpURLConnection.setConnectTimeout(60000);

                        // The copy is made by re-parsing the text, so removing auth_token from it
                        // keeps the token out of the log while params still sends it.
                        JSONObject loggedParams = new JSONObject(params.toString());
                        loggedParams.remove("auth_token");
                        Log.d("odRequest",loggedParams.toString());
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpURLConnection.getOutputStream(), "UTF-8");
                        // The form-encoded body is written as UTF-8. Without the flush, characters
                        // held in the writer's buffer might not reach the connection before the
                        // response is read.
                        outputStreamWriter.write(AppUtils.getPostDataString(params));
                        outputStreamWriter.flush();

                        StringBuilder sb = new StringBuilder();

                        // Only HTTP 200 is read. Any other status is logged and the result stays
                        // null.
                        int httpResult = httpURLConnection.getResponseCode();
                        if (httpResult == HttpURLConnection.HTTP_OK) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(
                                    httpURLConnection.getInputStream()));

                            String line = null;
                            while ((line = in.readLine()) != null) {
                                // readLine drops line endings, so "\n" is added back; the body
                                // ends with a newline, which JSONObject parsing accepts as
                                // trailing whitespace.
                                sb.append(line + "\n");
                            }
                            in.close();
                            result = sb.toString();

                        } else {
                            Log.d("httpResult", String.valueOf(httpResult));
                        }
                    } catch (Exception e) {
                        // Any exception, including a timeout or bad JSON in params, is logged, and
                        // the method returns null. The finally block still disconnects.
                        e.printStackTrace();
                    } finally {
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                    }
                    return result;
                }

                @Override
                protected void onStartLoading() {
                    super.onStartLoading();
                    // A cached reply is delivered at once with no request; with no cache,
                    // forceLoad runs loadInBackground.
                    if (lastResponse != null) {
                        deliverResponse(lastResponse);

                    }else{
                        forceLoad();
                    }
                }

                @Override
                protected void onReset() {
                    super.onReset();
                    // On reset, a request still in progress is cancelled.
                    cancelLoad();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String data) {
            handleResponse(loader, data);
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }


        // Closes the dialog, then reads the "response" code. Codes other than 0 and 18 are
        // ignored, and a null result only closes the dialog.
        void handleResponse(Loader<String> loader, String result) {

            if (progressDialog.isShowing())
                progressDialog.dismiss();
            if (result != null) {
                try {
                    JSONObject response = new JSONObject(result);
                    // A reply without a "response" integer throws JSONException, which is caught
                    // and logged.
                    int responseCode = response.getInt("response");
                    switch (responseCode) {
                        // Code 0 goes to AppUtils.restartApp.
                        case 0:
                            AppUtils.restartApp(getContext());
                            break;
                        // Shows an "SMS sent" dialog whose OK button only closes it, and clears
                        // the field for the next number.
                        case 18:
                            new AlertDialog.Builder(getContext())
                                    .setMessage("SMS sent")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .setIcon(R.drawable.billfreelogo)
                                    .show();
                            mobileNumberInput.setText("");

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_online_discovery, container, false);

    }

    @Override
    public void onViewCreated(@NonNull View fragmentView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(fragmentView, savedInstanceState);

        mobileNumberInput = (EditText) fragmentView.findViewById(R.id.edittext_onlineDiscoveryMobileNumber);
        sendButton = (Button) fragmentView.findViewById(R.id.button_onlineDiscoverySend);
        // A new dialog is made for each view creation, so it belongs to the current view.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });

        languageGroup = (RadioGroup) fragmentView.findViewById(R.id.radioGroup_onlineDiscovery);
        englishButton = (RadioButton) fragmentView.findViewById(R.id.radioButton_onlineDiscoveryEnglish);
        // With English checked by default, the language switch gives "en" unless the Other button
        // is selected.
        englishButton.setChecked(true);
        View radioButton = languageGroup.findViewById(languageGroup.getCheckedRadioButtonId());




        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                phoneNumber = mobileNumberInput.getText().toString();

                // An empty field does nothing and shows no error.
                if (!phoneNumber.isEmpty()) {

                    // The number is normalized before it is checked, so the normalized form is the
                    // one validated and sent.
                    phoneNumber = AppUtils.normalizePhoneNumber(phoneNumber);
                    if(AppUtils.isValidMobileNumber(phoneNumber,null)){


                        progressDialog.setMessage("Please Wait");
                        progressDialog.show();


                        Bundle bundle = new Bundle();
                        // Only the Other button maps to "o". Any other checked id, including none,
                        // maps to "en".
                        switch(languageGroup.getCheckedRadioButtonId()) {
                            case R.id.radioButton_onlineDiscoveryOther : bundle.putString("lang","o");break;
                            default: bundle.putString("lang","en");
                        }
                        bundle.putString("cust_phone", phoneNumber);
                        bundle.putString("url", "https://service.example/api/send-intro");
                        // Loader 100 is started with initLoader the first time. Later clicks use
                        // restartLoader, because initLoader on an existing loader would keep the
                        // first click's Bundle.
                        Loader<String> sendIntroLoader  = getLoaderManager().getLoader(100);
                        // Clearing the cache makes onStartLoading fetch from the network instead
                        // of handing back the previous send's reply.
                        lastResponse = null;
                        if(sendIntroLoader == null){
                            getLoaderManager().initLoader(100,bundle,loaderCallbacks);
                        }else{
                            getLoaderManager().restartLoader(100,bundle,loaderCallbacks);
                        }
                    }
                    else{
                        // An invalid number puts an error on the field and moves focus to it, so
                        // no request is made.
                        mobileNumberInput.setError(getString(R.string.invalidMobile));
                        mobileNumberInput.requestFocus();
                    }

                }


            }
        });
    }

}
