/*
 * Shows bills one per page in a swipeable ViewPager and picks which bills from the intent's
 * displayList extra: all of the user's bills since the start date, only starred ones, one
 * category, one category and merchant, or a full-text search. The cursor from that query feeds a
 * CursorPagerAdapter, which gives each page's fragment that row's local id and server bill id. The
 * activity keeps the cursor in a field so onDestroy can close it.
 */
package com.velmedex.billfree.app.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.data.preview.BillPreviewFragment;
import com.velmedex.billfree.app.data.preview.CursorPagerAdapter;
import com.velmedex.billfree.app.firebase.NotificationHelper;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.lang.reflect.Method;

public class BillSliderActivity extends AppCompatActivity {

    private CursorPagerAdapter pagerAdapter;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager viewPager;
    private Cursor cursor;
    private static Activity currentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        currentActivity = this;
        if(Build.VERSION.SDK_INT>=24){
            try{
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        NotificationHelper.notificationCount = 1;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_slider);
        getSupportActionBar().setTitle("Bill Free");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Uri contentUri = DataContract.BillContract.contentUri;
        Intent intent = getIntent();
        // displayList selects one of the filters below (1 to 5); any other value leaves billCursor
        // null. iddd is the page to open first, which is a position in the cursor's order rather
        // than a row id.
        int pageNumber = intent.getIntExtra("displayList", 0);
        int currentPage = intent.getIntExtra("iddd", 0);

        viewPager = (ViewPager) findViewById(R.id.container);
        // These are the only two columns read, by createFragment below.
        String projection[] = {"_id", "billId"};
        Cursor billCursor = null;
        String startDate = AppUtils.getBillStartDate(this);
        switch (pageNumber) {
            case 1:
                String[] selectionArgs = new String[]{PreferenceStore.getInstance(this).getEmail(), startDate};
                String selection = "userId =? And billDate >=? ";
                billCursor = getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
                break;
            case 2:
                String[] starredSelectionArgs = new String[]{String.valueOf(1), PreferenceStore.getInstance(this).getEmail(), startDate};
                String starredSelection = "starred =? And userId =? And billDate >=? ";
                billCursor = getContentResolver().query(contentUri, projection, starredSelection, starredSelectionArgs, null);
                break;
            case 3:
                String[] categorySelectionArgs = new String[]{intent.getStringExtra("cat"), PreferenceStore.getInstance(this).getEmail(), startDate};
                String categorySelection = "billType=? And userId =? And billDate >=? ";
                billCursor = getContentResolver().query(contentUri, projection, categorySelection, categorySelectionArgs, null);
                break;
            case 4:
                String[] categoryMerchantSelectionArgs = new String[]{intent.getStringExtra("cat"), intent.getStringExtra("mer"), PreferenceStore.getInstance(this).getEmail(), startDate};
                // LIKE lets the cat extra carry wildcards, whereas the merchant name must match
                // exactly.
                String categoryMerchantSelection = "billType LIKE ? AND merchantName=?  And userId =? And billDate >=? ";
                billCursor = getContentResolver().query(contentUri, projection, categoryMerchantSelection, categoryMerchantSelectionArgs, null);
                break;
            case 5:
                String query = intent.getStringExtra("query");
                String searchSelection = "ftsTable" + " MATCH ?";
                // The trailing * makes this an FTS prefix query, and MATCH on the table name
                // searches every indexed column. For example, "piz" finds rows with any word that
                // starts with piz.
                String[] searchSelectionArgs = new String[]{query + "*"};
                billCursor = getContentResolver().query(DataContract.FtsContract.contentUri, null, searchSelection, searchSelectionArgs, null);
                break;
            // Here the adapter receives a null cursor.
            case 6:
                break;
            default:
                break;
        }
        cursor = billCursor;

        pagerAdapter = new CursorPagerAdapter(this,
                getSupportFragmentManager(), billCursor) {
            @Override
            public Fragment createFragment(Context context, Cursor cursor) {
                BillPreviewFragment fragment = new BillPreviewFragment();
                Bundle args = new Bundle();
                // The adapter calls this with the cursor positioned on the page's row, so each
                // fragment gets that row's ids under iddd and server_id.
                args.putLong("iddd", cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                args.putLong("server_id", cursor.getLong(cursor.getColumnIndexOrThrow("billId")));
                fragment.setArguments(args);
                return fragment;
            }
        };

        // Tell our pagerAdapter to our viewPager object
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor may be null when displayList held no known filter.
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            // The Up arrow closes this activity and returns to whatever screen started it. The
            // item is still passed on to super.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
