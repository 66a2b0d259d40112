/*
 * Refreshes the signed-in user's details in the background through a framework loader. startLoader
 * creates or restarts loader 100, and the loader POSTs the stored auth token to a fixed endpoint.
 * onLoadFinished hands the reply to handleResponse, which checks a status flag in the JSON and
 * passes the nested userInfo object to the listener. The reply text is kept in cachedUserInfo on
 * this object and shared by every loader it creates. onCreateLoader neither clears it nor reads
 * its bundle.
 */
package com.velmedex.billfree.app.loaders;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;

import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    private int loaderId = 100;
    private UserInfoListener listener;
    private Context context;
    private String cachedUserInfo;

    public interface UserInfoListener{
        void onUserInfo(JSONObject userInfo);
    }

    public UserInfoLoaderCallbacks(Context context, UserInfoListener listener) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * No bundle is passed; the request depends only on the stored auth token.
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
     * The listener is called only when the reply's response field equals 105, and it receives the
     * userInfo object. For example, {"response":105,"userInfo":{...}} passes the inner object,
     * while {"response":1} or a null reply does nothing. A missing response or userInfo key, or
     * text that is not JSON, throws JSONException, which is printed and also skips the listener.
     */
    public void handleResponse(Loader<String> loader, String jsonString){
        if(jsonString != null) {
            try {
                Log.d("refreshUserResponse",jsonString);
                JSONObject jsonResponse = new JSONObject(jsonString);
                int responseFlag = jsonResponse.getInt("response");
                if (responseFlag == 105)
                    listener.onUserInfo(jsonResponse.getJSONObject("userInfo"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public Loader<String> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<String>(this.context){
            // Returns the body with a newline after each line, or null when the status is not 200
            // or any exception is thrown. The connection is disconnected in every case.
            public String requestUserInfo(){
                HttpURLConnection httpConnection = null;
                String result = null;
                try {
                    JSONObject request = new JSONObject();
                    request.put("auth_token", PreferenceStore.getInstance(UserInfoLoaderCallbacks.this.context).getAuthToken());
                    URL destinationUrl = new URL("https://service.example/api/get-user-info");
                    httpConnection = (HttpURLConnection) destinationUrl.openConnection();
                    httpConnection.setDoOutput(true);
                    httpConnection.setDoInput(true);
                    httpConnection.setRequestMethod("POST");
                    httpConnection.setConnectTimeout(60000);
                    OutputStreamWriter osw = new OutputStreamWriter(httpConnection.getOutputStream(), "UTF-8");
                    osw.write(AppUtils.getPostDataString(request));
                    osw.flush();
                    StringBuilder serverResponse = new StringBuilder();
                    if(httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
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

            // Only non-null replies are cached, so a failed request is retried on the next start
            // instead of being replayed.
            public void cacheAndDeliver(String response){
                if(response != null){
                    cachedUserInfo = response;
                }
                super.deliverResult(response);
            }

            public void deliverResult(String response){
                cacheAndDeliver(response);
            }

            public String loadInBackground(){
                return requestUserInfo();
            }

            protected void onReset(){
                super.onReset();
                cancelLoad();
            }

            // Because cachedUserInfo survives on this object, a restarted loader delivers the
            // earlier reply here instead of requesting again. forceLoad runs only while nothing is
            // cached.
            protected void onStartLoading(){
                super.onStartLoading();
                if(cachedUserInfo != null){
                    cacheAndDeliver(cachedUserInfo);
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
