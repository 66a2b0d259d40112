package com.velmedex.billfree.app.geo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.velmedex.billfree.app.R;

/**
 * Shows the store that StoreListAdapter sends: name, offer, address with its position, distance.
 */
public class ParticularStorePreviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_store_offer_listing);
        Intent intent = getIntent();
        getSupportActionBar().setTitle(intent.getStringExtra("storeName"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.StoreList_tvMerchantId)).setText(intent.getStringExtra("storeName"));
        ((TextView) findViewById(R.id.StoreList_tvOfferTitle)).setText(intent.getStringExtra("storeOffer"));
        ((TextView) findViewById(R.id.StoreList_distance)).setText(intent.getStringExtra("storeDistance"));
        ((TextView) findViewById(R.id.StoreList_tvStoreAddress)).setText(intent.getStringExtra("storeAddress") + "\n"
                + intent.getDoubleExtra("latitude", 0) + ", " + intent.getDoubleExtra("longitude", 0));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
