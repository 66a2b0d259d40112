package com.velmedex.billfree.app;

import static com.velmedex.billfree.app.AppRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.firebase.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginByEmailStoresTheAccountsBillsAndUser() {
        signIn("ravi.kumar@example.com", "Ravi@2017");
        String userId = PreferenceStore.getInstance(app()).getEmail();
        try (Cursor bills = app().getContentResolver().query(DataContract.BillContract.contentUri,
                new String[]{"_id", "userId"}, null, null, null);
             Cursor user = app().getContentResolver().query(new DataContract().userUri(userId),
                     new String[]{"_id", "userEmail"}, null, null, null)) {
            assertTrue(bills.getCount() > 0);
            bills.moveToFirst();
            assertEquals(userId, bills.getString(1));
            assertTrue(user.moveToFirst());
            assertEquals("ravi.kumar@example.com", user.getString(1));
        }
    }
}
