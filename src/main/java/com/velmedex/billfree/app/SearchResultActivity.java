/*
 * Runs a full-text search over bills as the user types and lists the matching bills as cards. Each
 * change to the search box text goes to search, which queries the full-text table for rows that
 * match the typed prefix and are dated on or after the bill start date, closes the previous
 * results' cursor and hands the new cursor to BillCardAdapter. The adapter fills each card by
 * querying the bill's full row through DataContract.billUri. A tap sets the bill's readStatus to 0
 * and opens BillParticularActivity for it, and collapsing the search box ends the screen.
 */
package com.velmedex.billfree.app;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.util.ArrayList;

public class SearchResultActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Set only once the options menu is created, so it is null before onCreateOptionsMenu runs.
     */
    private SearchView searchView;
    private String query;
    ListView resultsList;
    /**
     * The list shows this when it has no adapter or an empty one, and search writes the no-result
     * message into it.
     */
    private TextView emptyView;


    /**
     * Makes this activity the listener, so each edit reaches onQueryTextChange and from there
     * search; the submit button is hidden because typing already runs the search.
     */
    private void setupSearchView(){

        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryHint(getString(R.string.hint));

    }

    /**
     * Only ACTION_SEARCH intents carry a query, so other intents, such as a plain launch, leave
     * the list empty until the user types.
     */
    private void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            search(query);
        }
    }
    /**
     * Replaces the listed results with the bills that match query. An empty query clears both the
     * message and the list. Otherwise the results cursor goes to a new BillCardAdapter, which then
     * owns it, or, when nothing matches, the cursor is closed and the message names the term. The
     * query must not be null, because isEmpty is called on it.
     */
    public void search(String query) {

        if(!query.isEmpty()) {
            this.query = query;
            String startDate = AppUtils.getBillStartDate(this);
            // The order must match the placeholders: the MATCH term comes first, then the date
            // bound. The trailing "*" makes the full-text match a prefix match, so "pet" also
            // finds "petrol". Rows dated before AppUtils.getBillStartDate are excluded.
            String args[] = new String[]{
                    query + "*",
                    startDate
            };
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(DataContract.FtsContract.contentUri,
                        null,
                        "ftsTable MATCH ? And date >=? ",
                        args,
                        null);
                // Runs the query here, as the framework's resolver does, so that a term the
                // full-text syntax cannot read, such as an unbalanced quote, fails inside this try.
                if (cursor != null) cursor.getCount();
            } catch (SQLiteException e) {
                // Such a term finds nothing.
                if (cursor != null) cursor.close();
                cursor = new MatrixCursor(new String[]{"_id"});
            }

            if (cursor != null){
                // The old cursor is closed only now, once a new one is in hand; a null cursor from
                // the resolver leaves the shown results as they were.
                closeShownCursor();
                if(cursor.moveToFirst()){

                    // Walks every result row and collects its localBillId, so a row without that
                    // column throws here before any card is built.
                    ArrayList<Integer> idArray = new ArrayList<>();
                    int idIndex = 0;
                    do {
                        idArray.add(idIndex, cursor.getInt(cursor.getColumnIndexOrThrow("localBillId")));
                        idIndex++;
                    } while (cursor.moveToNext());

                    // The adapter now owns the cursor, and closeShownCursor closes it when the
                    // results change again.
                    BillCardAdapter billCardAdapter = new BillCardAdapter(SearchResultActivity.this, cursor);
                    resultsList.setAdapter(billCardAdapter);
                } else {

                    emptyView.setText("No result found for '" + query + "'");

                    cursor.close();
                    resultsList.setAdapter(null);
                }
            }

        } else {
            // Clearing the text also clears the message, so the empty list shows nothing.
            emptyView.setText("");
            closeShownCursor();
            resultsList.setAdapter(null);
        }
    }

    /** Closes the cursor of the results shown, before the list takes other results or none. */
    private void closeShownCursor() {
        // changeCursor with null closes the old cursor, which swapCursor would leave open.
        if (resultsList.getAdapter() != null) {
            ((CursorAdapter) resultsList.getAdapter()).changeCursor(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        setTitle("Search");

        resultsList = (ListView) findViewById(R.id.lvSearchActivity);
        resultsList.setEmptyView(findViewById(R.id.empty_view));

        // This second setEmptyView call replaces the first, so emptyViewSearch is the view the
        // list shows when it is empty.
        emptyView = (TextView) findViewById(R.id.emptyViewSearch);
        resultsList.setEmptyView(emptyView);
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // The id is the adapter's row id, which CursorAdapter reads from the cursor's _id
                // column; it is appended to the bill content uri.
                Uri uri = DataContract.BillContract.contentUri.buildUpon().appendPath(String.valueOf(id)).build();

                ContentValues values = new ContentValues();
                    // The update runs before startActivity, so BillParticularActivity finds the
                    // bill with readStatus already 0.
                    values.put("readStatus", 0);

                    getBaseContext().getContentResolver().update(uri, values, null, null);

                    Intent intent = new Intent(getBaseContext(), BillParticularActivity.class);
                    intent.putExtra("iddd", id);
                    startActivity(intent);

            }
        });

        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        searchItem.expandActionView(); //to expand the searchView by default
        // Links the view to this activity's searchable configuration, so submitted searches come
        // back as ACTION_SEARCH intents, which handleIntent reads.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        setupSearchView();

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                finish();
                return true;
            }
        });
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so that later getIntent calls see it, then searches its query.
        setIntent(intent);
        handleIntent(intent);
    }

        /**
         * Returning false leaves submit to the search view's default handling; the list is already
         * current from onQueryTextChange.
         */
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {

            search(newText);
            return true;
        }

    /**
     * Binds each result row to a bill card by querying that bill's full row; the result cursor
     * supplies only the id in its first column.
     */
    private class BillCardAdapter extends CursorAdapter {

        public BillCardAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView merchantId = (TextView) view.findViewById(R.id.offer_tvMerchantId);
            TextView billDate = (TextView) view.findViewById(R.id.offer_tvBillDate);
            TextView billAmount = (TextView) view.findViewById(R.id.offer_tvBillAmount);
            TextView tvSender = (TextView) view.findViewById(R.id.offer_tvSender);
            TextView billDescTextView = (TextView) view.findViewById(R.id.offer_tvDescription);
            ImageView merchantLogoImageView = (ImageView) view.findViewById(R.id.offer_icMerchantLogo);
            ImageView iconBookmarkImageView = (ImageView) view.findViewById(R.id.offer_icBookmark);

            DataContract dataContract = new DataContract();
            // Column 0 of the result row is the id that DataContract.billUri uses to address one
            // bill.
            Uri uri = dataContract.billUri(cursor.getLong(0));

            // The bill's own cursor is opened and closed within each bind, so no view keeps a
            // cursor.
            Cursor billCursor = context.getContentResolver().query(uri, DataContract.billFullColumns, null, null, null);
            if (billCursor.moveToFirst()) {
                String merchantNameString = billCursor.getString(billCursor.getColumnIndexOrThrow("merchantName"));
                String billDateString = billCursor.getString(billCursor.getColumnIndexOrThrow("billDate"));
                int billAmountInt = billCursor.getInt(billCursor.getColumnIndexOrThrow("billAmount"));
                String billDescription = billCursor.getString(billCursor.getColumnIndexOrThrow("billDescription"));
                String mode = billCursor.getString(billCursor.getColumnIndexOrThrow("billMode"));

                // The mode picks the sender text and icon: web and app bills read Self Added,
                // share puts Shared by before the sender, email, parsed-email and merchant show
                // the sender, and any other mode shows Merchant Uploaded with no icon set here.
                switch (mode){
                    case "web":
                        tvSender.setText("Self Added");
                        Drawable drawableWeb = context.getResources().getDrawable(R.drawable.ic_bill_mode_web);
                        // Bounds are raw pixels, 44 by 44, while the parsed-email icon below is
                        // sized from 14 dp.
                        drawableWeb.setBounds(0, 0, 44, 44);
                        tvSender.setCompoundDrawables(drawableWeb, null, null, null);
                        tvSender.setCompoundDrawablePadding(6);
                        break;
                    case "app":
                        tvSender.setText("Self Added");
                        Drawable drawableApp = context.getResources().getDrawable(R.drawable.ic_bill_mode_app);
                        drawableApp.setBounds(0, 0, 44, 44);
                        tvSender.setCompoundDrawables(drawableApp, null, null, null);
                        tvSender.setCompoundDrawablePadding(6);
                        break;
                    case "email":
                        tvSender.setText(billCursor.getString(billCursor.getColumnIndexOrThrow("billSender")));
                        Drawable drawableEmail = context.getResources().getDrawable(R.drawable.ic_bill_mode_email);
                        drawableEmail.setBounds(0, 0, 44, 44);
                        tvSender.setCompoundDrawables(drawableEmail, null, null, null);
                        tvSender.setCompoundDrawablePadding(6);
                        break;
                    case "parsed-email":
                        tvSender.setText(billCursor.getString(billCursor.getColumnIndexOrThrow("billSender")));
                        Drawable drawablePe = context.getResources().getDrawable(R.drawable.ic_scrapped_mail);
                        drawablePe.setBounds(0, 0, AppUtils.dpToPx(14.0F), AppUtils.dpToPx(14.0F));
                        tvSender.setCompoundDrawables(drawablePe, null, null, null);
                        tvSender.setCompoundDrawablePadding(6);
                        break;
                    case "merchant":
                        tvSender.setText(billCursor.getString(billCursor.getColumnIndexOrThrow("billSender")));
                        Drawable drawableM = context.getResources().getDrawable(R.drawable.ic_add_merchant);
                        drawableM.setBounds(0, 0, 44, 44);
                        tvSender.setCompoundDrawables(drawableM, null, null, null);
                        tvSender.setCompoundDrawablePadding(6);
                        break;
                    case "share":
                        tvSender.setText("Shared by " + billCursor.getString(billCursor.getColumnIndexOrThrow("billSender")));
                        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_bill_mode_shared);
                        drawable.setBounds(0, 0, 44, 44);
                        tvSender.setCompoundDrawables(drawable, null, null, null);
                        tvSender.setCompoundDrawablePadding(6);
                        break;

                    default:
                        tvSender.setText("Merchant Uploaded");
                        break;
                }

                merchantId.setText(merchantNameString);
                billDate.setText(AppUtils.formatDate(billDateString));
                // The amount is shown whole after the rupee sign and a space, so 250 reads ₹ 250.
                billAmount.setText("₹ " + String.valueOf(billAmountInt));
                billDescTextView.setText(billDescription);

                // The first letter of the merchant name becomes a round green badge, 80 by 80
                // pixels, in the logo's place.
                char firstLetter = merchantNameString.charAt(0);
                com.amulyakhare.textdrawable.TextDrawable icTextDrawable = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().width(80).height(80).endConfig()
                        .buildRound(String.valueOf(firstLetter), Color.rgb(56, 142, 60));
                merchantLogoImageView.setImageDrawable(icTextDrawable);
            }
            billCursor.close();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.constraint_layout_bill_card, parent, false);
        }
    }
}
