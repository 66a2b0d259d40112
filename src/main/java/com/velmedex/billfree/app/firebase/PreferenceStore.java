/*
 * Wraps SharedPreferences for the app's login, sync and messaging values, keeping each value in
 * its own named preferences file opened in private mode (0). One shared instance is reached
 * through getInstance, which swaps in the caller's context on every call, so each read and write
 * goes through the most recent context. Getters fall back to null or false when nothing is stored.
 * Setters write with apply, so a read made right afterwards sees the new value while the disk
 * write finishes in the background.
 */
package com.velmedex.billfree.app.firebase;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    private static PreferenceStore instance = null;

    /**
     * Static and replaced on every getInstance call, and every method reads through it.
     */
    private static Context appContext = null;

    private PreferenceStore(Context context) {
        appContext = context;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context);
        }
        appContext = context;
        return instance;
    }

    public String getEmail() {
        SharedPreferences email = appContext.getSharedPreferences("User_Email", 0);
        return email.getString("email", null);
    }

    public boolean setEmail(String email) {
        SharedPreferences pref = appContext.getSharedPreferences("User_Email", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("email", email);
        // apply reports no failure, so the returned true only means the edit was queued.
        editor.apply();
        return true;
    }

    public boolean setSyncEnabled(boolean enable) {
        SharedPreferences pref = appContext.getSharedPreferences("SyncStatus", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isSyncEnabled", enable);
        editor.apply();
        return true;
    }

    public String getTagToken() {
        SharedPreferences tagtokenpref = appContext.getSharedPreferences("SharedPref", 0);
        return tagtokenpref.getString("tagtoken", null);
    }

    /**
     * The only setter that checks appContext: with no context it writes nothing and returns false.
     * Storing null, as clearToken does, makes getTagToken return null again.
     */
    public boolean setTagToken(String tagtoken) {
        if (appContext != null) {
            SharedPreferences pref = appContext.getSharedPreferences("SharedPref", 0);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("tagtoken", tagtoken);
            editor.apply();
            return true;
        } else {
            return false;
        }
    }

    public boolean setShowSyncMsg(boolean val) {
        SharedPreferences pref = appContext.getSharedPreferences("SyncMessage", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("showSyncMsg", val);
        editor.apply();
        return true;
    }


    /**
     * A non-empty value here is what lets MyFirebaseMessagingService act on incoming messages.
     */
    public String getAuthToken() {
        SharedPreferences authToken = appContext.getSharedPreferences("Auth_Token", 0);
        return authToken.getString("auth_token", null);
    }

    public void setUpdateRequired(boolean val) {
        SharedPreferences pref = appContext.getSharedPreferences("Update_Required", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("Update_Required", val);
        editor.apply();
    }

    /**
     * Shares the Auth_Token file with getAuthToken, so passing null here makes getAuthToken return
     * null.
     */
    public boolean setAuthToken(String authToken) {
        SharedPreferences pref = appContext.getSharedPreferences("Auth_Token", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("auth_token", authToken);
        editor.apply();
        return true;
    }

    public boolean isSyncEnabled() {
        SharedPreferences pref = appContext.getSharedPreferences("SyncStatus", 0);
        return pref.getBoolean("isSyncEnabled", false);
    }

    public boolean isShowSyncMsg() {
        SharedPreferences pref = appContext.getSharedPreferences("SyncMessage", 0);
        return pref.getBoolean("showSyncMsg", false);
    }

    public boolean isUpdateRequired() {
        SharedPreferences pref = appContext.getSharedPreferences("Update_Required", 0);
        return pref.getBoolean("Update_Required", false);
    }

    /**
     * Writes false under is_icon_created in the IsFirstTime file, and always returns true.
     */
    public boolean resetIconCreated() {
        SharedPreferences pref = appContext.getSharedPreferences("IsFirstTime", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("is_icon_created", false);
        editor.apply();
        return true;
    }
}
