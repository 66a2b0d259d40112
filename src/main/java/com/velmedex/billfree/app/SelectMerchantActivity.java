/*
 * Lets the user pick a merchant, or add one, and returns its name to the caller as the "Merchant"
 * extra with RESULT_OK. The full merchant list loaded in onCreate stays in the adapter field;
 * typing swaps in a filtered list of names that start with the text, and clearing the text puts
 * the full list back. While text is typed, a button offers to insert that text as a new user
 * merchant and return it. MerchantListAdapter draws a section header on a row whose
 * merchantIsUserMerchant flag differs from the row before, and on the first row when that flag is
 * not 0.
 */
package com.velmedex.billfree.app;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velmedex.billfree.app.data.DataContract;

public class SelectMerchantActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private SearchView searchView;
    /**
     * Hidden and disabled whenever the search text is empty; its click listener is replaced on
     * each text change, so it always inserts the latest text.
     */
    private Button addMerchantButton;
    private ListView merchantList;
    /**
     * The unfiltered list, kept so that clearing the search can show it again without a query;
     * closeFilteredCursor never closes its cursor. It stays null when the table had no rows.
     */
    private MerchantListAdapter adapter;

    private void setupSearchView(){

        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryHint(getString(R.string.hint));

    }

    /**
     * Shows the merchants whose names start with query, using SQL LIKE with a trailing %; SQLite's
     * LIKE ignores ASCII case, so "am" matches "Amber".
     */
    public void filterMerchants(String query){

        if(!query.isEmpty()) {
            String args[] = new String[]{
                    query + "%"
            };

            Cursor cursor = getContentResolver().query(DataContract.MerchantContract.contentUri,
                    DataContract.merchantColumns,
                    "merchantName Like ?",
                    args,
                    null);

            if (cursor != null){
                closeFilteredCursor();
                if(cursor.moveToFirst()){
                    MerchantListAdapter adapter = new MerchantListAdapter(getBaseContext(), cursor);
                    merchantList.setAdapter(adapter);

                } else {
                    // When nothing matches, the list is emptied, and the add button that
                    // onQueryTextChange shows stays as the way forward.
                    cursor.close();
                    merchantList.setAdapter(null);
                }
            }

        } else {
            closeFilteredCursor();
            merchantList.setAdapter(null);
        }
    }

    /** Closes the cursor of a filtered list shown, before the list takes another; the full list's is kept. */
    private void closeFilteredCursor() {
        if (merchantList.getAdapter() != null && merchantList.getAdapter() != adapter) {
            ((CursorAdapter) merchantList.getAdapter()).changeCursor(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_merchant);

        addMerchantButton = (Button) findViewById(R.id.selectMerchant_bAddMerchant);
        addMerchantButton.setEnabled(false);
        addMerchantButton.setVisibility(View.INVISIBLE);

        merchantList = (ListView)findViewById(R.id.selectMerchant_lvMerchantList);

        merchantList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The name is read back from the row's text view, which bindView fills with
                    // merchantName in both row layouts.
                    TextView categoryTextView = (TextView)view.findViewById(R.id.categoryItem_tvCategoryId);

                    Intent intent = new Intent();
                    intent.putExtra("Merchant", categoryTextView.getText().toString());
                    // The chosen name goes back under "Merchant" to an activity that started this
                    // one for a result.
                    setResult(RESULT_OK, intent);
                    finish();

            }
        });


        // Loads every merchant in provider order, and the section headers depend on that order
        // keeping rows with the same merchantIsUserMerchant together.
        Cursor merchCursor = getContentResolver().query(DataContract.MerchantContract.contentUri, DataContract.merchantColumns, null, null, null);
        if(merchCursor.moveToFirst()){
            adapter = new MerchantListAdapter(this, merchCursor);
            merchantList.setAdapter(adapter);
        } else {
            // With no merchants the adapter field stays null, so clearing the search shows an
            // empty list.
            merchCursor.close();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        searchItem.expandActionView(); //to expand the searchView by default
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
                // Collapsing the search box leaves without setting a result, so the caller gets
                // RESULT_CANCELED.
                finish();
                return true;
            }
        });
        return true;
    }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(final String query) {

            // The filtered cursor must be closed before the full adapter is set back, because once
            // that adapter is current closeFilteredCursor can no longer reach the filtered one.
            if(TextUtils.isEmpty(query)) {
                addMerchantButton.setEnabled(false);
                addMerchantButton.setVisibility(View.INVISIBLE);


                closeFilteredCursor();
                merchantList.setAdapter(adapter);
            } else {

                filterMerchants(query);
                addMerchantButton.setEnabled(true);
                addMerchantButton.setVisibility(View.VISIBLE);
                // Typing "pet", for example, labels the button Add "PET" as new merchant, while
                // the stored name stays "pet" as typed.
                addMerchantButton.setText("Add \"" +  query.toUpperCase() + "\" as new merchant");
                addMerchantButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A random Material color is stored as the new merchant's icon color.
                        int tempColour = com.amulyakhare.textdrawable.util.ColorGenerator.MATERIAL.getRandomColor();
                        ContentValues values = new ContentValues();
                        values.put("merchantName", query);
                        // The typed name is also stored as merchantServerId, and
                        // merchantIsUserMerchant is set to 1, the flag that the list headers read
                        // as Recently Used.
                        values.put("merchantServerId", query);
                        values.put("merchantIconColor", tempColour);
                        values.put("merchantIsUserMerchant", "1");

                        Uri insertUri = getBaseContext().getContentResolver().insert(DataContract.MerchantContract.contentUri, values);
                        // A null uri means the provider did not insert, and the screen stays open
                        // with no result set.
                        if(insertUri != null){
                            Intent intent = new Intent();
                            intent.putExtra("Merchant", query);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
            }


            return true;
        }

    /**
     * Uses two row layouts, plain rows and rows with a section header. getItemSection works out
     * each row's layout from the cursor, and newView tags each view with that type so that
     * bindView fills the right holder.
     */
    public class MerchantListAdapter extends CursorAdapter {

        /**
         * Flag of the row most recently passed to getItemSection; bindView reads it to choose the
         * header text.
         */
        int isUserMerchant;

        public MerchantListAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        /**
         * Two types: 0 for a plain row and 1 for a row that starts a section.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Returns 1 when the row's merchantIsUserMerchant flag differs from the previous row's and
         * 0 otherwise, and the first row returns 1 when its flag is not 0. Flags 0,0,1,1 give
         * types 0,0,1,0. The cursor is stepped back and forward, so it ends on the row it started
         * on.
         */
        public int getItemSection(Cursor cursor) {
            int position = 0;
            this.isUserMerchant = cursor.getInt(cursor.getColumnIndexOrThrow("merchantIsUserMerchant"));
            if (cursor.moveToPrevious()){
                int previousIsUserMerchant = cursor.getInt(cursor.getColumnIndexOrThrow("merchantIsUserMerchant"));
                cursor.moveToNext();
                if(isUserMerchant != previousIsUserMerchant)
                    position = 1;
            } else {
                // On the first row, a failed moveToPrevious leaves the cursor before it, so this
                // puts the cursor back.
                cursor.moveToFirst();
                if(isUserMerchant != 0)
                    position = 1;
            }
            return position;
        }


        @Override
        public int getItemViewType(int position) {

            // getItem moves the shared cursor to position and returns it, so the section check
            // reads that row.
            Cursor cursor = (Cursor) getItem(position);
            return getItemSection(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view;
            int type = getItemViewType(cursor.getPosition());
            if (type == 0){
                view = LayoutInflater.from(context).inflate(R.layout.item_category_list, parent, false);
                view.setTag(0);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.header_item_category_list, parent, false);
                view.setTag(1);
            }
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            String merchantName = cursor.getString(cursor.getColumnIndexOrThrow("merchantName"));
            // The tag set in newView decides the holder, and the list recycles a view only into a
            // row of the same type.
            int type = (Integer) view.getTag();

            switch (type){
                case 0:
                    ItemViewHolder itemViewHolder = new ItemViewHolder(view);
                    itemViewHolder.nameView.setText(merchantName);

                    com.amulyakhare.textdrawable.TextDrawable iconDrawable = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().textColor(Color.WHITE).width(80).height(80).endConfig()
                            .buildRound(String.valueOf(merchantName.charAt(0)), cursor.getInt(cursor.getColumnIndexOrThrow("merchantIconColor")));
                    itemViewHolder.iconView.setImageDrawable(iconDrawable);
                    break;
                case 1:
                    HeaderViewHolder headerViewHolder = new HeaderViewHolder(view);
                    headerViewHolder.nameView.setText(merchantName);

                    com.amulyakhare.textdrawable.TextDrawable headerIconDrawable = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().textColor(Color.WHITE).width(80).height(80).endConfig()
                            .buildRound(String.valueOf(merchantName.charAt(0)), cursor.getInt(cursor.getColumnIndexOrThrow("merchantIconColor")));
                    headerViewHolder.iconView.setImageDrawable(headerIconDrawable);

                    // A section with flag 1 is headed Recently Used and one with 0 Other
                    // Merchants; any other value leaves the header text as it was.
                    if(isUserMerchant == 1)
                        headerViewHolder.headerView.setText("Recently Used");
                    else if( isUserMerchant == 0)
                        headerViewHolder.headerView.setText("Other Merchants");
                    break;
            }
        }

        private class HeaderViewHolder{
            TextView nameView;
            ImageView iconView;
            TextView headerView;

            private HeaderViewHolder(View view){
                nameView = (TextView) view.findViewById(R.id.categoryItem_tvCategoryId);
                iconView = (ImageView) view.findViewById(R.id.categoryItem_ivCategoryIcon);
                headerView = (TextView) view.findViewById(R.id.category_item_headerTextView);
            }
        }

        private class ItemViewHolder {
            TextView nameView;
            ImageView iconView;

            private ItemViewHolder(View view){
                nameView = (TextView) view.findViewById(R.id.categoryItem_tvCategoryId);
                iconView = (ImageView) view.findViewById(R.id.categoryItem_ivCategoryIcon);
            }
        }
    }
}
