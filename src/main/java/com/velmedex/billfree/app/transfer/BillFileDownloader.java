/*
 * Fetches one bill's file from a URL on a background task, saves it in a "saved_Bills" folder
 * under the app's downloads folder, and records the result in the bill's row. download packs its
 * arguments into string params, and doInBackground parses them back. The task checks that the file
 * name stays inside both folders, writes the bytes to the downloads folder, moves them into
 * saved_Bills, then stores the path and an awsDownloadStatus of 5. A non-200 reply or any
 * exception sets awsDownloadStatus to 0 instead. After a successful download, a nonzero request id
 * also deletes the matching request row.
 */
package com.velmedex.billfree.app.transfer;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads bill files from AWS cloud to local storage
 */
public class BillFileDownloader {

    /**
     * The task, not download, fills fileName, billId and requestId from its params.
     */
    Context context;
    String fileName;
    long billId;
    Long requestId;

    public BillFileDownloader(Context context) {
        this.context = context;
    }

    /**
     * Callers pass billId before requestId, but the task params put requestId at index 1 and
     * billId at index 2; the reads in doInBackground rely on that order.
     */
    public void download(String url, long billId, long requestId, String fileName) {
        // Ids travel as decimal strings because the task takes only String params.
        new BillDownloadTask().execute(url, String.valueOf(requestId), String.valueOf(billId), fileName);
    }

    private class BillDownloadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            requestId = Long.parseLong(params[1]);
            billId = Long.parseLong(params[2]);
            fileName = params[3];
            Uri billUri = DataContract.BillContract.contentUri.buildUpon()
                    .appendPath(String.valueOf(billId))
                    .build();
            String fileContainingDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "";
            File outdir = new File(fileContainingDir + "/saved_Bills");
            try {
                // mkdir returns false rather than throwing when the folder already exists, so
                // later downloads go ahead.
                outdir.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
            }
            HttpURLConnection urlConnection = null;
            BufferedInputStream in = null;
            FileOutputStream fout = null;
            try {
                // The name must resolve inside both folders, because the bytes are written to the
                // downloads folder first and then moved to saved_Bills. For example, "../x.pdf"
                // fails the check, and the thrown IOException reaches the catch, which sets the
                // status to 0.
                if (!isWithin(new File(fileContainingDir), fileName) || !isWithin(outdir, fileName)) {
                    throw new IOException("Invalid file name: " + fileName);
                }
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // The 60000 ms limit covers only opening the connection; no read timeout is set.
                urlConnection.setConnectTimeout(60000);
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    in = new BufferedInputStream(url.openStream(), 8192);
                    // The file is first written directly in the downloads folder; the moveFile
                    // call below relocates it.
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

                    // moveFile receives the source folder, the "/name" path relative to it, and
                    // the target saved_Bills folder.
                    AppUtils.moveFile(fileContainingDir, relativePath, outdir.toString());
                    ContentValues values = new ContentValues();
                    values.put("billFile", outdir.toString() + "/" + fileName);
                    // 5 is written only on this success path; both failure paths write 0.
                    values.put("awsDownloadStatus", 5);
                    context.getContentResolver().update(billUri, values, null, null);
                    // 0 means there is no pending request row. Otherwise the request is deleted
                    // only after the bill has its file.
                    if (requestId != 0) {
                        DataContract c = new DataContract();
                        Uri requestUri = c.requestUri(requestId);
                        context.getContentResolver().delete(requestUri, null, null);
                    }
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("awsDownloadStatus", 0);
                        context.getContentResolver().update(billUri, values, null, null);
                    }
                } catch (Exception e) {
                ContentValues values = new ContentValues();
                values.put("awsDownloadStatus", 0);
                context.getContentResolver().update(billUri, values, null, null);
                e.printStackTrace();
            } finally {
                // On success both streams were already closed above; closing them again has no
                // effect, and this block covers the paths that stopped early.
                try {
                    if (in != null) in.close();
                    if (fout != null) fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }
    }

    /**
     * Canonical paths resolve ".", ".." and symlinks. Requiring the base plus a separator as a
     * prefix rejects both the folder itself and sibling names. For example, dir /d with "a.pdf"
     * gives /d/a.pdf and passes, while "../e/a.pdf" gives /e/a.pdf and fails.
     */
    private static boolean isWithin(File dir, String name) throws IOException {
        String base = dir.getCanonicalPath();
        String target = new File(dir, name).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }
}
