/*
 * Tests the provider's grouped URIs, its full-text search and the stability of open cursors.
 * insertBill writes one row with every column the bill table takes, including a merchant address
 * column from the merchant contract. grouped runs one query whose projection carries an aggregate
 * expression and reads the result into a map from group value to aggregate. Each test inserts its
 * bills first and then reads them back through one or more URIs.
 */
package com.velmedex.billfree.app.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.velmedex.billfree.app.data.DataContract.BillContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BillProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The year is taken from the first four characters of date; month is passed separately and is
     * not checked against date.
     */
    private void insertBill(String merchant, String category, int amount, String date, int month) {
        ContentValues values = new ContentValues();
        values.put(BillContract.COLUMN_USER_ID, "7");
        values.put(BillContract.COLUMN_MERCHANT_NAME, merchant);
        values.put(BillContract.COLUMN_BILL_TYPE, category);
        values.put(BillContract.COLUMN_BILL_AMOUNT, amount);
        values.put(BillContract.COLUMN_BILL_DATE, date);
        values.put(BillContract.COLUMN_BILL_DESC, merchant + " purchase");
        values.put(BillContract.MONTH_AND_YEAR_OF_BILL, month);
        values.put(BillContract.YEAR_OF_BILL, Integer.parseInt(date.substring(0, 4)));
        values.put(BillContract.COLUMN_MERCHANT_ID, "1");
        values.put(BillContract.COLUMN_STARRED, 0);
        values.put(BillContract.COLUMN_FILE_UP_TO_S3_FLAG, 0);
        values.put(BillContract.COLUMN_FILE_UP_TO_EC2_FLAG, 0);
        values.put(BillContract.COLUMN_BILL_CURRENCY, "INR");
        values.put(BillContract.COLUMN_BILL_ENTRY_TIME_STAMP, date);
        values.put(BillContract.COLUMN_BILL_MODE, "m");
        // The merchant's address rides along with the bill values; the first test reads it back
        // through the bill URI as the merchant name plus " Road".
        values.put(DataContract.MerchantContract.COLUMN_MERCHANT_LOGO_ADDRESS, merchant + " Road");
        resolver.insert(BillContract.contentUri, values);
    }

    /**
     * Column 0 is _id and is not read; column 1 is the group key read as a string, column 2 the
     * aggregate read as an int. A repeated key would overwrite the earlier entry, so each group
     * must come back once.
     */
    private Map<String, Integer> grouped(android.net.Uri uri, String column, String aggregate) {
        Map<String, Integer> rows = new HashMap<>();
        try (Cursor cursor = resolver.query(uri, new String[]{BillContract._ID, column, aggregate}, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.put(cursor.getString(1), cursor.getInt(2));
            }
        }
        return rows;
    }

    @Test
    public void aBillKeepsItsMerchantsAddressAndAnotherInsertLeavesOpenCursorsReadable() {
        insertBill("Big Bazaar", "Food", 120, "2026-03-04 10:00:00", 3);
        // The cursor is opened before the second insert and read after it, so an insert must not
        // invalidate or close cursors already open.
        try (Cursor open = resolver.query(BillContract.contentUri, new String[]{DataContract.MerchantContract.COLUMN_MERCHANT_LOGO_ADDRESS},
                "merchantName=?", new String[]{"Big Bazaar"}, null)) {
            insertBill("Safal", "Food", 80, "2026-04-11 09:30:00", 4);
            assertEquals("Big Bazaar Road", open.moveToFirst() ? open.getString(0) : null);
        }
    }

    @Test
    public void billsGroupByCategoryAndMonthAndAreFoundByFullText() {
        insertBill("Big Bazaar", "Food", 120, "2026-03-04 10:00:00", 3);
        insertBill("Safal", "Food", 80, "2026-04-11 09:30:00", 4);
        insertBill("PVR Cinema", "Entertainment", 300, "2026-04-20 19:00:00", 4);

        // Food has 2 bills and Entertainment 1, so count(billType) gives 2 and 1 over 2 groups.
        Map<String, Integer> categories = grouped(BillContract.categoryUri, BillContract.COLUMN_BILL_TYPE, "count(billType)");
        assertEquals(2, categories.size());
        assertEquals(Integer.valueOf(2), categories.get("Food"));
        assertEquals(Integer.valueOf(1), categories.get("Entertainment"));

        // Month 3 sums to 120; month 4 to 80 + 300 = 380. Keys are strings because grouped reads
        // them with getString.
        Map<String, Integer> months = grouped(BillContract.monthFilterUri, BillContract.MONTH_AND_YEAR_OF_BILL, "sum(billAmount)");
        assertEquals(Integer.valueOf(120), months.get("3"));
        assertEquals(Integer.valueOf(380), months.get("4"));

        try (Cursor all = resolver.query(BillContract.contentUri, new String[]{BillContract._ID, BillContract.COLUMN_MERCHANT_NAME}, null, null, null);
             Cursor found = resolver.query(DataContract.FtsContract.contentUri, null, "ftsTable MATCH ?", new String[]{"PVR*"}, null)) {
            assertEquals(3, all.getCount());
            // The default order puts this bill first; it is both the last inserted and the latest
            // dated of the three.
            assertEquals("PVR Cinema", all.moveToFirst() ? all.getString(1) : null);
            assertEquals(1, found.getCount());
            found.moveToFirst();
            // The full-text row's _id equals the bill's _id, so search hits map back to bill rows.
            assertEquals(all.getLong(0), found.getLong(found.getColumnIndex("_id")));
        }
    }
}
