/*
 * Fetches the minimum app version from a fixed endpoint on a background loader and passes it to a
 * VersionListener as a long. onCreateLoader builds a loader that posts "os" and "type" fields and
 * returns the raw reply body or null. onLoadFinished keeps that body in cachedVersion and hands it
 * to handleVersionResponse, which reads the "version" key and calls the listener. Instances are
 * built with a Context and a listener and given to a LoaderManager as its callbacks, as
 * ShareBillController does.
 */
package com.velmedex.billfree.app.utilities;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MinVersionChecker extends AppCompatActivity implements LoaderManager.LoaderCallbacks<String> {

    private int loaderId = 1;
    /**
     * Last body the loader delivered, which may be null; when it is set, a restarted loader
     * delivers it again instead of making a new request.
     */
    private String cachedVersion;
    private VersionListener listener;
    private Context context;

    public MinVersionChecker(Context context, VersionListener listener) {
        this.listener = listener;
        this.context = context;
    }

    public void handleVersionResponse(Loader<String> loader, String output) {
        // A null body, from a failed request or a non-200 reply, skips the listener entirely.
        if (output != null) {
            JSONObject json;
            try {
                // getString also returns a number as text, so {"version":"42"} and {"version":42}
                // both give 42. A value like "1.2" throws NumberFormatException, which is only
                // logged, and the listener is then not called.
                json = new JSONObject(output);
                // get the value for the key >> version
                long version = Long.parseLong(json.getString("version"));
                listener.onVersionReceived(version);
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {

        return new AsyncTaskLoader<String>(context) {

            // Returns the body only when the server answers 200. Any other status, or any
            // exception while building the request or reading the reply, ends at the final return
            // null. The finally block disconnects on every path, including the early return.
            public String fetchMinVersion() {
                HttpURLConnection connection = null;
                String output = null;
                JSONObject json;
                try {
                    json = new JSONObject();
                    json.put("os", "android");
                    json.put("type", "user");
                    URL url = new URL("https://service.example/api/min-version");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setRequestMethod("POST");
                    // 60000 ms gives the connection up to one minute to open.
                    connection.setConnectTimeout(60000);
                    OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(),"UTF-8");
                    out.write(AppUtils.getPostDataString(json));
                    out.flush();
                    final StringBuilder output2 = new StringBuilder();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        String line = "";
                        InputStream inputStream = connection.getInputStream();
                        //Create a bufferedreader to read response
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        while ((line = reader.readLine()) != null) {
                            output2.append(line + "\n");
                        }
                        reader.close();
                        output = output2.toString();
                        return output;
                    }
                } catch (Exception e) {
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }

            @Override
            public String loadInBackground() {
                return fetchMinVersion();
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // cachedVersion is a field of the callbacks object, not of the loader, so every
                // loader this checker creates sees the same value.
                if(cachedVersion != null) {
                    deliverResult(cachedVersion);
                } else {
                    forceLoad();
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        cachedVersion = data;
        handleVersionResponse(loader, data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    public interface VersionListener {
        void onVersionReceived(long version);
    }
}
