/*
 * Shows one offer fetched from the offer API by the int extra "iddd", then uses the store id from
 * that reply to request up to five more offers from the same store for a horizontal list. Both
 * requests go through OfferApiLoader and come back to onOfferResponse, which tells them apart by
 * the "response" code: 59 fills the detail views and 57 fills the list. The 59 branch also wires
 * the view-all button to OfferListActivity, records a request-table row and starts
 * InstantSyncService with that row. The affiliate link stays empty until the 59 reply arrives, so
 * the get-offer button does nothing before then. With no network, only a retry layout is shown and
 * no request is made.
 */
package com.velmedex.billfree.app.offers;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.offers.adapter.OfferSectionAdapter;
import com.velmedex.billfree.app.sync.InstantSyncService;
import com.velmedex.billfree.app.utilities.AppConstants;
import com.velmedex.billfree.app.utilities.AppUtils;
import com.velmedex.billfree.app.utilities.LoadingDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndividualOfferActivity extends AppCompatActivity implements OfferApiLoader.OfferResponseListener {


    /**
     * Created in onCreate only on the connected path; onOfferResponse dismisses it for either
     * reply.
     */
    private ProgressDialog progressDialog;
    private TextView storeNameView, descriptionView, saveView, offerCodeView, expDateView, detailsView;
    private ImageView logoView;
    /**
     * Server id of the shown offer, read from the "iddd" extra and reused in the request-table row
     * and the sync intent.
     */
    private int offerId;
    /**
     * Empty until a 59 reply sets it from "aff_link"; the get-offer click handler opens it only
     * when it is non-empty.
     */
    private String affiliateLink = "";
    Button getOfferButton;
    Button viewAllButton;
    private RecyclerView moreOffersList;


    @Override
    public void onOfferResponse(JSONObject responseJsonObject) {
        // Dismissed before any parsing, so a JSONException below still leaves the dialog closed.
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        try {
            // getInt throws when "response" is missing, which lands in the outer catch; codes
            // other than 57 and 59 fall through without touching the views.
            switch (responseJsonObject.getInt("response")){
                case 57:
                    List<OfferListItem> items = new ArrayList<>();
                    JSONArray offers = responseJsonObject.getJSONArray("offers");
                    // Caps the list at five entries: an array of 8 offers gives 5 items, an array
                    // of 3 gives 3.
                    for (int i=0; i<Math.min(5, offers.length()); i++) {
                        JSONObject offer = offers.getJSONObject(i);
                        OfferItem offerItem = new OfferItem();
                        offerItem.setTitle(offer.getString("store_name"));
                        offerItem.setSubtitle(offer.getString("title"));
                        offerItem.setCategory("Free");
                        offerItem.setPrice(offer.getString("discount"));
                        // The same view type 10 goes on the OfferItem and, through the constructor
                        // below, on its OfferListItem.
                        offerItem.setViewType(10);
                        offerItem.setOfferId(offer.getInt("id"));
                        OfferListItem item = new OfferListItem(offerItem, 10);
                        item.setOfferId(offer.getInt("id"));
                        items.add(item);
                    }

                    // A new adapter replaces any earlier one on each 57 reply, so the list shows
                    // only the latest batch.
                    OfferSectionAdapter adapter = new OfferSectionAdapter(getBaseContext(), items);
                    moreOffersList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    break;
                case 59:
                    JSONObject offer = responseJsonObject.getJSONObject("offer");
                    // The logo is optional in the reply. Every other field below is read with
                    // getString or getInt, which throw when the key is missing. A missing key ends
                    // this branch at that point: views filled so far keep their text, and the
                    // later steps (view-all button, list request, stats row) are skipped.
                    if (offer.has("store_logo")) {
                        Glide.with(getBaseContext())
                                .load(offer.getString("store_logo"))
                                .asBitmap()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(logoView);
                    }
                    storeNameView.setText(offer.getString("store_name"));
                    getSupportActionBar().setTitle(offer.getString("store_name"));
                    descriptionView.setText(offer.getString("title"));
                    saveView.setText("Free");
                    expDateView.setText("Valid till: " + AppUtils.formatUnixDate(offer.getString("validity_unix")));
                    String couponCode = offer.getString("coupon");
                    // An empty coupon leaves the code view with its layout text.
                    if (!TextUtils.isEmpty(couponCode)){
                        offerCodeView.setText(couponCode);
                    }
                    detailsView.setText(offer.getString("description"));
                    affiliateLink = offer.getString("aff_link");
                    // Captured as final so both the click listener and the follow-up request can
                    // use it.
                    final int storeId = offer.getInt("store_id");
                    // Opens OfferListActivity with the extras it reads: "card_type", "type_id" as
                    // a string, and "Category", which that screen uses as its title.
                    viewAllButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getBaseContext(), OfferListActivity.class);
                            intent.putExtra("card_type", "merchant");
                            intent.putExtra("type_id", String.valueOf(storeId));
                            try {
                                intent.putExtra("Category", offer.getString("store_name"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            startActivity(intent);
                        }
                    });

                    // Follow-up request for other offers of this store, limited to 5; its reply
                    // comes back to this method and is handled by the 57 branch.
                    JSONObject requestBody = new JSONObject();
                    try {
                        requestBody.put("auth_token", PreferenceStore.getInstance(getBaseContext()).getAuthToken());
                        requestBody.put("type", "merchant");
                        requestBody.put("type_id", String.valueOf(storeId));
                        requestBody.put("limit", 5);
                        // Every OfferApiLoader uses loader id 100, so startLoading finds the
                        // loader of the first request and restarts it with this instance as
                        // callbacks. The new loader has no cached reply, so it loads from the
                        // network.
                        OfferApiLoader listLoader = new OfferApiLoader(getBaseContext(), requestBody, this);
                        listLoader.startLoading(getSupportLoaderManager());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }



                    // One timestamp goes into both the request-table row and the sync intent, so
                    // both describe the same event.
                    String timeStamp = AppConstants.dateTimeFormat.format(new Date());
                    //insert a row in request table

                    ContentValues values = new ContentValues();
                    values.put("requestBillId", 0L);
                    values.put("requestBillIdServer", (long) offerId);
                    values.put("timeStamp", timeStamp);
                    values.put("contentItem", "online-offer");
                    values.put("requestAction", 7);
                    // The returned Uri carries the new row's id, which parseId reads below and
                    // passes to the sync service as "requestTableId".
                    Uri insertedUri = getContentResolver().insert(DataContract.RequestContract.contentUri, values);

                    // The service receives module, timestamp, offer id and row id as extras under
                    // the action "stats-to-ec2".
                    Intent instantSyncIntent = new Intent(getApplicationContext(), InstantSyncService.class);
                    instantSyncIntent.setAction("stats-to-ec2");
                    instantSyncIntent.putExtra("module", "online-offer");
                    instantSyncIntent.putExtra("time_stamp", timeStamp);
                    instantSyncIntent.putExtra("content_id", (long) offerId);
                    instantSyncIntent.putExtra("requestTableId", ContentUris.parseId(insertedUri));
                    startService(instantSyncIntent);

                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Up navigation is enabled before content is set; the title is cleared here and later
        // replaced by the store name from the 59 reply.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setTitle("");

        //check whether internet is connected
        //if internet is not conected set content view as "no internet connection" layout
        if (!AppUtils.isNetworkAvailable(getBaseContext())) {
            // On this path no views are looked up and no loader starts, so progressDialog and the
            // view fields stay null.
            setContentView(R.layout.no_internet_connection);
            Button refresh = (Button) findViewById(R.id.refresh_noInternetConnection);

            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Relaunches a copy of the same intent without animation and finishes this
                    // instance, so onCreate runs again and repeats the network check.
                    Intent refresh = new Intent(getIntent());
                    refresh.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(refresh);
                    finish();
                }
            });
        } else {

            setContentView(R.layout.offer_fragment_individual);


            logoView = (ImageView) findViewById(R.id.offer_ivTitle);
            storeNameView = (TextView) findViewById(R.id.offer_title_tvStoreName);
            descriptionView = (TextView) findViewById(R.id.offer_title_tvDescription);
            saveView = (TextView) findViewById(R.id.offer_title_tvSave);
            getOfferButton = (Button) findViewById(R.id.offer_title_bGetOffer);
            offerCodeView = (TextView) findViewById(R.id.offer_code_tvOfferCode);
            expDateView = (TextView) findViewById(R.id.offer_code_tvExpDate);
            viewAllButton = (Button) findViewById(R.id.offer_code_bViewAll);
            offerCodeView = (TextView) findViewById(R.id.offer_code_tvOfferCode);

            detailsView = (TextView) findViewById(R.id.offer_details_tvDetails);

            moreOffersList = (RecyclerView) findViewById(R.id.offer_rvMoreOffersFromStore);
            // Horizontal list for the same-store offers filled by the 57 branch.
            moreOffersList.setLayoutManager(new LinearLayoutManager(getBaseContext(), LinearLayoutManager.HORIZONTAL, false));

            LoadingDialog loadingDialog = new LoadingDialog(this);
            progressDialog = loadingDialog.createProgressDialog("Getting offer");


            Intent intent = getIntent();
            // Without the "iddd" extra nothing is requested, the dialog is never shown and the
            // views keep their layout content.
            if (intent.hasExtra("iddd")) {
                offerId = intent.getIntExtra("iddd",0);
                JSONObject requestBody = new JSONObject();
                try {
                    requestBody.put("auth_token", PreferenceStore.getInstance(getBaseContext()).getAuthToken());
                    requestBody.put("type", "offer");
                    // type_id is sent as an int here, while the follow-up request sends the store
                    // id as a string.
                    requestBody.put("type_id", offerId);

                    // Shown before the loader starts so it covers the whole request;
                    // onOfferResponse dismisses it.
                    progressDialog.show();
                    OfferApiLoader offerApiLoader = new OfferApiLoader(getBaseContext(), requestBody, this);
                    offerApiLoader.startLoading(getSupportLoaderManager());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            getOfferButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores clicks until a 59 reply has set a link.
                    if (!TextUtils.isEmpty(affiliateLink)) {
                        Uri webpage = Uri.parse(affiliateLink);
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        // startActivity throws ActivityNotFoundException when nothing handles
                        // ACTION_VIEW for the link, so a handler is looked up first and a toast is
                        // shown instead.
                        if(intent.resolveActivity(getBaseContext().getPackageManager())!=null)
                            startActivity(intent);
                        else
                            Toast.makeText(getBaseContext(),"No browser app available",Toast.LENGTH_SHORT).show();
                    }
                }
            });


        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //if back button is clicked
        if (item.getItemId() == android.R.id.home) {
            // Up/home closes the screen; the item is still passed to super.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
