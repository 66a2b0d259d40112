/*
 * Lists bills whose feedback flag is "y" and rating "0", dated from 8 days ago up to now.
 * CursorLoader 0 queries the bill content provider, and the result is swapped into a
 * BillCursorAdapter for the ListView. Tapping a row opens FeedBackActivity with the row id under
 * "iddd". Back and the up arrow both relaunch NavMainActivity in a cleared task.
 */
package com.velmedex.billfree.app.reminder;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velmedex.billfree.app.FeedBackActivity;
import com.velmedex.billfree.app.NavMainActivity;
import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.data.preview.BillCursorAdapter;
import com.velmedex.billfree.app.utilities.AppConstants;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.util.Date;

public class PendingFeedbackActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks
{
    BillCursorAdapter feedbackAdapter;
    private ListView feedbackList;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * NEW_TASK together with CLEAR_TASK removes the existing back stack, so NavMainActivity
     * becomes the only screen and this one finishes.
     */
    private void returnToMain() {
        Intent i = new Intent(getBaseContext(), NavMainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        startActivity(i);
        finish();
    }

    public void swapFeedbackCursor(Loader<Cursor> loader, Cursor data){

        feedbackAdapter.swapCursor(data);

    }

    @Override
    public void onBackPressed()
    {
        returnToMain();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_feedback);
        setTitle("Provide Feedbacks");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

         // Starts with no cursor and gets rows when onLoadFinished swaps one in.
         feedbackAdapter = new BillCursorAdapter(this, null);

         feedbackList = (ListView) findViewById(R.id.lvRemainingFeedback);

        feedbackList.setAdapter(feedbackAdapter);


        // Id 0 must match the only case in onCreateLoader, and any other id throws there.
        getSupportLoaderManager().initLoader(0, null, this);

        feedbackAdapter.notifyDataSetChanged();
        // The empty view is shown while the adapter has no rows, including before the first load
        // finishes.
        feedbackList.setEmptyView(findViewById(R.id.empty_view));

        feedbackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(getBaseContext(),FeedBackActivity.class);
                // Passes the row id the adapter reports for the tapped position.
                intent.putExtra("iddd",id);
                startActivity(intent);


            }
        });


    }



    @Override
    public Loader onCreateLoader(int loaderid, Bundle args) {
        android.support.v4.content.CursorLoader cursorLoader;
        switch (loaderid){

            case 0:

                // Defines a string to contain the selection clause
                String selectionClause = "isFeedbackRequired=? and feedbackRating=? and billDate>=? and billDate<=?";

                String feedback_required = "y";
                String feedbackRating = "0";
                Date today = new Date();
                // Subtracts 8 days. Both bounds are strings formatted with dateTimeFormat, and
                // billDate is compared to them as text with >= and <=.
                Date aWeekBefore = AppUtils.subtractDays(today,8);
                String fromDate = AppConstants.dateTimeFormat.format(aWeekBefore);
                String tillDate = AppConstants.dateTimeFormat.format(today);

                String[] selectionArgs = {feedback_required,feedbackRating, fromDate, tillDate};

                cursorLoader = new android.support.v4.content.CursorLoader(this,
                        DataContract.BillContract.contentUri,
                        DataContract.billFullColumns,
                        selectionClause,
                        selectionArgs,
                        null

                );
                break;
            default:
                // An unknown id fails fast instead of returning a null loader.
                throw new IllegalStateException("no loader for " + loaderid);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {

        // The raw LoaderCallbacks type delivers an Object, which is cast to the Cursor that the
        // CursorLoader produces.
        swapFeedbackCursor(loader,(Cursor)cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Swapping in null drops the adapter's reference to a cursor the loader is about to
        // release.
        feedbackAdapter.swapCursor(null);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up does the same as back: it returns to a fresh main task instead of the previous
            // screen.
            returnToMain();

        }
        return super.onOptionsItemSelected(item);
    }


}
