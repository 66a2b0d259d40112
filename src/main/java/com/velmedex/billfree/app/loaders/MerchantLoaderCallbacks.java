/*
 * Fetches merchant details in the background through a framework loader. startLoader passes a
 * bundle to loader 100. onCreateLoader resets the shared cachedResponse and builds an
 * AsyncTaskLoader that POSTs the auth token and the bundle's values to the URL held in the bundle.
 * onLoadFinished hands the reply to handleResponse, which parses it and passes the JSON object to
 * the listener. Callers put merchant_id and url in the bundle; lat and lng are optional.
 */
package com.velmedex.billfree.app.loaders;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    private int loaderId = 100;
    private MerchantListener listener;
    private Context context;
    /**
     * Held on this object rather than the loader, so it outlives a stop and start of the loader;
     * onCreateLoader clears it, so a loader made for a new bundle fetches again.
     */
    private String cachedResponse;

    public interface MerchantListener{
        void onMerchantInfo(JSONObject merchantInfo);
    }

    public MerchantLoaderCallbacks(Context context, MerchantListener listener) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * The bundle reaches onCreateLoader only when a loader is created. initLoader on an existing
     * loader would ignore the new bundle, so an existing loader is restarted instead, and the new
     * values take effect.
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
     * A null reply, from a failed request or a non-200 status, is ignored. Text that is not a JSON
     * object is also ignored, after its stack trace is printed. In both cases the listener is
     * never called.
     */
    public void handleResponse(Loader<String> loader, String jsonString){
        if(jsonString != null) {
            try {
                JSONObject merchantInfo = new JSONObject(jsonString);
                listener.onMerchantInfo(merchantInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public Loader<String> onCreateLoader(int id, final Bundle args) {
        cachedResponse = null;
        return new AsyncTaskLoader<String>(this.context){
            // A null bundle or a missing url makes a call inside the try block throw. That
            // exception is caught and yields a null result, the same as a non-200 reply.
            public String requestMerchantInfo(){
	            HttpURLConnection httpConnection = null;
                String result = null;
                try {
                    JSONObject mirRequest = new JSONObject();
                    mirRequest.put("auth_token", PreferenceStore.getInstance(MerchantLoaderCallbacks.this.context).getAuthToken());
                    mirRequest.put("merchant_id", args.getString("merchant_id"));
                    // Coordinates are sent only as a pair, so a bundle with just one of lat or lng
                    // sends neither. Both are read with getString, so they are expected as string
                    // values.
                    if(args.containsKey("lat") && args.containsKey("lng")) {
                        mirRequest.put("lat", args.getString("lat"));
                        mirRequest.put("lng", args.getString("lng"));
                    }
                    URL destinationUrl = new URL(args.getString("url"));
                    httpConnection = (HttpURLConnection) destinationUrl.openConnection();
                    httpConnection.setDoOutput(true);
                    httpConnection.setDoInput(true);
                    httpConnection.setRequestMethod("POST");
                    httpConnection.setConnectTimeout(60000);
                    OutputStreamWriter dataOutputStream = new OutputStreamWriter(httpConnection.getOutputStream(), "UTF-8");
                    dataOutputStream.write(AppUtils.getPostDataString(mirRequest));
                    dataOutputStream.flush();
                    StringBuilder serverResponse = new StringBuilder();
                    // Only HTTP 200 reads the body; any other status leaves result null, which
                    // handleResponse then ignores.
                    if(httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader((httpConnection.getInputStream())));
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            serverResponse.append(line + "\n");
                        }
                        bufferedReader.close();
                        result = serverResponse.toString();
                    }
                }
                catch(Exception e){
                    result = null;
                }
                finally{
                    if(httpConnection != null){
                        httpConnection.disconnect();
                    }
                }
                return result;
            }

            // Null results are passed on but never cached, so a failed load is retried on the next
            // start rather than replayed.
            public void cacheAndDeliver(String response){
                if(response != null){
                    cachedResponse = response;
                }
                super.deliverResult(response);
            }

            public void deliverResult(String response){
                cacheAndDeliver(response);
            }

            public String loadInBackground(){
                return requestMerchantInfo();
            }

            protected void onReset(){
                super.onReset();
                cancelLoad();
            }

            // A cached reply is delivered again without network access; otherwise forceLoad runs
            // loadInBackground.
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
