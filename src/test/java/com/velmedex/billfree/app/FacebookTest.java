/*
 * Drives the Facebook login button on the sign-up and login screens and checks where each path
 * ends. A known account lands on NavMainActivity with its user row and bills stored. An account
 * set through the billfree.facebook.account system property instead reaches SignUpActivity with
 * its name and e-mail as extras, then goes through the country picker, mobile entry and SMS OTP to
 * the home screen. storedUserEmail reads the user whose id PreferenceStore keeps, so it is only
 * called after a login has saved that id.
 */
package com.velmedex.billfree.app;

import static com.velmedex.billfree.app.AppRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Log in and sign up with Facebook (the sign-in stand-in) from the sign-up and login screens. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /**
     * Queries the user row at the id kept in PreferenceStore and returns its second column,
     * userEmail. The assertion fails when no row exists, and try-with-resources closes the cursor
     * either way.
     */
    private static String storedUserEmail() {
        try (Cursor user = app().getContentResolver().query(new DataContract().userUri(PreferenceStore.getInstance(app()).getEmail()),
                new String[]{"_id", "userEmail"}, null, null, null)) {
            assertTrue(user.moveToFirst());
            return user.getString(1);
        }
    }

    @Test
    public void aKnownFacebookAccountGoesHomeFromSignUpAndFromLogin() {
        backend();
        tap(open(SignUpActivity.class), R.id.login_button);
        waitForStart(NavMainActivity.class);
        assertEquals("asha.verma@example.com", storedUserEmail());

        // A second login, this time from LoginActivity, must land on the same account, and the
        // bill table is counted only after it.
        tap(open(LoginActivity.class), R.id.login_button);
        waitForStart(NavMainActivity.class);
        assertEquals("asha.verma@example.com", storedUserEmail());
        try (Cursor bills = app().getContentResolver().query(DataContract.BillContract.contentUri, new String[]{"_id"}, null, null, null)) {
            assertEquals(3, bills.getCount());
        }
    }

    @Test
    public void anUnknownFacebookAccountSignsUpWithAMobileOfThePickedCountry() throws Exception {
        backend();
        // The value is written as email|name and names an account the backend does not know; the
        // finally block clears it so it cannot leak into later tests in the same JVM.
        System.setProperty("billfree.facebook.account", "priya.nair@example.com|Priya Nair");
        try {
            tap(open(LoginActivity.class), R.id.login_button);
            Intent profile = waitForStart(SignUpActivity.class);
            assertEquals("Priya Nair", profile.getStringExtra("firstName"));
            assertEquals("priya.nair@example.com", profile.getStringExtra("emailAddress"));

            // setup().recreate() repeats a configuration change on the screen built from the
            // profile intent, and the next line requires exactly one fragment after it.
            SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, profile).setup().recreate().get();   // rotated
            assertEquals(1, signUp.getSupportFragmentManager().getFragments().size());
            tap(signUp, R.id.tvCountryCode);
            ListView countries = ((AlertDialog) waitForDialog("Select country")).getListView();
            // Clicks each row whose text starts with United Kingdom; the chosen code is then read
            // back from the country field as +44.
            for (int i = 0; i < countries.getCount(); i++) {
                if (countries.getItemAtPosition(i).toString().startsWith("United Kingdom")) {
                    countries.performItemClick(null, i, i);
                }
            }
            assertEquals("+44", ((EditText) signUp.findViewById(R.id.tvCountryCode)).getText().toString());
            type(signUp, R.id.etSignupMobile, "07400 123456");
            tap(signUp, R.id.bSignUpMobileProceed);
            Intent otp = waitForStart(MobileOTPInsertActivity.class);
            // The typed 07400 123456 reaches the OTP screen as 7400123456, without spaces or
            // leading 0, while the OTP is looked up below under +447400123456 with the picked
            // country's prefix.
            assertEquals("7400123456", otp.getStringExtra("phoneNumber"));

            MobileOTPInsertActivity otpScreen = open(MobileOTPInsertActivity.class, otp);
            type(otpScreen, R.id.etOTP, BackendServer.lastOtp("+447400123456"));
            tap(otpScreen, R.id.bOTPSubmit);
            waitForStart(NavMainActivity.class);
            assertEquals("priya.nair@example.com", storedUserEmail());
        } finally {
            System.clearProperty("billfree.facebook.account");
        }
    }
}
