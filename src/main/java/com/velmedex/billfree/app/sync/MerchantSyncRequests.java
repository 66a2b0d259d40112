/*
 * Builds the JSON bodies for custom-merchant requests, each carrying the stored auth token. One
 * lists merchants starting from max_id 0, and the other asks for one merchant by its type_id.
 */
package com.velmedex.billfree.app.sync;

import android.content.Context;

import com.velmedex.billfree.app.firebase.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantSyncRequests {
    Context context;

    public MerchantSyncRequests(Context context) {
        this.context = context;
    }

    public JSONObject buildMerchantListRequest(){
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("auth_token", PreferenceStore.getInstance(context).getAuthToken());
            postParams.put("type", "custom-merchant");
            postParams.put("max_id", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postParams;
    }

    public JSONObject buildMerchantRequest(Long merchantEndpointId) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("auth_token", PreferenceStore.getInstance(context).getAuthToken());
            postParams.put("type", "custom-merchant");
            postParams.put("type_id", merchantEndpointId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postParams;
    }
}
