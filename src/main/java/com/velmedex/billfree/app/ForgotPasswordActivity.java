package com.velmedex.billfree.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.velmedex.billfree.app.sync.VerifyEmailActivity;

/**
 * "Purpose" 100 asks for the user name (ForgotPasswordFragment). 101 and 102 come with an OTP sent
 * under an "auth_token": the prompt in "user_email" is shown and VerifyEmailActivity verifies it.
 */
public class ForgotPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("Purpose", 100) != 100) {
            Toast.makeText(this, getIntent().getStringExtra("user_email"), Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, VerifyEmailActivity.class).putExtras(getIntent()));
            finish();
            return;
        }
        setContentView(R.layout.activity_sign_up);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new ForgotPasswordFragment()).commit();
        }
    }
}
