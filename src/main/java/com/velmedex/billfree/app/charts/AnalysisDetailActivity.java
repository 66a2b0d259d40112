/*
 * Shows a chart plus the matching list of bills for one drill-down, chosen by the extras of the
 * launching intent. onCreate reads the "chart", "value", "color" and "year" extras. Chart type 2
 * puts a bar chart for one bill type into the container and starts loader 110. Chart type 1 puts a
 * category pie chart for one month there and starts loader 111. onCreateLoader turns each loader
 * id into a query on the bill table for the signed-in user, and onLoadFinished swaps the rows into
 * the shared list adapter.
 */
package com.velmedex.billfree.app.charts;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velmedex.billfree.app.BarChartFragment;
import com.velmedex.billfree.app.BillParticularActivity;
import com.velmedex.billfree.app.CategoryPieChartFragment;
import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.data.preview.BillCursorAdapter;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.utilities.AppUtils;

public class AnalysisDetailActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Used by both chart branches and by the loader callbacks; it is created with no cursor, so
     * the list stays empty until onLoadFinished delivers rows.
     */
    BillCursorAdapter adapter;
    /**
     * Maps a 1-based month number to its English name, so 3 gives "March"; any value outside 1..12
     * matches no case and returns the empty string.
     */
    public String monthName(int val) {
        String name = "";
        switch (val) {
            case 1:
                name = "January";
                break;
            case 2:
                name = "February";
                break;
            case 3:
                name = "March";
                break;
            case 4:
                name = "April";
                break;
            case 5:
                name = "May";
                break;
            case 6:
                name = "June";
                break;
            case 7:
                name = "July";
                break;
            case 8:
                name = "August";
                break;
            case 9:
                name = "September";
                break;
            case 10:
                name = "October";
                break;
            case 11:
                name = "November";
                break;
            case 12:
                name = "December";
                break;
        }
        return name;
    }

    /**
     * Called from onLoadFinished with the loader's result; the loader argument is not used.
     */
    public void updateCursor(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis_detail);
        int analysisType;
        String category;
        int barColor;
        String year;
        String catTitle = null;
        Intent intent = getIntent();
        if (intent != null) {
            analysisType = intent.getIntExtra("chart", 0);
            category = intent.getStringExtra("value");
            barColor = intent.getIntExtra("color", 0);
            catTitle = intent.getStringExtra("value");
            year = intent.getStringExtra("year");
            // This title is a fallback: both chart branches below set their own title.
            getSupportActionBar().setTitle(category + " Analysis");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } else {
            // Without an intent, analysisType is 0, so neither chart branch runs and no loader is
            // started.
            analysisType = 0;
            category = null;
            barColor = 0;
            year = null;
        }
        adapter = new BillCursorAdapter(this, null);
        // One click handler is shared by both branches; id is the row id that the adapter reports
        // for the tapped bill.
        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Uri billUri = DataContract.BillContract.contentUri.buildUpon()
                        .appendPath(String.valueOf(id))
                        .build();
                ContentValues contentValues = new ContentValues();
                // Only the tapped bill's row is updated, because its id is appended to the content
                // URI; the update is done before the particulars screen is started.
                contentValues.put("readStatus", 0);
                getBaseContext().getContentResolver().update(billUri, contentValues, null, null);
                Intent intent = new Intent(getBaseContext(), BillParticularActivity.class);
                // The bill id is passed to the particulars screen as a long under the "iddd" key.
                intent.putExtra("iddd", id);
                startActivity(intent);
            }
        };
        // Type 2 shows a bar chart for one bill type ("value") in one year, drawn in the colour
        // passed as "color".
        if (analysisType == 2) {
            BarChartFragment fragment = new BarChartFragment();
            Bundle bundle = new Bundle();
            bundle.putString("value", category);
            bundle.putString("year", year);
            bundle.putInt("color", barColor);
            fragment.setArguments(bundle);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container_analysis_details_chart, fragment);
            transaction.commit();
            // Runs the replace at once rather than later, so the fragment is attached before the
            // list and the loader are set up.
            fragmentManager.executePendingTransactions();
            ListView lv = (ListView) findViewById(R.id.lvAnalysisDetail);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(onItemClickListener);
            getSupportActionBar().setTitle(category);
            // The bundle given to the fragment is also the loader args, so onCreateLoader reads
            // "value" as the billType and "year" as the yearOfBill.
            getSupportLoaderManager().initLoader(110, bundle, this);
        } else if (analysisType == 1) {
            CategoryPieChartFragment fragment = new CategoryPieChartFragment();
            Bundle b = new Bundle();
            b.putString("value", catTitle);
            b.putString("year", year);
            fragment.setArguments(b);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container_analysis_details_chart, fragment);
            transaction.commit();
            fragmentManager.executePendingTransactions();
            // category must be numeric here, or Integer.valueOf throws NumberFormatException; for
            // example "7" gives the title "July".
            getSupportActionBar().setTitle(monthName(Integer.valueOf(category)));
            ListView lv = (ListView) findViewById(R.id.lvAnalysisDetail);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(onItemClickListener);
            // Loader 111 matches "value" against monthYearOfBill instead of billType.
            getSupportLoaderManager().initLoader(111, b, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader  = null;
        // Both queries keep only bills whose billDate is at or after this start date, alongside
        // the user, value and year filters.
        String startDate = AppUtils.getBillStartDate(this);
        // Any id other than 110 or 111 leaves cursorLoader null, and null is returned.
        switch (id) {
            case 110:
                cursorLoader = new CursorLoader(this,
                        DataContract.BillContract.contentUri,
                        DataContract.billFullColumns,
                        "userId =? And billType=? And yearOfBill=? And billDate >=? ",
                        new String[]{PreferenceStore.getInstance(this).getEmail(), args.getString("value"), args.getString("year"), startDate},
                        null);
                break;
            case 111:
               cursorLoader = new CursorLoader(this,
                        DataContract.BillContract.contentUri,
                        DataContract.billFullColumns,
                        "userId =? And monthYearOfBill=? And yearOfBill=? And billDate >=? ",
                        new String[]{PreferenceStore.getInstance(this).getEmail(), args.getString("value"), args.getString("year"), startDate},
                        null);
        }
            return cursorLoader;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_analysis_detail, menu);
        // The year extra becomes the title of the year menu item, so the action bar shows which
        // year the analysis covers.
        String year = getIntent().getStringExtra("year");
        MenuItem item = menu.findItem(R.id.detail_item_year);
        item.setTitle(year);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The raw Loader and Object types follow from implementing the raw LoaderCallbacks; data is
     * cast back to the Cursor that the CursorLoader produced.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        updateCursor(loader, (Cursor) data);
    }

    /**
     * Nothing is done on reset; the adapter keeps whatever cursor it last received.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow closes this screen and returns to whichever activity started it; super
            // is still called afterwards.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

}
