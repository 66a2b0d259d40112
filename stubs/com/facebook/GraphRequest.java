/*
 * Stand-in for the Facebook SDK's GraphRequest (Facebook's Graph API cannot be reached here).
 * Only the "me" request: it answers, on the main thread after executeAsync, with the signed-in
 * stand-in account (AccessToken) as JSON, giving those of id, name and email that the "fields"
 * parameter asks for (all three without it). For a token that is no longer signed in it answers
 * null, as a failed request does.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(answerMe(), new GraphResponse());
            }
        });
    }

    private JSONObject answerMe() {
        if (accessToken == null || accessToken != AccessToken.current) {
            return null;
        }
        String fields = parameters != null ? parameters.getString("fields", "id,name,email") : "id,name,email";
        List<String> asked = Arrays.asList(fields.split(","));
        JSONObject me = new JSONObject();
        try {
            if (asked.contains("id")) me.put("id", AccessToken.ACCOUNT_ID);
            if (asked.contains("name")) me.put("name", AccessToken.name());
            if (asked.contains("email")) me.put("email", AccessToken.email());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return me;
    }
}
