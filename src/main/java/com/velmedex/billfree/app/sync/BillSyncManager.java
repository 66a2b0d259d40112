/*
 * Keeps the local bill and merchant tables, reached through the app's content provider, in step
 * with bills fetched from the server and bills the user enters or edits. Server JSON comes in
 * through saveBillsFromJson for a batch or upsertBillFromJson for a single bill. Both map each
 * bill and its first file to bill columns, and use the saved_Bills folder and upload_status to
 * decide whether that file is already local, absent or waiting for download; waiting files are
 * handed to InstantSyncService. insertBill and updateBill write Bundle form values, and
 * updateBillId writes a server id onto a local row. Small helpers read and write per-row flags
 * through DataContract.billUri, and the methods share only the Context given to the constructor
 * and the fixed currency code.
 */
package com.velmedex.billfree.app.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.utilities.AppConstants;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillSyncManager {
    /**
     * Written as the currency of every bill built from server JSON; insertBill takes its currency
     * from the Bundle instead.
     */
    private String currencyCode = "INR";
    private String defaultPin = "1234";
    private String defaultCode = String.valueOf(1234);
    private String dateStamp = "24Dec2016";
    /**
     * Supplies the ContentResolver, the external Downloads folder, preferences, toasts and the
     * service start for every method.
     */
    Context context;
    public BillSyncManager(Context context) {
        this.context = context;
    }
    /**
     * Maps each JSON bill to one bill row and one merchant row, bulk-inserts the bills, may start
     * downloads for pending files, then bulk-inserts the merchants, and returns the server ids in
     * response order. A JSON or date error in one element only ends that element's mapping: values
     * already put still go into the bulk insert.
     */
    public long[] saveBillsFromJson(JSONArray response) {
        ContentValues[] bulkValuesBill = new ContentValues[response.length()];
        ContentValues[] bulkValuesMerchant = new ContentValues[response.length()];
        // Sized to the whole response, not to the number of pending bills. Slots past
        // counterPendingBills stay 0, and the whole array is passed on; the checks below compare
        // counterPendingBills with 10.
        long[] billIdsPendingForAws = new long[response.length()];
        // Index i matches response element i; a slot stays 0 when that element's id could not be
        // read, because getString("id") throws before this line is reached.
        long[] billIds = new long[response.length()];
        // getExternalFilesDir creates the app's Downloads folder when needed, so mkdir only has to
        // make saved_Bills; its false result when the folder already exists is ignored.
        String downloadPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString();
        File directory = new File(downloadPath + "/saved_Bills");
        directory.mkdir();
        int counterPendingBills = 0;
        for(int i=0;i<response.length();i++){
            ContentValues insertMerchantValues = new ContentValues();
            ContentValues insertBillValues = new ContentValues();
            try {
                    JSONObject billAttr = response.getJSONObject(i);
                    insertBillValues.put("billId",billAttr.getString("id"));
                    insertBillValues.put("userId",billAttr.getString("user_id"));
                    insertBillValues.put("merchantId",billAttr.getString("merchant_id"));
                    billIds[i]=billAttr.getLong("id");
                    // Without merchant_name the bill shows the merchant id as its name; a present
                    // name has its slashes removed.
                    if(billAttr.has("merchant_name")){
                        insertBillValues.put("merchantName",billAttr.getString("merchant_name").replace("/",""));
                    }else{
                        insertBillValues.put("merchantName",billAttr.getString("merchant_id"));
                    }

                    insertBillValues.put("billType",billAttr.getString("category_id"));
                    String amt = billAttr.getString("bill_amount");
                    int amtInt = 0 ;
                    try {
                        // A decimal bill_amount such as "12.50" keeps its whole rupees (12), as
                        // getInt does in upsertBillFromJson; one that is no number, such as "",
                        // is stored as 0 rather than failing the bill.
                        amtInt=(int) Double.parseDouble(amt);
                    }catch (Exception e){
                    }
                    insertBillValues.put("billAmount",amtInt);
                    insertBillValues.put("billDate",billAttr.getString("bill_date"));
                    insertBillValues.put("starred",billAttr.getString("starred"));
                    insertBillValues.put("billMode",billAttr.getString("bill_type"));
                    insertBillValues.put("billSender",billAttr.getString("bill_sender"));
                    insertBillValues.put("billDescription",billAttr.getString("description"));
                    insertBillValues.put("timestamp",billAttr.getString("date_added"));
                    insertBillValues.put("flagUpdateToS3Required",0);
                    insertBillValues.put("flagUpdateToEc2Required",0);
                    // Only the first entry of files is used; a missing files key throws here, so
                    // the bill keeps the columns above but gets no file, currency, feedback or
                    // date columns.
                    JSONArray fileArray = billAttr.getJSONArray("files");
                    // No file at all: billFile "none" with status 8, the same status used below
                    // when the server reports the file as not uploaded.
                    if(fileArray.length()==0){
                        insertBillValues.put("billFile", "none");
                        insertBillValues.put("unique_name", "");
                        insertBillValues.put("billFileFormat", "");
                        insertBillValues.put("billMimeType", "");
                        insertBillValues.put("awsAddress", "");
                        insertBillValues.put("awsDownloadStatus", 8);
                        insertBillValues.put("billFileSize", "");
                    }else {
                        JSONObject fileObject = fileArray.getJSONObject(0);
                        insertBillValues.put("unique_name", fileObject.getString("unique_name"));
                        insertBillValues.put("original_name", fileObject.getString("file_name"));
                        insertBillValues.put("billFileFormat", fileObject.getString("file_extension"));
                        insertBillValues.put("billMimeType", fileObject.getString("mime_type"));
                        insertBillValues.put("billFileSize", fileObject.getString("size"));
                        insertBillValues.put("awsAddress", fileObject.getString("file_path"));
                        File billFile = new File(directory, fileObject.getString("unique_name"));
                        // A file already in saved_Bills under its unique_name is linked directly
                        // with status 5 and needs no download; a unique_name such as "../x" that
                        // resolves outside saved_Bills counts as absent.
                        if (isInsideDirectory(directory, billFile) && billFile.exists()) {
                            insertBillValues.put("flagUpdateToS3Required", 0);
                            insertBillValues.put("awsDownloadStatus", 5);
                            insertBillValues.put("awsAddress", fileObject.getString("file_path"));
                            insertBillValues.put("billFile", directory.toString() + '/' + fileObject.getString("unique_name"));
                        } else {
                            // Not local and upload_status "n" gives status 8 and no file; "y"
                            // marks the bill pending with status 0 and queues its server id. Any
                            // other upload_status leaves billFile and awsDownloadStatus unset.
                            if (fileObject.getString("upload_status").equals("n")) {
                                insertBillValues.put("awsDownloadStatus", 8);
                                insertBillValues.put("billFile", "none");
                                insertBillValues.put("awsAddress", fileObject.getString("file_path"));
                            } else if (fileObject.getString("upload_status").equals("y")) {
                                insertBillValues.put("billFile", "pending");
                                insertBillValues.put("awsDownloadStatus", 0);
                                // counterPendingBills is both the count and the next free slot;
                                // with one slot per response element it cannot run past the array.
                                billIdsPendingForAws[counterPendingBills] = billAttr.getLong("id");
                                counterPendingBills += 1;
                            }
                        }
                    }
                    insertBillValues.put("currency", currencyCode);
                    // Without get_feedback the bill is stored as "n"; setFeedbackSent later writes
                    // "s".
                    if(billAttr.has("get_feedback")){
                        insertBillValues.put("isFeedbackRequired",billAttr.getString("get_feedback"));
                    }else{
                        insertBillValues.put("isFeedbackRequired","n");}
                    // Only the first feedback entry is kept, and an empty array leaves the rating
                    // and comment columns unset.
                    if(billAttr.has("feedback")){
                        JSONArray billFeedbackArray = billAttr.getJSONArray("feedback");
                        if(billFeedbackArray.length()!=0){
                            JSONObject feedbackAttributes = billFeedbackArray.getJSONObject(0);
                            insertBillValues.put("feedbackRating",feedbackAttributes.getString("rating"));
                            insertBillValues.put("feedbackDesc",feedbackAttributes.getString("comment"));
                        }
                    }
                    insertBillValues.put("readStatus",1);
                    // getYear counts from 1900 and getMonth from 0, hence the +1900 and +1: a bill
                    // dated in March stores monthYearOfBill 3. A ParseException here ends the
                    // element before the merchant columns, so the bill is inserted without year
                    // and month and its merchant slot is empty.
                    Date billDate = AppConstants.dateTimeFormat.parse(billAttr.getString("bill_date"));
                    insertBillValues.put("yearOfBill",billDate.getYear()+1900);
                    insertBillValues.put("monthYearOfBill",billDate.getMonth()+1);

                // Unlike the bill row, merchant_name is read here without a has check, so a bill
                // lacking it throws and leaves an empty merchant slot; this name drops "*" where
                // the bill name drops "/".
                insertMerchantValues.put("merchantName",billAttr.getString("merchant_name").replace("*",""));
                insertMerchantValues.put("merchantServerId",billAttr.getString("merchant_id"));
                insertMerchantValues.put("merchantIsUserMerchant", "1");
                // Each row in the batch draws its own random Material color, so two bills from one
                // merchant may carry different colors.
                insertMerchantValues.put("merchantIconColor",String.valueOf(ColorGenerator.MATERIAL.getRandomColor()));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Both slots are filled even after an exception, so the arrays given to bulkInsert
            // contain no null entries.
            bulkValuesBill[i] = insertBillValues;
            bulkValuesMerchant[i] = insertMerchantValues;
        }
        // The bills have to be inserted before downloadPendingFiles runs, because it finds each
        // pending bill's local _id by querying billId.
        context.getContentResolver().bulkInsert(DataContract.BillContract.contentUri,bulkValuesBill);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both preferences default to true. When Wi-Fi download is off or Wi-Fi is not connected,
        // the mobile-data branch is tried; with 11 or more pending files neither branch downloads,
        // and those rows keep billFile "pending" with status 0.
        if(sharedPrefs.getBoolean("onWifiDownload",true) && AppUtils.isWifiConnected(context)){
            if(counterPendingBills<=10){
                downloadPendingFiles(billIdsPendingForAws);

            }
        }else if(sharedPrefs.getBoolean("onMobileDataDownload",true) && AppUtils.isMobileDataConnected(context)){
            if(counterPendingBills<=10){
                downloadPendingFiles(billIdsPendingForAws);
            }
        }
        // Merchant rows reach the provider even for elements whose bill mapping stopped part-way.
        Uri insertMerchantUri = Uri.withAppendedPath(DataContract.MerchantContract.contentUri, "107972");

        context.getContentResolver().bulkInsert(insertMerchantUri, bulkValuesMerchant);
        // These are server ids, not local row ids.
        return billIds;
    }
    /**
     * Builds a bill row from a Bundle keyed by form-field names, inserts it and returns the new
     * local _id, or -1 when the provider returns no URI. Bundle.getInt gives 0 for a missing key,
     * so an absent amount, year, month or flag is stored as 0. The toasts need a thread with a
     * Looper, normally the main thread.
     */
    public long insertBill (Bundle inputBundle) {
        ContentValues insertBillValues = new ContentValues();
        insertBillValues.put("userId", inputBundle.getString("BfBills[user_id]"));
        // Without merchant_id the merchant name is also stored as merchantId.
        if(inputBundle.containsKey("BfBills[merchant_id]")) {
            insertBillValues.put("merchantId", inputBundle.getString("BfBills[merchant_id]"));
        } else {
            insertBillValues.put("merchantId", inputBundle.getString("BfBills[merchant_name]"));
        }
        insertBillValues.put("merchantName", inputBundle.getString("BfBills[merchant_name]"));
        insertBillValues.put("billType", inputBundle.getString("BfBills[category_id]"));
        insertBillValues.put("billAmount", inputBundle.getInt("BfBills[bill_amount]"));
        insertBillValues.put("billDate", inputBundle.getString("BfBills[bill_date]"));
        insertBillValues.put("starred", inputBundle.getInt("BfBills[starred]"));
        insertBillValues.put("billDescription", inputBundle.getString("BfBills[description]"));
        insertBillValues.put("billFile", inputBundle.getString("localFileAddress"));
        insertBillValues.put("original_name", inputBundle.getString("BfContentRepository[file_name]"));
        insertBillValues.put("unique_name", inputBundle.getString("BfContentRepository[unique_name]"));
        insertBillValues.put("billFileFormat", inputBundle.getString("BfContentRepository[file_extension]"));
        insertBillValues.put("billMimeType", inputBundle.getString("BfContentRepository[mime_type]"));
        insertBillValues.put("awsAddress", inputBundle.getString("awsBillAddress"));
        insertBillValues.put("awsDownloadStatus", inputBundle.getInt("BfContentRepository[upload_status]"));
        insertBillValues.put("billFileSize", inputBundle.getString("BfContentRepository[size]"));
        insertBillValues.put("flagUpdateToS3Required", inputBundle.getInt("flagToUpdateToS3"));
        insertBillValues.put("currency", inputBundle.getString("currency"));
        insertBillValues.put("timestamp", inputBundle.getString("timeStamp"));
        // Every new local bill starts with billId "0000"; updateBillId writes the server id over
        // it for one local row.
        insertBillValues.put("billId", "0000");
        insertBillValues.put("readStatus", 1);
        insertBillValues.put("yearOfBill", inputBundle.getInt("year"));
        insertBillValues.put("monthYearOfBill", inputBundle.getInt("monthYear"));
        insertBillValues.put("billMode", inputBundle.getString("BfBills[bill_type]"));
        insertBillValues.put("flagUpdateToEc2Required", inputBundle.getInt("flagToUpdateToEc2"));
        Uri insertBillUri = context.getContentResolver().insert(DataContract.BillContract.contentUri, insertBillValues);
        long localBillId;
        // parseId reads the numeric last path segment of the returned URI as the local id.
        if(insertBillUri==null){
            Toast.makeText(context, "insert failed", Toast.LENGTH_SHORT).show();
            localBillId = -1;
        }else {
            Toast.makeText(context, "Bill added", Toast.LENGTH_SHORT).show();
            localBillId = ContentUris.parseId(insertBillUri);
        }
        return localBillId;
    }
    /**
     * Writes edited form values onto the row at uriToUpdate and returns 1, or 0 if the provider
     * reports a negative count; an update that touches 0 rows still returns 1 and shows the
     * success toast. merchantId takes merchant_name, as insertBill does without merchant_id, and
     * amount and starred are read with getString rather than getInt.
     */
    public int updateBill(Bundle fetchedValues, Uri uriToUpdate) {
        int updateResult = 1;
        ContentValues editBillValues = new ContentValues();
        editBillValues.put("merchantId",fetchedValues.getString("BfBills[merchant_name]"));
        editBillValues.put("merchantName",fetchedValues.getString("BfBills[merchant_name]"));
        editBillValues.put("billType",fetchedValues.getString("BfBills[category_id]"));
        editBillValues.put("billAmount",fetchedValues.getString("BfBills[bill_amount]"));
        editBillValues.put("billDate",fetchedValues.getString("BfBills[bill_date]"));
        editBillValues.put("starred",fetchedValues.getString("BfBills[starred]"));
        editBillValues.put("billDescription",fetchedValues.getString("BfBills[description]"));

        int editFileStatus = fetchedValues.getInt("editFileStatus");
        // File columns change only when editFileStatus is 2 or 3; any other value, including 0
        // from a missing key, leaves the stored file, AWS address, download status and S3 flag as
        // they were.
        if ((editFileStatus == 3) || (editFileStatus == 2)){
            editBillValues.put("billFile", fetchedValues.getString("localFileAddress"));
            editBillValues.put("original_name",fetchedValues.getString("BfContentRepository[file_name]"));
            editBillValues.put("unique_name",fetchedValues.getString("BfContentRepository[unique_name]"));
            editBillValues.put("billFileFormat",fetchedValues.getString("BfContentRepository[file_extension]"));
            editBillValues.put("billMimeType",fetchedValues.getString("BfContentRepository[mime_type]"));
            editBillValues.put("awsAddress",fetchedValues.getString("awsBillAddress"));
            editBillValues.put("awsDownloadStatus",fetchedValues.getInt("BfContentRepository[upload_status]"));
            editBillValues.put("billFileSize",fetchedValues.getString("BfContentRepository[size]"));
            editBillValues.put("flagUpdateToS3Required",fetchedValues.getInt("flagToUpdateToS3"));
        }
        editBillValues.put("readStatus",1);
        // Year, month and the Ec2 flag are always written, so a Bundle without them sets them to
        // 0.
        editBillValues.put("yearOfBill",fetchedValues.getInt("year"));
        editBillValues.put("monthYearOfBill",fetchedValues.getInt("monthYear"));
        editBillValues.put("flagUpdateToEc2Required",fetchedValues.getInt("flagToUpdateToEc2"));
        int rowsUpdated = context.getContentResolver().update(uriToUpdate, editBillValues, null, null);
        if(rowsUpdated<0){
            Toast.makeText(context,"update unsuccessful",Toast.LENGTH_SHORT).show();
            updateResult = 0;
        }else{
            Toast.makeText(context,"update successful",Toast.LENGTH_SHORT).show();
        }
        return updateResult;
    }
    /**
     * Writes the server id onto the row at contentUri/localBillId and clears
     * flagUpdateToEc2Required in the same update, so both change together.
     */
    public void updateBillId(Long localBillId,Long serverBillId){
        Uri updateBillUri = DataContract.BillContract.contentUri.buildUpon().appendPath(String.valueOf(localBillId)).build();
        ContentValues updateBillIdValues = new ContentValues();
        updateBillIdValues.put("billId",serverBillId);
        updateBillIdValues.put("flagUpdateToEc2Required",0);
        context.getContentResolver().update(updateBillUri,updateBillIdValues,null,null);
    }
    /**
     * Reads the row's Ec2 flag and rewrites it: 2 becomes 1, while 1, 0 and the -1 returned for a
     * missing row all become 0. The read and the write are separate provider calls, so a change
     * made between them is overwritten.
     */
    void refreshEc2Flag(Long localBillId){
        DataContract dataContract = new DataContract();
        Uri updateBillUri = dataContract.billUri(localBillId);
        ContentValues refreshEc2FlagValues = new ContentValues();
        if(getEc2UpdateFlag(localBillId)==2) {
            refreshEc2FlagValues.put("flagUpdateToEc2Required", 1);
        }else{
            refreshEc2FlagValues.put("flagUpdateToEc2Required", 0);
        }
        context.getContentResolver().update(updateBillUri,refreshEc2FlagValues,null,null);
    }
    /**
     * Sends an update with no values to the request URI that DataContract builds for this bill,
     * leaving the effect to the provider, and always returns 0.
     */
    public int refreshBillRow(Long localBillId){
        DataContract dataContract = new DataContract();
        Uri readBillUri = dataContract.requestForBillUri(localBillId);
        context.getContentResolver().update(readBillUri,null,null,null);
        return 0;
    }
    /**
     * Handles only the first bill in response. When a local row already has its server id as
     * billId, that row is overwritten and a pending file is downloaded; when none does, no bill
     * row is written and only the merchant insert runs. Any JSON or date error in the mapping
     * skips the rest, merchant insert included.
     */
    public void upsertBillFromJson(JSONArray response){
        String downloadPath = String.valueOf(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
        File directory = new File(downloadPath + "/saved_Bills");
        directory.mkdir();
        ContentValues insertBillValues = new ContentValues();
        JSONObject billAttr = null;
        Long localBillId = null;
        try {
            // An empty array throws here, and the method returns without touching the database.
            billAttr = response.getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        try {
            assert billAttr != null;
            // If id cannot be read as a long, localBillId stays null and no bill row is updated.
            Long serverBillId = billAttr.getLong("id");
            Uri getBillIdUri = DataContract.BillContract.contentUri;
            String[] projection={"_id"}; // Columns to be returned
            String selection = "billId=?"; // WHERE clause excluding the "WHERE"
            String[] selectionArgs = {String.valueOf(serverBillId)}; // Arguments to substitute the "?" in selection
            String sortOrder = null; // Sort order
            Cursor getIdCursor = context.getContentResolver().query(getBillIdUri, projection, selection, selectionArgs, sortOrder);
            // With several rows sharing the billId the first one returned is used; the cursor is
            // closed on both paths.
            if(getIdCursor!=null && getIdCursor.moveToFirst()){
                localBillId = getIdCursor.getLong(getIdCursor.getColumnIndexOrThrow("_id"));
                getIdCursor.close();
            }
            else{
                localBillId = null;
                if(getIdCursor!=null){
                    getIdCursor.close();
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        try {
            assert billAttr != null;
            insertBillValues.put("billId",billAttr.getString("id"));
            insertBillValues.put("userId",billAttr.getString("user_id"));
            insertBillValues.put("merchantId",billAttr.getString("merchant_id"));
            insertBillValues.put("merchantName",billAttr.getString("merchant_name").replace("/",""));
            insertBillValues.put("billType",billAttr.getString("category_id"));
            // getInt truncates a decimal amount but throws on text that is no number, ending the
            // method here, where saveBillsFromJson would store 0.
            insertBillValues.put("billAmount",billAttr.getInt("bill_amount"));
            insertBillValues.put("billDate",billAttr.getString("bill_date"));
            insertBillValues.put("starred",billAttr.getString("starred"));
            insertBillValues.put("billMode",billAttr.getString("bill_type"));
            insertBillValues.put("billSender",billAttr.getString("bill_sender"));
            insertBillValues.put("billDescription",billAttr.getString("description"));
            insertBillValues.put("timestamp",billAttr.getString("date_added"));
            insertBillValues.put("flagUpdateToS3Required",0);
            JSONArray fileArray = billAttr.getJSONArray("files");
            boolean scheduleDownload = false;
            if(fileArray.length()==0){
                insertBillValues.put("billFile","none");
                insertBillValues.put("unique_name","");
                insertBillValues.put("billFileFormat","");
                insertBillValues.put("billMimeType","");
                insertBillValues.put("awsAddress","");
                insertBillValues.put("awsDownloadStatus",8);
                insertBillValues.put("billFileSize","");
                insertBillValues.put("flagUpdateToS3Required",0);
            }else{
                JSONObject fileObject = fileArray.getJSONObject(0);
                insertBillValues.put("unique_name",fileObject.getString("unique_name"));
                insertBillValues.put("original_name",fileObject.getString("file_name"));
                insertBillValues.put("billFileFormat",fileObject.getString("file_extension"));
                insertBillValues.put("billMimeType",fileObject.getString("mime_type"));
                insertBillValues.put("billFileSize",fileObject.getString("size"));
                insertBillValues.put("awsAddress",fileObject.getString("file_path"));
                File billFile = new File(directory,fileObject.getString("unique_name"));
                // Same file decision as saveBillsFromJson, except that a pending file is
                // downloaded right after the update instead of being queued for the batch check.
                if(isInsideDirectory(directory, billFile) && billFile.exists()){
                    insertBillValues.put("flagUpdateToS3Required",0);
                    insertBillValues.put("awsDownloadStatus",5);
                    insertBillValues.put("billFile",directory.toString()+'/'+fileObject.getString("unique_name"));
                }else {
                    if (fileObject.getString("upload_status").equals("n")) {
                        insertBillValues.put("awsDownloadStatus", 8);
                        insertBillValues.put("billFile", "none");
                        insertBillValues.put("awsAddress", fileObject.getString("file_path"));
                    } else if (fileObject.getString("upload_status").equals("y")) {
                        insertBillValues.put("billFile", "pending");
                        insertBillValues.put("awsDownloadStatus", 0);
                        scheduleDownload = true;
                    }
                }
            }
            // Rows written from server JSON always leave with the Ec2 flag cleared.
            insertBillValues.put("flagUpdateToEc2Required",0);
            insertBillValues.put("currency",currencyCode);
            insertBillValues.put("readStatus",1);
            Date billDate = AppConstants.dateTimeFormat.parse(billAttr.getString("bill_date"));
            insertBillValues.put("yearOfBill",billDate.getYear()+1900);
            insertBillValues.put("monthYearOfBill",billDate.getMonth()+1);


            // isFeedbackRequired is not among these values, so an update keeps whatever that
            // column already holds.
            if(billAttr.has("feedback")){
                JSONArray billFeedbackArray = billAttr.getJSONArray("feedback");
                if(billFeedbackArray.length()!=0){
                    JSONObject feedbackAttributes = billFeedbackArray.getJSONObject(0);
                    insertBillValues.put("feedbackRating",feedbackAttributes.getString("rating"));
                    insertBillValues.put("feedbackDesc",feedbackAttributes.getString("comment"));
                }
            }
            // The download starts only after the update, so the row already holds its new file
            // columns when the service is asked for it.
            if(localBillId!=null) {
                DataContract dataContract = new DataContract();
                Uri updateBillUri = dataContract.billUri(localBillId);
                context.getContentResolver().update(updateBillUri, insertBillValues, null, null);
                if(scheduleDownload){
                    startDownloadService(localBillId);
                }
            }
            // One merchant row per call, inserted whether or not a local bill row was found.
            ContentValues[] bulkValuesMerchant = new ContentValues[1];
            ContentValues insertMerchantValues = new ContentValues();
            insertMerchantValues.put("merchantName",billAttr.getString("merchant_name").replace("/",""));
            insertMerchantValues.put("merchantServerId",billAttr.getString("merchant_id"));
            insertMerchantValues.put("merchantIsUserMerchant", "1");
            insertMerchantValues.put("merchantIconColor",String.valueOf(ColorGenerator.MATERIAL.getRandomColor()));
            bulkValuesMerchant[0]=insertMerchantValues;
            Uri insertMerchantUri = Uri.withAppendedPath(DataContract.MerchantContract.contentUri, "107972");
            context.getContentResolver().bulkInsert(insertMerchantUri, bulkValuesMerchant);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes "s" to isFeedbackRequired, a value distinct from the "n" that saveBillsFromJson
     * writes when get_feedback is absent.
     */
    public void setFeedbackSent(Long localBillId){
        DataContract dataContract = new DataContract();
        Uri updateFeedbackSentUri = dataContract.billUri(localBillId);
        ContentValues values = new ContentValues();
        values.put("isFeedbackRequired","s");
        context.getContentResolver().update(updateFeedbackSentUri,values,null,null);
    }
    /**
     * Returns the row's flagInRequest, or -1 when the provider gives no cursor or no row, so a
     * missing bill is told apart from a cleared flag.
     */
    public int getInRequestFlag(Long localBillId){
        DataContract dataContract = new DataContract();
        Uri updateBillUri = dataContract.billUri(localBillId);
        String[] projection={"flagInRequest"}; // Columns to be returned
        String selection = null; // WHERE clause excluding the "WHERE"
        String[] selectionArgs = null; // Arguments to substitute the "?" in selection
        String sortOrder = null; // Sort order
        Cursor flagCursor = context.getContentResolver().query(updateBillUri, projection, selection, selectionArgs, sortOrder);
        int flagValue=-1;
        if(flagCursor!=null && flagCursor.moveToFirst()){
            flagValue = flagCursor.getInt(0);
            flagCursor.close();
        }else if(flagCursor!=null){
            flagCursor.close();
        }
        return flagValue;
    }
    /**
     * Writes 1; clearInRequest writes 0. Nothing here pairs the two calls, so a caller that sets
     * the flag has to clear it itself.
     */
    void setInRequest(Long localBillId){
        DataContract dataContract = new DataContract();
        Uri updateBillUri = dataContract.billUri(localBillId);
        ContentValues setInRequestValues = new ContentValues();
        setInRequestValues.put("flagInRequest",1);
        context.getContentResolver().update(updateBillUri,setInRequestValues,null,null);
    }
    void clearInRequest(Long localBillId){
        DataContract dataContract = new DataContract();
        Uri updateBillUri = dataContract.billUri(localBillId);
        ContentValues clearInRequestValues = new ContentValues();
        clearInRequestValues.put("flagInRequest",0);
        context.getContentResolver().update(updateBillUri,clearInRequestValues,null,null);
    }
    /**
     * Same lookup as getInRequestFlag for flagUpdateToEc2Required, with -1 for a missing row;
     * refreshEc2Flag relies on it.
     */
    private int getEc2UpdateFlag(Long localBillId){
        DataContract dataContract = new DataContract();
        Uri updateBillUri = dataContract.billUri(localBillId);
        String[] projection={"flagUpdateToEc2Required"}; // Columns to be returned
        String selection = null; // WHERE clause excluding the "WHERE"
        String[] selectionArgs = null; // Arguments to substitute the "?" in selection
        String sortOrder = null; // Sort order
        Cursor flagCursor = context.getContentResolver().query(updateBillUri, projection, selection, selectionArgs, sortOrder);
            int flagValue=-1;
            if(flagCursor!=null && flagCursor.moveToFirst()){
                flagValue = flagCursor.getInt(0);
                flagCursor.close();
            }else if(flagCursor!=null){
                flagCursor.close();
            }
        return flagValue;
    }
    /**
     * Canonical paths resolve ".." and symbolic links before the compare. The appended separator
     * keeps a sibling such as saved_Bills2/x from matching saved_Bills, and an IOException counts
     * as outside, so the file is treated as not present locally.
     */
    private boolean isInsideDirectory(File directory, File file) {
        try {
            String basePath = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Asks InstantSyncService with action "download-from-s3" to fetch the file of one local bill;
     * requestTableId is always sent as 0.
     */
    private void startDownloadService(Long localBillId) {
        Intent downloadIntent = new Intent(context,InstantSyncService.class);
        downloadIntent.setAction("download-from-s3");
        downloadIntent.putExtra("local_bill_id",localBillId);
        downloadIntent.putExtra("requestTableId",0L);
        context.startService(downloadIntent);
    }

    /**
     * Looks up the local _id for each entry of the array, zero slots included, and starts one
     * service request per row found; entries with no matching row are skipped.
     */
    private void downloadPendingFiles(long[] pendingFilesBillIds) {
        for(int i=0;i<pendingFilesBillIds.length;i++) {
            Uri insertBillIdUri = DataContract.BillContract.contentUri;
            String selection = "billId=?";
            String[] selectionArgs = {String.valueOf(pendingFilesBillIds[i])};
            String[] projection = {"_id"};
            String sortOrder = null; // Sort order
            // One query per entry, so ten pending bills mean ten queries and up to ten service
            // starts.
            Cursor getIdCursor = context.getContentResolver().query(insertBillIdUri, projection, selection, selectionArgs, sortOrder);
            if(getIdCursor!=null && getIdCursor.moveToFirst()){
                long localBillId = getIdCursor.getLong(0);
                startDownloadService(localBillId);
                getIdCursor.close();
            }else if(getIdCursor!=null){
                getIdCursor.close();
            }
        }
    }

}
