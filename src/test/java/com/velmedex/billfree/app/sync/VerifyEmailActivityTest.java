/*
 * Tests VerifyEmailActivity against the in-process BackendServer. A token is obtained by login or
 * by forgot-password, and BackendServer.lastOtp reads the code the server last issued to that
 * address. The wrong code is made to differ from the real one by typing "111111" when the real
 * code is "000000", and "000000" otherwise. A wrong code on a fresh screen ends at
 * WelcomeActivity, but after an alert is cancelled the same screen still accepts the right code.
 */
package com.velmedex.billfree.app.sync;

import static com.velmedex.billfree.app.AppRobot.*;
import static com.velmedex.billfree.app.SignUpTest.backendCall;
import static com.velmedex.billfree.app.SignUpTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.charts.WelcomeActivity;
import com.velmedex.billfree.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VerifyEmailActivity verifies a signed-in user's e-mail with the OTP sent to it. */
@RunWith(RobolectricTestRunner.class)
public class VerifyEmailActivityTest {

    private static VerifyEmailActivity verify(String token, String otp) {
        // The token is passed in as the extra "auth_token"; the screen is returned so that a test
        // can type into it again.
        VerifyEmailActivity screen = open(VerifyEmailActivity.class, new Intent(app(), VerifyEmailActivity.class).putExtra("auth_token", token));
        type(screen, R.id.etVerifyEmail, otp);
        tap(screen, R.id.bVerifyEmail);
        return screen;
    }

    @Test
    public void theRightOtpVerifiesTheEmailAndAWrongOneRestartsTheApp() throws Exception {
        backend();
        String token = backendCall("login", "LoginForm[username]", "kavya.menon@example.com", "LoginForm[password]", "Kavya@2017").getString("auth_token");
        // resend-otp issues a new code, answered with 43, and lastOtp then reads that new code.
        assertEquals(43, backendCall("resend-otp", "BfOtp[token]", token).getInt("response"));
        String otp = BackendServer.lastOtp("kavya.menon@example.com");

        verify(token, otp.equals("000000") ? "111111" : "000000");
        waitForStart(WelcomeActivity.class);

        VerifyEmailActivity screen = verify(token, otp);
        press(waitForDialog("Your e-mail kavya.menon@example.com is verified."), DialogInterface.BUTTON_POSITIVE);
        // Confirming the success dialog finishes the screen, and the server then reports the
        // e-mail as verified with "y".
        assertTrue(screen.isFinishing());
        assertEquals("y", backendCall("get-user-info", "auth_token", token).getJSONObject("userInfo").getString("user_email_verified"));
    }

    @Test
    public void aNewOtpTypedAfterAWrongOneIsSent() throws Exception {
        backend();
        // forgot-password also returns a token and issues a code, with no login needed.
        String token = backendCall("forgot-password", "username", "vikram.das@example.com").getString("auth_token");
        String otp = BackendServer.lastOtp("vikram.das@example.com");
        VerifyEmailActivity screen = verify(token, otp.equals("000000") ? "111111" : "000000");
        waitForDialog("Wrong OTP").cancel();   // Back closes the alert and leaves the screen open
        // The right code is retyped into the same screen that showed the alert.
        type(screen, R.id.etVerifyEmail, otp);
        tap(screen, R.id.bVerifyEmail);
        waitForDialog("Your e-mail vikram.das@example.com is verified.");
    }
}
