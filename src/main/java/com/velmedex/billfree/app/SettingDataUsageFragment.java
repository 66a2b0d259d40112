/*
 * Deletes the downloaded files of bills older than a chosen retention period whenever a default
 * shared preference changes. onCreate loads the preference screen and registers the fragment as a
 * listener; onSharedPreferenceChanged maps the "no_pref_bills" value to a number of days and finds
 * bills dated on or before the cutoff. For each of those bills it deletes the local file, and when
 * that works it resets the row's billFile and awsDownloadStatus through the content resolver. The
 * context field set in onCreate is used for the query.
 */
package com.velmedex.billfree.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.utilities.AppConstants;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.io.File;
import java.util.Date;

public class SettingDataUsageFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Context context;
    /**
     * deletedBillCount is reset to 0 at the start of each change and retentionDays is overwritten
     * each time, so neither carries over between changes.
     */
    private int deletedBillCount=0, retentionDays = 0;
    private String lastBillFile = "empty", lastStatus = "empty1", lastMerchantName = "none";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_data_usage);
        context = getContext();
        // After this call, a change to any key in the default preferences runs the purge, not only
        // a change to the retention key.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onDestroy() {
        // Registered in onCreate, so a closed screen no longer frees files on later changes.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key){
        // map the chosen retention period to a number of days
        if (sharedPreferences.getString("no_pref_bills", null).equals("15")) {
            retentionDays = 15;
        }
        else if (sharedPreferences.getString("no_pref_bills", null).equals("30")) {
            retentionDays = 30;

        }
        else if (sharedPreferences.getString("no_pref_bills", null).equals("90")) {
            retentionDays = 90;
        }
        else if (sharedPreferences.getString("no_pref_bills", null).equals("180")) {
            retentionDays = 180;
        }
        else{
            // Any value other than 15, 30, 90 or 180 gets 100000 days, which puts the cutoff far
            // enough in the past that few or no bills match.
            retentionDays = 100000;
        }
        // With 30 days, the cutoff is the current moment minus 30 days, formatted with
        // isoDateFormat and passed as the single argument of the billDate test.
        Date startYear = AppUtils.subtractDays(new Date(), retentionDays);
        String startDate;
        startDate = "" + AppConstants.isoDateFormat.format(startYear);
        String selection = "billDate <=? ";
        String[] selectionArgs = { startDate };
        // The projection includes billFile and _id, which the loop needs to find the file and to
        // address the row for the update.
        Cursor dataCursor = context.getContentResolver().query(DataContract.BillContract.contentUri, new String[] {"original_name", "merchantName", "_id", "billFile"}, selection, selectionArgs, null);
        deletedBillCount=0;

        // delete the local files of bills older than the retention period and mark them as not downloaded
        if (dataCursor.moveToFirst()) {
            do {
                lastBillFile = dataCursor.getString(dataCursor.getColumnIndexOrThrow("billFile"));
                Long lastBillId = dataCursor.getLong(dataCursor.getColumnIndexOrThrow("_id"));
                lastMerchantName = dataCursor.getString(dataCursor.getColumnIndexOrThrow("merchantName"));
                File fdelete = new File(lastBillFile);
                // The row is marked pending with awsDownloadStatus 0 only when the file both
                // exists and is deleted, so a missing file or a failed delete leaves the row
                // unchanged.
                if (fdelete.exists()) {
                    if (fdelete.delete()) {
                        ContentValues statusValues = new ContentValues();
                        statusValues.put("billFile", "pending");
                        statusValues.put("awsDownloadStatus", 0);
                        getContext().getContentResolver().update(new DataContract().billUri(lastBillId), statusValues, null, null);
                    }
                }
                // The count goes up for every row the query returns, whether or not a file was
                // removed.
                deletedBillCount++;
            } while (dataCursor.moveToNext());

        }
        // The cursor is closed after the last row, once each bill has been handled.
        dataCursor.close();
    } //on SharedPreferenceChanged
}
