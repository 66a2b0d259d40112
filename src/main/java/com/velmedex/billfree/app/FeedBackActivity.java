package com.velmedex.billfree.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts FeedbackBillPreviewFragment for the bill whose local id comes in the long extra "iddd".
 */
public class FeedBackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong("iddd", getIntent().getLongExtra("iddd", 0));
            Fragment feedbackFragment = new FeedbackBillPreviewFragment();
            feedbackFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, feedbackFragment).commit();
        }
    }
}
