/*
 * Sets flagUpdateToEc2Required to 1 on a local bill row. When the row also holds a nonzero server
 * id, it inserts an edit request into the request table and starts InstantSyncService with the
 * local id and that request's id.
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

public class BillEditor {

    Context context;
    Long billId;
    int flagInRequest;

    public BillEditor(Context context) {
        this.context = context;
    }

    /**
     * billUri must end in the local row id, since ContentUris.parseId takes the id from the last
     * path segment.
     */
    public void updateBillAndSync(Uri billUri) {
        // Read billId and request flag from database to be used while instantly editing on ec2
        String[] projection = new String[]{"billId",
                "flagInRequest"};

        Cursor cursor = context.getContentResolver().query(billUri, projection, null, null, null);

        // The cursor is used without a null check, so the provider must return one for this URI.
        if (cursor.moveToFirst()) {
            billId = cursor.getLong(cursor.getColumnIndexOrThrow("billId"));
            flagInRequest = cursor.getInt(cursor.getColumnIndexOrThrow("flagInRequest"));
            cursor.close();

        } else {
            cursor.close();
        }

        Long id = ContentUris.parseId(billUri);
        // Flag the bill row for update on ec2
        ContentValues values = new ContentValues();
        // The flag is written before the server-id check, so it is set even when no request is
        // queued.
        values.put("flagUpdateToEc2Required", 1);

        context.getContentResolver().update(billUri, values, null, null);

        // A null or 0 server id stops here, leaving only the flag set.
        if (billId != null && billId != 0) {

            // Add to request table for ec2
            values = new ContentValues();
            values.put("requestBillId", id);
            values.put("requestBillIdServer", billId);
            // Action code 2 marks an edit; BillDeleter queues 3 for a delete. Unlike the delete
            // intent, this one carries the local id rather than the server id.
            values.put("requestAction", 2);

            Uri uri = context.getContentResolver().insert(DataContract.RequestContract.contentUri,
                    values);

            Intent intent = new Intent(context, InstantSyncService.class);
            intent.setAction("edit-to-ec2");
            intent.putExtra("local_bill_id", id);
            intent.putExtra("requestTableId", ContentUris.parseId(uri));
            context.startService(intent);
        }
    }
}
