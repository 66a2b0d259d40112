package com.velmedex.billfree.app.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.velmedex.billfree.app.firebase.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the signed-in user's row in userTable, which is addressed by email.
 */
public class UserManager {
    Context context;

    public UserManager(Context context) {
        this.context = context;
    }

    /**
     * Method to create a new user for currently signed in user
     *
     * @param response: JSON object containing user details
     * @throws JSONException
     */
    public void insertUser(JSONObject response) throws JSONException {
        // toContentValues throws JSONException before anything is written if any expected key is
        // missing.
        ContentValues content = toContentValues(response);
        //Insert it using Content Resolver
        Uri insertUri = context.getContentResolver().insert(DataContract.UserContract.contentUri, content);
        // A null Uri from insert means the provider did not store the row.
        if (insertUri != null)
            Toast.makeText(context, "Welcome, " + response.getString("user_fname") + "!", Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(context, "Login Unsuccessful", Toast.LENGTH_SHORT).show();
    }

    /**
     * Method to update currently signed in user
     *
     * @param response: JSON object containing user details
     * @throws JSONException
     */
    public void updateUser(JSONObject response, String userSerialId) throws JSONException {
        ContentValues content = toContentValues(response);
        // The row is matched by the serial id in the URI path, not by values in the JSON. No message
        // is shown when zero rows change.
        int result = context.getContentResolver().update(new DataContract().userUri(userSerialId), content, null, null);
        if (result != 0)
            Toast.makeText(context, "User details updated!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns whether currently signed in user is a vendor
     */
    public boolean isVendor() {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        Uri user = new DataContract().userUri(preferenceStore.getEmail());
        ContentResolver resolver = context.getContentResolver();
        // _ID comes first in the projection, so the flag is read from column index 1.
        Cursor cursor = resolver.query(user, new String[]{DataContract.UserContract._ID, "is_vendor"}, null, null, null);

        // Returns false when no row exists for the stored email, or when the flag is null or
        // anything other than "y".
        try {
            return cursor.moveToFirst() && TextUtils.equals(cursor.getString(1), "y");
        } finally {
            cursor.close();
        }
    }

    /**
     * Takes user details in JSON format and converts it to ContentValues format that can be saved
     * to database.
     *
     * @param response: JSON object containing user details
     * @throws JSONException
     */
    public ContentValues toContentValues(JSONObject response) throws JSONException {
        ContentValues content = new ContentValues();
        // Every getString or getLong here throws if its key is absent, so the response must carry
        // all of these keys.
        content.put("userSerialId", response.getLong("id"));
        content.put("userFirstName", response.getString("user_fname"));
        content.put("userLastName", response.getString("user_lname"));
        content.put("userEmail", response.getString("user_email"));
        content.put("userToken", response.getString("token"));
        content.put("phone", response.getString("user_phone"));
        content.put("user_summary", response.getString("user_summary"));
        content.put("userDisplayPic", response.getString("user_profile_image"));
        content.put("user_email_verified", response.getString("user_email_verified"));
        content.put("user_phone_verified", response.getString("user_phone_verified"));
        content.put("date_added", response.getString("date_added"));
        content.put("date_updated", response.getString("date_updated"));
        content.put("userStatus", response.getString("status"));

        // This is a substring match: any admin_access value containing "vendor", such as
        // "admin,vendor", marks the user as a vendor.
        if (response.getString("admin_access").contains("vendor"))
            content.put("is_vendor", "y");
        else
            content.put("is_vendor", "n");

        // The online-discovery flag is kept in the generic column1 as "y" or "n", and
        // hasOnlineDiscovery reads it back.
        if (response.getString("feature_access").contains("online-discovery"))
            content.put("column1", "y");
        else
            content.put("column1", "n");

        // Copied as received, unlike is_vendor, which is normalised to "y" or "n".
        content.put("is_merchant", response.getString("is_merchant"));
        return content;
    }

    /**
     * Returns whether currently signed in user has online-discovery feature enabled.
     */
    public boolean hasOnlineDiscovery() {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        Uri user = new DataContract().userUri(preferenceStore.getEmail());
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(user, new String[]{DataContract.UserContract._ID, "column1"}, null, null, null);

        // Same rule as isVendor: only an exact "y" in column1 counts.
        try {
            return cursor.moveToFirst() && TextUtils.equals(cursor.getString(1), "y");
        } finally {
            cursor.close();
        }
    }
}
