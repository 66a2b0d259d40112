/*
 * Runs a one-time-code check screen. The user types a code, and a background loader posts it with
 * the token and phone number from the launching intent. Every server reply, from any loader, goes
 * to one handler that branches on the reply's numeric response code. Some codes chain more
 * requests: a few start a login with the email and password from the intent, and the login reply's
 * token then starts a bill fetch, whose reply saves bills and the user and opens the main screen.
 * The four loaders share the activity's fields: each caches its last reply in a result string, so
 * a restart redelivers instead of resending, and they share one progress dialog.
 */
package com.velmedex.billfree.app;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.text.Spanned;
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
import com.velmedex.billfree.app.utilities.LoadingDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailOtpInsertActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks{

    /**
     * Loader ids for the four request types. Each id maps to one branch of onCreateLoader, which
     * returns null for any other id.
     */
    private static final int LOGIN_LOADER_ID = 100;
    private static final int BILLS_LOADER_ID = 101;
    private static final int VERIFY_OTP_LOADER_ID = 104;
    private static final int RESEND_OTP_LOADER_ID = 105;

    /**
     * Builds the spinner dialogs that the verify and resend loaders show while their request runs.
     */
    LoadingDialog dialogHelper;

    /**
     * Extras of the launching intent. Besides auth_token and phoneNumber, the login-starting
     * response codes read emailAddress and password from them. The VERIFY error dialog writes the
     * current token back into them.
     */
    Bundle extras;
    String authToken;
    String phoneNumber;
    /**
     * Last login reply, cached across loader restarts. Null means the next start sends a new
     * request, and a null reply is stored as the "in progress" marker.
     */
    String loginResult = null;
    /**
     * OTP trials left. It starts at 3 and is set from the server's attemptCount on response code
     * 12. At 0 or below, the submit button shows the expired dialog instead of sending.
     */
    int attemptsLeft = 3;
    /**
     * Filled by response code 6 and read by codes 30 and 31, so a bill reply must follow the login
     * reply that set it.
     */
    JSONObject userInfo = null;
    /**
     * Shared by every request. Each verify or resend start replaces it with a new spinner, so any
     * dismiss call closes whichever dialog was shown last.
     */
    private ProgressDialog progressDialog;
    /**
     * Cached verify reply, with the same rules as loginResult. The submit button clears it, so
     * each tap sends the typed code.
     */
    String verifyResult;
    /**
     * Cached resend reply. The resend link clears it before each restart.
     */
    String resendResult;

    /**
     * Cached bill reply. Unlike the others, a null reply stays null, so the next start fetches
     * again.
     */
    String billsResult=null;

    static {
        // Lets AppCompat load vector drawables from resources on older platform versions. It is
        // set once when the class loads, before any layout is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Shows one of five alert variants, chosen by type. Type 1 appends the trial count, type 0
     * sends the user to sign-up and closes this screen, and type 3 re-enters this screen with the
     * current token. Type 4 and any other value only close. The attempts argument is read only by
     * type 1, and the default branch ignores message.
     */
    private void showErrorDialog(final int type, final String message, final int attempts){
        switch(type){
            case 1:
                // No separator is inserted before the count: message "Wrong code. " with attempts
                // 2 shows "Wrong code. Otp Trials remaining: 2".
                new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage(message + "Otp Trials remaining: " + String.valueOf(attempts))
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // If trials are left, Retry just closes the dialog so another code
                                // can be typed. With none left, it chains to the type 0 expired
                                // dialog.
                                if(attempts <= 0){
                                    showErrorDialog(0, "Otp expired.", 0);
                                }
                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                .show();
                break;
            case 0:
                new  AlertDialog.Builder(this).setTitle("Error")
                        .setMessage(message)
                        .setPositiveButton("Start over", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getBaseContext(), SignUpActivity.class);
                                // This screen is its task's root (started with CLEAR_TASK), so there
                                // is no sign-up screen below it to navigate up to.
                                startActivity(intent);
                                // finish removes this screen, so pressing back on the sign-up
                                // screen does not come back to this code entry.
                                finish();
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
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getBaseContext(), EmailOtpInsertActivity.class);
                                // Puts the token from response code 14 into the saved extras, so
                                // the screen reached next reads the new token in onCreate.
                                extras.putString("auth_token", authToken);
                                intent.putExtras(extras);
                                // navigateUpTo finishes this instance and moves to the screen
                                // named by the intent, carrying the updated extras.
                                NavUtils.navigateUpTo(EmailOtpInsertActivity.this, intent);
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
                            // Acknowledge only. The user stays on this screen and may submit
                            // again.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
                break;
            default:
                // Ignores the message argument and always shows the generic text.
                new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage("Cannot process the request. Please try again later.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();

        }
    }

    /**
     * Single handler for replies from all four loaders. A non-null reply must parse as a JSON
     * object with error, response and message keys, and the integer response picks the branch.
     * Most failure branches first dismiss the shared spinner, then show a dialog.
     */
    public void handleResponse(Loader<String> loader, String data){
        if(data!=null){
            try {
                JSONObject result = new JSONObject(data);
                Boolean error = result.getBoolean("error");
                int response = result.getInt("response");
                String message = result.getString("message");
                // Used only by codes 15 and 16 to carry login credentials; other branches leave it
                // empty.
                Bundle bundle = new Bundle();
                switch(response){
                    case 6:
                        // The token is stored before the bill loader starts, because that loader
                        // reads it from the preference store, not from the authToken field.
                        PreferenceStore.getInstance(getBaseContext()).setAuthToken(result.getString("auth_token"));
                        userInfo = result.getJSONObject("userInfo");
                        // The helper is opened only for the wipe and closed again before the
                        // seeder runs.
                        BillDatabaseHelper dbHelper = new BillDatabaseHelper(getBaseContext());
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // A null where clause deletes every row, so all five local tables are
                        // emptied before the new account's data arrives.
                        db.delete("billTable", null, null);
                        db.delete("userTable", null, null);
                        db.delete("requestTable", null, null);
                        db.delete("ftsTable", null, null);
                        db.delete("merchantTable", null, null);
                        db.close();

                        // Default merchants go back in right after the wipe has emptied
                        // merchantTable.
                        MerchantSeeder seeder = new MerchantSeeder(getBaseContext());
                        seeder.insertDefaultMerchants();

                        LoaderManager billsLoaderManager = getSupportLoaderManager();

                        Loader<String> billsLoader = billsLoaderManager.getLoader(BILLS_LOADER_ID);

                        // Clearing the cache first makes the bill loader's onStartLoading send a
                        // request rather than redeliver an older bill reply.
                        billsResult = null;
                        // initLoader runs only when no bill loader exists. An existing loader
                        // would be reused as is, so restartLoader replaces it to force a new
                        // fetch. The login and verify starts below use the same pattern.
                        if (billsLoader == null) {
                            billsLoaderManager.initLoader(BILLS_LOADER_ID, null, this);
                        } else {
                            billsLoaderManager.restartLoader(BILLS_LOADER_ID, null, this);
                        }

                        break;
                    // Codes 17, 42, 43 and 44 only close the spinner and show a dialog. Code 17
                    // restarts at sign-up, 42 offers to re-enter this screen, and 43 and 44 just
                    // acknowledge.
                    case 17:
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        showErrorDialog(0, message, 0);
                        break;
                    case 42:
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        showErrorDialog(3, message, 0);
                        break;
                    case 43:
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        showErrorDialog(4, message, 0);
                        break;
                    case 14:
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        // The reply carries a replacement token. It is kept in the field so the
                        // type 3 dialog can pass it on, and so later resend requests send it.
                        authToken = result.getString("auth_token");
                        showErrorDialog(3, message, 0);
                        break;
                    case 12:
                        // With attemptCount 1, 2 trials are left. With attemptCount 3, 0 are left,
                        // so the next submit shows the expired dialog. No dismiss is needed here,
                        // because the verify loader's deliver already closed its spinner.
                        attemptsLeft = 3 - result.getInt("attemptCount");
                        showErrorDialog(1, message, attemptsLeft);
                        break;
                    case 44:
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        showErrorDialog(4, message, 0);
                        break;
                    case 13:
                        // Codes 13, 15 and 16 all log in with the email and password from the
                        // launching intent. The login reply comes back through this handler, where
                        // code 6 stores its token and starts the bill fetch.
                        Bundle loginBundle = new Bundle();
                        loginBundle.putString("LoginForm[username]", extras.getString("emailAddress"));
                        loginBundle.putString("LoginForm[password]", extras.getString("password"));
                        LoaderManager loginLoader = getSupportLoaderManager();

                        Loader<String> login = loginLoader.getLoader(LOGIN_LOADER_ID);

                        // Reset so the login loader's onStartLoading sends these credentials
                        // instead of redelivering a cached reply.
                        loginResult = null;
                        if (login == null) {
                            loginLoader.initLoader(LOGIN_LOADER_ID, loginBundle, this);
                        } else {
                            loginLoader.restartLoader(LOGIN_LOADER_ID, loginBundle, this);
                        }
                        break;
                    case 16:
                        bundle.putString("LoginForm[username]", extras.getString("emailAddress"));
                        bundle.putString("LoginForm[password]", extras.getString("password"));
                        LoaderManager reloginLoaderManager = getSupportLoaderManager();

                        Loader<String> reloginLoader = reloginLoaderManager.getLoader(LOGIN_LOADER_ID);

                        loginResult = null;
                        if (reloginLoader == null) {
                            reloginLoaderManager.initLoader(LOGIN_LOADER_ID, bundle, this);
                        } else {
                            reloginLoaderManager.restartLoader(LOGIN_LOADER_ID, bundle, this);
                        }
                        break;
                    case 0:
                        // Code 0 hands over to AppUtils.restartApp without dismissing any dialog.
                        AppUtils.restartApp(getApplicationContext());
                        break;
                    case 15:
                        bundle.putString("LoginForm[username]", extras.getString("emailAddress"));
                        bundle.putString("LoginForm[password]", extras.getString("password"));
                        LoaderManager validationSuccessLoader = getSupportLoaderManager();

                        Loader<String> validationLoginLoader = validationSuccessLoader.getLoader(LOGIN_LOADER_ID);

                        loginResult = null;
                        if (validationLoginLoader == null) {
                            validationSuccessLoader.initLoader(LOGIN_LOADER_ID, bundle, this);
                        } else {
                            validationSuccessLoader.restartLoader(LOGIN_LOADER_ID, bundle, this);
                        }
                        break;
                    // Bills fetched (31: none): save them and the user, then open the main screen,
                    // as the phone OTP screen does.
                    case 30:
                    case 31:
                        // Only code 30 reads a billInfo array. Code 31 skips saving and goes
                        // straight to storing the user.
                        if (response == 30) {
                            new BillSyncManager(getBaseContext()).saveBillsFromJson(result.getJSONArray("billInfo"));
                        }
                        // Reads the userInfo kept from code 6 and saves its id field through
                        // setEmail, then inserts the whole object as the local user.
                        PreferenceStore.getInstance(getBaseContext()).setEmail(userInfo.getString("id"));
                        new UserManager(getBaseContext()).insertUser(userInfo);
                        Intent mainIntent = new Intent(getBaseContext(), NavMainActivity.class);
                        // NEW_TASK with CLEAR_TASK makes the main screen the only one in its task,
                        // so pressing back cannot return to this screen or to sign-up.
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        startActivity(mainIntent);
                        break;
                    // Any unlisted code is treated like an unreachable server and restarts at
                    // sign-up.
                    default:
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        showErrorDialog(0, "Cannot reach servers right now. Try again later.", 0);
                }
            } catch (JSONException e) {
                // Unparsable text, or a reply missing error, response, message or a key a branch
                // needs, ends here. The spinner closes and the type 0 dialog restarts at sign-up.
                e.printStackTrace();
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                showErrorDialog(0, "Cannot process request right now. Try again later.", 0);
            }
        } else {
            // A null reply ends here. Loaders return null on a non-200 status or any exception
            // during the request.
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            showErrorDialog(0, "Cannot reach servers right now. Try again later.", 0);
        }
    }


    /**
     * Reads the launching extras, builds the Log in link, and wires the resend link and the submit
     * button. All network work happens later, through the loaders.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email_otp_insert);
        Intent intent = getIntent();
        if(intent != null){
            extras = intent.getExtras();
            // The token may later be replaced by code 14. The phone number is assigned only here
            // and then sent with every verify request.
            authToken = intent.getExtras().getString("auth_token");
            phoneNumber = intent.getExtras().getString("phoneNumber");
            // Created up front so the isShowing checks in handleResponse find a dialog even before
            // a verify or resend has shown its spinner.
            progressDialog = new ProgressDialog(this);


            SpannableString ss = new SpannableString("Already have an account? Log in");
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent loginIntent = new Intent(EmailOtpInsertActivity.this, LoginActivity.class);
                    // NEW_TASK plus CLEAR_TASK clears this screen's task, so pressing back on the
                    // login screen does not return here.
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(loginIntent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Keeps the link color that the base span applies but drops its underline.
                    ds.setUnderlineText(false);
                }
            };
            // "Already have an account? " is 25 characters, so the range 25 to 31 covers exactly
            // "Log in" at the end of the 31-character text. Only those two words are clickable and
            // bold.
            ss.setSpan(clickableSpan, 25, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new StyleSpan(Typeface.BOLD), 25, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView textView = (TextView) findViewById(R.id.otpLoginButton);
            textView.setText(ss);
            // LinkMovementMethod lets the ClickableSpan receive taps. The transparent highlight
            // hides the press color.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setHighlightColor(Color.TRANSPARENT);

            TextView resendTextView = (TextView) findViewById(R.id.tvEmailOtpResend);
            resendTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Always restarts rather than calling initLoader. With the cache cleared, each
                    // tap builds a fresh resend loader whose onStartLoading sends a new request.
                    resendResult = null;
                    LoaderManager resendLoader = getSupportLoaderManager();
                    resendLoader.restartLoader(RESEND_OTP_LOADER_ID, null, EmailOtpInsertActivity.this);
                }
            });

            dialogHelper = new LoadingDialog(this);

            Button buttonOtpSubmit=(Button)findViewById(R.id.bOTPSubmit);
            buttonOtpSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks trials, then connectivity, then that a code was typed. The verify
                    // loader starts only when all three pass.
                    if(attemptsLeft>0) {
                        ConnectivityManager connectivityManager =(ConnectivityManager)getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        // getActiveNetworkInfo returns null when no network is active, which
                        // counts as offline. Then only a toast is shown and nothing is sent.
                        Boolean isConnected = connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
                        if (!isConnected) {
                            Toast.makeText(getBaseContext(),"No internet connectivity",Toast.LENGTH_SHORT).show();
                        } else {
                            // Read at tap time. TextUtils.isEmpty rejects only a fully empty
                            // field, so input made of spaces is still sent.
                            String otp = ((EditText) findViewById(R.id.etOTP)).getText().toString();
                            if (!TextUtils.isEmpty(otp)) {
                                Bundle bundle = new Bundle();
                                // These keys match what the verify loader reads back from its args
                                // bundle.
                                bundle.putString("auth_token", authToken);
                                bundle.putString("BfOtp[phone]", phoneNumber);
                                bundle.putString("BfOtp[otp]", otp);
                                // Cleared so the verify loader's onStartLoading sends this code
                                // instead of redelivering the previous reply.
                                verifyResult = null;
                                LoaderManager verifyLoader = getSupportLoaderManager();

                                Loader<String> loader = verifyLoader.getLoader(VERIFY_OTP_LOADER_ID);

                                // A first submit creates the loader with this bundle. Later
                                // submits must use restartLoader, since initLoader would keep the
                                // old loader and its old arguments.
                                if (loader == null) {
                                    verifyLoader.initLoader(VERIFY_OTP_LOADER_ID, bundle, EmailOtpInsertActivity.this);
                                } else {
                                    verifyLoader.restartLoader(VERIFY_OTP_LOADER_ID, bundle, EmailOtpInsertActivity.this);
                                }
                            } else {
                                // Empty input never reaches the server and does not use up a
                                // trial.
                                new AlertDialog.Builder(EmailOtpInsertActivity.this)
                                        .setTitle("Invalid OTP")
                                        .setMessage("Enter OTP")
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setIcon(R.drawable.billfreelogo)
                                        .show();
                            }
                        }
                    }
                    else {
                        showErrorDialog(0,"Otp expired.",0);
                    }

                }
            });

        }

    }



    /**
     * Builds one AsyncTaskLoader per id. Each one posts a body built by AppUtils.getPostDataString
     * from a JSONObject, and returns the reply text only for HTTP 200. Any other status or any
     * exception gives null. Its deliver method caches the reply in the matching result field, and
     * onStartLoading redelivers that cache when it is set instead of sending again.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if(id == VERIFY_OTP_LOADER_ID){
            // Reads the code, token and phone number from the bundle passed to initLoader or
            // restartLoader by the submit button.
            return new AsyncTaskLoader<String>(this) {
                @Override
                public String loadInBackground() {
                    String otp = args.getString("BfOtp[otp]");
                    String auth_token = args.getString("auth_token");
                    String phoneNumber = args.getString("BfOtp[phone]");

                    HttpURLConnection urlConnection = null;
                    String response = null;
                    try{
                        JSONObject otpData = new JSONObject();
                        // Field names follow the server's form keys. The token goes under
                        // BfOtp[token], though the bundle carried it as auth_token.
                        otpData.put("BfOtp[otp]", otp);
                        otpData.put("BfOtp[phone]", phoneNumber);
                        otpData.put("BfOtp[token]", auth_token);
                        URL url = new URL("https://service.example/api/verify-otp");
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setDoOutput(true);
                        urlConnection.setDoInput(true);
                        urlConnection.setRequestMethod("POST");
                        // Connecting may take up to 60000 ms, one minute, before the failure lands
                        // in the catch and the loader returns null.
                        urlConnection.setConnectTimeout(60000);
                        OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                        wr.write(AppUtils.getPostDataString(otpData));
                        wr.flush();


                        StringBuilder sb = new StringBuilder();
                        // Only status 200 leads to reading the body. Any other status leaves
                        // response null, which handleResponse reports as an unreachable server.
                        int responseCode = urlConnection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            BufferedReader br = new BufferedReader(
                                    new InputStreamReader(urlConnection.getInputStream()));
                            String line = null;
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            br.close();
                            response = sb.toString();
                        }
                    }
                    catch (Exception e){

                    }
                    finally {
                        // Runs whether or not the request threw, so the connection is released in
                        // every case.
                        if(urlConnection != null){
                            urlConnection.disconnect();
                        }
                    }
                    return response;
                }
                @Override
                public void deliverResult(String data) {
                    // Sends every delivery, whether from the background or from the cache, through
                    // deliver, so the cache and spinner are updated in one place.
                    deliver(data);
                }
                @Override
                protected void onReset() {
                    super.onReset();
                    // Cancels a request that is still running when the loader is reset.
                    cancelLoad();
                }

                @Override
                protected void onStartLoading () {
                    super.onStartLoading();
                    // A cached value, including the in-progress marker, is redelivered at once.
                    // Only an empty cache sends a request and shows the Verifying OTP spinner.
                    if (verifyResult != null) {
                        deliver(verifyResult);
                    } else {
                        forceLoad();
                        // This spinner replaces the shared progressDialog field, so later dismiss
                        // calls in handleResponse act on it.
                        progressDialog = dialogHelper.createProgressDialog("Verifying OTP");
                        progressDialog.show();
                    }
                }

                void deliver(String data){
                    if(data!=null) {
                        // A null reply is stored as the text "in progress", so the cache counts as
                        // filled and a restart does not resend.
                        verifyResult = data;
                    }
                    else{
                        verifyResult = "in progress";
                    }
                    // The result is delivered before the spinner closes. handleResponse therefore
                    // runs while the spinner is still up, and deliver closes it afterwards unless
                    // a branch already did.
                    super.deliverResult(data);
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }

            };
        }
        else if(id == RESEND_OTP_LOADER_ID){
            // Reads the authToken field when the request runs, so it sends whatever token the
            // activity holds at that moment, including one set by code 14.
            return new AsyncTaskLoader<String>(getBaseContext()) {
                @Override
                public String loadInBackground() {

                    HttpURLConnection urlConnection = null;
                    String response = null;
                    try{
                        JSONObject resendData = new JSONObject();
                        // The token is the only field sent; the phone number is not part of the
                        // resend request.
                        resendData.put("BfOtp[token]", authToken);
                        URL url = new URL("https://service.example/api/resend-otp");
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setDoOutput(true);
                        urlConnection.setDoInput(true);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setConnectTimeout(60000);
                        OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                        wr.write(AppUtils.getPostDataString(resendData));
                        wr.flush();
                        StringBuilder sb = new StringBuilder();
                        int responseCode = urlConnection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            BufferedReader br = new BufferedReader(
                                    new InputStreamReader(urlConnection.getInputStream()));
                            String line = null;
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            br.close();
                            response = sb.toString();
                        }
                    }
                    catch (Exception e){
                        if(e instanceof TimeoutException && e.getCause() instanceof SocketTimeoutException){
                            showErrorDialog(0, "Request timeout", 0);
                        }
                    }
                    finally {
                        if(urlConnection != null){
                            urlConnection.disconnect();
                        }
                    }
                    return response;
                }
                @Override
                public void deliverResult(String data) {
                    deliver(data);
                }
                @Override
                protected void onReset() {
                    super.onReset();
                    cancelLoad();
                }

                @Override
                protected void onStartLoading () {
                    super.onStartLoading();
                    if (resendResult != null) {
                        // "in progress" is no reply: the request still runs or returned nothing.
                        if (!resendResult.equals("in progress")) {
                            deliver(resendResult);
                        }
                    } else {
                        // Marked on the main thread before the request starts, so a restart while
                        // it runs neither resends nor redelivers the marker.
                        resendResult = "in progress";
                        forceLoad();
                        progressDialog = dialogHelper.createProgressDialog("Resending OTP...");
                        progressDialog.show();
                    }
                }

                void deliver(String data){
                    if(data!=null) {
                        // Same caching rule as the verify loader's deliver. Per onStartLoading, a
                        // cached "in progress" marker is never redelivered to the handler.
                        resendResult = data;
                    }
                    else{
                        resendResult = "in progress";
                    }
                    super.deliverResult(data);
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }

            };
        }
        else if(id == LOGIN_LOADER_ID){
            // Reads the credentials from the args bundle, which handleResponse fills from the
            // launching extras.
            return new AsyncTaskLoader<String>(getBaseContext()) {
                @Override
                public String loadInBackground() {
                    //Start Firebase ID Refresh
                    MyFirebaseInstanceIDService tokenRefresher = new MyFirebaseInstanceIDService(getContext());
                    // Runs the token refresher on the loader thread, before the request body reads
                    // the stored tag token.
                    tokenRefresher.onTokenRefresh();

                    String username = args.getString("LoginForm[username]");
                    String password = args.getString("LoginForm[password]");
                    // The platform's ANDROID_ID string is sent as dev_info.
                    String device_info = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                    HttpURLConnection urlConnection = null;
                    String response = null;
                    try{
                        JSONObject loginData = new JSONObject();
                        loginData.put("LoginForm[username]", username);
                        loginData.put("LoginForm[password]", password);
                        loginData.put("dev_info", device_info);
                        // dev_token is whatever tag token the preference store holds when the body
                        // is built, and os is always android.
                        loginData.put("dev_token", PreferenceStore.getInstance(getContext()).getTagToken());
                        loginData.put("os", "android");

                        URL url = new URL("https://service.example/api/login");
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setDoOutput(true);
                        urlConnection.setDoInput(true);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setConnectTimeout(60000);
                        OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                        wr.write(AppUtils.getPostDataString(loginData));
                        wr.flush();


                        StringBuilder sb = new StringBuilder();
                        int responseCode = urlConnection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            BufferedReader br = new BufferedReader(
                                    new InputStreamReader(urlConnection.getInputStream()));
                            String line = null;
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            br.close();
                            response = sb.toString();
                        }
                    }
                    catch (Exception e){

                    }
                    finally {
                        if(urlConnection != null){
                            urlConnection.disconnect();
                        }
                    }
                    return response;
                }
                @Override
                public void deliverResult(String data) {
                    deliver(data);
                }
                @Override
                protected void onReset() {
                    super.onReset();
                    cancelLoad();
                }

                @Override
                protected void onStartLoading () {
                    super.onStartLoading();
                    // Unlike verify and resend, starting a login shows no spinner of its own.
                    if (loginResult != null) {
                        deliver(loginResult);
                    } else {
                        forceLoad();
                    }
                }

                void deliver(String data){
                    if(data!=null) {
                        loginResult = data;
                    }
                    else{
                        loginResult = "in progress";
                    }
                    super.deliverResult(data);
                }

            };
        }

        else if(id == BILLS_LOADER_ID){
            // Fetches the account's bills, sending 0 in both bill id fields with the mode set to
            // fetch.
            return new AsyncTaskLoader<String>(getBaseContext()) {
                @Override
                public String loadInBackground() {

                    HttpURLConnection urlConnection = null;
                    String response = null;
                    try{
                        JSONObject billFetch = new JSONObject();
                        billFetch.put("mode", "fetch");

                        PreferenceStore preferenceStore = PreferenceStore.getInstance(getContext());
                        // Token read from the preference store, which code 6 set just before it
                        // started this loader.
                        billFetch.put("auth_token", preferenceStore.getAuthToken());

                        billFetch.put("BfBills[id]","0");
                        billFetch.put("bill_id",0);

                        URL url = new URL("https://service.example/api/bill");
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setDoOutput(true);
                        urlConnection.setDoInput(true);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setConnectTimeout(60000);
                        OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                        wr.write(AppUtils.getPostDataString(billFetch));
                        wr.flush();

                        StringBuilder sb = new StringBuilder();
                        int responseCode = urlConnection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            BufferedReader br = new BufferedReader(
                                    new InputStreamReader(urlConnection.getInputStream()));
                            String line = null;
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            br.close();
                            response = sb.toString();
                        }
                    }
                    catch (Exception e){

                    }
                    finally {
                        if(urlConnection != null){
                            urlConnection.disconnect();
                        }
                    }
                    return response;
                }
                @Override
                public void deliverResult(String data) {
                    deliver(data);
                }
                @Override
                protected void onReset() {
                    super.onReset();
                    cancelLoad();
                }

                @Override
                protected void onStartLoading () {
                    super.onStartLoading();
                    if (billsResult != null) {
                        deliver(billsResult);
                    } else {
                        forceLoad();
                    }
                }

                void deliver(String data){
                    // Stores even null, so a failed fetch leaves the cache empty and the next
                    // start fetches again rather than redelivering.
                    billsResult = data;
                    super.deliverResult(data);
                }

            };
        }
        // Unknown ids get no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Every loader here produces a String, so the raw Object is cast and passed on together
        // with its loader.
        handleResponse(loader, (String)data);
    }

    /**
     * Nothing to release. The cached replies stay in the result fields after a reset.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }
}
