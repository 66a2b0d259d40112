/*
 * Exercises the forgot-password flow: the link on the login screen, the request screen that takes
 * a mobile number or e-mail, and the reset screen that takes the OTP and a new password. OTPs are
 * read back with BackendServer.lastOtp, and a wrong OTP is made by choosing whichever of 000000
 * and 111111 differs from the real one. Each server reply is checked by the dialog it raises. A
 * new password is proven by logging in with it after the old one is refused. ask is the shared
 * request step of all three tests.
 */
package com.velmedex.billfree.app;

import static com.velmedex.billfree.app.AppRobot.*;
import static com.velmedex.billfree.app.SignUpTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.velmedex.billfree.app.sync.VerifyEmailActivity;
import com.velmedex.billfree.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Forgot password: LoginFragment's link, ForgotPasswordFragment and the reset screens after it. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    /**
     * Fires the first ClickableSpan in the TextView's text directly, since the link is a span
     * inside the text rather than a view of its own. The text must be Spanned and hold at least
     * one span.
     */
    private static void tapLink(Activity screen, int id) {
        TextView text = (TextView) screen.findViewById(id);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
    }

    /**
     * Types the user into the request field and taps Proceed, returning the same screen so a
     * caller can ask again on it.
     */
    private static ForgotPasswordActivity ask(ForgotPasswordActivity screen, String user) {
        type(screen, R.id.etForgetPassword, user);
        tap(screen, R.id.bForgotPasswordProceed);
        return screen;
    }

    @Test
    public void aMobileAccountSetsANewPasswordWithTheSmsOtp() throws Exception {
        backend();
        tapLink(open(LoginActivity.class), R.id.loginForgotPassword_tv);
        Intent forgot = nextStarted();
        // The login link must start the screen with Purpose 100; the value is only compared.
        assertEquals(100, forgot.getIntExtra("Purpose", 0));
        ask(open(ForgotPasswordActivity.class, forgot), "9822001501");
        // The request starts a second ForgotPasswordActivity for the reset step, opened here from
        // that started intent.
        ForgotPasswordActivity reset = open(ForgotPasswordActivity.class, waitForStart(ForgotPasswordActivity.class));
        assertTrue(shows(reset, "Enter OTP sent to your mobile no.: 9822001501"));
        String otp = BackendServer.lastOtp("9822001501");
        type(reset, R.id.etResetPasswordOtp, otp);
        type(reset, R.id.etResetPasswordNew, "Lata");   // refused on the screen, nothing is sent
        tap(reset, R.id.bResetPassword);
        // The field error is the only sign of the refusal, and the same OTP is still used
        // successfully further down.
        assertNotNull(((EditText) reset.findViewById(R.id.etResetPasswordNew)).getError());
        // Whichever of 000000 and 111111 is not the real OTP is typed, so this try is always
        // wrong.
        type(reset, R.id.etResetPasswordOtp, otp.equals("000000") ? "111111" : "000000");
        type(reset, R.id.etResetPasswordNew, "Lata@2026");
        tap(reset, R.id.bResetPassword);
        press(waitForDialog("Wrong OTP"), DialogInterface.BUTTON_POSITIVE);
        // After the wrong OTP, the old password is checked directly against the server, and the
        // test expects response 6.
        assertEquals(6, serverCall("login", "LoginForm[username]", "9822001501", "LoginForm[password]", "Lata@2017").getInt("response"));
        // The real OTP is typed again, and the new password stays in its field from the wrong try.
        type(reset, R.id.etResetPasswordOtp, otp);
        tap(reset, R.id.bResetPassword);
        press(waitForDialog("Your password is changed"), DialogInterface.BUTTON_POSITIVE);
        // The success dialog leads to LoginActivity, where the old password must now fail before
        // signIn succeeds with the new one.
        LoginActivity login = open(LoginActivity.class, waitForStart(LoginActivity.class));
        type(login, R.id.loginUserName, "9822001501");
        type(login, R.id.loginPassword, "Lata@2017");
        tap(login, R.id.buttonLogin);
        waitForDialog("Wrong password");
        signIn("9822001501", "Lata@2026");
    }

    @Test
    public void anUnverifiedEmailIsVerifiedFirstThenTheEmailOtpSetsTheNewPassword() throws Exception {
        backend();
        // This e-mail is not verified yet, so the request ends in a dialog whose OK starts the
        // two-step flow. screen is kept so the request can be made again after verification.
        ForgotPasswordActivity screen = ask(open(ForgotPasswordActivity.class), "mohan.das@example.com");
        press(waitForDialog("Your email is not verified"), DialogInterface.BUTTON_POSITIVE);
        // The started intent carries the step 1/2 prompt in user_email. Opening it starts
        // VerifyEmailActivity, which is then opened from its own intent.
        Intent twoSteps = nextStarted();
        assertEquals("Step 1/2. Enter OTP sent to your email mohan.das@example.com", twoSteps.getStringExtra("user_email"));
        open(ForgotPasswordActivity.class, twoSteps);
        VerifyEmailActivity verify = open(VerifyEmailActivity.class, waitForStart(VerifyEmailActivity.class));
        type(verify, R.id.etVerifyEmail, BackendServer.lastOtp("mohan.das@example.com"));
        tap(verify, R.id.bVerifyEmail);
        press(waitForDialog("is verified"), DialogInterface.BUTTON_POSITIVE);
        // Confirming the verified dialog finishes the verify screen, returning to the request
        // screen kept above.
        assertTrue(verify.isFinishing());

        // The same request screen asks again, and now the reset screen starts directly with the
        // one-step prompt.
        ask(screen, "mohan.das@example.com");
        Intent otp = waitForStart(ForgotPasswordActivity.class);
        assertEquals("Enter OTP sent to your email mohan.das@example.com", otp.getStringExtra("user_email"));
        ForgotPasswordActivity reset = open(ForgotPasswordActivity.class, otp);
        type(reset, R.id.etResetPasswordOtp, BackendServer.lastOtp("mohan.das@example.com"));
        type(reset, R.id.etResetPasswordNew, "Mohan@2026");
        tap(reset, R.id.bResetPassword);
        press(waitForDialog("Your password is changed"), DialogInterface.BUTTON_POSITIVE);
        signIn("mohan.das@example.com", "Mohan@2026");
    }

    @Test
    public void theOtherRepliesShowTheirDialogs() {
        backend();
        ForgotPasswordActivity screen = open(ForgotPasswordActivity.class);
        ask(screen, "nobody@example.com");
        press(waitForDialog("Username does not exist"), DialogInterface.BUTTON_POSITIVE);
        ask(screen, "sunil.jain@example.com");
        press(waitForDialog("Your account is deactivated"), DialogInterface.BUTTON_POSITIVE);
        // A bare word that is neither a mobile number nor an e-mail gets a field error instead of
        // a dialog.
        ask(screen, "sunil");
        assertNotNull(((EditText) screen.findViewById(R.id.etForgetPassword)).getError());
    }
}
