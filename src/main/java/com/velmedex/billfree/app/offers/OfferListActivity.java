/*
 * Shows a vertical list of offers for the "card_type" and "type_id" given in the starting intent,
 * titled with its "Category" extra. onCreate sends a request with limit 30 through OfferApiLoader.
 * onOfferResponse turns the reply into list items with OfferListParser and puts them in a new
 * OfferSectionAdapter. With no network, only a retry layout is shown and no request is made.
 */
package com.velmedex.billfree.app.offers;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.offers.adapter.OfferSectionAdapter;
import com.velmedex.billfree.app.utilities.AppUtils;
import com.velmedex.billfree.app.utilities.LoadingDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferListActivity extends AppCompatActivity implements OfferApiLoader.OfferResponseListener{

    RecyclerView offersList;
    private ProgressDialog progressDialog;

    @Override
    public void onOfferResponse(JSONObject responseJsonObject) {
        // Dismissed first, so a parse failure below still closes it.
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        // Holds whatever OfferListParser builds for the reply's "response" code, which is an empty
        // list for codes it does not handle.
        List<OfferListItem> items = null;
        try {
            items = new OfferListParser().parse(responseJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each reply replaces the adapter rather than adding to it.
        OfferSectionAdapter adapter = new OfferSectionAdapter(getBaseContext(), items);
        offersList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setTitle("");

        if (!AppUtils.isNetworkAvailable(getBaseContext())){
            setContentView(R.layout.no_internet_connection);
            Button refresh = (Button) findViewById(R.id.refresh_noInternetConnection);

            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Relaunches a copy of the same intent and finishes this instance, so the
                    // network check in onCreate runs again.
                    Intent refresh = new Intent(getIntent());
                    refresh.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(refresh);
                    finish();
                }
            });
        } else {

            setContentView(R.layout.list_item);

            offersList = (RecyclerView) findViewById(R.id.recycler_view_list);
            offersList.setLayoutManager(new LinearLayoutManager(getBaseContext(), LinearLayoutManager.VERTICAL, false));

            LoadingDialog loadingDialog = new LoadingDialog(this);
            progressDialog = loadingDialog.createProgressDialog("Getting Offers");

            Intent intent = getIntent();

            if (intent != null){
                // The title is the "Category" extra, which is null when the caller gave none.
                setTitle(intent.getStringExtra("Category"));

                String cardType = intent.getStringExtra("card_type");
                // Read as a string extra, so the caller must put "type_id" as a String for it to
                // be found.
                String typeId = intent.getStringExtra("type_id");
                JSONObject requestBody = new JSONObject();
                try {
                    requestBody.put("auth_token", PreferenceStore.getInstance(getBaseContext()).getAuthToken());
                    requestBody.put("type", cardType);
                    requestBody.put("type_id", typeId);
                    // Asks for at most 30 offers per request.
                    requestBody.put("limit", 30);
                    progressDialog.show();
                    OfferApiLoader offerApiLoader = new OfferApiLoader(getBaseContext(), requestBody, this);
                    offerApiLoader.startLoading(getSupportLoaderManager());
                } catch (JSONException e) {
                    e.printStackTrace();
                    System.out.println();
                }
            }


        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //if back button is clicked
        if (item.getItemId() == android.R.id.home) {
            // Up/home finishes the screen; super still receives the item.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
