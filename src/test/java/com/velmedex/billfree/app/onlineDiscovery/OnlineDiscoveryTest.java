/*
 * Tests the online discovery feature under Robolectric, which sends a text introducing the app to
 * a mobile number. They cover the menu item, shown only to the account that has the feature, and
 * the refusal of a short number. They also check the number's format and the language choice in
 * the sent text, reuse of one OrderLoaderCallbacks for two numbers, and the screen opened on its
 * own. What was sent is read from the backend log through log().
 */
package com.velmedex.billfree.app.onlineDiscovery;

import static com.velmedex.billfree.app.AppRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.EditText;

import com.velmedex.billfree.app.NavMainActivity;
import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.loaders.OrderLoaderCallbacks;
import com.velmedex.billfree.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OnlineDiscoveryTest {

    static String log() {
        // The IOException is rethrown unchecked so log() can be called inside the waitFor
        // conditions.
        try {
            return Files.readString(BackendServer.logFile().toPath());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    public void theMenuOffersOnlineDiscoveryToAccountsWithTheFeatureOnly() {
        signIn("ravi.kumar@example.com", "Ravi@2017");
        NavMainActivity main = open(NavMainActivity.class);
        Menu menu = optionsMenu(main);
        // Ravi's account does not get the item; the vendor item stays hidden for both accounts.
        assertFalse(menu.findItem(R.id.nav_online_discovery).isVisible());
        assertFalse(menu.findItem(R.id.nav_vendor).isVisible());
    }

    @Test
    public void anIntroductionInTheChosenLanguageIsSentAndABadNumberIsRefused() throws Exception {
        signIn("asha.verma@example.com", "Asha@2017");
        NavMainActivity main = open(NavMainActivity.class);
        Menu menu = optionsMenu(main);
        assertTrue(menu.findItem(R.id.nav_online_discovery).isVisible());
        assertFalse(menu.findItem(R.id.nav_vendor).isVisible());
        // clickMenuItem returns true only when the item was handled.
        assertTrue(shadowOf(main).clickMenuItem(R.id.nav_online_discovery));
        // The screen loads into the main activity, so the test waits until its send button exists.
        waitFor("the online discovery screen", () -> main.findViewById(R.id.button_onlineDiscoverySend) != null);

        type(main, R.id.edittext_onlineDiscoveryMobileNumber, "12345");
        tap(main, R.id.button_onlineDiscoverySend);
        // Five digits are refused, and the error is set on the field.
        assertEquals("Enter a valid mobile number", ((EditText) main.findViewById(R.id.edittext_onlineDiscoveryMobileNumber)).getError().toString());

        // Spaces are allowed: "98123 40001" reaches the log as +919812340001, spaces removed and
        // +91 in front.
        type(main, R.id.edittext_onlineDiscoveryMobileNumber, "98123 40001");
        tap(main, R.id.radioButton_onlineDiscoveryOther);
        tap(main, R.id.button_onlineDiscoverySend);
        waitForDialog("SMS sent");
        // The field is cleared after a successful send.
        assertEquals("", ((EditText) main.findViewById(R.id.edittext_onlineDiscoveryMobileNumber)).getText().toString());
        // The Other choice sends this text, and the English choice below sends the English one.
        assertTrue(log().contains("SMS to +919812340001: Asha Verma ne aapko Bill Free par bulaya hai"));

        type(main, R.id.edittext_onlineDiscoveryMobileNumber, "9812340002");
        tap(main, R.id.radioButton_onlineDiscoveryEnglish);
        tap(main, R.id.button_onlineDiscoverySend);
        waitFor("the English SMS", () -> log().contains("SMS to +919812340002: Asha Verma invites you to Bill Free"));
    }

    @Test
    public void theSameLoaderCallbacksSendToAnotherNumber() throws Exception {
        signIn("asha.verma@example.com", "Asha@2017");
        OnlineDiscoveryActivity screen = open(OnlineDiscoveryActivity.class);
        // A one-element array serves as the counter, because the lambda cannot assign a local
        // variable.
        int[] answers = {0};
        OrderLoaderCallbacks callbacks = new OrderLoaderCallbacks(screen, info -> answers[0]++);
        for (String phone : new String[]{"9812340011", "9812340012"}) {
            android.os.Bundle args = new android.os.Bundle();
            args.putString("cust_phone", phone);
            args.putString("url", "https://service.example/api/send-intro");
            // The target is taken before the start, so each number must bring exactly one more
            // answer.
            int expected = answers[0] + 1;
            // The same callbacks start the loader again with new arguments, and the second number
            // must still be sent.
            callbacks.startLoader(screen.getSupportLoaderManager(), args);
            waitFor("the answer for " + phone, () -> answers[0] == expected);
        }
        assertTrue(log().contains("SMS to +919812340012: Asha Verma invites you"));
    }

    @Test
    public void theScreenOnItsOwnSendsTheIntroduction() throws Exception {
        signIn("asha.verma@example.com", "Asha@2017");
        OnlineDiscoveryActivity screen = open(OnlineDiscoveryActivity.class);
        // No language is tapped here, and the log must show the English text.
        type(screen, R.id.edittext_onlineDiscoveryMobileNumber, "9812340003");
        tap(screen, R.id.button_onlineDiscoverySend);
        waitFor("the SMS", () -> log().contains("SMS to +919812340003: Asha Verma invites you"));
    }
}
