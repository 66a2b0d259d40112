package com.velmedex.billfree.app.firebase;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    Context context;

    public MyFirebaseInstanceIDService(Context context) {
        this.context = context;
    }

    public MyFirebaseInstanceIDService() {
    }

    /**
     * Started by Android, the service has no context field and stores through its own context.
     */
    private void saveToken(String token) {
        PreferenceStore.getInstance(context != null ? context : getApplicationContext()).setTagToken(token);
    }

    @Override
    public void onTokenRefresh() {
        String authorizedEntity = "YOUR_SENDER_ID";

        String scope = "FCM";
        String token = null;
        try {
            token = FirebaseInstanceId.getInstance()
                    .getToken(authorizedEntity, scope);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If getToken throws, token stays null and null is written as the stored tag token.
        saveToken(token);
    }

    /**
     * Forgets the stored device token, as at logout.
     */
    public void clearToken() {
        saveToken(null);
    }
}
