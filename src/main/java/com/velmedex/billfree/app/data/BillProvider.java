/*
 * Exposes the app's SQLite tables (bills, merchants, users, requests, offers and a full-text
 * search table) through content URIs, and routes each call by the integer code that UriMatcher
 * assigns to the URI path. Every operation gets its database from the one BillDatabaseHelper
 * created in onCreate, so onCreate must run before any query or write. Single bill inserts and
 * updates also write a mirror row into ftsTable keyed by the bill's local row id, and flag the
 * bill's merchant in merchantTable as a user merchant. Writes call notifyChange on the URI they
 * received, and query registers each cursor on its own URI, so observers of that URI reload after
 * a change.
 */
package com.velmedex.billfree.app.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.Nullable;

public class BillProvider extends ContentProvider{

    public static final String simpleClassName = BillProvider.class.getSimpleName();
    /**
     * Maps the authority plus a path to a code. A # segment matches only digits and * matches any
     * single segment, so billTable/42 yields 103 while billTable/Category yields 200. A path that
     * matches nothing yields NO_MATCH (-1), and each switch below sends that to its default
     * branch.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI("com.velmedex.billfree.app","billTable",100);
        uriMatcher.addURI("com.velmedex.billfree.app","billTable/serverId/#",101);
        uriMatcher.addURI("com.velmedex.billfree.app","billTable/#",103);
        uriMatcher.addURI("com.velmedex.billfree.app","billTable/Category",200);
        uriMatcher.addURI("com.velmedex.billfree.app","billTable/merchant",201);
        uriMatcher.addURI("com.velmedex.billfree.app","billTable/monthFilter",350);
        uriMatcher.addURI("com.velmedex.billfree.app","billTable/year",300);
        uriMatcher.addURI("com.velmedex.billfree.app","merchantTable",500);
        uriMatcher.addURI("com.velmedex.billfree.app","merchantTable/*",501);
        uriMatcher.addURI("com.velmedex.billfree.app","merchantTable/107972",502);
        uriMatcher.addURI("com.velmedex.billfree.app","categoryTable",600);
        uriMatcher.addURI("com.velmedex.billfree.app","categoryTable/#",601);
        uriMatcher.addURI("com.velmedex.billfree.app","userTable",700);
        uriMatcher.addURI("com.velmedex.billfree.app","userTable/#",701);
        uriMatcher.addURI("com.velmedex.billfree.app","requestTable",800);
        uriMatcher.addURI("com.velmedex.billfree.app","requestTable/#",801);
        uriMatcher.addURI("com.velmedex.billfree.app","requestTable/request/#",802);
        uriMatcher.addURI("com.velmedex.billfree.app","offersForMeTable",950);
        uriMatcher.addURI("com.velmedex.billfree.app","offersForMeTable/#",951);
        uriMatcher.addURI("com.velmedex.billfree.app","ftsTable",900);
    }

    /**
     * Created once in onCreate and shared by every method below; each call asks it for a readable
     * or writable database instead of holding one in a field.
     */
    private BillDatabaseHelper dbHelper;
    @Override
    public boolean onCreate () {
        // SQLiteOpenHelper opens the database lazily, so no file work happens until the first
        // getReadableDatabase or getWritableDatabase call; returning true reports that the
        // provider loaded.
        dbHelper = new BillDatabaseHelper(getContext());
        return true;
    }


    /**
     * Runs one SQLiteDatabase.query per matched code. Codes 100, 300, 500 and 950 set their own
     * order and ignore sortOrder. Codes 101, 200, 201, 300 and 350 group by one column, so each
     * distinct billType, merchantName, yearOfBill or monthYearOfBill value comes back as one row:
     * three Food bills and one Travel bill give two rows for code 200.
     */
    @Nullable
    @Override
    public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;
        switch (uriMatcher.match(uri)){
            case 100:
                cursor = db.query("billTable",projection,selection,selectionArgs,null,null,"billDate DESC, billId DESC");
                break;
            case 200:
                cursor = db.query("billTable",projection,selection,selectionArgs,"billType",null,sortOrder);
                break;
            case 300:
                cursor = db.query("billTable",projection,selection,selectionArgs,"yearOfBill",null,"yearOfBill DESC");
                break;
            case 201:
                cursor = db.query("billTable",projection,selection,selectionArgs,"merchantName",null,sortOrder);
                break;
            case 350:
                cursor = db.query("billTable",projection,selection,selectionArgs,"monthYearOfBill",null,sortOrder);
                break;
            case 103:
                // The numeric tail is parsed by ContentUris.parseId, so billTable/42 selects the
                // row whose _id is 42. The caller's selection is replaced, not combined with it.
                cursor = db.query("billTable",projection,"_id=?",new String[]{String.valueOf(ContentUris.parseId(uri))},null,null,sortOrder);
                break;
            case 101:
                String billIdSelection = "billId=?";
                String[] billIdSelectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                // Here the number is matched against billId rather than the local _id, and the
                // result is still grouped by billType.
                cursor = db.query("billTable",projection,billIdSelection, billIdSelectionArgs,"billType",null,sortOrder);
                break;
            case 500:
                cursor = db.query("merchantTable",projection,selection,selectionArgs,null,null,"merchantIsUserMerchant DESC, merchantName");
                break;
            case 501:
                String merchantNameSelection = "merchantName Like ?";
                // The last path segment becomes the LIKE pattern as given, so any wildcards in it
                // are honoured. Without wildcards, SQLite LIKE acts as an equality test that
                // ignores ASCII case.
                String[] merchantNameSelectionArgs = new String[]{uri.getLastPathSegment()};
                cursor = db.query("merchantTable",projection,merchantNameSelection, merchantNameSelectionArgs, null, null, sortOrder);
                break;
            case 700:
                cursor = db.query("userTable",projection,selection,selectionArgs,null,null,sortOrder);
                break;
            case 701:
                String userSerialIdSelection = "userSerialId=?";
                String[] userSerialIdSelectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                cursor = db.query("userTable",projection,userSerialIdSelection, userSerialIdSelectionArgs, null, null, sortOrder);
                break;
            case 800:
                cursor = db.query("requestTable",projection,selection,selectionArgs,null, null, sortOrder);
                break;
            case 801:
                String requestBillIdSelection = "requestBillId =?";
                String[] requestBillIdSelectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                cursor = db.query("requestTable",projection,requestBillIdSelection, requestBillIdSelectionArgs, null, null, sortOrder);
                break;
            case 900:
                // The caller's projection is replaced. The bill's local id is returned twice, once
                // aliased as _id, so consumers that read an _id column get the bill's local id.
                String[] ftsProjection = new String[]{"localBillId as _id", "localBillId"};
                cursor = db.query("ftsTable",ftsProjection,selection, selectionArgs, null, null, sortOrder);
                break;
            case 950:
                cursor = db.query("offersForMeTable",projection,selection,selectionArgs,null, null,"Column13 ASC");
                break;
            case 951:
                cursor = db.query("offersForMeTable",projection,"_id=?",new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);

        }
        // Ties the cursor to this URI, so a later notifyChange on it, or on a descendant URI,
        // tells the cursor's observers to reload.
        cursor.setNotificationUri(getContext().getContentResolver(),uri);
        return cursor;
    }

    /**
     * Returns a dir type for table URIs and an item type for single-row URIs. Any code not listed
     * throws IllegalStateException instead of returning null, including 700, 800 and 900, which
     * query accepts.
     */
    @Nullable
    @Override
    public String getType (Uri uri) {
        final int match = uriMatcher.match(uri);
        switch (match) {
            case 100:
                return "vnd.android.cursor.dir/com.velmedex.billfree.app/billTable";
            case 103:
                return "vnd.android.cursor.item/com.velmedex.billfree.app/billTable";
            case 500:
                return "vnd.android.cursor.dir/com.velmedex.billfree.app/merchantTable";
            case 501:
                return "vnd.android.cursor.item/com.velmedex.billfree.app/merchantTable";
            case 600:
                return "vnd.android.cursor.dir/com.velmedex.billfree.app/categoryTable";
            case 601:
                return "vnd.android.cursor.item/com.velmedex.billfree.app/categoryTable";
            case 701:
                return "vnd.android.cursor.item/com.velmedex.billfree.app/userTable";
            case 950:
                return "vnd.android.cursor.dir/com.velmedex.billfree.app/offersForMeTable";
            case 951:
                return "vnd.android.cursor.item/com.velmedex.billfree.app/offersForMeTable";

            default:
                throw new IllegalStateException("Unknown URI " + uri + " with match " + match);
        }
    }

    /**
     * Accepts only table-level codes; row URIs and grouped views throw. Code 500 goes through
     * replace, so a merchant row that conflicts with a uniqueness constraint replaces the old row
     * instead of failing.
     */
    @Nullable
    @Override
    public Uri insert (Uri uri, ContentValues values) {
        Uri resultUri;
        switch (uriMatcher.match(uri)){
            case 100:
                resultUri = insertBill(uri,values);
                break;
            case 500:
                resultUri = replaceMerchant(uri, values);
                break;
            case 800:
                resultUri = insertRequest(uri,values);
                break;
            case 700:
                resultUri = insertUser(uri,values);
                break;
            case 950:
                resultUri = insertOffersForMe(uri,values);
                break;
            default:
                throw new IllegalArgumentException("Insertion not supported for " + uri);
        }
        return resultUri;
    }

    /**
     * Bill deletes also remove ftsTable rows. notifyChange fires only when at least one row was
     * removed from the main table.
     */
    @Override
    public int delete (Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsDeleted;
        switch(uriMatcher.match(uri)){
            case 100:
                rowsDeleted = db.delete("billTable", selection, selectionArgs);
                db.delete("ftsTable","localBillId=?", selectionArgs);
                break;
            case 103:
                // The caller's selection is discarded. selectionArgs now holds the local id, which
                // is the same text insertBill stored as localBillId, so one array serves both
                // deletes.
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                rowsDeleted = db.delete("billTable",selection,selectionArgs);
                db.delete("ftsTable","localBillId=?", selectionArgs);
                break;
            case 801:
                selection = "_id =?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                rowsDeleted = db.delete("requestTable",selection, selectionArgs);
                break;
            case 951:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                rowsDeleted = db.delete("offersForMeTable",selection,selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Deletion is not supported for " + uri);
        }
        if (rowsDeleted != 0) {
            // Notify all listeners that the data at the given URI has changed
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    /**
     * Only row-level codes are accepted, and every branch drops the caller's selection for one
     * built from the numeric tail. The same offersForMeTable/# URI means offerServerId here but
     * _id in query and delete. Only code 103 notifies observers, through updateBill.
     */
    @Override
    public int update (Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated =0;
        switch (uriMatcher.match(uri)){
            case 103:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                rowsUpdated = updateBill(uri, values, selection, selectionArgs);
                break;
            case 701:
                selection = "userSerialId=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                rowsUpdated = db.update("userTable",values,selection,selectionArgs);
                break;
            case 802:
                SQLiteDatabase requestDb = dbHelper.getWritableDatabase();
                // execSQL reports no row count, so this branch returns 0. For example,
                // requestTable/request/7 turns flagInRequest 3 into 2 on row 7. The id is a parsed
                // long, so only digits reach the SQL text.
                requestDb.execSQL("Update requestTable set flagInRequest = flagInRequest - 1 where _id="
                        + String.valueOf(ContentUris.parseId(uri)));
                break;
            case 951:
                selection = "offerServerId=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                SQLiteDatabase offerDb = dbHelper.getWritableDatabase();
                rowsUpdated = offerDb.update("offersForMeTable",values,selection,selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Update is not supported for " + uri);
        }
        return rowsUpdated;
    }

    /**
     * Checks only keys that are present. A billDate must be non-null. A billAmount must convert to
     * an Integer; ContentValues.getAsInteger yields null for text such as "abc". starred and
     * readStatus may be null but not negative. Keys that are absent leave their columns unchanged.
     */
    private int updateBill(Uri uri, ContentValues values, String selection, String[] selectionArgs){
        if(values.containsKey("billDate")){
            String date = values.getAsString("billDate");
            if (date == null) {
                throw new IllegalArgumentException("Pet requires a name");
            }
        }
        if(values.containsKey("billAmount")){
            Integer amount = values.getAsInteger("billAmount");
            if (amount == null ) {
                throw new IllegalArgumentException("Pet requires valid gender");
            }
        }
        if(values.containsKey("starred")){
            Integer starred = values.getAsInteger("starred");
            if(starred != null && starred< 0) {
                throw new IllegalArgumentException("Pet requires valid weight");
            }
        }
        if(values.containsKey("readStatus")){
            Integer read = values.getAsInteger("readStatus");
            if (read != null && read< 0) {
                throw new IllegalArgumentException("Pet requires valid weight");
            }
        }
        // This check comes after validation, so an empty update returns 0 without opening a
        // writable database or notifying anyone.
        if (values.size() == 0) {
            return 0;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsUpdated = db.update("billTable",values,selection,selectionArgs);

        if(rowsUpdated != 0){
            getContext().getContentResolver().notifyChange(uri,null);
            ContentValues merchantFlagValues = new ContentValues();
            merchantFlagValues.put("merchantIsUserMerchant","1");
            // Setting the flag to 1 moves this merchant to the top of the code-500 merchant list,
            // which orders by merchantIsUserMerchant descending.
            db.update("merchantTable",merchantFlagValues,"merchantName=?",new String[]{values.getAsString("merchantName")});
            // Keep the full-text search copy of the bill in sync
            ContentValues ftsValues = new ContentValues();
            // Copies only the bill fields that changed, renamed to the search table's columns:
            // billDate to date, billAmount to amount, merchantName to merchant, billType to
            // category, billDescription to description.
            if(values.containsKey("billDate")) {
                ftsValues.put("date",values.getAsString("billDate"));
            }
            if(values.containsKey("billAmount")) {
                ftsValues.put("amount",values.getAsString("billAmount"));
            }
            if(values.containsKey("merchantName")) {
                ftsValues.put("merchant",values.getAsString("merchantName"));
            }
            if(values.containsKey("billType")) {
                ftsValues.put("category",values.getAsString("billType"));
            }
            if(values.containsKey("billDescription")) {
                ftsValues.put("description",values.getAsString("billDescription"));
            }
            // An update that touches none of the mirrored fields, such as starred alone, leaves
            // ftsTable unchanged.
            if(ftsValues.size() == 0){
                return rowsUpdated;
            }
            // selectionArgs holds the bill's _id from update's 103 branch, which matches the
            // localBillId text that insertBill stored.
            db.update("ftsTable",ftsValues,"localBillId =?",selectionArgs);
        }
        return rowsUpdated;
    }

    /**
     * Requires merchantName and a whole, non-negative billAmount: 0 passes, while -5 or a missing
     * amount throws before any write. Returns the URI with the new row id appended, such as
     * billTable/42.
     */
    public Uri insertBill(Uri uri, ContentValues values){
        String billName = values.getAsString("merchantName");
        if(billName == null){
            throw new IllegalArgumentException("Merchant Id required");
        }
        Integer validAmount = values.getAsInteger("billAmount");
        if (validAmount == null || validAmount < 0){
            throw new IllegalArgumentException("Valid Amount required");
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insert("billTable",null,values);
        // db.insert returns -1 on failure. In that case the search row and the merchant flag are
        // skipped, but observers are still notified and the returned URI ends in -1.
        if(id!= -1){
            // Mirror the bill into the full-text search table
            ContentValues ftsValues = new ContentValues();
            // Stored as text, so delete and update can match it with the string id they parse from
            // a URI.
            ftsValues.put("localBillId",String.valueOf(id));
            ftsValues.put("date",values.getAsString("billDate"));
            ftsValues.put("amount",values.getAsString("billAmount"));
            ftsValues.put("merchant",values.getAsString("merchantName"));
            ftsValues.put("category",values.getAsString("billType"));
            ftsValues.put("description",values.getAsString("billDescription"));
            db.insert("ftsTable",null,ftsValues);
            ContentValues merchantFlagValues = new ContentValues();
            merchantFlagValues.put("merchantIsUserMerchant","1");
            db.update("merchantTable",merchantFlagValues,"merchantName=?",new String[]{values.getAsString("merchantName")});
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri,id);
    }

    /**
     * Inserts all rows in one transaction and writes a search row for each bill that was stored.
     * Unlike insertBill, it runs no validation and flags no merchants. Returns the number of
     * stored bills: three rows with the second rejected by a constraint give 2. If an exception
     * escapes, endTransaction runs without setTransactionSuccessful, so every row rolls back and
     * no notification is sent.
     */
    public int insertBillBulk(Uri uri,ContentValues[] values){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        Long[] intValues = new Long[values.length];
        int row = 0;
        long id = -1;
        try {
            for (ContentValues cv : values) {
                id = db.insert("billTable", null, cv);
                if (id != -1) {
                    ContentValues ftsValues = new ContentValues();
                    ftsValues.put("localBillId",String.valueOf(id));
                    ftsValues.put("date",cv.getAsString("billDate"));
                    ftsValues.put("amount",cv.getAsString("billAmount"));
                    ftsValues.put("merchant",cv.getAsString("merchantName"));
                    ftsValues.put("category",cv.getAsString("billType"));
                    ftsValues.put("description",cv.getAsString("billDescription"));
                    intValues[row] = db.insert("ftsTable",null,ftsValues);
                    row++;

                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
       getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    /**
     * insert reports a constraint failure by returning -1 rather than by throwing, so a rejected
     * merchant is left out of the count and the other rows still commit.
     */
    public int insertMerchantBulk(Uri uri,ContentValues[] values){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        int row = 0;
        long id = -1;
        try {
            for (ContentValues cv : values) {
                id = db.insert("merchantTable", null, cv);
                if (id != -1) {
                    row++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    /**
     * Works like insertMerchantBulk, but replace deletes any row that conflicts with a uniqueness
     * constraint and writes the new one. Re-sending a merchant list therefore updates matching
     * rows instead of failing on them.
     */
    public int replaceMerchantBulk(Uri uri,ContentValues[] values){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        int row = 0;
        long id = -1;
        try {
            for (ContentValues cv : values) {
                id = db.replace("merchantTable", null, cv);
                if (id != -1) {
                    row++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    /**
     * The single-row form of replaceMerchantBulk, reached through insert on code 500. The returned
     * URI carries the id of the row that was written.
     */
    public Uri replaceMerchant(Uri uri, ContentValues values){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.replace("merchantTable",null,values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri,id);
    }

    /**
     * Does no validation. A failed insert puts -1 at the end of the returned URI, and observers
     * are still notified.
     */
    public Uri insertRequest(Uri uri, ContentValues values){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insert("requestTable",null,values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri,id);
    }

    /**
     * Counts only the offers that insert accepted. All rows share one transaction, so an exception
     * rolls back the whole batch.
     */
    public int insertOffersForMeBulk(Uri uri, ContentValues[] values){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        int row = 0;
        long id = -1;
        try {
            for (ContentValues cv : values) {
                id = db.insert("offersForMeTable", null, cv);
                if (id != -1) {
                    row++;
                }
            }
            db.setTransactionSuccessful();
        } finally {

            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    /**
     * Like insertRequest, it writes the values unchecked, appends the new id to the URI and
     * notifies.
     */
    public Uri insertUser(Uri uri, ContentValues values){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insert("userTable",null,values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri,id);
    }

    public Uri insertOffersForMe(Uri uri, ContentValues values){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insert("offersForMeTable",null,values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri,id);
    }

    /**
     * Codes 100, 500, 501 and 950 use the transactional helpers above. 500 inserts merchants,
     * while 501, matched by any single segment after merchantTable, replaces them. Other codes
     * fall back to ContentProvider.bulkInsert, which calls insert once per row and so throws for
     * any URI that insert rejects.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int rowsUpdated = 0;
        int match = uriMatcher.match(uri);
        switch( match ) {
            case 100:
                rowsUpdated = insertBillBulk(uri,values);
                break;
            case 500:
                rowsUpdated = insertMerchantBulk(uri,values);
                break;
            case 501:
                rowsUpdated = replaceMerchantBulk(uri,values);
                break;
            case 950:
                rowsUpdated = insertOffersForMeBulk(uri,values);
                break;
            default:
                rowsUpdated = super.bulkInsert( uri, values );
        }
        return rowsUpdated;
    }

}
