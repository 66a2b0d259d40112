/*
 * Logs in through LoginActivity with an e-mail, a mobile number and bad inputs, checking what each
 * reply stores or shows. A good login must leave the account's bills and user row in the content
 * provider, keyed by the id PreferenceStore returns from getEmail. A mobile that is not verified
 * must pass the OTP screen before the home screen. Replies for unknown, wrong-password and blocked
 * accounts, and the local check on the user name, are each matched by their dialog or field error.
 */
package com.velmedex.billfree.app;

import static com.velmedex.billfree.app.AppRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.velmedex.billfree.app.SignUpTest.press;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginByEmailStoresTheAccountsBillsAndUser() {
        signIn("ravi.kumar@example.com", "Ravi@2017");
        // getEmail holds the id that keys the bill and user rows, not necessarily an address: the
        // OTP test below expects 803 there.
        String userId = PreferenceStore.getInstance(app()).getEmail();
        try (Cursor bills = app().getContentResolver().query(DataContract.BillContract.contentUri,
                new String[]{"_id", "userId"}, null, null, null);
             Cursor user = app().getContentResolver().query(new DataContract().userUri(userId),
                     new String[]{"_id", "userEmail"}, null, null, null)) {
            assertTrue(bills.getCount() > 0);
            bills.moveToFirst();
            // The first bill row must belong to that same id.
            assertEquals(userId, bills.getString(1));
            assertTrue(user.moveToFirst());
            assertEquals("ravi.kumar@example.com", user.getString(1));
        }
    }

    @Test
    public void anUnverifiedMobileLogsInByItsNumberThroughTheOtpScreen() throws Exception {
        // The number is typed with a space. The OTP screen gets it as typed, while the OTP is
        // looked up under the digits alone.
        logIn("98220 00803", "Vikram@2017");
        press(waitForDialog("Please verify your mobile number"), DialogInterface.BUTTON_POSITIVE);
        Intent verify = waitForStart(MobileOTPInsertActivity.class);
        assertEquals("98220 00803", verify.getStringExtra("emailAddress"));
        MobileOTPInsertActivity otp = open(MobileOTPInsertActivity.class, verify);
        type(otp, R.id.etOTP, BackendServer.lastOtp("9822000803"));
        tap(otp, R.id.bOTPSubmit);
        waitForStart(NavMainActivity.class);
        assertEquals("803", PreferenceStore.getInstance(app()).getEmail());
    }

    @Test
    public void theReplyCodesAndLocalChecksShowTheirDialogs() {
        // Capitals and the trailing space are dropped: the dialog names the address trimmed and in
        // lower case, and its OK starts SignUpActivity.
        logIn("Nobody@Example.com ", "Nobody@2017");
        press(waitForDialog("No account is registered with nobody@example.com"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(SignUpActivity.class.getName(), nextStarted().getComponent().getClassName());

        LoginActivity login = logIn("ravi.kumar@example.com", "Ravi@2018");
        press(waitForDialog("Wrong password for ravi.kumar@example.com"), DialogInterface.BUTTON_POSITIVE);
        // A wrong password empties the password field.
        assertEquals("", ((EditText) login.findViewById(R.id.loginPassword)).getText().toString());

        logIn("sunil.jain@example.com", "Sunil@2017");
        waitForDialog("This account is blocked");

        // A user name that is neither an e-mail nor a mobile number fails on the screen, with
        // Invalid Username set as the field's error.
        login = logIn("ravi.kumar", "Ravi@2017");
        assertEquals("Invalid Username", ((EditText) login.findViewById(R.id.loginUserName)).getError().toString());
        logIn("9876543210", "Ravi");
        waitForDialog("wrong credentials");
        // None of the logins in this test leaves an auth token stored.
        assertNull(PreferenceStore.getInstance(app()).getAuthToken());
    }
}
