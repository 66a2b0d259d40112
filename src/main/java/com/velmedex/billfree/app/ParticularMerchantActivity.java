/*
 * Hosts one ParticularMerchantFragment and passes it the "selectionArg1" and "selectionArg2"
 * string extras of the launching intent as fragment arguments under the same keys. A transaction
 * that runs at once puts the fragment in the container, and the action bar's up arrow closes the
 * activity.
 */
package com.velmedex.billfree.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class ParticularMerchantActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_particular_merchant);

        // The up arrow shown here is handled in onOptionsItemSelected, which finishes the activity
        // instead of going to a parent.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        String billType;
        String merchantName;

        Intent intent = getIntent();

        // Both extras must be present. If either is missing, both arguments go through as null, so
        // the fragment never gets a bill type without its merchant or the reverse.
        if(intent.hasExtra("selectionArg1") && intent.hasExtra("selectionArg2")){
            billType = intent.getExtras().getString("selectionArg1");
            merchantName = intent.getExtras().getString("selectionArg2");
        } else {
            billType = null;
            merchantName = null;
        }
        ParticularMerchantFragment fragment = new ParticularMerchantFragment();

        Bundle arguments = new Bundle();
        arguments.putString("selectionArg1", billType);
        arguments.putString("selectionArg2", merchantName);
        fragment.setArguments(arguments);

        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        ft.replace(R.id.particularMerchantContainer, fragment);
        ft.commit();
        // Runs the committed replace now instead of on a later pass of the main thread, so the
        // fragment is attached before onCreate returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Finishing goes back to the activity below; the call still falls through to the
        // superclass.
        if(id == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
