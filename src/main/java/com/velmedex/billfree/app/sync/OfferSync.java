/*
 * Turns offer JSON from the server into rows for the offers content provider. saveOffers
 * bulk-inserts a whole list of offers, and saveOfferDetail updates one existing offer found by its
 * server id. Both methods map the same JSON keys onto the same columns and look for the offer's
 * attachment in the app's external Downloads "offers" folder. When the file is there, they record
 * its local path; otherwise they pass the remote path to OfferFileDownloader. isInsideDirectory
 * checks every local path first, so a unique_name that resolves outside the folder is neither
 * looked up nor downloaded.
 */
package com.velmedex.billfree.app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.transfer.OfferFileDownloader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OfferSync class initiate offer file download and update offers
 */

public class OfferSync {

    Context context;
    /**
     * Email read from PreferenceStore once, at construction, and stored as offerUserId in every
     * row, so a change of account needs a new instance.
     */
    String userId;

    public OfferSync(Context context) {
        this.context = context;
        userId = PreferenceStore.getInstance(context).getEmail();
    }

    /**
     * Returns a long[2][n] array in the same order as the input: row 0 holds server ids and row 1
     * campaign ids, so three offers give long[2][3]. If an element throws JSONException, its slots
     * stay 0, and its row is still inserted with whatever columns were put before the failure.
     */
    public long[][] saveOffers(JSONArray jsonArray) {
        ContentValues[] offerContentValues = new ContentValues[jsonArray.length()];
        long[][] idListArray = new long[2][jsonArray.length()];
        long[] offerIds = new long[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            ContentValues offerContentValue = new ContentValues();
            try {
                JSONObject offerJsonObject = jsonArray.getJSONObject(i);
                idListArray[0][i] = offerJsonObject.getLong("id");
                offerIds[i] = offerJsonObject.getLong("id");
                idListArray[1][i] = offerJsonObject.getLong("campaign_id");
                offerContentValue.put("offerServerId", offerJsonObject.getLong("id"));
                offerContentValue.put("offerUserId", userId);
                offerContentValue.put("Column1", offerJsonObject.getString("description"));
                offerContentValue.put("Column11", offerJsonObject.getString("link"));
                offerContentValue.put("Column2", offerJsonObject.getString("title"));
                offerContentValue.put("offerValidFrom", offerJsonObject.getString("start_date"));
                offerContentValue.put("offerValidTill", offerJsonObject.getString("validity_date"));
                offerContentValue.put("Column3", offerJsonObject.getString("discount"));
                offerContentValue.put("offerMerchantId", offerJsonObject.getString("merchant_id"));
                offerContentValue.put("offerMerchantName", offerJsonObject.getString("merchant_disp_name"));
                offerContentValue.put("Column7", offerJsonObject.getString("merchant_address"));
                offerContentValue.put("Column8", offerJsonObject.getString("merchant_phone"));
                offerContentValue.put("Column6", offerJsonObject.getString("status"));
                offerContentValue.put("Column12", offerJsonObject.getString("campaign_start_date"));
                offerContentValue.put("Column13", offerJsonObject.getString("campaign_validity_date"));
                // Offers without an offerFile object get none of the file columns.
                if (offerJsonObject.has("offerFile")) {
                    JSONObject offerFileObject = offerJsonObject.getJSONObject("offerFile");
                    offerContentValue.put("Column9", offerFileObject.getString("aws_path"));
                    offerContentValue.put("Column5", offerFileObject.getString("unique_name"));
                    // The preset status of 0 is only replaced, by 5 together with
                    // offerLocalFilePath, when the file already exists inside the folder.
                    offerContentValue.put("awsFileStatus", 0);
                    String offerPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/offers";
                    // The File constructor joins the leading "/" under offerPath. A unique_name
                    // such as "../x" canonicalises outside the folder and fails the check below.
                    File file = new File(offerPath, "/" + offerFileObject.getString("unique_name"));
                    // A path that falls outside the folder keeps status 0 and starts no download.
                    if (!isInsideDirectory(new File(offerPath), file)) {
                        offerContentValue.put("awsFileStatus", 0);
                    } else if (!file.exists()) {
                        offerContentValue.put("awsFileStatus", 0);
                        OfferFileDownloader task = new OfferFileDownloader(context);
                        // The download (type 1, keyed by the offer's server id) starts inside the
                        // loop, before the row is inserted by the bulkInsert after it.
                        task.download(1, offerFileObject.getString("aws_path"), offerIds[i], offerFileObject.getString("unique_name"));
                    } else {
                        offerContentValue.put("awsFileStatus", 5);
                        offerContentValue.put("offerLocalFilePath", file.toString());
                    }
                    if (offerFileObject.has("merchant_logo")) {
                        offerContentValue.put("Column4", offerFileObject.getString("merchant_logo"));
                        // The logo's file name, which the offer list downloads it under.
                        offerContentValue.put("Column10", offerFileObject.getString("merchant_logo_unique_name"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The row is stored even after a parse failure, so the array passed to bulkInsert has
            // no null entries.
            offerContentValues[i] = offerContentValue;
        }

        // A single bulkInsert writes every row after the loop. An empty array inserts nothing and
        // returns long[2][0].
        context.getContentResolver().bulkInsert(DataContract.OfferContract.contentUri, offerContentValues);
        return idListArray;
    }

    /**
     * Reads only the first array element and updates the existing row addressed by its server id.
     * An empty array throws JSONException, which is caught, and nothing is updated.
     */
    public void saveOfferDetail(JSONArray jsonArray) {
        String offerPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString();
        File offerDirectory = new File(offerPath + "/Offers");
        offerDirectory.mkdir();

        ContentValues contentValue = new ContentValues();
        // Stays null unless "id" parses, and the update at the end runs only when it is set.
        Long longServerId = null;
        try {
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            longServerId = jsonObject.getLong("id");
            contentValue.put("offerServerId", longServerId);
            contentValue.put("offerUserId", userId);
            contentValue.put("Column1", jsonObject.getString("description"));
            contentValue.put("Column11", jsonObject.getString("link"));
            contentValue.put("Column2", jsonObject.getString("title"));
            contentValue.put("offerValidFrom", jsonObject.getString("start_date"));
            contentValue.put("offerValidTill", jsonObject.getString("validity_date"));
            contentValue.put("Column3", jsonObject.getString("discount"));
            contentValue.put("offerMerchantId", jsonObject.getString("merchant_id"));
            contentValue.put("offerMerchantName", jsonObject.getString("merchant_disp_name"));
            contentValue.put("Column7", jsonObject.getString("merchant_address"));
            contentValue.put("Column8", jsonObject.getString("merchant_phone"));
            contentValue.put("Column6", jsonObject.getString("status"));


            if (jsonObject.has("offerFile")) {
                JSONObject offerFile = jsonObject.getJSONObject("offerFile");
                contentValue.put("Column9", offerFile.getString("aws_path"));
                contentValue.put("Column5", offerFile.getString("unique_name"));
                contentValue.put("awsFileStatus", 0);
                File offersDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/offers");
                String offerpath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/offers/" + offerFile.getString("unique_name");
                if (!isInsideDirectory(offersDir, new File(offerpath))) {
                    contentValue.put("awsFileStatus", 0);
                } else if (!(new File(offerpath)).exists()) {
                    contentValue.put("awsFileStatus", 0);
                    OfferFileDownloader task = new OfferFileDownloader(context);
                    task.download(1, offerFile.getString("aws_path"), longServerId, offerFile.getString("unique_name"));
                } else {
                    contentValue.put("awsFileStatus", 5);
                    contentValue.put("offerLocalFilePath", offerpath);
                }
                // Unlike saveOffers, this method also resolves the merchant logo locally.
                // awsLogoStatus and offerLocalLogoPath follow the same 0/5 pattern as the offer
                // file, checked against the same offers folder.
                if (offerFile.has("merchant_logo")) {
                    contentValue.put("Column4", offerFile.getString("merchant_logo"));
                    contentValue.put("Column10", offerFile.getString("merchant_logo_unique_name"));
                    //Download and save logo
                    File logoFile = new File(offersDir, offerFile.getString("merchant_logo_unique_name"));
                    if (!isInsideDirectory(offersDir, new File(offersDir, offerFile.getString("merchant_logo_unique_name")))) {
                        contentValue.put("awsLogoStatus", 0);
                    } else if (!logoFile.exists()) {
                        contentValue.put("awsLogoStatus", 0);
                        OfferFileDownloader task = new OfferFileDownloader(context);
                        // The logo uses download type 2 with its merchant_logo address, keyed by
                        // the same server id.
                        task.download(2, offerFile.getString("merchant_logo"), longServerId, offerFile.getString("merchant_logo_unique_name"));
                    } else {
                        contentValue.put("awsLogoStatus", 5);
                        contentValue.put("offerLocalLogoPath", logoFile.toString());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If a later field failed to parse, the columns put before it are still written.
        if (longServerId != null) {
            Uri offerUri = new DataContract().offerUri(longServerId);
            context.getContentResolver().update(offerUri, contentValue, null, null);
        }
    }

    /**
     * Appending the separator makes the check match on whole path segments. With base
     * "/x/offers/", "/x/offers/a.pdf" passes but "/x/offersOld/a.pdf" does not. Canonical paths
     * resolve ".." segments and symlinks, and an IOException counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
