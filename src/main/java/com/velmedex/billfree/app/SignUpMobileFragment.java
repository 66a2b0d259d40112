/*
 * Drives the last signup step. onViewCreated wires the phone field, the country picker and the
 * proceed button. A valid number is normalized with libphonenumber and written into the shared
 * signupArgs bundle, and then startSignup runs loader 100. That loader posts the form on a
 * background thread and caches the raw reply in signupStatus. onLoadFinished then passes the reply
 * to handleSignupResponse, which maps the server's response code to an app restart, the OTP screen
 * or a showErrorDialog variant. The claim-email dialog runs loader 101 with the same bundle, and
 * its reply returns through the same onLoadFinished path, while one ProgressDialog covers
 * whichever request is running.
 */
package com.velmedex.billfree.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber.PhoneNumber;

import com.android.volley.TimeoutError;
import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.OnCountryPickerListener;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the phone number as the last signup step. A signup request goes to the server, and each
 * response code leads to login, claiming the email, OTP entry or an error dialog. It also receives
 * the country picker's callback through onSelectCountry(Country).
 */
public class SignUpMobileFragment extends Fragment implements LoaderManager.LoaderCallbacks,OnCountryPickerListener{

    /**
     * Holds the raw text from the phone field, then only the national part once the dial code is
     * stripped. The requests read the number from the bundle, not from this field.
     */
    String phoneNumber;
    /**
     * Holds the fragment's arguments, passed as the loader arguments for both requests. The
     * proceed handler adds phoneNumber and user_countryCode to it before signup starts.
     */
    Bundle signupArgs;
    /**
     * These IDs are the switch keys in onCreateLoader, which returns null for any other ID.
     */
    private final int signupLoaderId = 100;
    private final int claimLoaderId = 101;
    /**
     * Sent as the last name in both requests and forwarded to the OTP screen. Nothing in this file
     * changes it.
     */
    String lastName = "XYZ";
    /**
     * Null means no signup result yet, and "in progress" marks a running or empty request. Any
     * other value is the raw server reply, replayed when the loader starts again.
     */
    String signupStatus;
    /**
     * Takes the same states as signupStatus, for the claim-email request.
     */
    String claimStatus;
    /**
     * Overwritten from the country code field on each proceed click, then compared against the
     * prefix of the E.164 number.
     */
    String countryCode = "+91";
    /**
     * Region used to parse the typed number. Only onSelectCountry changes it, so it follows the
     * picker and not hand edits to the code field.
     */
    String countryIso = "IN";
    EditText countryCodeField;
    private CountryPicker countryPicker;

    /**
     * Created in onViewCreated and shared by both loaders, which show it when a request starts and
     * dismiss it on delivery.
     */
    private ProgressDialog progressDialog;

    public SignUpMobileFragment(){
    }
    static {
        // Runs once when the class loads, so the support library can load vector drawables from
        // resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Picks a dialog by type: 0 offers login, 2 offers to claim the email, and 3 just shows the
     * message. Any other type ignores message and shows the generic try-again text.
     */
    private void showErrorDialog(int type, String message){
        switch (type){
            case 0:{
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.alertError)
                        .setMessage(message)
                        .setPositiveButton(R.string.buttonLogin, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Starts login on top of the current task, unlike the login link,
                                // which clears the task first.
                                Intent signInIntent = new Intent(getContext(), LoginActivity.class);
                                startActivity(signInIntent);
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
            }

            case 2:{
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.alertError)
                        .setMessage(message)
                        .setPositiveButton(R.string.buttonClaimEmail, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // An existing claim loader must be restarted, because initLoader
                                // on an existing ID reuses the old loader instead of posting
                                // again.
                                Loader loader = getLoaderManager().getLoader(claimLoaderId);
                                // Clearing the cached reply makes onStartLoading post a new claim
                                // request rather than replay the previous one.
                                claimStatus=null;
                                if(loader==null){
                                    getLoaderManager().initLoader(claimLoaderId, signupArgs, SignUpMobileFragment.this);
                                }
                                else{
                                    getLoaderManager().restartLoader(claimLoaderId, signupArgs, SignUpMobileFragment.this);
                                }
                            }
                        })
                        .setNegativeButton(R.string.buttonChangeEmail, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
                break;
            }

            case 3:{
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.alertError)
                        .setMessage(message)
                        .setPositiveButton(R.string.responseOk, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
                break;
            }

            default:{
                String text = getString(R.string.ResponseCannotProcessTryAgain);
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.alertError)
                        .setMessage(text)
                        .setPositiveButton(R.string.responseOk, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
            }
        }

    }

    /**
     * Must run after initCountryPicker, which sets both countryCodeField and countryPicker.
     */
    public void bindCountryPickerClick(){
        countryCodeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen country comes back through onSelectCountry.
                countryPicker.showDialog(getFragmentManager());
            }
        });
    }

    /**
     * The signup loader lives on the fragment's own LoaderManager, as the claim loader does, so
     * its result reaches only this fragment while it is attached.
     */
    public void startSignup(Bundle args){
        LoaderManager loaderManager = getLoaderManager();
        Loader loader = loaderManager.getLoader(signupLoaderId);
        // Clearing the cache first makes onStartLoading post a fresh request. A cached reply would
        // only be replayed.
        signupStatus=null;
        // The first proceed click creates the loader, and later clicks restart it, so each request
        // uses the current bundle.
        if(loader==null){

            loaderManager.initLoader(signupLoaderId,args,this);
        }
        else{

            loaderManager.restartLoader(signupLoaderId,args,this);
        }
    }

    /**
     * Expects a JSON object with error, response and message keys. A missing key or non-JSON text
     * falls into the catch and shows the generic dialog.
     */
    public void handleSignupResponse(Loader<String> loader,String response){
        if(response!=null) {

            try {
                JSONObject obj = new JSONObject(response);
                // The value is never used for branching, but getBoolean still throws when the key
                // is absent.
                Boolean error = obj.getBoolean("error");
                int responseCode = obj.getInt("response");
                String responseText = obj.getString("message");
                switch (responseCode) {
                    case 0: {
                        // Code 0 counts as a finished signup, and the app is restarted through
                        // AppUtils.
                        AppUtils.restartApp(getContext());
                        break;
                    }
                    // Codes 1 and 2 show the server's message with a login option.
                    case 1:
                    case 2: {
                        showErrorDialog(0,responseText);
                        break;

                    }
                    // Code 3 offers to claim the email, which starts the claim loader.
                    case 3:{
                        showErrorDialog(2,responseText);
                        break;
                    }
                    // Codes 4 and 35 continue to OTP entry. auth_token must be present, otherwise
                    // the JSONException path shows the generic error.
                    case 4:
                    case 35: {
                        Bundle args = new Bundle();
                        // Builds a fresh bundle from the signup fields instead of forwarding
                        // signupArgs, and adds the token from the reply.
                        args.putString("emailAddress",signupArgs.getString("emailAddress"));
                        args.putString("firstName", signupArgs.getString("firstName"));
                        args.putString("lastName", lastName);
                        args.putString("password", signupArgs.getString("password"));
                        String authToken = obj.getString("auth_token");
                        args.putString("auth_token", authToken);
                        args.putString("phoneNumber",signupArgs.getString("phoneNumber"));
                        Intent mobileOTPInsertIntent = new Intent(getContext(), MobileOTPInsertActivity.class);
                        mobileOTPInsertIntent.putExtras(args);
                        startActivity(mobileOTPInsertIntent);
                        break;
                    }
                    default:{
                        showErrorDialog(3,getString(R.string.ResponseCannotProcessTryAgain));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();

                showErrorDialog(3,getString(R.string.ResponseCannotProcessTryAgain));
            }
        }
        else{
            // A null response means the request threw, or the server answered with a status other
            // than 200.
            showErrorDialog(3,getString(R.string.ResponseCannotProcessTryAgain));
        }

    }

    /**
     * Must run before bindCountryPickerClick and before any picker callback, because both use the
     * fields set here.
     */
    public void initCountryPicker(View v){
        countryCodeField = (EditText) v.findViewById(R.id.tvCountryCode);
        countryPicker = new CountryPicker.Builder()
                .with(getContext())
                .listener(this)
                .build();
    }

    @Override
    public void onSelectCountry(Country country) {
        // The dial code written here becomes countryCode on the next proceed click, and the ISO
        // code becomes the parse region.
        countryCodeField.setText(country.getDialCode());
        countryIso = country.getCode();
        Log.d("picker",country.getDialCode()+" "+country.getCode());
    }
    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState){
        super.onViewCreated(v, savedInstanceState);

        final EditText phoneField = (EditText) v.findViewById(R.id.etSignupMobile);
        initCountryPicker(v);
        bindCountryPickerClick();
        // Stored before the click listener can run, because the listener writes into this bundle.
        signupArgs = getArguments();

        final Button signupMobileProceedBtn = (Button) v.findViewById(R.id.bSignUpMobileProceed);

        signupMobileProceedBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                phoneNumber = phoneField.getText().toString();
                countryCode = countryCodeField.getText().toString();
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(getContext());
                try {
                    // Parses in the picked region, so a number typed without a leading + is read
                    // as a national number of countryIso.
                    PhoneNumber numberProto = phoneUtil.parse(phoneNumber, countryIso);
                    if (phoneUtil.isValidNumber(numberProto)) {
                        String e164Number = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                        // Example: with "+91" in the field and an E.164 result of "+91" followed
                        // by ten digits, the prefix matches and the substring keeps only the ten
                        // digits. If the field was edited by hand to a code other than the picked
                        // region's, the prefix fails and the number is reported as invalid.
                        if(e164Number.startsWith(countryCode)){
                            phoneNumber = e164Number.substring(countryCode.length(),e164Number.length());
                            // requestSignup reads both values from this bundle, so they must be
                            // set before startSignup.
                            signupArgs.putString("phoneNumber",phoneNumber);
                            signupArgs.putString("user_countryCode",countryCode);
                            startSignup(signupArgs);
                            Log.d("e164 number",phoneNumber+","+countryCode);
                        }
                        else {
                            phoneField.setError(getString(R.string.invalidMobile));
                            phoneField.setFocusable(true);
                        }
                    }
                    else{
                        phoneField.setError(getString(R.string.invalidMobile));
                        phoneField.setFocusable(true);
                    }
                }
                catch(NumberParseException e){
                    e.printStackTrace();
                    phoneField.setError(getString(R.string.invalidMobile));
                    phoneField.setFocusable(true);
                }
            }

        });

        // Touches outside are ignored, but back cancels the dialog, and cancelling pops this
        // fragment off the back stack.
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

        // Characters 25 to 31 of this text are "Log in", since "Already have an account? " is 25
        // characters including its trailing space.
        SpannableString ss = new SpannableString("Already have an account? Log in");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK clears the existing task, so login becomes its
                // only activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the span's link color but removes the underline.
                ds.setUnderlineText(false);
            }
        };
        ss.setSpan(clickableSpan,25,31,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD),25,31,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView loginLinkView = (TextView) v.findViewById(R.id.tv_signinMobilePassword);
        loginLinkView.setText(ss);
        // LinkMovementMethod is what lets the ClickableSpan receive taps, and the transparent
        // highlight hides the tap background.
        loginLinkView.setMovementMethod(LinkMovementMethod.getInstance());
        loginLinkView.setHighlightColor(Color.TRANSPARENT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_tplogin_mobile, container, false);
    }

    @Override
    public Loader onCreateLoader(final int id, final Bundle args) {
        // Returns a new loader for the two known IDs and null for any other.
        switch(id){
            case signupLoaderId:{
                AsyncTaskLoader<String> loader = new AsyncTaskLoader<String>(getContext()) {
                    @Override
                    public String loadInBackground() {
                        // Runs on a background thread, and the result comes back through
                        // deliverResult.
                        return requestSignup();
                    }

                    @Override
                    public void deliverResult(String data){
                        // Routed through storeSignupResult so the reply is cached before it is
                        // delivered.
                        storeSignupResult(data);
                    }

                    @Override
                    protected void onReset() {
                        super.onReset();
                        // Cancels an unfinished request when the loader is reset.
                        cancelLoad();
                    }

                    @Override
                    protected void onStartLoading() {
                        super.onStartLoading();
                        // With null args the loader does nothing on start.
                        if(args != null){
                            if (signupStatus != null) {
                                //data available from previous loader; "in progress" is no data
                                if (!signupStatus.equals("in progress")) {
                                    storeSignupResult(signupStatus);
                                }
                            }
                            else {
                                // Marked before the request starts, so a restart while it runs
                                // neither posts a second signup nor replays the marker.
                                signupStatus = "in progress";
                                //show progress and force load
                                forceLoad();
                                // Shown right after forceLoad and stays up until storeSignupResult
                                // dismisses it.
                                progressDialog.setMessage(getString(R.string.dialog_please_wait));
                                progressDialog.show();
                            }
                        }
                    }

                    public String requestSignup(){
                        URL newRequestUrl = null;
                        HttpURLConnection signupConnection=null;
                        String response = null;
                        // Every form field comes from the loader args except lastName, which comes
                        // from the fragment's field.
                        String firstName = args.getString("firstName");
                        String lastName = SignUpMobileFragment.this.lastName;
                        String emailAddress = args.getString("emailAddress");
                        String password = args.getString("password");
                        String phoneNumber = args.getString("phoneNumber");
                        // The ANDROID_ID setting is sent as dev_info, and the token from
                        // PreferenceStore as dev_token.
                        String dev_info = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                        String dev_token = PreferenceStore.getInstance(getContext()).getTagToken();
                        // Falls back to "+91" when the bundle has no user_countryCode.
                        String countryCode = args.getString("user_countryCode","+91");
                        try{
                            JSONObject params = new JSONObject();
                            params.put("SignupForm[user_fname]",firstName);
                            params.put("SignupForm[user_lname]",lastName);
                            params.put("SignupForm[user_email]",emailAddress);
                            params.put("SignupForm[password]",password);
                            params.put("SignupForm[user_phone]",phoneNumber);
                            params.put("dev_info",dev_info);
                            params.put("dev_token",dev_token);
                            params.put("SignupForm[is_tp]","y");
                            params.put("user_countryCode",countryCode);
                            newRequestUrl = new URL("https://app.example/api/signup");
                            signupConnection = (HttpURLConnection) newRequestUrl.openConnection();
                            signupConnection.setDoOutput(true);
                            signupConnection.setDoInput(true);
                            signupConnection.setRequestMethod("POST");
                            // Connect timeout of 60 * 1000 = 60000 ms.
                            signupConnection.setConnectTimeout(60 * 1000);

                            OutputStreamWriter writer = new OutputStreamWriter(signupConnection.getOutputStream(), "UTF-8");
                            // AppUtils.getPostDataString encodes the params, which are written as
                            // the request body in UTF-8.
                            writer.write(AppUtils.getPostDataString(params));
                            writer.flush();
                            StringBuilder stringBuilder = new StringBuilder();
                            // Any status other than 200 leaves response null, which
                            // handleSignupResponse turns into the generic error.
                            if(signupConnection.getResponseCode()==HttpURLConnection.HTTP_OK){
                                BufferedReader reader = new BufferedReader(new InputStreamReader(signupConnection.getInputStream()));
                                String line;
                                while((line = reader.readLine())!=null) {
                                    stringBuilder.append(line + "\n");
                                }
                                reader.close();
                                response = stringBuilder.toString();
                            }
                        }catch(Exception e){
                            // Every exception is caught, and the method then returns null.
                            if(e instanceof TimeoutException && e.getCause() instanceof SocketTimeoutException){
                                showErrorDialog(3,"Request timeout");
                            }
                        }finally{
                            // Runs whether or not an exception was thrown, so the connection is
                            // released in every case.
                            if(signupConnection!=null)
                                signupConnection.disconnect();
                        }
                        return response;
                    }

                    // A null result is cached as "in progress", so a later start neither replays
                    // it nor requests again. Dismisses the wait dialog after delivery.
                    public void storeSignupResult(String data){
                        if(data != null){
                            signupStatus = data;
                        }
                        else{
                            signupStatus = "in progress";
                        }
                        // Hands the data on to the LoaderManager, which passes it to
                        // onLoadFinished.
                        super.deliverResult(data);
                        // The guard covers a delivery made while the dialog is not showing, such
                        // as a replay from the cache.
                        if(progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                };
                return loader;
            }

            // Mirrors the signup loader but posts to the claim endpoint, without is_tp or
            // user_countryCode.
            case claimLoaderId:{
                AsyncTaskLoader<String> loader = new AsyncTaskLoader<String>(getContext()) {
                    @Override
                    public String loadInBackground() {
                        return requestClaimEmail();
                    }

                    @Override
                    public void deliverResult(String data){
                        storeClaimResult(data);
                    }

                    @Override
                    protected void onReset() {
                        super.onReset();
                        cancelLoad();
                    }

                    @Override
                    protected void onStartLoading() {
                        super.onStartLoading();
                        if(args != null){

                            // Unlike the signup loader, this replays claimStatus even when it
                            // holds the "in progress" marker.
                            if (claimStatus != null) {
                                //data available from previous loader;
                                storeClaimResult(claimStatus);
                            }
                            else {
                                //show progress and force load
                                forceLoad();
                                progressDialog.setMessage("Please wait");
                                progressDialog.show();
                            }
                        }
                    }

                    public String requestClaimEmail(){
                        URL newRequestUrl = null;
                        HttpURLConnection claimEmailConnection=null;
                        String response = null;
                        String firstName = args.getString("firstName");
                        String lastName = SignUpMobileFragment.this.lastName;
                        String emailAddress = args.getString("emailAddress");
                        String password = args.getString("password");
                        String phoneNumber = args.getString("phoneNumber");
                        String dev_info = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                        try{
                            JSONObject params = new JSONObject();
                            params.put("SignupForm[user_fname]",firstName);
                            params.put("SignupForm[user_lname]",lastName);
                            params.put("SignupForm[user_email]",emailAddress);
                            params.put("SignupForm[password]",password);
                            params.put("SignupForm[user_phone]",phoneNumber);
                            params.put("dev_info",dev_info);
                            String dev_token = PreferenceStore.getInstance(getContext()).getTagToken();
                            params.put("dev_token",dev_token);

                            // The claim request sends the same name, email, password, phone and
                            // device fields as signup.
                            newRequestUrl = new URL("https://app.example/api/claim-email");
                            claimEmailConnection = (HttpURLConnection) newRequestUrl.openConnection();
                            claimEmailConnection.setDoOutput(true);
                            claimEmailConnection.setDoInput(true);
                            claimEmailConnection.setRequestMethod("POST");
                            claimEmailConnection.setConnectTimeout(60 * 1000);

                            OutputStreamWriter writer = new OutputStreamWriter(claimEmailConnection.getOutputStream(), "UTF-8");
                            writer.write(AppUtils.getPostDataString(params));
                            writer.flush();
                            StringBuilder stringBuilder = new StringBuilder();
                            // As with signup, any status other than 200 leaves the response null.
                            if(claimEmailConnection.getResponseCode()==HttpURLConnection.HTTP_OK){
                                BufferedReader reader = new BufferedReader(new InputStreamReader(claimEmailConnection.getInputStream()));
                                String line;
                                while((line = reader.readLine())!=null) {
                                    stringBuilder.append(line + "\n");
                                }
                                reader.close();
                                response = stringBuilder.toString();

                            }
                        }catch(Exception e){
                            // Every exception is caught, and the method then returns null.
                            if(e instanceof TimeoutError && e.getCause() instanceof TimeoutError){
                                showErrorDialog(3,"Request timeout");
                            }
                        }finally{
                            if(claimEmailConnection!=null)
                                claimEmailConnection.disconnect();
                        }
                        return response;
                    }

                    // Caches the result like storeSignupResult, delivers it, then dismisses the
                    // shared progress dialog.
                    public void storeClaimResult(String data){
                        if(data != null){
                            claimStatus = data;
                        }
                        else{
                            claimStatus = "in progress";
                        }
                        super.deliverResult(data);
                        if(progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                };
                return loader;
            }

        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Both loaders deliver here, so a claim reply is also read through handleSignupResponse's
        // response-code table.
        handleSignupResponse(loader, (String)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Only the signup cache is cleared on reset, and claimStatus keeps its value.
        signupStatus = null;
    }

}
