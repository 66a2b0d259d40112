/*
 * Tests the phone and e-mail OTP screens against the backend. Each sent OTP is read with
 * BackendServer.lastOtp, and sends are counted in the backend's log file with otpsSentTo. A wrong
 * OTP is always whichever of 000000 and 111111 differs from the real one. The tries left count
 * down from 2 to 0 before the code expires. Two tests reach the e-mail OTP screen through the
 * sign-up form, and the other two get its token straight from the backend with
 * rohansEmailOtpToken.
 */
package com.velmedex.billfree.app;

import static com.velmedex.billfree.app.AppRobot.*;
import static com.velmedex.billfree.app.SignUpTest.fillSignUp;
import static com.velmedex.billfree.app.SignUpTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

/** The phone OTP (MobileOTPInsertActivity) and e-mail OTP (EmailOtpInsertActivity) screens. */
@RunWith(RobolectricTestRunner.class)
public class OtpTest {

    /**
     * Counts log lines holding " OTP " and " to " followed by the address, so every send to that
     * address is counted. After the sign-up send and one resend to +919822000820 it returns 2.
     */
    static long otpsSentTo(String to) throws Exception {
        return Files.readAllLines(BackendServer.logFile().toPath()).stream().filter(l -> l.contains(" OTP ") && l.contains(" to " + to)).count();
    }

    @Test
    public void aWrongOtpCountsTheTriesLeftAndAResentOtpLogsIn() throws Exception {
        fillSignUp("Meena", "9822000820", "meena.pillai@example.com", "Meena@2017", true);
        MobileOTPInsertActivity otp = open(MobileOTPInsertActivity.class, waitForStart(MobileOTPInsertActivity.class));
        String first = BackendServer.lastOtp("9822000820");
        type(otp, R.id.etOTP, first.equals("000000") ? "111111" : "000000");
        tap(otp, R.id.bOTPSubmit);
        // The first wrong try leaves 2 tries.
        press(waitForDialog("Otp Trials remaining: 2"), DialogInterface.BUTTON_POSITIVE);

        tap(otp, R.id.tvOtpResend);
        // The resend writes a second OTP line for the number, so the count is 2 and lastOtp now
        // returns the new code.
        press(waitForDialog("A new OTP was sent to +919822000820"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, otpsSentTo("+919822000820"));
        type(otp, R.id.etOTP, BackendServer.lastOtp("9822000820"));
        tap(otp, R.id.bOTPSubmit);
        waitForStart(NavMainActivity.class);
        assertTrue(PreferenceStore.getInstance(app()).getAuthToken() != null);
    }

    @Test
    public void aClaimedEmailIsVerifiedByTheEmailOtpAndEndsHome() throws Exception {
        fillSignUp("Nisha", "9822000821", "nisha.rao@example.com", "Nisha@2018", true);
        // The sign-up raises a dialog offering to claim the e-mail, and confirming it continues to
        // the phone OTP screen.
        press(waitForDialog("Claim it"), DialogInterface.BUTTON_POSITIVE);
        MobileOTPInsertActivity phoneOtp = open(MobileOTPInsertActivity.class, waitForStart(MobileOTPInsertActivity.class));
        type(phoneOtp, R.id.etOTP, BackendServer.lastOtp("9822000821"));
        tap(phoneOtp, R.id.bOTPSubmit);
        // After the phone OTP the app asks to verify the claimed e-mail; OK then starts the e-mail
        // OTP screen.
        press(waitForDialog("Now verify nisha.rao@example.com"), DialogInterface.BUTTON_POSITIVE);

        Intent emailIntent = waitForStart(EmailOtpInsertActivity.class);
        EmailOtpInsertActivity emailOtp = open(EmailOtpInsertActivity.class, emailIntent);
        String first = BackendServer.lastOtp("nisha.rao@example.com");
        type(emailOtp, R.id.etOTP, first.equals("000000") ? "111111" : "000000");
        tap(emailOtp, R.id.bOTPSubmit);
        press(waitForDialog("Otp Trials remaining: 2"), DialogInterface.BUTTON_POSITIVE);
        // Each resend adds one OTP line to the first send, so the counts read 2, then 3.
        for (int resend = 1; resend <= 2; resend++) {
            tap(emailOtp, R.id.tvEmailOtpResend);
            press(waitForDialog("A new OTP was sent to your e-mail"), DialogInterface.BUTTON_POSITIVE);
            assertEquals(1 + resend, otpsSentTo("nisha.rao@example.com"));
        }
        type(emailOtp, R.id.etOTP, BackendServer.lastOtp("nisha.rao@example.com"));
        tap(emailOtp, R.id.bOTPSubmit);
        waitForStart(NavMainActivity.class);
        try (Cursor user = app().getContentResolver().query(new DataContract().userUri(PreferenceStore.getInstance(app()).getEmail()),
                new String[]{"_id", "userEmail", "user_email_verified"}, null, null, null)) {
            assertTrue(user.moveToFirst());
            assertEquals("nisha.rao@example.com", user.getString(1));
            // The stored user row marks the e-mail verified with y.
            assertEquals("y", user.getString(2));
        }
    }

    /** Claims rohan.gupta@example.com with this mobile and verifies it: the token of the e-mail OTP step. */
    private static String rohansEmailOtpToken(String phone) throws Exception {
        // The second call passes the phone token of the first together with the OTP just sent to
        // that phone, and only its token is returned.
        String phoneToken = SignUpTest.backendCall("claim-email", "SignupForm[user_fname]", "Tanvi", "SignupForm[user_email]", "rohan.gupta@example.com",
                "SignupForm[password]", "Tanvi@2017", "SignupForm[user_phone]", phone).getString("auth_token");
        return SignUpTest.backendCall("verify-otp", "BfOtp[token]", phoneToken, "BfOtp[otp]", BackendServer.lastOtp(phone)).getString("auth_token");
    }

    @Test
    public void leavingTheEmailOtpScreenWhileAResendRunsShowsOnlyItsReply() throws Exception {
        backend();
        String token = rohansEmailOtpToken("9822000823");
        ActivityController<EmailOtpInsertActivity> screen = Robolectric.buildActivity(EmailOtpInsertActivity.class,
                new Intent(app(), EmailOtpInsertActivity.class).putExtra("auth_token", token)).setup();
        // sent is the count before the click, and end limits the wait to 30 seconds so a request
        // that never arrives cannot hang the test.
        long sent = otpsSentTo("rohan.gupta@example.com"), end = System.currentTimeMillis() + 30000;
        screen.get().findViewById(R.id.tvEmailOtpResend).performClick();
        while (otpsSentTo("rohan.gupta@example.com") == sent && System.currentTimeMillis() < end) {
            Thread.sleep(10);   // until the server has the request; its reply waits on the main looper
        }
        // Leaves the screen and comes back while the resend reply is still queued. No start-over
        // dialog may show, and the resend's own dialog must still arrive afterwards.
        screen.pause().stop().restart().start().resume();
        assertFalse("a start-over dialog while the resend runs", dialogText(ShadowDialog.getLatestDialog()).contains("Start over"));
        waitForDialog("A new OTP was sent to your e-mail");
    }

    @Test
    public void threeWrongEmailOtpsOfferToStartOverOnTheSignUpScreen() throws Exception {
        backend();
        String token = rohansEmailOtpToken("9822000822");
        EmailOtpInsertActivity emailOtp = open(EmailOtpInsertActivity.class, new Intent(app(), EmailOtpInsertActivity.class)
                .putExtra("auth_token", token).putExtra("emailAddress", "rohan.gupta@example.com").putExtra("password", "Tanvi@2017"));
        String wrong = BackendServer.lastOtp("rohan.gupta@example.com").equals("000000") ? "111111" : "000000";
        // Three wrong tries show 2, 1 and 0 tries left. After the third, the expired dialog's OK
        // starts SignUpActivity.
        for (int left = 2; left >= 0; left--) {
            type(emailOtp, R.id.etOTP, wrong);
            tap(emailOtp, R.id.bOTPSubmit);
            press(waitForDialog("Otp Trials remaining: " + left), DialogInterface.BUTTON_POSITIVE);
        }
        press(waitForDialog("Otp expired."), DialogInterface.BUTTON_POSITIVE);
        assertEquals(SignUpActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
