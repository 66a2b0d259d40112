/*
 * Sends one local bill file to a URL with an HTTP PUT on a background task. On a 200 reply, it
 * sets the bill's awsDownloadStatus to 5 and then calls BillEditor.updateBillAndSync for that
 * bill. upload stores the bill id and path in fields and passes the url and path as task params;
 * the task reads billId from the field. A path that is not a regular file returns "0" without any
 * network call. Other failures return null and leave the row unchanged.
 */
package com.velmedex.billfree.app.transfer;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.utilities.BillEditor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads bill files from local storage to AWS cloud storage
 */
public class BillFileUploader {

    Context context;
    /**
     * requestId is stored but not read by the upload task.
     */
    Long requestId;
    Long billId;
    /**
     * One ContentValues object is kept for the life of the uploader; only the status key is ever
     * put, so each upload overwrites the same entry.
     */
    ContentValues values = new ContentValues();
    String filePath;

    public BillFileUploader(Context context) {
        this.context = context;
    }

    public void upload(String url, long billId, long requestId, String filePath) {
        this.requestId = requestId;
        this.billId = billId;
        this.filePath = filePath;
        new BillUploadTask().execute(url, this.filePath);
    }

    private class BillUploadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String resultStr;
            String filePath = params[1];
            Uri billUri = DataContract.BillContract.contentUri.buildUpon()
                    .appendPath(String.valueOf(billId))
                    .build();
            File file = new File(filePath);
            // isFile is false both for a missing path and for a directory; either way the task
            // skips the request.
            if (file.isFile()) {
                HttpURLConnection connection = null;
                try {
                    InputStream inp;
                    byte data[];
                    URL url = new URL(params[0]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("PUT");
                    // The Content-Type header is sent with an empty value.
                    connection.setRequestProperty("Content-Type", "");
                    OutputStream outStream = connection.getOutputStream();
                    // The whole file is read into one array of its length, then copied into the
                    // request body in 4 KB chunks.
                    data = new byte[(int) file.length()];
                    FileInputStream fin = new FileInputStream(file);
                    fin.read(data);
                    fin.close();
                    inp = new ByteArrayInputStream(data);
                    byte[] buffer = new byte[4
                            * 1024];
                    int bytesRead = 0;
                    //now write the content of the bytesBuffer into output stream
                    while ((bytesRead = inp.read(buffer)) > 0) {
                        outStream.write(buffer, 0, bytesRead);
                    }
                    outStream.flush();
                    // getResponseCode finishes sending the body and waits for the reply status.
                    int response = connection.getResponseCode();
                    if (response == 200) {
                        values.put("awsDownloadStatus", 5);
                        context.getContentResolver().update(billUri, values, null, null);
                        BillEditor billEditor = new BillEditor(context);
                        // Called only after the status of 5 has been written to the same bill URI.
                        billEditor.updateBillAndSync(billUri);
                    }
                    resultStr = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    resultStr = null;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            } else {
                // "0" is returned only when the file is missing; every path that attempts the
                // request returns null.
                resultStr = "0";
            }
            return resultStr;
        }
    }
}
