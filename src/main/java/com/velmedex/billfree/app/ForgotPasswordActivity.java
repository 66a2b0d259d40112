package com.velmedex.billfree.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velmedex.billfree.app.sync.VerifyEmailActivity;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Purpose" 100 asks for the user name (ForgotPasswordFragment). 101 and 102 come with an OTP sent
 * under an "auth_token", the prompt in "user_email": 101 takes the OTP and a new password and posts
 * them in loader 101; 102 (step 1/2, the e-mail is not verified) hands the OTP to
 * VerifyEmailActivity.
 */
public class ForgotPasswordActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks {

    EditText otpField, passwordField;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int purpose = getIntent().getIntExtra("Purpose", 100);
        if (purpose == 102) {
            Toast.makeText(this, getIntent().getStringExtra("user_email"), Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, VerifyEmailActivity.class).putExtras(getIntent()));
            finish();
            return;
        }
        if (purpose == 101) {
            setContentView(R.layout.activity_reset_password);
            ((TextView) findViewById(R.id.tvResetPasswordPrompt)).setText(getIntent().getStringExtra("user_email"));
            otpField = (EditText) findViewById(R.id.etResetPasswordOtp);
            passwordField = (EditText) findViewById(R.id.etResetPasswordNew);
            progressDialog = new ProgressDialog(this);
            findViewById(R.id.bResetPassword).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.hideKeyboard(ForgotPasswordActivity.this);
                    // The new password follows the login screen's rule before anything is sent.
                    if (!AppUtils.isValidPassword(passwordField.getText().toString())) {
                        passwordField.requestFocus();
                        passwordField.setError(getString(R.string.invalidPassword));
                        return;
                    }
                    Bundle args = new Bundle();
                    args.putString("auth_token", getIntent().getStringExtra("auth_token"));
                    args.putString("otp", otpField.getText().toString().trim());
                    args.putString("password", passwordField.getText().toString());
                    getSupportLoaderManager().restartLoader(101, args, ForgotPasswordActivity.this);
                }
            });
            return;
        }
        setContentView(R.layout.activity_sign_up);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new ForgotPasswordFragment()).commit();
        }
    }

    @Override
    public Loader<String> onCreateLoader(int id, final Bundle args) {
        return new AsyncTaskLoader<String>(this) {

            // The finished reply: the screen coming back does not post the same OTP again.
            String reply;

            @Override
            protected void onStartLoading() {
                if (reply == null) {
                    forceLoad();
                    progressDialog.setMessage(getString(R.string.dialog_please_wait));
                    progressDialog.show();
                }
            }

            @Override
            public void deliverResult(String data) {
                reply = String.valueOf(data);
                super.deliverResult(data);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public String loadInBackground() {
                HttpURLConnection urlConnection = null;
                try {
                    JSONObject jsonObject = new JSONObject();
                    for (String key : args.keySet()) {
                        jsonObject.put(key, args.getString(key));
                    }
                    urlConnection = (HttpURLConnection) new URL("https://service.example/api/reset-password").openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setConnectTimeout(60000);
                    OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                    out.write(AppUtils.getPostDataString(jsonObject));
                    out.flush();
                    if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    StringBuilder responseOutput = new StringBuilder();
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    for (String line = br.readLine(); line != null; line = br.readLine()) {
                        responseOutput.append(line).append("\n");
                    }
                    br.close();
                    return responseOutput.toString();
                } catch (Exception exception) {
                    return null;
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        };
    }

    /** 49: the password is changed, the user logs in with it; 50: a wrong OTP, the user tries again. */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        String message = getString(R.string.ResponseCannotProcessTryAgain);
        if (data != null) {
            try {
                JSONObject resetResponse = new JSONObject((String) data);
                resetResponse.getBoolean("error");
                switch (resetResponse.getInt("response")) {
                    case 0:
                        return;
                    case 49:
                        new AlertDialog.Builder(this)
                                .setTitle("Password Changed")
                                .setMessage(resetResponse.getString("message"))
                                .setCancelable(false)
                                .setPositiveButton("Log in", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(ForgotPasswordActivity.this, LoginActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    }
                                })
                                .setIcon(R.drawable.billfreelogo)
                                .show();
                        return;
                    case 50:
                        message = resetResponse.getString("message");
                        break;
                    default:
                        message = "Cannot reach servers right now. Try again later. Also try updating app";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .setIcon(R.drawable.billfreelogo)
                .show();
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }
}
