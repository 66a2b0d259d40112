/*
 * Fetches either an offer's file or its logo from a URL on a background task into an "offers"
 * folder under the app's downloads folder, then records the path and status in the offer's row.
 * imgType 1 uses the awsFileStatus and offerLocalFilePath columns; any other value uses
 * awsLogoStatus and offerLocalLogoPath. The status becomes 1 once a 200 reply arrives and 5 after
 * the file is moved and its path saved. It becomes 0 on a non-200 reply or any exception. download
 * does nothing when AppUtils reports no network.
 */
package com.velmedex.billfree.app.transfer;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.utilities.AppUtils;
import com.velmedex.billfree.app.utilities.MinVersionChecker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an offer's file or logo image from AWS to local storage
 */
public class OfferFileDownloader implements MinVersionChecker.VersionListener {

    /**
     * Only fileType is compared against the requested type, so any value other than 1 is handled
     * as a logo.
     */
    int fileType = 1;
    int logoType = 2;
    Context context;
    String url;
    String fileName;
    long offerId;

    public OfferFileDownloader(Context context) {
        this.context = context;
    }

    /**
     * offerId is kept in a field that the task reads; fileName is stored here and set again from
     * the task params.
     */
    public void download(int imgType, String url, long offerId, String fileName) {
        this.url = url;
        this.fileName = fileName;
        this.offerId = offerId;
        if (AppUtils.isNetworkAvailable(context)) {
            MinVersionChecker minVersionChecker = new MinVersionChecker(context, this);
            new OfferDownloadTask().execute(url, String.valueOf(imgType), fileName);
        }
    }

    private class OfferDownloadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            BufferedInputStream in;
            FileOutputStream fout;
            int type = Integer.parseInt(params[1]);
            fileName = params[2];
            String awsDownloadStatusColumn;
            String fileLocationColumn;
            // For example, imgType 2 selects awsLogoStatus and offerLocalLogoPath.
            if (type == fileType) {
                awsDownloadStatusColumn = "awsFileStatus";
                fileLocationColumn = "offerLocalFilePath";
            } else {
                awsDownloadStatusColumn = "awsLogoStatus";
                fileLocationColumn = "offerLocalLogoPath";
            }
            DataContract c = new DataContract();
            Uri offerUri = c.offerUri(offerId);

            String fileContainingDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "";
            File outdir = new File(fileContainingDir + "/offers");
            try {
                outdir.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
            }
            HttpURLConnection urlConnection = null;
            try {
                // The same containment check as for bills: the name must stay inside both the
                // downloads folder and offers. Otherwise the IOException leads to a status of 0.
                if (!isWithin(new File(fileContainingDir), fileName) || !isWithin(outdir, fileName)) {
                    throw new IOException("Invalid file name: " + fileName);
                }
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                urlConnection.setConnectTimeout(60000);
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    in = new BufferedInputStream(url.openStream(), 8192);
                    ContentValues values = new ContentValues();
                    // The 1 is written before any byte is saved, so the row holds 1 while the copy
                    // runs; an exception during the copy sets it back to 0.
                    values.put(awsDownloadStatusColumn, 1);
                    context.getContentResolver().update(offerUri, values, null, null);
                    fout = new FileOutputStream(fileContainingDir + "/" + fileName);
                    //writing bytes in file
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = in.read(data)) != -1) {
                        fout.write(data, 0, count);
                    }
                    fout.flush();
                    fout.close();
                    in.close();
                    String relativePath = "/" + fileName;
                    // The file moves from the downloads folder into offers, and the path stored
                    // next points at the new location.
                    AppUtils.moveFile(fileContainingDir, relativePath, outdir.toString());
                    ContentValues cv = new ContentValues();
                    cv.put(fileLocationColumn, outdir.toString() + "/" + fileName);
                    cv.put(awsDownloadStatusColumn, 5);
                    context.getContentResolver().update(offerUri, cv, null, null);
                } else {
                    ContentValues values = new ContentValues();
                    values.put(awsDownloadStatusColumn, 0);
                    context.getContentResolver().update(offerUri, values, null, null);
                }
            } catch (Exception e) {
                ContentValues values = new ContentValues();
                values.put(awsDownloadStatusColumn, 0);
                context.getContentResolver().update(offerUri, values, null, null);
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

    }

    /**
     * Callback from MinVersionChecker.VersionListener that passes the received version straight to
     * AppUtils.handleMinVersion.
     */
    @Override
    public void onVersionReceived(long version) {
        AppUtils.handleMinVersion(context, version);
    }

    /**
     * Resolves both paths canonically and requires the target to start with the base plus a
     * separator. For example, "logo.png" inside offers passes, while "../logo.png" fails.
     */
    private static boolean isWithin(File dir, String name) throws IOException {
        String base = dir.getCanonicalPath();
        String target = new File(dir, name).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }
}
