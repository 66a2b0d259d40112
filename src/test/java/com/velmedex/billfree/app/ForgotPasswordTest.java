package com.velmedex.billfree.app;

import static com.velmedex.billfree.app.AppRobot.*;
import static com.velmedex.billfree.app.SignUpTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.velmedex.billfree.app.sync.VerifyEmailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Forgot password: LoginFragment's link, ForgotPasswordFragment and the step after it. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    private static void tapLink(Activity screen, int id) {
        TextView text = (TextView) screen.findViewById(id);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
    }

    private static ForgotPasswordActivity ask(ForgotPasswordActivity screen, String user) {
        type(screen, R.id.etForgetPassword, user);
        tap(screen, R.id.bForgotPasswordProceed);
        return screen;
    }

    @Test
    public void theLoginLinkAsksTheUserNameAndTheEmailOtpGoesToVerification() {
        backend();
        tapLink(open(LoginActivity.class), R.id.loginForgotPassword_tv);
        Intent forgot = nextStarted();
        assertEquals(100, forgot.getIntExtra("Purpose", 0));

        ask(open(ForgotPasswordActivity.class, forgot), " Anil.Shah@example.com");
        Intent otp = waitForStart(ForgotPasswordActivity.class);
        assertEquals(101, otp.getIntExtra("Purpose", 0));
        assertEquals("Enter OTP sent to your email anil.shah@example.com", otp.getStringExtra("user_email"));
        open(ForgotPasswordActivity.class, otp);
        Intent verify = nextStarted();
        assertEquals(VerifyEmailActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals(otp.getStringExtra("auth_token"), verify.getStringExtra("auth_token"));
    }

    @Test
    public void theOtherRepliesLeadToTheirStepOrDialog() {
        backend();
        ForgotPasswordActivity screen = open(ForgotPasswordActivity.class);
        ask(screen, "9822000801");
        Intent sms = waitForStart(ForgotPasswordActivity.class);
        assertEquals("Enter OTP sent to your mobile no.: 9822000801", sms.getStringExtra("user_email"));

        ask(screen, "rohan.gupta@example.com");
        press(waitForDialog("Your email is not verified"), DialogInterface.BUTTON_POSITIVE);
        Intent twoSteps = nextStarted();
        assertEquals(102, twoSteps.getIntExtra("Purpose", 0));
        assertEquals("Step 1/2. Enter OTP sent to your email rohan.gupta@example.com", twoSteps.getStringExtra("user_email"));

        ask(screen, "nobody@example.com");
        press(waitForDialog("Username does not exist"), DialogInterface.BUTTON_POSITIVE);
        ask(screen, "sunil.jain@example.com");
        press(waitForDialog("Your account is deactivated"), DialogInterface.BUTTON_POSITIVE);
        ask(screen, "sunil");
        assertNotNull(((EditText) screen.findViewById(R.id.etForgetPassword)).getError());
    }
}
