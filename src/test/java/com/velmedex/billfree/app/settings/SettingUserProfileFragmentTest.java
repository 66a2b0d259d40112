/*
 * Drives the profile screen under Settings from start to end. After sign-in, the first row of the
 * settings list starts the profile screen, whose intent is taken from the started queue and
 * opened. The local user row's first name is overwritten first, so the name shown proves the
 * screen reads the local row. Refresh must then bring back the server's name into both the row and
 * the screen, and Log out must clear the stored token and e-mail, return to WelcomeActivity and
 * leave the old token unaccepted by the server.
 */
package com.velmedex.billfree.app.settings;

import static com.velmedex.billfree.app.AppRobot.*;
import static com.velmedex.billfree.app.SignUpTest.backendCall;
import static com.velmedex.billfree.app.SignUpTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.velmedex.billfree.app.PreferenceActivity;
import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.SettingsActivity;
import com.velmedex.billfree.app.charts.WelcomeActivity;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.firebase.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings, User: the stored profile, Refresh from get-user-info, and Log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingUserProfileFragmentTest {

    private static String text(PreferenceActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theProfileShowsRefreshesAndLogsOut() throws Exception {
        signIn("anil.shah@example.com", "Anil@2017");
        // The token is kept before logging out so the server can be asked about it afterwards.
        String token = PreferenceStore.getInstance(app()).getAuthToken();
        SettingsActivity settings = open(SettingsActivity.class);
        ListView options = (ListView) settings.findViewById(R.id.setting_list);
        // Clicking row 0 only starts an activity, so nextStarted() picks up its intent for open()
        // to launch.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        Intent user = nextStarted();
        ContentValues stale = new ContentValues();
        stale.put("userFirstName", "Old name");
        // The user row is addressed by "801"; a stale name here shows whether the screen takes its
        // data from this row.
        app().getContentResolver().update(new DataContract().userUri("801"), stale, null, null);
        PreferenceActivity profile = open(PreferenceActivity.class, user);
        assertEquals("Old name", text(profile, R.id.profile_tvName));
        assertEquals("anil.shah@example.com", text(profile, R.id.profile_tvEmail));
        assertEquals("9822000801", text(profile, R.id.profile_tvMobile));

        tap(profile, R.id.profile_bRefresh);
        // Refresh works asynchronously, so the test polls the row until the first name matches the
        // server's value.
        waitFor("the user row to be refreshed", () -> {
            try (Cursor row = app().getContentResolver().query(new DataContract().userUri("801"), new String[]{"_id", "userFirstName"}, null, null, null)) {
                return row.moveToFirst() && row.getString(1).equals("Anil");
            }
        });
        assertEquals("Anil", text(profile, R.id.profile_tvName));

        tap(profile, R.id.profile_bLogout);
        // Confirming the dialog with the positive button is what starts the logout.
        press(waitForDialog("Are you sure that you want to log out?"), DialogInterface.BUTTON_POSITIVE);
        waitForStart(WelcomeActivity.class);
        assertNull(PreferenceStore.getInstance(app()).getAuthToken());
        assertNull(PreferenceStore.getInstance(app()).getEmail());
        // get-user-info answers 0 to the old token, the same reply that the sync tests treat as a
        // session the server no longer knows.
        assertEquals(0, backendCall("get-user-info", "auth_token", token).getInt("response"));
    }
}
