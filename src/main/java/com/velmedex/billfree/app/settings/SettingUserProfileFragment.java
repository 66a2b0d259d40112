/*
 * Shows the signed-in user's name, email and phone in a preference fragment, with logout and
 * refresh buttons. onViewCreated reads the user row from the content provider, keyed by the email
 * held in PreferenceStore, and keeps its serial id. Logout asks for confirmation and then starts
 * LogoutLoaderCallbacks, while refresh starts UserInfoLoaderCallbacks. Both loaders report back
 * through the listener methods here. These dismiss the matching progress dialog and then either
 * restart the app or update the stored user and the views.
 */
package com.velmedex.billfree.app.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.loaders.LogoutLoaderCallbacks;
import com.velmedex.billfree.app.loaders.UserInfoLoaderCallbacks;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.data.UserManager;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.utilities.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingUserProfileFragment extends PreferenceFragment implements LogoutLoaderCallbacks.LogoutListener, UserInfoLoaderCallbacks.UserInfoListener{
    private TextView nameView, emailView, mobileView;
    private Button logoutButton, refreshButton;
    private ProgressDialog logoutProgress;
    private ProgressDialog refreshProgress;
    /**
     * Read from the user row in onViewCreated. It stays null when no row matched, and onUserInfo
     * passes it to UserManager unchanged.
     */
    private String userSerialId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_user_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameView = (TextView) view.findViewById(R.id.profile_tvName);
        emailView = (TextView) view.findViewById(R.id.profile_tvEmail);
        mobileView = (TextView) view.findViewById(R.id.profile_tvMobile);
        logoutButton = (Button) view.findViewById(R.id.profile_bLogout);
        refreshButton = (Button) view.findViewById(R.id.profile_bRefresh);

        // The user row is addressed by appending the stored email as a path segment to the user
        // content URI.
        Uri userUri = DataContract.UserContract.contentUri.buildUpon().appendPath(PreferenceStore.getInstance(getActivity()).getEmail()).build();
        Cursor userCursor = getActivity().getContentResolver().query(
                userUri,
                new String[]{"_id", "userSerialId", "userFirstName",
                        "userEmail", "user_email_verified", "phone"},
                null,
                null,
                null
        );
        // Indexes follow the projection above: 1 is the serial id, 2 the first name, 3 the email
        // and 5 the phone. Index 4, the verified flag, is not read. When no row matches, the views
        // keep their layout text.
        if(userCursor.moveToFirst()){
            userSerialId = userCursor.getString(1);
            nameView.setText(userCursor.getString(2));
            emailView.setText(userCursor.getString(3));
            mobileView.setText(userCursor.getString(5));
        }
        userCursor.close();

        logoutProgress = new ProgressDialog(getActivity());
        logoutProgress.setIndeterminate(false);
        logoutProgress.setCancelable(true);
        logoutProgress.setCanceledOnTouchOutside(false);
        // Outside touches are ignored, so cancelling means pressing back. The listener only pops
        // the activity's fragment back stack and does nothing to a loader that has already
        // started.
        logoutProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().getFragmentManager().popBackStack();
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Alert")
                        .setMessage("Are you sure that you want to log out?")
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only YES starts the logout, and the result comes back through
                                // onLogoutComplete with this fragment as the listener.
                                logoutProgress.setMessage("Signing Out");
                                logoutProgress.show();
                                LogoutLoaderCallbacks logoutLoaderCallbacks = new LogoutLoaderCallbacks(getActivity(), SettingUserProfileFragment.this);
                                logoutLoaderCallbacks.startLoader(getLoaderManager());
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(R.drawable.billfreelogo)
                        .setCancelable(false)
                        .show();
            }
        });

        // The refresh dialog is set up the same way as the logout dialog, including the back-stack
        // pop on cancel.
        refreshProgress = new ProgressDialog(getActivity());
        refreshProgress.setIndeterminate(false);
        refreshProgress.setCancelable(true);
        refreshProgress.setCanceledOnTouchOutside(false);
        refreshProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().getFragmentManager().popBackStack();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshProgress.setMessage("Refreshing");
                refreshProgress.show();
                // The refresh result comes back through onUserInfo.
                UserInfoLoaderCallbacks userInfoLoaderCallbacks = new UserInfoLoaderCallbacks(getActivity(), SettingUserProfileFragment.this);
                userInfoLoaderCallbacks.startLoader(getLoaderManager());
            }
        });
    }

    @Override
    public void onLogoutComplete() {
        if(logoutProgress.isShowing()){
            logoutProgress.dismiss();
        }
        // After logout the whole app is restarted instead of updating this fragment.
        AppUtils.restartApp(getActivity());
    }

    /**
     * The server response is stored against the serial id read in onViewCreated, and the name,
     * email and phone views show the stored values. Only a JSONException is caught, and it is
     * reported with a toast.
     */
    @Override
    public void onUserInfo(JSONObject response) {
        if(refreshProgress.isShowing()){
            refreshProgress.dismiss();
        }
        try {
            UserManager userManager = new UserManager(getActivity());
            // The store update runs before the views read the response, so a missing user_fname,
            // user_email or user_phone key throws only after updateUser has been called.
            userManager.updateUser(response, userSerialId);
            nameView.setText(response.getString("user_fname"));
            emailView.setText(response.getString("user_email"));
            mobileView.setText(response.getString("user_phone"));
        }catch (JSONException e){
            Toast.makeText(getActivity(), "Could not refresh. Try later.", Toast.LENGTH_SHORT).show();
        }
    }
}
