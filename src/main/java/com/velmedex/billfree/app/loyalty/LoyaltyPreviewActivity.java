/*
 * Shows one loyalty merchant's details from the extras sent by LoyaltyCardAdapter: the ID as the
 * action-bar title, the balance as text, and a partner-store line chosen by comparing the ID with
 * two hard-coded names. The up button closes the activity.
 */
package com.velmedex.billfree.app.loyalty;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import com.velmedex.billfree.app.R;

import java.util.ArrayList;

public class LoyaltyPreviewActivity extends AppCompatActivity {

    private TextView storeListingText;
    private TextView pointsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty_preview);

        // getSupportActionBar is used without a null check, so the activity's theme must provide
        // an action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        pointsText = (TextView)findViewById(R.id.loyaltyPreview_points);
        storeListingText = (TextView)findViewById(R.id.loyaltyPreview_storeListing);

        Intent i = getIntent();

        getSupportActionBar().setTitle(i.getStringExtra("merchant"));
        // Both extras are read as strings; a missing "balance" extra gives null, which shows empty
        // text.
        pointsText.setText(i.getStringExtra("balance"));

        // Generate drawable icons from text
        com.amulyakhare.textdrawable.util.ColorGenerator generator = com.amulyakhare.textdrawable.util.ColorGenerator.MATERIAL;
        int color = generator.getRandomColor();
        // charAt(0) needs a non-empty "merchant" extra; a missing or empty one throws here.
        com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().width(80).height(80).endConfig().buildRound(String.valueOf(i.getStringExtra("merchant").charAt(0)), color);

        ArrayList<String> storeListing = new ArrayList<>();

        // TextUtils.equals accepts null, so a missing or unknown merchant leaves the store-listing
        // text as the layout sets it.
        if(TextUtils.equals(i.getStringExtra("merchant"), "Payback")) {
            storeListingText.setText("Big Bazar, Pantaloons, MakeMyTrip, Amazon");
        } else if (TextUtils.equals(i.getStringExtra("merchant"), "Tata Cards")) {
            storeListingText.setText("Titan Eye, Fastrack, Tanishq");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Up finishes this activity, returning to whatever started it; super still runs afterwards
        // for every item.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

}
