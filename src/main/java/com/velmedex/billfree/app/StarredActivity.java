/*
 * Lists the current user's starred bills whose billDate is on or after AppUtils.getBillStartDate.
 * onCreate fills the list straight away with a direct query and then starts CursorLoader 0, which
 * adds year and month filters. That loader's cursors replace the adapter's through
 * swapStarredCursor. Tapping a row opens BillSliderActivity with the row position, and multiple
 * selection is handled by BillSelectionListener.
 */
package com.velmedex.billfree.app;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velmedex.billfree.app.data.BillSliderActivity;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.data.preview.BillCursorAdapter;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.utilities.AppUtils;
import com.velmedex.billfree.app.utilities.BillSelectionListener;

/**
 * Displays the user's starred bills
 */
public class StarredActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks {

    /**
     * starredList and cursorAdapter are set in onCreate. The loader callbacks use cursorAdapter,
     * so it has to exist before initLoader is called.
     */
    private ListView starredList;
    BillCursorAdapter cursorAdapter;
    /**
     * A value of 0 means no filter on that field, and onCreateLoader turns it into a "%" pattern.
     */
    private int filterYear = 0, filterMonth = 0;

    static {

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starred);
        setTitle("Favourites");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        starredList =(ListView) findViewById(R.id.lvStarredHome);

        String billStartDate = AppUtils.getBillStartDate(this);

        //query the starred bills of the user
        Uri billsUri = DataContract.BillContract.contentUri;
        // The argument order matches the placeholders: starred = "1", userId = the stored email,
        // then billDate >= the start date.
        String[] billSelectionArgs = {String.valueOf(1), PreferenceStore.getInstance(this).getEmail(), billStartDate };
        Cursor cursor = getContentResolver().query(billsUri, DataContract.billFullColumns, "starred =? And userId =? And billDate >=? ", billSelectionArgs, null);





        // Starting with a directly queried cursor fills the list before the loader's first result
        // arrives.
        cursorAdapter = new BillCursorAdapter(this, cursor);
        starredList.setAdapter(cursorAdapter);
        // The empty view is shown while the adapter has no rows.
        starredList.setEmptyView(findViewById(R.id.empty_view));
        // Loader 0 follows the starred bills, so an unstarred or deleted bill leaves the list.
        getSupportLoaderManager().initLoader(0, null, this);
        starredList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //listener for going to bill activity
                Intent intent = new Intent(getBaseContext(), BillSliderActivity.class);
                // The extra carries the list position, not the row id. displayList is set to 2.
                intent.putExtra("iddd", position);
                intent.putExtra("displayList", 2);
                startActivity(intent);

            }
        });


        //create a multi-bill contextual action bar filtered list view
        starredList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // Modal multi-choice lets a long press select several bills, and the actions on the
        // selection are handled by BillSelectionListener.
        starredList.setMultiChoiceModeListener(new BillSelectionListener(getBaseContext(), starredList, this));

    }




    public void swapStarredCursor (Loader<Cursor> fetchLoader, Cursor cursor){
        // changeCursor closes the cursor it replaces: the one queried in onCreate, or the
        // loader's previous one, which the loader is done with.
        cursorAdapter.changeCursor(cursor);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String yearSelection, monthSelection;

        // With year 0, both patterns are "%", so LIKE matches any value. A month filter applies
        // only when a year is set, so year 0 with month 5 still gives "%" for the month.
        if (filterYear == 0) {yearSelection = "%";  monthSelection = "%";}
        else {
            yearSelection = String.valueOf(filterYear);
            if (filterMonth == 0) monthSelection = "%";
            else monthSelection = String.valueOf(filterMonth);
        }

        String billStartDate = AppUtils.getBillStartDate(this);

        switch(id) {
            case 0:
                String selection = "starred =? And userId =? And yearOfBill like ? And monthYearOfBill like ? And billDate >=? ";
                // Five arguments, in placeholder order: starred, userId, year pattern, month
                // pattern and start date.
                String[] billSelectionArgs = {String.valueOf(1), PreferenceStore.getInstance(this).getEmail(), yearSelection, monthSelection, billStartDate };

                return new CursorLoader(this,
                        DataContract.BillContract.contentUri,
                        DataContract.billFullColumns,   // The columns to return
                        selection,   // The where columns
                        billSelectionArgs,   // The where values
                        null
                );

            default:
                // Only loader id 0 is supported, and any other id throws.
                throw new IllegalStateException("no loader for "+ id );
        }
    }

    @Override
    public void onLoaderReset(Loader fetchLoader) {
        // swapCursor, unlike changeCursor, does not close the cursor it replaces, so the loader
        // can close its own cursor after the adapter lets go of it.
        cursorAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished (Loader fetchLoader, Object cursor){
        // CursorLoader delivers a Cursor, so the cast matches what the loader produces.
        swapStarredCursor(fetchLoader, (Cursor) cursor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id  == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }



}
