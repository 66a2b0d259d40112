/*
 * Signs in, opens the Loyalty tab and waits for two programmes with their point totals, then opens
 * one. It checks that the preview carries that programme's title, points and brand line.
 */
package com.velmedex.billfree.app.loyalty;

import static com.velmedex.billfree.app.AppRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.velmedex.billfree.app.NavMainActivity;
import com.velmedex.billfree.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyTest {

    @Test
    public void programmesWithTheirPointsOpenTheirPreview() {
        signIn("ravi.kumar@example.com", "Ravi@2017");
        NavMainActivity main = open(NavMainActivity.class);
        tap(main, R.id.navigation_loyalty);
        // Names and point totals are matched as plain text anywhere on screen, so all four strings
        // must appear before the tap.
        waitFor("the programmes", () -> shows(main, "Payback") && shows(main, "300") && shows(main, "Tata Cards") && shows(main, "1200"));

        tapText(main, "Tata Cards");
        // The preview is built from the very intent the tap started, so its extras are what the
        // list passed on.
        Intent opened = waitForStart(LoyaltyPreviewActivity.class);
        LoyaltyPreviewActivity preview = open(LoyaltyPreviewActivity.class, opened);
        assertEquals("Tata Cards", preview.getSupportActionBar().getTitle().toString());
        assertTrue(shows(preview, "1200"));
        assertTrue(shows(preview, "Titan Eye, Fastrack, Tanishq"));
    }
}
