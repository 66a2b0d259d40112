/*
 * Flips the starred flag of one locally stored bill through the bill content provider and, when
 * the bill has a server-side id, queues a server update. toggleStar calls getStarred first, which
 * reads both the flag and the server id into the billId field. toggleStar then writes the new flag
 * with a sync marker, inserts a request row and starts InstantSyncService with that row's id.
 * billId is the state shared between the two methods, so its value only means something right
 * after a getStarred call.
 */
package com.velmedex.billfree.app;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.velmedex.billfree.app.data.DataContract.BillContract;
import com.velmedex.billfree.app.data.DataContract.RequestContract;
import com.velmedex.billfree.app.sync.InstantSyncService;
import com.velmedex.billfree.app.sync.BillSyncManager;

public class BillStarHelper {
   private Context context;
    /**
     * Server-side id read by the last getStarred call, 0 when that call finds no row, so
     * toggleStar's later check depends on the getStarred call made just before it.
     */
    private Long  billId;


    public BillStarHelper(Context context) {
        this.context = context;
    }

    /**
     * Queries the bill row whose URI ends in the local id and returns its starred column, or 0
     * when no row comes back.
     */
    public int getStarred(long localBillId){
        Uri uri = BillContract.contentUri.buildUpon().appendPath(String.valueOf(localBillId)).build();

        String[] projection = new String[] {
                "starred",
                "billId"
        };

        Cursor cursor = context.getContentResolver().query(uri,projection,null,null,null);

        int starred = 0;
        // Reset before reading, so a missing row leaves 0 rather than the server id from an
        // earlier call.
        billId = 0L;

        if(cursor.moveToFirst()){
            starred = cursor.getInt(cursor.getColumnIndexOrThrow("starred"));

            billId = cursor.getLong(cursor.getColumnIndexOrThrow("billId"));
        }
        cursor.close();

        return starred;
    }

    public int toggleStar(long localBillId){
        Uri uri = BillContract.contentUri.buildUpon().appendPath(String.valueOf(localBillId)).build();

        // Get starred status and flip it for update
        int starred = getStarred(localBillId);

          if(starred ==0){

            ContentValues contentValues = new ContentValues();
            contentValues.put("starred", 1);
            BillSyncManager billSyncManager = new BillSyncManager(context);

            // The sync marker becomes 2 when BillSyncManager reports an in-request flag of 1 for
            // this bill, otherwise 1.
            if (billSyncManager.getInRequestFlag(localBillId) == 1) {
                contentValues.put("flagUpdateToEc2Required", 2);
            } else {
                contentValues.put("flagUpdateToEc2Required", 1);
            }


            context.getContentResolver().update(uri, contentValues, null,null);
            starred  =1;
              }

         else {
            // A starred value other than 0 or 1 writes nothing here but is still returned as 0.
            if(starred == 1){
                ContentValues contentValues = new ContentValues();
                contentValues.put("starred", 0);
                BillSyncManager billSyncManager = new BillSyncManager(context);
                if (billSyncManager.getInRequestFlag(localBillId) == 1) {
                    contentValues.put("flagUpdateToEc2Required", 2);
                } else {
                    contentValues.put("flagUpdateToEc2Required", 1);
                }
                context.getContentResolver().update(uri,contentValues,null,null);
            }
            starred = 0;
        }



        // Only bills with a nonzero server id get a request row (action 2) and a service start.
        if (billId!=0 ){

            ContentValues  contentValues = new ContentValues();
            contentValues.put("requestBillId",localBillId);
            contentValues.put("requestBillIdServer",billId);
            contentValues.put("requestAction", 2);
            Uri result = context.getContentResolver().insert(RequestContract.contentUri,contentValues);

            Intent intentUpdtEc2Bill = new Intent(context, InstantSyncService.class);
            intentUpdtEc2Bill.setAction("edit-to-ec2");
            intentUpdtEc2Bill.putExtra("local_bill_id", localBillId);
            // parseId reads the numeric id at the end of the inserted row's URI, so the service is
            // told which request row to process.
            intentUpdtEc2Bill.putExtra("requestTableId", ContentUris.parseId(result));

          context.startService(intentUpdtEc2Bill);

        }
     return starred;

    }
}
