/*
 * Deletes bills from the local content provider, either by local row id or by server bill id, and
 * removes each bill's image file from disk first. When deleting by local id and the row holds a
 * nonzero server id, it inserts a delete request into the request table and starts
 * InstantSyncService with that request's id. The local row is then deleted whether or not a
 * request was queued.
 */
package com.velmedex.billfree.app.utilities;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.sync.InstantSyncService;

import java.io.File;

public class BillDeleter {

    Context context;
    /**
     * Server bill id read by deleteBill. A null or 0 value makes it skip the request row and the
     * service call.
     */
    Long billId;

    public BillDeleter(Context context) {
        this.context = context;
    }

    /**
     * id is the local row id and is appended to the bill content URI to address a single row. The
     * query must run before the delete, because the file path and the server id both come from
     * this row.
     */
    public void deleteBill(Long id) {

        Uri billUri = DataContract.BillContract.contentUri.buildUpon().appendPath(String.valueOf(id)).build();

        String[] projection = new String[]{"billId", "billFile"};
        String billFile = null;

        Cursor cursor = context.getContentResolver().query(billUri, projection, null, null, null);

        if (cursor != null) {

            // Only the first row is read. A null cursor or an empty result leaves billFile null,
            // so no file is touched.
            if (cursor.moveToFirst()) {
                billId = cursor.getLong(cursor.getColumnIndexOrThrow("billId"));
                billFile = cursor.getString(cursor.getColumnIndexOrThrow("billFile"));
            }
            cursor.close();
        }

        if (billFile != null) {

            File fileBillImage = new File(billFile);

            if (fileBillImage.exists())
                fileBillImage.delete();
        }

        if (billId != null && billId != 0) {

            // Add to request table for ec2
            ContentValues values = new ContentValues();
            values.put("requestBillId", id);
            values.put("requestBillIdServer", billId);
            // Action code 3 marks a delete; BillEditor queues 2 for an edit.
            values.put("requestAction", 3);

            Uri uri = context.getContentResolver().insert(DataContract.RequestContract.contentUri, values);

            Intent intent = new Intent(context, InstantSyncService.class);
            intent.setAction("delete-from-ec2");
            intent.putExtra("server_bill_id", billId);
            // The new request row's id is parsed from the URI that insert returned, so the service
            // gets the id of the row it should act on.
            intent.putExtra("requestTableId", ContentUris.parseId(uri));
            context.startService(intent);
        }

        // Runs in every case, after the file and the optional server request are handled.
        context.getContentResolver().delete(billUri, null, null);
    }

    /**
     * Takes the server bill id, not the local one. It selects by billId, then deletes through the
     * local _id URI of the first match. No request row is queued, and any further rows with the
     * same billId are left in place.
     */
    public void deleteBillByBillId(Long id) {

        Uri billUri = DataContract.BillContract.contentUri;

        // The id is bound as a selection argument rather than written into the query text.
        String selection = "billId=?";
        String[] selectionArgs = new String[] {String.valueOf(id)};

        String[] projection = new String[]{"_id", "billFile"};

        Cursor cursor = context.getContentResolver().query(billUri, projection, selection, selectionArgs, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                Long localId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                String billFile = cursor.getString(cursor.getColumnIndexOrThrow("billFile"));

                if (billFile != null) {

                    File fileBillImage = new File(billFile);

                    if (fileBillImage.exists())
                        fileBillImage.delete();
                }

                billUri = DataContract.BillContract.contentUri.buildUpon().appendPath(String.valueOf(localId)).build();
                context.getContentResolver().delete(billUri, null, null);
            }

            cursor.close();
        }
    }
}
