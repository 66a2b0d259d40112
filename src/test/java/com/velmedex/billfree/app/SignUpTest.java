/*
 * Drives the sign-up form of SignUpActivity and the phone OTP after it, and shares steps with
 * other tests. fillSignUp fills and submits the form, press clicks a dialog button and runs the
 * main looper, and backendCall posts form fields to the backend over HTTP. The main test signs up,
 * verifies the phone, has a second account share a bill to the new number, then logs in again to
 * see it. Other tests cover replies for existing accounts, local checks on mobile, e-mail and
 * terms, and the account picker that fills an empty e-mail field.
 */
package com.velmedex.billfree.app;

import static com.velmedex.billfree.app.AppRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.backend.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/** Sign-up with e-mail (SignUpFragment) and the phone OTP that follows it. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /** Fills the sign-up form as a user would and taps Sign up. */
    static SignUpActivity fillSignUp(String name, String mobile, String email, String password, boolean terms) {
        // Each call starts with backend() and a fresh SignUpActivity; the returned screen lets
        // callers read its field errors.
        backend();
        SignUpActivity signUp = open(SignUpActivity.class);
        type(signUp, R.id.tvNewName, name);
        type(signUp, R.id.tvNewMobileNumber, mobile);
        type(signUp, R.id.tvNewEmailAddress, email);
        type(signUp, R.id.tvNewPassword, password);
        // With terms left unchecked, the tap on Sign up shows a toast instead, as a test below
        // checks.
        if (terms) {
            tap(signUp, R.id.cbTnC);
        }
        tap(signUp, R.id.bSignup);
        return signUp;
    }

    /**
     * The dialog must be a support AlertDialog or the cast fails. Idling the main looper lets the
     * click's posted work, such as starting an activity, finish before the caller checks it.
     */
    public static void press(DialogInterface dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A call to the backend stand-in as another device would make it: form fields, JSON reply. */
    public static JSONObject backendCall(String call, String... fields) throws Exception {
        // The call name is appended to the api path. Because setDoOutput is set and a body is
        // written, HttpURLConnection sends a POST.
        HttpURLConnection c = (HttpURLConnection) new URL("https://service.example/api/" + call).openConnection();
        c.setDoOutput(true);
        StringBuilder form = new StringBuilder();
        // fields alternate name and value, so their count must be even. Each part is URL-encoded
        // in UTF-8 and joined with &: (a, 1, b, x y) gives a=1&b=x+y.
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        try (OutputStreamWriter out = new OutputStreamWriter(c.getOutputStream(), "UTF-8")) {
            out.write(form.toString());
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole reply body at once, which is parsed
            // as one JSON object.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    @Test
    public void signUpVerifyPhoneThenLogInSeesTheAccountsBills() throws Exception {
        // The mobile is typed with +91 and spaces and the e-mail in mixed case. The OTP screen
        // receives the ten digits and the lower-case e-mail.
        fillSignUp("Tara", "+91 98220 00810", "Tara.Iyer@Example.com", "Tara@2017", true);
        Intent otp = waitForStart(MobileOTPInsertActivity.class);
        assertEquals("9822000810", otp.getStringExtra("phoneNumber"));
        assertEquals("tara.iyer@example.com", otp.getStringExtra("emailAddress"));

        MobileOTPInsertActivity otpScreen = open(MobileOTPInsertActivity.class, otp);
        type(otpScreen, R.id.etOTP, BackendServer.lastOtp("9822000810"));
        tap(otpScreen, R.id.bOTPSubmit);
        waitForStart(NavMainActivity.class);
        String userId = PreferenceStore.getInstance(app()).getEmail();
        try (Cursor user = app().getContentResolver().query(new DataContract().userUri(userId),
                new String[]{"_id", "userEmail", "phone"}, null, null, null)) {
            assertTrue(user.moveToFirst());
            assertEquals("tara.iyer@example.com", user.getString(1));
            assertEquals("9822000810", user.getString(2));
        }
        // Merchant rows must be stored after this first login too.
        try (Cursor merchants = app().getContentResolver().query(DataContract.MerchantContract.contentUri, new String[]{"_id"}, null, null, null)) {
            assertTrue(merchants.getCount() > 0);
        }

        // Anil shares a bill with the new account's number; its owner then logs in on the app.
        String anil = backendCall("login", "LoginForm[username]", "anil.shah@example.com", "LoginForm[password]", "Anil@2017").getString("auth_token");
        // The share must get response 91 from the backend; the value is only compared.
        assertEquals(91, backendCall("share-bill", "auth_token", anil, "bill_id", "1801", "user_phone", "9822000810").getInt("response"));
        // After a fresh login the shared bill is this account's only bill, and the user id kept
        // from the sign-up is unchanged.
        signIn("tara.iyer@example.com", "Tara@2017");
        assertEquals(userId, PreferenceStore.getInstance(app()).getEmail());
        try (Cursor bills = app().getContentResolver().query(DataContract.BillContract.contentUri,
                new String[]{"_id", "userId", "billDescription", "billAmount"}, null, null, null)) {
            assertEquals(1, bills.getCount());
            bills.moveToFirst();
            assertEquals(userId, bills.getString(1));
            assertEquals("Dinner with friends", bills.getString(2));
        }
    }

    @Test
    public void anAccountThatExistsIsOfferedTheLogin() {
        fillSignUp("Ravi", "9822000811", "ravi.kumar@example.com", "Ravi@2017", true);
        // A registered e-mail is offered the login, and OK starts LoginActivity; a registered
        // mobile gets its own dialog below.
        press(waitForDialog("already registered"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        fillSignUp("Someone", "9876543210", "someone.new@example.com", "Some@2017", true);
        waitForDialog("The mobile number 9876543210 is already registered");
    }

    @Test
    public void aBadMobileOrEmailOrNoTermsShowsItsErrorAndSendsNothing() {
        // Nine digits fail the mobile check.
        SignUpActivity signUp = fillSignUp("Tara", "98220 0081", "tara@example.com", "Tara@2017", true);
        assertNotNull(((EditText) signUp.findViewById(R.id.tvNewMobileNumber)).getError());
        signUp = fillSignUp("Tara", "9822000812", "tara@example", "Tara@2017", true);
        assertEquals(signUp.getString(R.string.invalidEmail), ((EditText) signUp.findViewById(R.id.tvNewEmailAddress)).getError().toString());
        fillSignUp("Tara", "9822000812", "tara@example.com", "Tara@2017", false);
        assertEquals("You cannot proceed without accepting Terms and Conditions", ShadowToast.getTextOfLatestToast());
        // None of the refused submits started an activity.
        assertNull(nextStarted());
    }

    @Test
    public void theEmptyEmailFieldOpensTheAccountPickerAndTakesItsPick() {
        SignUpActivity signUp = open(SignUpActivity.class);
        EditText email = (EditText) signUp.findViewById(R.id.tvNewEmailAddress);
        // Focusing the empty e-mail field starts the account picker for a result, and the
        // authAccount extra of its reply becomes the field's text.
        email.requestFocus();
        Intent picker = shadowOf(signUp).getNextStartedActivityForResult().intent;
        assertNotNull(picker);
        shadowOf(signUp).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("authAccount", "tara.iyer@gmail.com"));
        assertEquals("tara.iyer@gmail.com", email.getText().toString());
    }
}
