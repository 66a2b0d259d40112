/*
 * Shows one locally stored offer, picked by the row id passed in the "iddd" extra. A CursorLoader
 * reads that row, and displayOffer fills the views and wires taps for the web link, the phone
 * number and the stored image; if a logo URL exists but no local file does, it starts a download
 * instead. Each time displayOffer gets a row it also inserts a view record into the request table
 * and asks InstantSyncService to send it. A swipe asks the same service to fetch this offer again,
 * using the server id from a second cursor that is opened in onCreate and closed in onDestroy.
 */
package com.velmedex.billfree.app.offers.myOffers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.sync.InstantSyncService;
import com.velmedex.billfree.app.transfer.OfferFileDownloader;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.text.ParseException;
import java.util.Date;

import static com.velmedex.billfree.app.utilities.AppConstants.dateFormatDmmmYyyy;
import static com.velmedex.billfree.app.utilities.AppConstants.dateTimeFormat;

public class MyOfferDetailActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Looked up once in onCreate; displayOffer only sets their text and listeners.
     */
    TextView title, description, validity, discount, address, contact, webLink;

    ImageView image;
    /**
     * Local row id of the offer; onCreate and onCreateLoader both select by it.
     */
    Long offerId;
    /**
     * Starts empty, so a tap on the link before the loader delivers opens nothing; the click
     * listener reads the field at tap time, so it always uses the latest value.
     */
    String url = "";
    private SwipeRefreshLayout refreshLayout;
    /**
     * Holds only the offerServerId column; it is separate from the loader's cursor.
     */
    private Cursor offerCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_offer_detail);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshMerchantParticularOffer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // If the extra is missing this is 0, and both queries then look for _id 0.
        offerId = getIntent().getLongExtra("iddd", 0);
        Uri offerUri = DataContract.OfferContract.contentUri;
        String selection = "_id =?";
        String[] selectionArgs = {String.valueOf(offerId)};
        // This is queried once and kept for the refresh listener, which reads the server id from
        // it. It is not re-queried, so it reflects the row as it stood at creation, and it is
        // closed in onDestroy.
        offerCursor = getContentResolver().query(offerUri, new String[]{"offerServerId"}, selection, selectionArgs, null);

        title = (TextView) findViewById(R.id.tvMyOfferTitle);

        description = (TextView) findViewById(R.id.tvMyOfferDescription);

        validity = (TextView) findViewById(R.id.tvMyOfferValidity);

        discount = (TextView) findViewById(R.id.tvMyOfferDiscount);

        address = (TextView) findViewById(R.id.tvMyOfferAddress);

        contact = (TextView) findViewById(R.id.tvMyOfferContact);

        image = (ImageView) findViewById(R.id.ivOfferImage);

        webLink = (TextView) findViewById(R.id.tvMyOfferWebLink);


        // onCreateLoader ignores the id, so 0 only has to be unique within this activity.
        getSupportLoaderManager().initLoader(0, null, this);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The sync service is started only when a network is reported; otherwise a toast
                // is shown.
                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    Intent intent = new Intent(getApplicationContext(), InstantSyncService.class);
                    // If the cursor has no row, the intent is still sent, but with no "offer_id"
                    // extra.
                    if(offerCursor.moveToFirst()&&offerCursor!=null){
                        // The server id is read as text and parsed into a long, so the extra has
                        // the same type as the one the loader path sends in "content_id".
                        long serverId =Long.parseLong(offerCursor.getString(offerCursor.getColumnIndexOrThrow("offerServerId")));
                        intent.putExtra("offer_id", serverId);

                    }
                    intent.setAction("fetch-for-edit-merchant-offer");
                    startService(intent);

                } else {

                    Toast.makeText(MyOfferDetailActivity.this, "No internet connectivity!", Toast.LENGTH_SHORT).show();

                }
                // The spinner is stopped at once and does not wait for the sync to finish.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String selection = "_id=?";
        String[] selectionArgs = {String.valueOf(offerId)};
        // Selects the same row as onCreate, but with the full offerListColumns projection that
        // displayOffer reads.
        return new CursorLoader(getBaseContext(), DataContract.OfferContract.contentUri, DataContract.offerListColumns, selection, selectionArgs, null);

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

        // The raw LoaderCallbacks type hands over an Object, so it is cast to the Cursor that the
        // CursorLoader from onCreateLoader yields.
        displayOffer(loader, (Cursor) data);
    }

    /**
     * The activity keeps no reference to the loader's cursor, so there is nothing to drop here.
     */
    @Override
    public void onLoaderReset(Loader loader) {


    }

    /**
     * Reads the first row only. A null cursor shows a toast. An empty cursor changes nothing and
     * records no view.
     */
    public void displayOffer(Loader<Cursor> loader, Cursor offer) {

        String logoUrl, imagePath;

        if (offer == null) {

            Toast.makeText(getBaseContext(), "Offer Data is outdated", Toast.LENGTH_SHORT).show();

        } else {

            if (offer.moveToFirst()) {

                if (getSupportActionBar() != null) {

                    getSupportActionBar().setTitle(offer.getString(offer.getColumnIndexOrThrow("offerMerchantName")));

                }

                // Column names are taken as the projection gives them: Column2 is the title,
                // Column1 the description, Column3 the discount, Column7 the address and Column11
                // the link.
                title.setText(offer.getString(offer.getColumnIndexOrThrow("Column2")));
                description.setText(offer.getString(offer.getColumnIndexOrThrow("Column1")));
                discount.setText(offer.getString(offer.getColumnIndexOrThrow("Column3")));
                address.setText(offer.getString(offer.getColumnIndexOrThrow("Column7")));
                webLink.setText(offer.getString(offer.getColumnIndexOrThrow("Column11")));
                url = offer.getString(offer.getColumnIndexOrThrow("Column11"));
                // A null link (the merchant gave none) stays null, and tapping it opens nothing.
                if (url != null && !(url.startsWith("http://") || url.startsWith("https://"))) {

                    url = "http://" + url;

                }

                webLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // isEmpty also covers null, so a link that stayed null opens nothing.
                        if (!TextUtils.isEmpty(url)) {

                            Uri webpage = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                            // Checking for a handler first avoids starting an intent that no
                            // installed app can take; without one, a toast is shown.
                            if (intent.resolveActivity(getBaseContext().getPackageManager()) != null) {

                                startActivity(intent);

                            } else {
                                Toast.makeText(getBaseContext(), "No browser app available", Toast.LENGTH_SHORT).show();

                            }
                        }
                    }
                });

                // Stored with dateTimeFormat and shown with dateFormatDmmmYyyy. If parsing fails,
                // the stack trace is printed and the validity view keeps its previous text.
                String validTill = offer.getString(offer.getColumnIndexOrThrow("offerValidTill"));
                try {
                    Date date = dateTimeFormat.parse(validTill);

                    validity.setText(dateFormatDmmmYyyy.format(date));

                } catch (ParseException pe) {

                    pe.printStackTrace();
                }

                logoUrl = offer.getString(offer.getColumnIndexOrThrow("Column9"));

                imagePath = offer.getString(offer.getColumnIndexOrThrow("offerLocalFilePath"));

                final String contactNumber = offer.getString(offer.getColumnIndexOrThrow("Column8"));

                // With no number, the contact view gets neither text nor a tap handler.
                if (contactNumber != null) {

                    contact.setText(contactNumber);
                    contact.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // ACTION_DIAL only opens the dialer with the number filled in; the
                            // user still has to place the call.
                            Intent intent = new Intent(Intent.ACTION_DIAL);

                            intent.setData(Uri.parse("tel:" + contactNumber));

                            startActivity(intent);

                        }
                    });

                }
                // Read as a long for the view record below; the download call further down reads
                // the same column as an int.
                Long offerServerId = offer.getLong(offer.getColumnIndexOrThrow("offerServerId"));
                // The image is handled only when Column9 holds a URL. A stored local path is
                // decoded from disk; otherwise a download is started, and the image view stays
                // empty for now.
                if (logoUrl != null && !TextUtils.isEmpty(logoUrl)) {
                    if (imagePath != null && !TextUtils.isEmpty(imagePath)) {

                        final Uri fileUri = Uri.parse("file://" + imagePath);

                        // decodeFile returns null when the file can't be decoded, and the view is
                        // then cleared.
                        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

                        image.setImageBitmap(bitmap);

                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

                                // The MIME type is always image/jpeg, whatever the file holds.
                                intent.setDataAndType(fileUri, "image/jpeg");

                                if (intent.resolveActivity(getBaseContext().getPackageManager()) != null) {

                                    startActivity(intent);

                                } else {

                                    Toast.makeText(getBaseContext(), "No app available", Toast.LENGTH_SHORT).show();

                                }
                            }
                        });


                    } else {
                        // Uses type 1 with Column5; MyOffersAdapter calls the same downloader with
                        // 2 and Column10 for list logos.
                        OfferFileDownloader downloader = new OfferFileDownloader(getBaseContext());

                        downloader.download(1, logoUrl,
                                offer.getInt(offer.getColumnIndexOrThrow("offerServerId")),
                                offer.getString(offer.getColumnIndexOrThrow("Column5")));

                    }
                }
                // Record a view statistic for this offer and push it to the server
                String timeStamp = dateTimeFormat.format(new Date());

                // requestBillId is 0 and the offer's server id goes in requestBillIdServer; action
                // 7 and "merchant-offer" tag the row for the sync service.
                ContentValues cv = new ContentValues();
                cv.put("requestBillId", 0L);
                cv.put("requestBillIdServer", offerServerId);
                cv.put("timeStamp", timeStamp);
                cv.put("contentItem", "merchant-offer");
                cv.put("requestAction", 7);

                Uri insertedUri = getContentResolver().insert(DataContract.RequestContract.contentUri, cv);


                Intent syncIntent = new Intent(getApplicationContext(), InstantSyncService.class);
                syncIntent.setAction("stats-to-ec2");

                syncIntent.putExtra("module", "merchant-offer");
                syncIntent.putExtra("time_stamp", timeStamp);
                syncIntent.putExtra("content_id", offerServerId);
                // The new row's id, parsed from the returned URI, tells the service which request
                // row the statistic belongs to.
                syncIntent.putExtra("requestTableId", ContentUris.parseId(insertedUri));

                startService(syncIntent);

            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor from onCreate; the loader's cursor is left to the LoaderManager.
        if (offerCursor != null) {
            offerCursor.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow finishes the activity, so it returns to the screen below instead of
        // opening a new one.
        if (item.getItemId() == android.R.id.home) {

            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
