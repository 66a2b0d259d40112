/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceId (Firebase cannot be reached here). The
 * token is made once, at random, and kept in the stand-in's own SharedPreferences of the
 * application, so it stays the same across runs.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** One token for every sender and scope. */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        SharedPreferences prefs = applicationContext().getSharedPreferences("com.google.firebase.iid.standin", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }

    // getInstance() takes no context; the real library learns the application at start-up, the
    // stand-in asks the framework for the running application.
    private static Context applicationContext() throws IOException {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IOException("no application context", e);
        }
    }
}
