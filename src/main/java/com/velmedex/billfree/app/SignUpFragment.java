/*
 * Runs the sign-up screen. onCreateView binds the form, and its Sign Up button validates the
 * input, normalizes the phone number with libphonenumber and starts loader 101, which posts the
 * form and hands the reply to handleSignupResponse through onLoadFinished. A Facebook login
 * instead fetches the profile and starts loader 103, and alert code 2 starts loader 102 with the
 * same form arguments, so every loader's JSON reply is dispatched by one response-code switch.
 * Code 6 stores the auth token, empties six local tables, seeds default merchants and starts
 * loader 104 to fetch bills; codes 30 and 31 then save the user kept from that earlier reply and
 * open the main screen. Each loader keeps its last reply in a field that onStartLoading redelivers
 * instead of posting again, so callers clear that field before init or restart, and onCreateView
 * must run first because the shared progress dialog and the Facebook callback manager are created
 * there.
 */
package com.velmedex.billfree.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mukesh.countrypicker.CountryPicker;
import com.facebook.GraphRequest;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.AccountPicker;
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
 * The form fragment for user to signup.
 */
public class SignUpFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<String>, com.mukesh.countrypicker.OnCountryPickerListener {
    /**
     * Bound once in onCreateView; the submit handler reads them and onActivityResult and
     * onSelectCountry write into them.
     */
    EditText nameField, phoneField, emailField, passwordField, countryCodeField;
    /**
     * Filled from the form on each submit, except lastName, which no shown code changes, so every
     * signup sends this default. The code 4 and 35 branches copy these into the OTP screen extras,
     * so they must still hold the last submitted values when that reply arrives.
     */
    String firstName, lastName = "XYZ", phoneNumber, email, password;

    /**
     * signupArgs keeps the last submitted form so the claim-email button in showAlert can resend
     * it through loader 102. facebookUserInfo is filled by the Graph callback and read only by the
     * code 81 branch, so it is null until a Facebook profile has been fetched.
     */
    Bundle signupArgs, facebookUserInfo = null;
    /**
     * Cached replies. A non-null value makes the matching loader's onStartLoading redeliver it
     * instead of posting again, which is why each is set to null before a new init or restart.
     */
    String signupResponse, tpLoginResponse = null;

    /**
     * Built in onCreateView with this fragment as its listener, so picks arrive in
     * onSelectCountry.
     */
    private CountryPicker countryPicker;

    /**
     * Created in onCreateView; onActivityResult forwards every result to it so the Facebook login
     * callback can fire.
     */
    com.facebook.CallbackManager callbackManager;
    /**
     * Set only by the code 6 branch. The code 30 and 31 branches read it, so they depend on a code
     * 6 reply having arrived first.
     */
    JSONObject userInfo = null;
    /**
     * Last reply of bill loader 104. The code 6 branch clears it right before starting that
     * loader.
     */
    String billResponse = null;

    /**
     * These defaults hold until changed. countryCode is re-read from countryCodeField on every
     * submit. countryIso changes only in the picker callback onSelectCountry(), and the phone number is parsed
     * against it.
     */
    String countryCode = "+91";

    String countryIso = "IN";

    /**
     * Same caching role as signupResponse, for claim-email loader 102; the claim button clears it
     * before the loader starts.
     */
    String claimEmailResponse;
    /**
     * Shared by all four loaders, which show it from onStartLoading. It is created in
     * onCreateView, so no loader may start before that method has run.
     */
    private ProgressDialog progressDialog;

    /**
     * Shows an error dialog chosen by code: 0 adds a Login button, 2 offers to claim the email, 3
     * only shows extra, and 4 shows a fixed notice. Any other code, 1 included, reaches default
     * and shows the generic retry text, ignoring extra. default sits between cases, but Java
     * matches labels regardless of their order, and every branch ends in break, so none falls
     * through.
     */
    private void showAlert(int alertCode, String extra) {
        switch (alertCode) {
            case 0:
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.alertError)
                        .setMessage(extra)
                        .setPositiveButton(R.string.buttonLogin, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the login screen on top of this one; unlike the login link
                                // built in onCreateView, no task-clearing flags are added.
                                Intent intent = new Intent(getContext(), LoginActivity.class);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
                break;
            default:
                // The generic retry text replaces extra in this branch.
                String unknownErrorString = getString(R.string.ResponseCannotProcessTryAgain);
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.alertError)
                        .setMessage(unknownErrorString)
                        .setPositiveButton(R.string.responseOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
                break;
            case 2:
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.alertError)
                        .setMessage(extra)
                        .setPositiveButton(R.string.buttonClaimEmail, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Loader 102 lives in the fragment's own loader manager.
                                // initLoader is used on first use and restartLoader afterward, so
                                // each tap posts again with the current signupArgs.
                                // claimEmailResponse is cleared first, otherwise onStartLoading
                                // would redeliver the previous reply.
                                Loader claimEmailLoader = getLoaderManager().getLoader(102);
                                claimEmailResponse = null;
                                if (claimEmailLoader == null) {
                                    getLoaderManager().initLoader(102, signupArgs, SignUpFragment.this);
                                } else {
                                    getLoaderManager().restartLoader(102, signupArgs, SignUpFragment.this);
                                }
                            }
                        })
                        .setNegativeButton(R.string.buttonChangeEmail, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(R.drawable.billfreelogo);

                builder.show();
                break;
            case 3:
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.alertError)
                        .setMessage(extra)
                        .setPositiveButton(R.string.responseOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
                break;
            case 4:
                // Reached when the country code field is tapped; the text is fixed, so the extra
                // argument is not used here.
                new AlertDialog.Builder(getContext())
                        .setTitle("Alert")
                        .setMessage("For now, Receiptora is operating in India only.\nStay tuned for updates.")
                        .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
                break;

        }
    }

    /**
     * Opens the Google account chooser limited to the "com.google" account type. Request code 23
     * is the value onActivityResult matches in order to fill the email field.
     */
    public void launchAccountPicker() {
        Intent choose = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
        startActivityForResult(choose, 23);
    }

    /**
     * Starts or reruns signup loader 101 with the given form arguments. This loader is found in
     * the activity's support loader manager, not in the fragment's manager that loaders 102 to 104
     * use. signupResponse is cleared first so onStartLoading posts the form instead of
     * redelivering an older reply.
     */
    public void submitSignup(Bundle signupArgs) {
        LoaderManager loaderManager = getActivity().getSupportLoaderManager();
        Loader signupLoader = loaderManager.getLoader(101);
        signupResponse = null;
        if (signupLoader == null) {
            loaderManager.initLoader(101, signupArgs, this);
        } else {
            loaderManager.restartLoader(101, signupArgs, this);
        }
    }

    /**
     * Handles the JSON reply of every loader, since onLoadFinished sends all of them here. The
     * reply must hold the boolean "error", the int "response" and the string "message". A missing
     * key throws JSONException, which, like a null reply, ends in the generic code 3 alert.
     */
    public void handleSignupResponse(Loader<String> loader, String response) {
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                Boolean error = jsonObject.getBoolean("error");
                int responseCode = jsonObject.getInt("response");
                String status = jsonObject.getString("message");
                switch (responseCode) {
                    // Codes 1 and 2 show the server message with a Login button.
                    case 1:
                    case 2:
                        showAlert(0, status);
                        break;
                    // Code 3 offers to claim the email, which resends signupArgs through loader
                    // 102.
                    case 3:
                        showAlert(2, status);
                        break;
                    // Codes 4 and 35 carry an auth_token and move on to OTP entry. The extras come
                    // from the fields set at submit time, so phoneNumber is the national part left
                    // after the country code was stripped.
                    case 4:
                    case 35:
                        String auth_token = jsonObject.getString("auth_token");
                        Bundle otpInsertArgs = new Bundle();
                        otpInsertArgs.putString("emailAddress", email);
                        otpInsertArgs.putString("firstName", firstName);
                        otpInsertArgs.putString("lastName", lastName);
                        otpInsertArgs.putString("password", password);
                        otpInsertArgs.putString("auth_token", auth_token);
                        otpInsertArgs.putString("phoneNumber", phoneNumber);
                        Intent otpIntent = new Intent(getContext(), MobileOTPInsertActivity.class);
                        otpIntent.putExtras(otpInsertArgs);
                        startActivity(otpIntent);
                        break;
                    // Code 6 stores the auth token before loader 104 starts, because that loader
                    // reads it from PreferenceStore. Six local tables are emptied before the
                    // default merchants are seeded, so seeding runs on an empty merchant table.
                    // billResponse is then cleared so the bill loader, found in the fragment's
                    // manager, fetches instead of redelivering.
                    case 6:
                        PreferenceStore.getInstance(getContext()).setAuthToken(jsonObject.getString("auth_token"));
                        userInfo = jsonObject.getJSONObject("userInfo");
                        BillDatabaseHelper dbHelper = new BillDatabaseHelper(getContext());
                        SQLiteDatabase database = dbHelper.getWritableDatabase();
                        database.delete("billTable", null, null);
                        database.delete("userTable", null, null);
                        database.delete("requestTable", null, null);
                        database.delete("ftsTable", null, null);
                        database.delete("merchantTable", null, null);
                        database.delete("offersForMeTable", null, null);
                        database.close();
                        new MerchantSeeder(getContext()).insertDefaultMerchants();
                        LoaderManager billLoaderManager = getLoaderManager();
                        Loader billLoader = billLoaderManager.getLoader(104);
                        billResponse = null;
                        if (billLoader == null) {
                            billLoaderManager.initLoader(104, null, this);
                        } else {
                            billLoaderManager.restartLoader(104, null, this);
                        }
                        break;
                    // Code 30 saves the bill array under "billInfo", then stores the user object
                    // kept from the code 6 reply and opens the main screen. userInfo's "id" is
                    // read before the bills are saved, so a userInfo without "id" throws
                    // JSONException and nothing is stored.
                    case 30: {
                        JSONObject billJson = new JSONObject(response);
                        userInfo.getString("id");
                        JSONArray bills = billJson.getJSONArray("billInfo");
                        new BillSyncManager(getContext()).saveBillsFromJson(bills);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        PreferenceStore.getInstance(getContext()).setEmail(userInfo.getString("id"));
                        new UserManager(getContext()).insertUser(userInfo);
                        Intent mainIntent = new Intent(getContext(), NavMainActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes this screen and any earlier
                        // ones, so back from the main screen does not return here.
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(mainIntent);
                        break;
                    }
                    // Code 31 follows the same steps as code 30 but saves no bills.
                    case 31: {
                        userInfo.getString("id");
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        PreferenceStore.getInstance(getContext()).setEmail(userInfo.getString("id"));
                        new UserManager(getContext()).insertUser(userInfo);
                        Intent mainIntent = new Intent(getContext(), NavMainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(mainIntent);
                        break;
                    }
                    // Code 0 only hides the keyboard; no dialog or navigation follows.
                    case 0:
                        AppUtils.hideKeyboard(getContext());
                        break;
                    // Code 81 sends the Facebook profile saved by the Graph callback to a new
                    // sign-up screen with a random password and tp_app "facebook".
                    // facebookUserInfo must be non-null here, which holds only after
                    // handleFacebookToken's callback has run.
                    case 81:
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        facebookUserInfo.putString("password", AppUtils.generateRandomPassword());
                        facebookUserInfo.putString("tp_app", "facebook");
                        Intent intent = new Intent(getContext(), SignUpActivity.class);
                        intent.putExtras(facebookUserInfo);
                        startActivity(intent);
                        break;
                    // Codes 79 and 80 show the same message.
                    case 79:
                        showAlert(3, "Facebook rejected your request, signup with other method.");
                        break;
                    case 80:
                        showAlert(3, "Facebook rejected your request, signup with other method.");
                        break;
                    // Any other code gets the generic retry alert.
                    default:
                        showAlert(3, getString(R.string.ResponseCannotProcessTryAgain));
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showAlert(3, getString(R.string.ResponseCannotProcessTryAgain));
            }
        } else {
            showAlert(3, getString(R.string.ResponseCannotProcessTryAgain));
        }
    }

    /**
     * Called by the country picker. It writes the dial code into the field that the submit handler
     * reads as countryCode, and it sets the ISO code used to parse the phone number. Both must
     * match, because the E.164 result has to start with countryCode.
     */
    @Override
    public void onSelectCountry(com.mukesh.countrypicker.Country country) {
        countryCodeField.setText(country.getDialCode());
        countryIso = country.getCode();
        Log.d("picker", country.getDialCode() + " " + country.getCode());
    }

    /**
     * Requests the Facebook profile for the access token and, on completion, starts tp-login
     * loader 103. The request runs asynchronously, so nothing happens until onCompleted fires.
     */
    protected void handleFacebookToken(final com.facebook.login.LoginResult loginResult) {
        final GraphRequest graphRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, com.facebook.GraphResponse response) {
                        // This local Bundle shadows the signupArgs field, so the claim-email retry
                        // still uses the last form submission rather than the Facebook data.
                        Bundle signupArgs = new Bundle();
                        signupArgs.putString("tp_app", "facebook");
                        signupArgs.putString("tp_auth_token", loginResult.getAccessToken().getToken());
                        facebookUserInfo = new Bundle();
                        // If "name" or "email" is missing, the JSONException is only logged and
                        // facebookUserInfo keeps the keys set before it; the tp-login request is
                        // still sent.
                        try {
                            facebookUserInfo.putString("firstName", object.getString("name"));
                            facebookUserInfo.putString("emailAddress", object.getString("email"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The token string is already copied into the loader arguments, so the SDK
                        // session can be logged out before the request is made.
                        com.facebook.login.LoginManager.getInstance().logOut();
                        // Cleared so that loader 103's onStartLoading posts instead of
                        // redelivering an earlier reply.
                        tpLoginResponse = null;
                        LoaderManager tpLoginLoaderManager = getLoaderManager();
                        Loader tpLoginLoader = tpLoginLoaderManager.getLoader(103);
                        if (tpLoginLoader == null) {
                            tpLoginLoaderManager.initLoader(103, signupArgs, SignUpFragment.this);
                        } else {
                            tpLoginLoaderManager.restartLoader(103, signupArgs, SignUpFragment.this);
                        }

                    }
                }
        );
        Bundle params = new Bundle();
        // Profile fields requested; the callback reads only name and email.
        params.putString("fields", "id,name,email,picture.width(120).height(120)");
        graphRequest.setParameters(params);
        graphRequest.executeAsync();

    }

    /**
     * Request code 23 comes from launchAccountPicker. data is read only when the result is OK,
     * because a cancelled chooser can return no intent. "authAccount" holds the chosen account
     * name, which goes into the email field before focus moves to the password.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 23 && resultCode == Activity.RESULT_OK) {
            String userEnteredEmail = data.getStringExtra("authAccount");
            emailField.setText("");
            emailField.append(userEnteredEmail);
            passwordField.setFocusableInTouchMode(true);
            passwordField.requestFocus();
        }
        // Every result is forwarded, because LoginButton.setFragment(this) routes the Facebook
        // login result to this fragment.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds one of four loaders by id: 101 signup, 102 claim email, 103 Facebook tp-login and 104
     * bill fetch. Each posts a JSON object serialized by AppUtils.getPostDataString and returns
     * the body only on HTTP 200, and null otherwise or on any exception. Each caches its reply in
     * a fragment field that its onStartLoading checks. An unknown id returns null.
     */
    @Override
    public Loader<String> onCreateLoader(int id, final Bundle args) {
        switch (id) {
            case 101:
                return new AsyncTaskLoader<String>(getContext()) {


                    // Runs on the loader's background thread. It reads the form keys set by the
                    // submit handler; user_countryCode falls back to "+91" when absent. dev_info
                    // is the device's ANDROID_ID, dev_token is the tag token from PreferenceStore,
                    // and SignupForm[is_tp] is "n" on this form path.
                    public String requestSignup() {
                        String result = null;
                        HttpURLConnection conn = null;
                        StringBuilder sb = null;
                        String fname = args.getString("SignupForm[user_fname]");
                        String lname = args.getString("SignupForm[user_lname]");
                        String email = args.getString("SignupForm[user_email]");
                        String password = args.getString("SignupForm[password]");
                        String phoneNumber = args.getString("SignupForm[user_phone]");
                        String deviceID = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                        String countryCode = args.getString("user_countryCode", "+91");

                        try {
                            JSONObject object = new JSONObject();
                            object.put("SignupForm[user_fname]", fname);
                            object.put("SignupForm[user_lname]", lname);
                            object.put("SignupForm[user_email]", email);
                            object.put("SignupForm[password]", password);
                            object.put("SignupForm[user_phone]", phoneNumber);
                            object.put("dev_info", deviceID);
                            object.put("dev_token", PreferenceStore.getInstance(getContext()).getTagToken());
                            object.put("SignupForm[is_tp]", "n");
                            object.put("user_countryCode", countryCode);

                            URL url = new URL("https://service.example/api/signup");
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setDoOutput(true);
                            conn.setDoInput(true);
                            conn.setRequestMethod("POST");
                            // Only the connect timeout is set, at 60000 ms, which is 60 seconds.
                            conn.setConnectTimeout(60000);
                            OutputStreamWriter out = new OutputStreamWriter(conn
                                    .getOutputStream(), "UTF-8");
                            out.write(AppUtils.getPostDataString(object));
                            out.flush();
                            // Set once the body is sent, so a start of this loader while the
                            // request is still running redelivers this marker instead of posting
                            // the form again.
                            signupResponse = "in progress";
                            sb = new StringBuilder();
                            // Any status other than 200 leaves result null, which the handler
                            // answers with the generic alert.
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                String line;
                                while ((line = in.readLine()) != null) {
                                    // Each line gets a trailing newline; JSON parsing skips that
                                    // whitespace.
                                    sb.append(line + "\n");
                                }
                                in.close();
                                result = sb.toString();
                            }
                            return result;
                        } catch (Exception e) {
                            if (e instanceof TimeoutException) {
                                if (e.getCause() instanceof SocketTimeoutException) {
                                    showAlert(3, "Request timeout");
                                }
                            }
                            return null;
                        } finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                    }

                    // A null reply is stored as "in progress", so signupResponse stays non-null. A
                    // later onStartLoading then redelivers that text, which handleSignupResponse
                    // cannot parse as JSON and answers with the generic alert. super.deliverResult
                    // passes the reply on to onLoadFinished while the loader is started, and the
                    // dialog is dismissed afterward.
                    public void onSignupResult(String apiResponse) {
                        if (apiResponse != null) {
                            signupResponse = apiResponse;
                        } else {
                            signupResponse = "in progress";
                        }
                        super.deliverResult(apiResponse);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    // Overridden so that background results and cached redeliveries both pass
                    // through onSignupResult.
                    @Override
                    public void deliverResult(String response) {
                        onSignupResult(response);
                    }

                    @Override
                    public String loadInBackground() {
                        return requestSignup();
                    }

                    // Cancels any running request when the loader is reset.
                    @Override
                    protected void onReset() {
                        super.onReset();
                        cancelLoad();
                    }

                    // With null args nothing happens. Otherwise a cached reply is redelivered, or
                    // a fresh load is forced and the wait dialog is shown.
                    @Override
                    protected void onStartLoading() {
                        super.onStartLoading();
                        if (args != null) {
                            if (signupResponse != null) {
                                onSignupResult(signupResponse);
                            } else {
                                forceLoad();
                                progressDialog.setMessage(getString(R.string.dialog_please_wait));
                                progressDialog.show();
                            }

                        }
                    }
                };
            case 103:
                return new AsyncTaskLoader<String>(getContext()) {
                    // onTokenRefresh is called on a new MyFirebaseInstanceIDService before
                    // dev_token is read from PreferenceStore, so any token it stores there is
                    // included. The body carries tp_app and the third-party token, with os
                    // "android" and the device id.
                    public String requestTpLogin() {
                        String result = null;
                        HttpURLConnection conn = null;
                        StringBuilder sb;
                        MyFirebaseInstanceIDService iid = new MyFirebaseInstanceIDService(getContext());
                        iid.onTokenRefresh();
                        String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                        try {
                            JSONObject object = new JSONObject();
                            object.put("tp_app", args.getString("tp_app"));
                            object.put("tp_auth_token", args.getString("tp_auth_token"));
                            object.put("os", "android");
                            object.put("dev_info", deviceId);
                            object.put("dev_token", PreferenceStore.getInstance(getContext()).getTagToken());

                            URL url = new URL("https://service.example/api/tp-login");
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setDoOutput(true);
                            conn.setDoInput(true);
                            conn.setRequestMethod("POST");
                            conn.setConnectTimeout(60000);
                            OutputStreamWriter out = new OutputStreamWriter(conn
                                    .getOutputStream(), "UTF-8");
                            out.write(AppUtils.getPostDataString(object));
                            out.flush();
                            sb = new StringBuilder();
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                String line;
                                while ((line = in.readLine()) != null) {
                                    sb.append(line + "\n");
                                }
                                in.close();
                                result = sb.toString();
                            }
                        } catch (Exception e) {
                            return null;
                        } finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                        return result;
                    }

                    // Only non-null replies are cached, so after a failed request the next start
                    // posts again instead of redelivering. The dialog is not dismissed here;
                    // handleSignupResponse does so in the 30, 31 and 81 branches.
                    public void onTpLoginResult(String apiResponse) {
                        if (apiResponse != null) {
                            tpLoginResponse = apiResponse;
                        }
                        super.deliverResult(apiResponse);
                    }

                    @Override
                    public void deliverResult(String response) {
                        onTpLoginResult(response);
                    }

                    @Override
                    public String loadInBackground() {
                        return requestTpLogin();
                    }

                    @Override
                    protected void onReset() {
                        super.onReset();
                        cancelLoad();
                    }

                    // Unlike loaders 101 and 102, this start does not check args, and the dialog
                    // is shown before forceLoad.
                    @Override
                    protected void onStartLoading() {
                        super.onStartLoading();
                        if (tpLoginResponse != null) {
                            onTpLoginResult(tpLoginResponse);
                        } else {
                            progressDialog.setMessage("Please wait");
                            progressDialog.show();
                            forceLoad();
                        }
                    }
                };
            case 102:
                return new AsyncTaskLoader<String>(getContext()) {
                    // Posts the same name, email, password, phone and device fields as signup,
                    // without is_tp or the country code, to the claim-email endpoint.
                    public String requestClaimEmail() {
                        String result = null;
                        HttpURLConnection conn = null;
                        StringBuilder sb;

                        String fname = args.getString("SignupForm[user_fname]");
                        String lname = args.getString("SignupForm[user_lname]");
                        String email = args.getString("SignupForm[user_email]");
                        String password = args.getString("SignupForm[password]");
                        String phoneNumber = args.getString("SignupForm[user_phone]");
                        String deviceID = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                        try {
                            JSONObject object = new JSONObject();
                            object.put("SignupForm[user_fname]", fname);
                            object.put("SignupForm[user_lname]", lname);
                            object.put("SignupForm[user_email]", email);
                            object.put("SignupForm[password]", password);
                            object.put("SignupForm[user_phone]", phoneNumber);
                            object.put("dev_info", deviceID);
                            object.put("dev_token", PreferenceStore.getInstance(getContext()).getTagToken());

                            URL url = new URL("https://service.example/api/claim-email");
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setDoOutput(true);
                            conn.setDoInput(true);
                            conn.setRequestMethod("POST");
                            conn.setConnectTimeout(60000);
                            OutputStreamWriter out = new OutputStreamWriter(conn
                                    .getOutputStream(), "UTF-8");
                            out.write(AppUtils.getPostDataString(object));
                            out.flush();
                            sb = new StringBuilder();
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                String line;
                                while ((line = in.readLine()) != null) {
                                    sb.append(line + "\n");
                                }
                                in.close();
                                result = sb.toString();
                            }
                        } catch (Exception e) {
                            if (e instanceof com.android.volley.TimeoutError) {
                                if (e.getCause() instanceof com.android.volley.TimeoutError) {
                                    showAlert(3, "Request timeout");
                                }
                            }
                            return null;
                        } finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                        return result;
                    }

                    // Same caching as onSignupResult: a null reply is stored as "in progress", so
                    // a later start redelivers that text instead of posting again.
                    public void onClaimEmailResult(String apiResponse) {
                        if (apiResponse != null) {
                            claimEmailResponse = apiResponse;
                        } else {
                            claimEmailResponse = "in progress";
                        }
                        super.deliverResult(apiResponse);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void deliverResult(String response) {
                        onClaimEmailResult(response);
                    }

                    @Override
                    public String loadInBackground() {
                        return requestClaimEmail();
                    }

                    @Override
                    protected void onReset() {
                        super.onReset();
                        cancelLoad();
                    }

                    @Override
                    protected void onStartLoading() {
                        super.onStartLoading();
                        if (args != null) {
                            if (claimEmailResponse != null) {
                                onClaimEmailResult(claimEmailResponse);
                            } else {
                                forceLoad();
                                progressDialog.setMessage("Please wait");
                                progressDialog.show();
                            }

                        }
                    }
                };
            case 104:
                return new AsyncTaskLoader<String>(getContext()) {
                    // The fetch body uses the auth token stored by the code 6 branch; its other
                    // values are the same on every call.
                    public String requestBills() {
                        String result = null;
                        HttpURLConnection conn = null;
                        StringBuilder sb;
                        try {
                            JSONObject data = new JSONObject();
                            data.put("mode", "fetch");
                            data.put("auth_token", PreferenceStore.getInstance(getContext()).getAuthToken());
                            data.put("BfBills[id]", "0");
                            data.put("bill_id", 1);
                            data.put("order", "after");

                            URL url = new URL("https://service.example/api/bill");
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setDoOutput(true);
                            conn.setDoInput(true);
                            conn.setRequestMethod("POST");
                            conn.setConnectTimeout(60000);
                            OutputStreamWriter out = new OutputStreamWriter(conn
                                    .getOutputStream(), "UTF-8");
                            out.write(AppUtils.getPostDataString(data));
                            out.flush();
                            sb = new StringBuilder();
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                String line;
                                while ((line = in.readLine()) != null) {
                                    sb.append(line + "\n");
                                }
                                in.close();
                                result = sb.toString();
                            }
                        } catch (Exception e) {
                            return null;
                        } finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                        return result;
                    }

                    // Stores the reply even when it is null, so a failed fetch is made again on
                    // the next start. Unlike loaders 101 and 102, this one leaves the dialog up
                    // until handleSignupResponse dismisses it.
                    public void onBillsResult(String apiresponse) {
                        billResponse = apiresponse;
                        super.deliverResult(apiresponse);
                    }

                    @Override
                    public void deliverResult(String data) {
                        onBillsResult(data);
                    }

                    @Override
                    public String loadInBackground() {
                        return requestBills();
                    }

                    @Override
                    protected void onReset() {
                        super.onReset();
                        cancelLoad();
                    }

                    // Shows "Logging you in" and forces the fetch unless a reply is cached.
                    @Override
                    protected void onStartLoading() {
                        super.onStartLoading();
                        if (billResponse != null) {
                            onBillsResult(billResponse);
                        } else {
                            progressDialog.setMessage("Logging you in");
                            progressDialog.show();
                            forceLoad();
                        }
                    }
                };
        }
        return null;
    }

    /**
     * Inflates the form, wires its listeners, and creates the progress dialog and Facebook
     * callback manager that the loaders and onActivityResult rely on.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup, container, false);
        nameField = (EditText) view.findViewById(R.id.tvNewName);
        phoneField = (EditText) view.findViewById(R.id.tvNewMobileNumber);
        emailField = (EditText) view.findViewById(R.id.tvNewEmailAddress);
        passwordField = (EditText) view.findViewById(R.id.tvNewPassword);
        countryCodeField = (EditText) view.findViewById(R.id.tvCountryCode);
        CountryPicker.Builder builder = new CountryPicker.Builder();
        countryPicker = builder.with(getContext()).listener(this).build();
        // Tapping the country code field shows the fixed notice of alert code 4.
        countryCodeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert(4, "");
            }
        });
        // With a "purpose" key, only the email is prefilled. Otherwise name, phone, email and
        // password come from the keys firstName, phoneNumber, emailAddress and password, the keys
        // facebookUserInfo carries in the code 81 branch. A missing key gives null, which leaves
        // that field empty.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("purpose")) {
                emailField.setText(args.getString("emailAddress"));
            } else {
                nameField.setText(args.getString("firstName"));
                phoneField.setText(args.getString("phoneNumber"));
                emailField.setText(args.getString("emailAddress"));
                passwordField.setText(args.getString("password"));
            }
        }
        // Opens the account chooser only when the email field gains focus while blank, so an
        // address already typed does not trigger it.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (emailField.getText().toString().trim().equals(""))
                        launchAccountPicker();
                }
            }
        });
        // Back can cancel the dialog but a touch outside cannot; cancelling pops the activity's
        // fragment back stack.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // Indexes 25 to 31 cover "Log in": "Log" starts at index 25, and the string has 31
        // characters, so the exclusive end equals its length.
        String loginLinkString = "Already have an account? Log in";
        SpannableString loginLinkText = new SpannableString(loginLinkString);
        loginLinkText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                // These flags clear the task, so the sign-up screen is not kept under the login
                // screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the default link colour but drops the underline.
                ds.setUnderlineText(false);

            }
        }, 25, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        loginLinkText.setSpan(new StyleSpan(Typeface.BOLD), 25, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView loginLinkView = (TextView) view.findViewById(R.id.textButtonLoginSignUp);
        loginLinkView.setText(loginLinkText);
        loginLinkView.setMovementMethod(LinkMovementMethod.getInstance());
        loginLinkView.setHighlightColor(Color.TRANSPARENT);

        // Indexes 13 to 33 cover "Terms and Conditions", from the "T" at index 13 to the end of
        // the 33-character string.
        String termsString = "I accept the Terms and Conditions";
        SpannableString termsText = new SpannableString(termsString);
        termsText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse("https://service.example/img/BL_TnC.pdf");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                //Following check to make sure user's device has pdf viewer installed
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, 13, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsText.setSpan(new StyleSpan(Typeface.BOLD), 13, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        final CheckBox termsCheckBox = (CheckBox) view.findViewById(R.id.cbTnC);
        termsCheckBox.setText(termsText);
        termsCheckBox.setClickable(false);
        termsCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        termsCheckBox.setHighlightColor(Color.TRANSPARENT);
        Button bSignup = (Button) view.findViewById(R.id.bSignup);
        // Checks run in order: connectivity, missing fields, email format, password rule, phone
        // number, then terms. Each failure shows its own error and returns before submitSignup.
        bSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(getActivity());
                ConnectivityManager connMgr = (ConnectivityManager) getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // The device counts as online only when an active network exists and reports it is
                // connected.
                Boolean isConnected = connMgr.getActiveNetworkInfo() != null && (connMgr.getActiveNetworkInfo().isConnected());
                if (isConnected) {
                    // Name, phone and email are trimmed and the email is lowercased. The password
                    // and countryCode are taken as typed, so surrounding spaces stay part of them.
                    firstName = nameField.getText().toString().trim();
                    phoneNumber = phoneField.getText().toString().trim();
                    email = emailField.getText().toString().trim().toLowerCase();
                    password = passwordField.getText().toString();
                    countryCode = countryCodeField.getText().toString();
                    if (firstName == null || firstName.isEmpty()
                            || phoneNumber == null || phoneNumber.isEmpty()
                            || email == null || email.isEmpty()
                            || password == null || password.isEmpty()
                            || countryCode == null || countryCode.isEmpty()) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.invalidInput)
                                .setMessage(R.string.inputsMissing)
                                .setPositiveButton(R.string.responseOk, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setIcon(R.drawable.billfreelogo)
                                .show();
                        return;
                    } else {
                        if (!AppUtils.isValidEmail(email)) {
                            emailField.setError(getString(R.string.invalidEmail));
                            emailField.requestFocus();
                            return;
                        } else if (!AppUtils.isValidPassword(password)) {
                            passwordField.setError(getString(R.string.invalidPassword));
                            passwordField.requestFocus();
                            return;
                        }

                        // Normalize the number to E.164 and keep only the part after the country code
                        io.michaelrocks.libphonenumber.android.PhoneNumberUtil phoneUtil = io.michaelrocks.libphonenumber.android.PhoneNumberUtil.createInstance(getContext());
                        try {
                            // Example: with countryIso "IN" and countryCode "+91", the input
                            // "98765 43210", if the library judges it valid, formats to
                            // "+919876543210". That starts with "+91", so substring drops three
                            // characters and phoneNumber becomes "9876543210".
                            io.michaelrocks.libphonenumber.android.Phonenumber.PhoneNumber number = phoneUtil.parse(phoneNumber, countryIso);
                            if (!phoneUtil.isValidNumber(number)) {
                                phoneField.setError(getString(R.string.invalidMobile));
                                phoneField.requestFocus();
                                return;
                            } else {
                                String numberString = phoneUtil.format(number, io.michaelrocks.libphonenumber.android.PhoneNumberUtil.PhoneNumberFormat.E164);
                                // Rejects a number whose E.164 prefix differs from the typed code,
                                // for example countryIso still "IN" while the field has been
                                // edited to "+1".
                                if (!numberString.startsWith(countryCode)) {
                                    phoneField.setError(getString(R.string.invalidMobile));
                                    phoneField.requestFocus();
                                    return;
                                }
                                phoneNumber = numberString.substring(countryCode.length(), numberString.length());
                                Log.d("e164 number", phoneNumber);
                            }
                        } catch (io.michaelrocks.libphonenumber.android.NumberParseException e) {
                            phoneField.setError(getString(R.string.invalidMobile));
                            phoneField.requestFocus();
                            return;
                        }
                        // signupArgs is replaced only after every check passes and the box is
                        // ticked, so a rejected submit leaves the previous args for the
                        // claim-email retry.
                        if (termsCheckBox.isChecked()) {
                            signupArgs = new Bundle();
                            signupArgs.putString("SignupForm[user_fname]", firstName);
                            signupArgs.putString("SignupForm[user_lname]", lastName);
                            signupArgs.putString("SignupForm[user_phone]", phoneNumber);
                            signupArgs.putString("SignupForm[user_email]", email);
                            signupArgs.putString("SignupForm[password]", password);
                            signupArgs.putString("user_countryCode", countryCode);
                            submitSignup(signupArgs);
                        } else {
                            Toast.makeText(getContext(), "You cannot proceed without accepting Terms and Conditions", Toast.LENGTH_SHORT).show();
                        }

                    }
                } else {
                    Toast.makeText(getContext(), R.string.noInternetConnectivity, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Created before the button registers its callback; onActivityResult passes results to it.
        callbackManager = com.facebook.CallbackManager.Factory.create();
        LoginButton loginButton = (LoginButton) view.findViewById(R.id.login_button);
        // Asks for the email permission so the Graph request can return the email field.
        loginButton.setReadPermissions("email");
        loginButton.setFragment(this);
        loginButton.registerCallback(callbackManager, new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onSuccess(com.facebook.login.LoginResult loginResult) {
                handleFacebookToken(loginResult);
            }

            @Override
            public void onCancel() {
                Toast.makeText(getContext(), "Request Cancelled", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(com.facebook.FacebookException exception) {
                Toast.makeText(getContext(), "Facebook caused an error", Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    /**
     * All four loaders report here, so every reply goes through handleSignupResponse's code
     * switch.
     */
    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        handleSignupResponse(loader, data);
    }

    /**
     * Only signupResponse is cleared; the other cached replies keep their values.
     */
    @Override
    public void onLoaderReset(Loader<String> loader) {
        signupResponse = null;
    }
}
