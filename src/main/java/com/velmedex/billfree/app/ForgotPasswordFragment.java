/*
 * Sends a forgot-password request for an email or mobile number and routes the user by the
 * server's reply code. The proceed button checks connectivity and input, clears cachedResponse and
 * starts or restarts loader 100 with the username; the loader shows progressDialog, posts in the
 * background and passes each result through handleResult, which caches it and dismisses the
 * dialog. onLoadFinished hands the reply to handleForgotResponse, which opens
 * ForgotPasswordActivity with a purpose code or shows a dialog, and then destroys the loader so
 * onLoaderReset empties the cache. progressDialog is created in onViewCreated, so it exists before
 * any request can start.
 */
package com.velmedex.billfree.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velmedex.billfree.app.firebase.MyFirebaseInstanceIDService;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that takes an email or mobile number and starts a password reset. The request runs in
 * loader 100. Its result is cached in cachedResponse so a restarted loader can hand it back without
 * posting again, until the reply is handled and the loader destroyed.
 */
public class ForgotPasswordFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    /**
     * Field for the email or mobile number; its text is read only when the proceed button is
     * pressed.
     */
    EditText usernameField;
    /**
     * Trimmed, lower-cased input of the last accepted press; reply code 87 builds its prompt from
     * this field rather than from the reply, so it must still hold the value that was sent.
     */
    String username;

    // cached loader result, "in progress" when the request returned nothing
    String cachedResponse;
    /**
     * Used by onStartLoading, handleResult and the default reply case, so loader 100 must not
     * start before onViewCreated has created it.
     */
    private ProgressDialog progressDialog;



    /**
     * dialog_number picks the dialog: 0 shows msg, 1 explains the two-step reset and forwards
     * input_bundle, 2 and 3 show fixed texts for a deactivated account and an unknown username,
     * and any other number shows a generic error. Each dialog is non-cancelable, so the user must
     * press its single button to close it.
     */
    private void showMessageDialog(int dialog_number, String msg, final Bundle input_bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        switch (dialog_number) {


            //  Normal Dialog
            case 0:
                builder
                        .setTitle("Error")
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
                break;

            //  Verify

            case 1:
                builder
                        .setTitle("OTP Sent")
                        .setMessage("Your email is not verified. So, resetting your password " +
                                "will be 2 step process. Hold on, we will walk you through it" )
                        .setCancelable(false)
                        .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                            // Opens ForgotPasswordActivity with Purpose 102 plus the user_email
                            // prompt and auth_token from the bundle, so case 1 needs a non-null
                            // input_bundle.
                            public void onClick(DialogInterface dialog, int id) {

                                Intent input_intent = new Intent
                                        (getContext(), ForgotPasswordActivity.class);
                                input_intent.putExtra("Purpose", 102);
                                input_intent.putExtras(input_bundle);
                                startActivity(input_intent);
                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
                break;

            //  suspended or in review

            case 2:
                builder
                        .setTitle("Error")
                        .setMessage("Your account is deactivated right now. Contact Support "
                                + "for further information")
                        .setCancelable(false)
                        .setPositiveButton("Contact Support", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
                break;

            // user does not exist

            case 3:
                builder
                        .setTitle("Error")
                        .setMessage("Username does not exist. Please check.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }).setIcon(R.drawable.billfreelogo)
                        .show();

                break;

            //  Normal Dialog (default)
            default:
                builder
                        .setTitle("Error")
                        .setMessage("Cannot process the request. Please try again later.")
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .show();
                break;
        }
    }

    /**
     * Parses the reply as JSON and switches on its integer "response" field. A null reply, text
     * that is not JSON, or a key missing for the chosen case ends in the generic
     * ResponseCannotProcessTryAgain dialog. Codes 46 and 87 open the OTP screen with Purpose 101,
     * 47 opens it with Purpose 102 after a dialog, 53 and 48 show dialogs 3 and 2, 0 does nothing
     * and any other code shows a server error.
     */
    public void handleForgotResponse(Loader<String> loader, String response_str) {
        if (response_str != null) {
            try {
                JSONObject forgotPasswordResponse = new JSONObject(response_str);
                // getBoolean throws JSONException when "error" is absent or not a boolean value,
                // so such a reply goes to the catch below.
                forgotPasswordResponse.getBoolean("error");
                int response_code =
                        forgotPasswordResponse.getInt("response");
                String user_email, auth_token;
                switch (response_code) {
                    case 0:
                        break;

//                    OTP sent to user
                    case 46:
                        // The prompt text, not the bare address, is stored under user_email: the
                        // reply's address is appended after "Enter OTP sent to your email ". The
                        // reply must also carry message and auth_token, or getString throws and
                        // the generic error dialog appears.
                        Bundle input_bundle = new Bundle();
                        forgotPasswordResponse.getString("message");
                        user_email = forgotPasswordResponse.getString("user_email");
                        user_email = "Enter OTP sent to your email " + user_email;
                        auth_token = forgotPasswordResponse.getString("auth_token");

                        input_bundle.putString("user_email", user_email);
                        input_bundle.putString("auth_token", auth_token);
                        Intent input_intent = new Intent(getContext(), ForgotPasswordActivity.class);
                        input_intent.putExtra("Purpose", 101);
                        input_intent.putExtras(input_bundle);
                        startActivity(input_intent);

                        break;

//                    User needs verification before forgot password (email)
                    case 47:

                        // Same keys as code 46, but the prompt starts with "Step 1/2." and the OTP
                        // screen opens only after the user presses Proceed in dialog 1, with
                        // Purpose 102 instead of 101.
                        input_bundle = new Bundle();
                        String new_msg = "Step 1/2. Enter OTP sent to your email "
                                + forgotPasswordResponse.getString("user_email");
                        input_bundle.putString("auth_token",
                                forgotPasswordResponse.getString("auth_token"));
                        input_bundle.putString("user_email", new_msg);
                        showMessageDialog(1, null, input_bundle);
                        break;

//                    OTP sent to the user's mobile number
                    case 87:

                        // The prompt uses the username field, e.g. input 9876543210 gives "Enter
                        // OTP sent to your mobile no.: 9876543210"; only auth_token is taken from
                        // the reply.
                        input_bundle = new Bundle();
                        String mobile_msg = "Enter OTP sent to your mobile no.: " + username;
                        input_bundle.putString("user_email", mobile_msg);
                        input_bundle.putString("auth_token",
                                forgotPasswordResponse.getString("auth_token"));
                        input_intent = new Intent(getContext(), ForgotPasswordActivity.class);
                        input_intent.putExtra("Purpose", 101);
                        input_intent.putExtras(input_bundle);
                        startActivity(input_intent);

                        break;

//                   username does not exist
                    case 53:
                        // getString requires a message key here; without it the JSONException
                        // leads to the generic error dialog instead of dialog 3.
                        String alertmessage = forgotPasswordResponse.getString("message");
                        showMessageDialog(3, alertmessage, null);
                        break;

//                    Account suspended
                    case 48:
                        alertmessage = forgotPasswordResponse.getString("message");
                        showMessageDialog(2, alertmessage, null);
                        break;

                    default:
                        // Only this branch dismisses the progress dialog itself; handleResult also
                        // dismisses it after passing the result on, and both check isShowing
                        // first.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showMessageDialog
                                (0, "Cannot reach servers right now. Try again later. Also try updating app", null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showMessageDialog(0, getString(R.string.ResponseCannotProcessTryAgain), null);
            }
        } else {
            showMessageDialog(0, getString(R.string.ResponseCannotProcessTryAgain), null);
        }
    }

    /**
     * Only id 100 builds a loader; any other id returns null. args must hold "username", which
     * loadInBackground reads.
     */
    @Override
    public Loader<String> onCreateLoader(int id, final Bundle args) {

        if (id == 100) {
            return new AsyncTaskLoader<String>(getContext()) {

                // A null result is cached as "in progress" so cachedResponse is non-null after any
                // finished load and onStartLoading replays instead of posting again. The first
                // delivery of that null shows the generic error; a later replay of "in progress"
                // is not JSON, so it shows the generic error too.
                public void handleResult(String data) {
                    if (data != null) {
                        cachedResponse = data;
                    } else {
                        cachedResponse = "in progress";
                    }

                    // super.deliverResult hands data to the LoaderManager, which forwards it to
                    // onLoadFinished; the progress dialog is dismissed after that hand-off.
                    super.deliverResult(data);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void deliverResult(String data) {
                    // Background results and cached replays both go through handleResult, so the
                    // cache and the dialog are updated the same way.
                    handleResult(data);
                }


                @Override
                public String loadInBackground() {

                    String responseString = null;
                    MyFirebaseInstanceIDService instanceIDService = new MyFirebaseInstanceIDService(getContext());
                    instanceIDService.onTokenRefresh();
                    String username = args.getString("username");
                    HttpURLConnection urlConnection = null;

                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("username", username);
                        URL url = new URL("https://service.example/api/forgot-password");
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setDoOutput(true);
                        urlConnection.setDoInput(true);
                        urlConnection.setRequestMethod("POST");
                        // 60000 ms is 60 s. It bounds only connecting.
                        urlConnection.setConnectTimeout(60000);
                        OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                        out.write(AppUtils.getPostDataString(jsonObject));
                        out.flush();

                        StringBuilder responseOutput = new StringBuilder();
                        // getResponseCode completes the request and waits for the status line
                        // before the body is read.
                        int responseCode = urlConnection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {

                            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            String line = "";
                            while ((line = br.readLine()) != null) {
                                responseOutput.append(line + "\n");
                            }
                            br.close();
                            responseString = responseOutput.toString();
                        }
                    } catch (Exception exception) {
                        return null;

                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }

                    return responseString;
                }

                @Override
                protected void onStartLoading() {
                    super.onStartLoading();
                    if (cachedResponse != null) {
                        handleResult(cachedResponse);
                    } else {
                        forceLoad();
                        progressDialog.setMessage(getString(R.string.dialog_please_wait));
                        progressDialog.show();
                    }
                }

                @Override
                protected void onReset() {
                    super.onReset();
                    // Asks a running post to be cancelled; the result of a cancelled load goes to
                    // onCanceled and is not delivered.
                    cancelLoad();
                }
            };


        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate
                        (R.layout.fragment_enter_user_name_fp, container, false);

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The cast holds because loader 100 is the only loader this fragment creates, and it
        // yields a String.
        handleForgotResponse(loader, (String) data);
        // A reply is handled once: a kept loader would hand it back each time the screen starts
        // again, reopening the OTP screen on Back or the error dialog.
        getLoaderManager().destroyLoader(100);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Runs when the loader is destroyed; clearing the cache makes the next request post to the
        // server rather than replay the old reply.
        cachedResponse = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        usernameField = ((EditText) view.findViewById(R.id.etForgetPassword));

        // Created here, before the proceed button can start loader 100, which shows and dismisses
        // it.
        progressDialog = new ProgressDialog(getContext());

        SpannableString spanS = new SpannableString("Don't have an account? Register");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(getContext(), SignUpActivity.class);
                // NEW_TASK with CLEAR_TASK clears the current task so SignUpActivity becomes its
                // root and Back does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // super sets the link color and an underline; only the underline is turned off
                // again.
                ds.setUnderlineText(false);
            }
        };

        // Offsets 23 to 31 cover "Register": "Don't have an account? " is 23 characters and
        // "Register" is 8 more, so changing the text means changing both spans.
        spanS.setSpan(clickableSpan, 23, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
        spanS.setSpan(boldStyle, 23, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView textView = (TextView) view.findViewById(R.id.tv_signinForgotPassword);
        textView.setText(spanS);
        // LinkMovementMethod is what lets the ClickableSpan receive taps; the transparent
        // highlight hides the tap background.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);

        // also change the go back to "logging in" clickablestring

        spanS = new SpannableString("Go back to logging in");
        clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        // "Go back to " is 11 characters and "logging in" is 10 more, so 11 to 21 covers the link
        // words.
        spanS.setSpan(clickableSpan, 11, 21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        boldStyle = new StyleSpan(Typeface.BOLD);
        spanS.setSpan(boldStyle, 11, 21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView = (TextView) view.findViewById(R.id.tv_loginForgotPassword);
        textView.setText(spanS);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);


        Button proceedButton = (Button) view.findViewById(R.id.bForgotPasswordProceed);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppUtils.hideKeyboard(getActivity());

                ConnectivityManager connectivityManager =
                        (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // Only the active network is checked; if none exists or it is not connected, a
                // toast is shown and nothing is sent.
                Boolean isConnected = connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
                if (isConnected) {
                    username = usernameField.getText()
                            .toString()
                            .trim()
                            .toLowerCase();
                    if (!username.isEmpty()) {
                        if (AppUtils.isValidEmail(username) ||
                                AppUtils.isValidMobileNumber(username, null)) {
                            Bundle args = new Bundle();
                            args.putString("username", username);
                            LoaderManager loaderManager = getLoaderManager();
                            Loader loader = loaderManager.getLoader
                                    (100);
                            // Cleared so onStartLoading posts this username instead of replaying
                            // an earlier reply.
                            cachedResponse = null;
                            // initLoader would reuse an existing loader with its old args, so an
                            // existing loader 100 is restarted to pick up the new username.
                            if (loader == null) {
                                loaderManager.initLoader
                                        (100, args, ForgotPasswordFragment.this);
                            } else {
                                loaderManager.restartLoader
                                        (100, args, ForgotPasswordFragment.this);
                            }

                        } else {
                            usernameField.requestFocus();
                            usernameField.setError("Enter a valid email or mobile number");
                        }
                    } else {
                        // Empty input gets a dialog rather than a field error; unlike the reply
                        // dialogs, this one is cancelable.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder
                                .setTitle("Invalid Input")
                                .setMessage("Enter valid email or mobile number")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                })
                                .setIcon(R.drawable.billfreelogo)
                                .show();
                    }
                } else {
                    Toast.makeText(getContext(), "No internet connectivity", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
