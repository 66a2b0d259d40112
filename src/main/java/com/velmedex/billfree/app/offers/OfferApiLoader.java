/*
 * Runs one POST to the offer API on a background loader and hands the parsed JSON reply to an
 * OfferResponseListener. A caller builds it with a request body and then calls startLoading with
 * its LoaderManager. The LoaderManager calls onCreateLoader, whose AsyncTaskLoader posts the body
 * in loadInBackground. onLoadFinished then passes the string to handleResponse, which parses it
 * and calls the listener. Non-null replies are kept in cachedResponse and delivered again without
 * a network call when the loader starts again.
 */
package com.velmedex.billfree.app.offers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.velmedex.billfree.app.firebase.MyFirebaseInstanceIDService;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferApiLoader implements LoaderManager.LoaderCallbacks{

    /**
     * The unique identifier for the loader.
     */
    int loaderId = 100;

    /**
     * This listener is notified of the success of the web service call
     */
    OfferResponseListener listener;

    /**
     * needed to create a loader
     */
    Context context;

    /**
     * cache the response to be returned when this loader is started again
     */
    String cachedResponse;
    JSONObject requestBody;

    public OfferApiLoader(Context context, JSONObject requestBody, OfferResponseListener responseListener) {
        this.listener = responseListener;
        this.context = context;
        this.requestBody = requestBody;
    }

    /**
     * Trigger the loading process.
     */
    public void startLoading(LoaderManager loaderManager) {
        // initLoader with an existing id would keep the old loader and its data. An existing
        // loader is restarted instead, so the new request body and callbacks take effect.
        Loader<Object> loader = loaderManager.getLoader(loaderId);
        if (loader == null) {
            loaderManager.initLoader(loaderId, null, this);
        } else {
            loaderManager.restartLoader(loaderId, null, this);
        }
    }

    public void handleResponse(Loader<String> loader, String response) {

        // A null response (a non-200 status or an exception during the request) ends here without
        // a listener call; unparseable text is printed and also dropped.
        if (response != null) {
            JSONObject respJsonObject;
            try {
                respJsonObject = new JSONObject(response);
                listener.onOfferResponse(respJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Loader<String> onCreateLoader(int i, Bundle bundle) {
        return new AsyncTaskLoader<String>(context) {

            /**
             * cache response and forward the response to the registered Callbacks
             * @param data the response to deliver
             */
            public void cacheAndDeliver(String data) {
                // Only non-null data is cached, but every result, null included, is passed on.
                if (data != null) {
                    cachedResponse = data;
                }
                super.deliverResult(data);
            }

            @Override
            public void deliverResult(String data){
                cacheAndDeliver(data);
            }

            @Override
            public String loadInBackground() {
                return postOfferRequest();

            }

            private String postOfferRequest() {
                HttpURLConnection urlConnection = null;
                String responseMessage = null;

                // Called on the background thread before each request is sent.
                new MyFirebaseInstanceIDService(getContext()).onTokenRefresh();
                try {
                    URL url = new URL("https://offers.example/api/offer");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestMethod("POST");
                    // 60000 ms, so a connect attempt gives up after 60 seconds and the catch below
                    // returns null.
                    urlConnection.setConnectTimeout(60000);

                    OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                    // The body is the string AppUtils.getPostDataString builds from requestBody,
                    // written as UTF-8.
                    String reqBody = AppUtils.getPostDataString(requestBody);
                    out.write(reqBody);
                    out.flush();
                    StringBuilder response = new StringBuilder();
                    // Only an HTTP 200 reply is read; any other status leaves responseMessage
                    // null.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String line;

                        // Lines are rejoined with "\n", so the text keeps its line breaks and
                        // gains a trailing one.
                        while ((line = reader.readLine()) != null) {
                            // Append server response in string
                            response.append(line).append("\n");
                        }
                        reader.close();
                        responseMessage = response.toString();
                    }
                    return responseMessage;
                } catch (Exception e) {
                    // Any exception (bad URL, I/O error, timeout) becomes a null result instead of
                    // reaching the loader.
                    return null;
                } finally {
                    // The connection is released on every path, including the returns above.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // A cached reply is delivered at once; forceLoad runs loadInBackground only when
                // nothing is cached. cachedResponse is a field of the enclosing OfferApiLoader, so
                // the cache lasts as long as that instance, not the inner loader.
                if (cachedResponse != null) {
                    cacheAndDeliver(cachedResponse);
                }
                else {
                    forceLoad();
                }
            }

            @Override
            protected void onReset() {
                super.onReset();
                // Cancels any request still running when the loader is reset.
                cancelLoad();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        // The loader types are raw, so this cast relies on onCreateLoader always producing a
        // String loader.
        handleResponse(loader, ((String) o));
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Implemented by the screens that start a request; called once for each reply that parses as
     * JSON.
     */
    public interface OfferResponseListener {
        void onOfferResponse(JSONObject responseObject);
    }
}
