/*
 * Logs the user out in the background through a framework loader. startLoader creates or restarts
 * loader 100 with this object as its callbacks. The loader's worker thread calls clearToken and
 * then POSTs the stored auth token, and onLoadFinished passes the result to handleResponse, which
 * notifies the listener. The reply text is kept in cachedResponse, which lives on this object and
 * is shared by every loader it creates, so a later start can deliver that text instead of sending
 * a new request.
 */
package com.velmedex.billfree.app.loaders;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import com.velmedex.billfree.app.firebase.MyFirebaseInstanceIDService;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class LogoutLoaderCallbacks implements LoaderManager.LoaderCallbacks{
    private int loaderId = 100;
    private LogoutListener listener;
    private Context context;
    private String cachedResponse;

    public interface LogoutListener{
        void onLogoutComplete();
    }

    public LogoutLoaderCallbacks(Context context, LogoutListener listener) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * initLoader on an existing loader would keep that loader and its last result, so an existing
     * one is restarted instead, which builds a fresh loader through onCreateLoader.
     */
    public void startLoader(LoaderManager manager){
        Loader loader = manager.getLoader(loaderId);
        if(loader == null){
            manager.initLoader(loaderId, null, this);
        }
        else{
            manager.restartLoader(loaderId, null, this);
        }
    }

    /**
     * The listener fires on every finished load, including a null result from a failed request or
     * a non-200 reply, because the response text is never inspected.
     */
    public void handleResponse(Loader<String> loader, String jsonString){
        listener.onLogoutComplete();
    }

    public Loader<String> onCreateLoader(int loaderId, Bundle bundle){
        return new AsyncTaskLoader<String>(context){
            // Runs on the loader's background thread. It returns the reply body with a newline
            // after each line, or null when the status is not 200 or any exception is thrown. The
            // connection is disconnected in every case.
            public String requestLogout(){
                // The token is cleared before the request is built, so this happens even if the
                // logout call later fails.
                new MyFirebaseInstanceIDService(getContext()).clearToken();
                HttpURLConnection httpConnection = null;
                String result = null;
                try {
                    JSONObject request = new JSONObject();
                    request.put("auth_token", PreferenceStore.getInstance(LogoutLoaderCallbacks.this.context).getAuthToken());
                    URL destinationUrl = new URL("https://service.example/api/logout");
                    httpConnection = (HttpURLConnection) destinationUrl.openConnection();
                    httpConnection.setDoOutput(true);
                    httpConnection.setDoInput(true);
                    httpConnection.setRequestMethod("POST");
                    // 60000 ms is a 60-second limit on opening the connection; no read timeout is
                    // set here.
                    httpConnection.setConnectTimeout(60000);
                    OutputStreamWriter osw = new OutputStreamWriter(httpConnection.getOutputStream(), "UTF-8");
                    osw.write(AppUtils.getPostDataString(request));
                    osw.flush();
                    StringBuilder serverResponse = new StringBuilder();
                    if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader((httpConnection.getInputStream())));
                        String line;
                        while ((line = br.readLine()) != null) {
                            serverResponse.append(line + "\n");
                        }
                        br.close();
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
                return requestLogout();
            }

            protected void onReset(){
                super.onReset();
                cancelLoad();
            }

            // A cached reply is handed straight back without network access; forceLoad starts
            // loadInBackground only when nothing is cached.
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
