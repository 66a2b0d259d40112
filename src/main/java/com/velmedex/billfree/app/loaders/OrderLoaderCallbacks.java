/*
 * Fetches order details for a customer phone number in the background through a support-library
 * loader. startLoader passes a bundle to loader 100. onCreateLoader resets the shared
 * cachedResponse and builds an AsyncTaskLoader that POSTs the auth token and cust_phone to the
 * bundle's url. onLoadFinished hands the reply to handleResponse, which parses it for the
 * listener. Along the way, the request, the reply and any non-200 status code are written to the
 * debug log.
 */
package com.velmedex.billfree.app.loaders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.velmedex.billfree.app.utilities.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    private int loaderId = 100;
    private OrderListener listener;
    private Context context;
    /**
     * Held on this object rather than the loader, so it outlives a stop and start of the loader;
     * onCreateLoader clears it, so a loader made for a new bundle fetches again.
     */
    private String cachedResponse;

    public interface OrderListener{
        void onOrderInfo(JSONObject orderInfo);
    }

    public OrderLoaderCallbacks(Context context, OrderListener listener) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * This takes the support LoaderManager, not the framework one. A loader that already exists is
     * restarted, so the new bundle is used.
     */
    public void startLoader(LoaderManager manager, Bundle argBundle){
        Loader loader = manager.getLoader(loaderId);
        if(loader == null){
            manager.initLoader(loaderId, argBundle, this);
        }
        else{
            manager.restartLoader(loaderId, argBundle, this);
        }
    }

    /**
     * A null reply is ignored and the listener is not called. A reply that is not a JSON object
     * makes the listener receive null, so listeners must accept a null argument.
     */
    public void handleResponse(Loader<String> loader, String jsonString){
            if(jsonString != null) {
                try {
                    JSONObject orderInfo = new JSONObject(jsonString);
                    listener.onOrderInfo(orderInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onOrderInfo(null);
                }
            }
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public Loader<String> onCreateLoader(int id, final Bundle args) {
        cachedResponse = null;
        return new AsyncTaskLoader<String>(this.context){
            // Returns the reply body with a newline after each line. It returns null on a non-200
            // status or on any exception, including a null bundle or a missing url. The connection
            // is disconnected either way.
            public String requestOrderInfo(){
	            HttpURLConnection httpConnection = null;
                String result = null;
                try {
                    JSONObject odRequest = new JSONObject();
                    odRequest.put("auth_token", com.velmedex.billfree.app.firebase.PreferenceStore.getInstance(OrderLoaderCallbacks.this.context).getAuthToken());
                    odRequest.put("cust_phone", args.getString("cust_phone"));
                    URL destinationUrl = new URL(args.getString("url"));
                    httpConnection = (HttpURLConnection) destinationUrl.openConnection();
                    httpConnection.setDoOutput(true);
                    httpConnection.setDoInput(true);
                    httpConnection.setRequestMethod("POST");
                    httpConnection.setConnectTimeout(60000);
                    // The auth token is kept out of the log
                    JSONObject loggedRequest = new JSONObject(odRequest.toString());
                    loggedRequest.remove("auth_token");
                    Log.d("odRequest",loggedRequest.toString());
                    OutputStreamWriter dataOutputStream = new OutputStreamWriter(httpConnection.getOutputStream(), "UTF-8");
                    dataOutputStream.write(AppUtils.getPostDataString(odRequest));
                    dataOutputStream.flush();
                    BufferedReader bufferedReader;
                    StringBuilder serverResponse = new StringBuilder();
                    // The status is read once into httpResult so the same value can be both
                    // compared and logged.
                    int httpResult = httpConnection.getResponseCode();
                    if(httpResult == HttpURLConnection.HTTP_OK) {
                        bufferedReader = new BufferedReader(new InputStreamReader((httpConnection.getInputStream())));
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            serverResponse.append(line + "\n");
                        }
                        bufferedReader.close();
                        result = serverResponse.toString();
                    }
                    else{
                        Log.d("httpResult",String.valueOf(httpResult));
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                    result = null;
                }
                finally{
                    if(httpConnection != null){
                        httpConnection.disconnect();
                    }
                }
                return result;
            }

            // Non-null replies are cached and logged. Null is delivered but not cached, so the
            // next start fetches again.
            public void cacheAndDeliver(String response){
                if(response != null){
                    cachedResponse = response;
                    Log.d("odResponse",response);
                }
                super.deliverResult(response);
            }

            public void deliverResult(String response){
                cacheAndDeliver(response);
            }

            public String loadInBackground(){
                return requestOrderInfo();
            }

            protected void onReset(){
                super.onReset();
                cancelLoad();
            }

            // A reply cached on this callbacks object is delivered again without network access;
            // otherwise forceLoad starts loadInBackground.
            protected void onStartLoading(){
                super.onStartLoading();
                if(cachedResponse != null){
                    cacheAndDeliver(cachedResponse);
                }
                else{
                    forceLoad();
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleResponse(loader, (String)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }
}
