/*
 * Shows one settings screen chosen by the integer "option" extra: 0, or no extra, gives the user
 * profile settings, 1 gives data usage and 2 gives help. The fragment is added only on first
 * creation, because on recreation the framework's fragment manager restores the one already shown.
 */
package com.velmedex.billfree.app;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.velmedex.billfree.app.settings.SettingUserProfileFragment;

public class PreferenceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        Intent intent = getIntent();
        int option = intent.getIntExtra("option", 0);

        if (savedInstanceState == null) {

            FragmentTransaction ft = getFragmentManager().beginTransaction();

            // An option value other than 0, 1 or 2 matches no case, so the committed transaction
            // is empty and the container stays blank.
            switch (option){
                case 0:
                    ft.replace(R.id.container, new SettingUserProfileFragment());
                    break;
                case 1:
                    ft.replace(R.id.container, new SettingDataUsageFragment());
                    break;
                case 2:
                    ft.replace(R.id.container, new HelpSettingsFragment());
                    break;
            }

            ft.commit();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            // Up acts as back, and onBackPressed finishes this activity when there is nothing else
            // to pop.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }
}
