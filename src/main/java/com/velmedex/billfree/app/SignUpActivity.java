package com.velmedex.billfree.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.widget.Toast;

import com.velmedex.billfree.app.firebase.MyFirebaseInstanceIDService;
import com.velmedex.billfree.app.firebase.PreferenceStore;

/**
 * Shows the user sign up activity
 */
public class SignUpActivity extends AppCompatActivity {

    private static String TAG = "ReceiptsApp";
    private boolean exitPressedOnce = false;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Exiting takes two Back presses. The first only shows a toast and arms the flag.
     */
    @Override
    public void onBackPressed() {
        if (exitPressedOnce) {
            super.onBackPressed();
            finish();
        } else {
            exitPressedOnce = true;
            Toast toast = Toast.makeText(this, "Tap again to EXIT", Toast.LENGTH_SHORT);
            toast.show();

            // If back is not pressed again within 2 sec, exitPressedOnce is set back to false
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Disarms the flag 2000 ms after the first press, so a later press starts
                    // over.
                    exitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        //hold the intent extras for the sign up fragment
        Bundle theIntentExtras = null;

        Intent theIntent = getIntent();
        //get the bundle
        if (theIntent != null) theIntentExtras = theIntent.getExtras();

        String tagToken = String.valueOf(PreferenceStore.getInstance(getApplicationContext()).getTagToken());

        if (TextUtils.isEmpty(tagToken)) new MyFirebaseInstanceIDService(getApplicationContext());

        String userEmail = PreferenceStore.getInstance(getApplicationContext()).getEmail();
            String userTagToken = PreferenceStore.getInstance(getApplicationContext()).getTagToken();

            // Sign-up is shown when either the email or the tag token is missing. Otherwise the
            // user goes straight to NavMainActivity.
            if (TextUtils.isEmpty(userEmail) || TextUtils.isEmpty(userTagToken) ) {

            //if the intent contains the provider add the TP sign up fragment, on the first
            //creation only: a recreated activity keeps the fragment it restores
            if (savedInstanceState == null && theIntentExtras != null && theIntentExtras.containsKey("tp_app")) {
                Fragment signupFragment = new SignUpMobileFragment();

                // pass the Intent Extras to the Sign Up Fragment
                signupFragment.setArguments(theIntentExtras);

                // Add the fragment to the SignUpActivity Container
                FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
                fragTransaction.add(R.id.container, signupFragment);
                fragTransaction.commit();
                // Runs the commit at once, so the fragment is attached before onCreate returns.
                getSupportFragmentManager().executePendingTransactions();
            } //intent extras do not contain the provider tag
            else if (savedInstanceState == null) {
                Fragment signupFragment = new SignUpFragment();

                // pass the Intent Extras to the Sign Up Fragment
                signupFragment.setArguments(theIntentExtras);

                // Add the fragment to the SignUpActivity Container
                FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
                fragTransaction.add(R.id.container, signupFragment);
                fragTransaction.commit();
                getSupportFragmentManager().executePendingTransactions();
            }

        } //check if user email present
        else {
            Intent intent = new Intent(this, NavMainActivity.class);
            // NEW_TASK with CLEAR_TASK empties the task, so Back from the main screen does not
            // return here. LAUNCH_ADJACENT only has an effect in split-screen mode.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
            startActivity(intent);
            // 0, 0 turns off the transition animation.
            overridePendingTransition(0, 0);
        }

        // read the action and data of the incoming intent
        final Intent intent = getIntent();
        final String action = intent.getAction();
        final Uri intentData = intent.getData();

    }
}
