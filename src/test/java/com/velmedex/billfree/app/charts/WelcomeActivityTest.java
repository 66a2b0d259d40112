/*
 * Checks the welcome pager and where it hands off. One test steps through five pages with the next
 * button, and the other checks whether the app opens sign-up or the home screen depending on a
 * stored session. Both open the activity through the AppRobot helpers and inspect the next started
 * intent.
 */
package com.velmedex.billfree.app.charts;

import static com.velmedex.billfree.app.AppRobot.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velmedex.billfree.app.NavMainActivity;
import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.SignUpActivity;
import com.velmedex.billfree.app.firebase.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher's welcome pages and where they lead. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void nextWalksThePagesAndStartLeadsToSignUpWhenSignedOut() {
        WelcomeActivity welcome = open(WelcomeActivity.class);
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.view_pager);
        // The adapter and the dot row must agree: one dot per page.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, ((LinearLayout) welcome.findViewById(R.id.layoutDots)).getChildCount());
        // Starting at page 0, four taps reach the last page, index 4; each tap must move exactly
        // one page.
        for (int page = 1; page < 5; page++) {
            tap(welcome, R.id.btn_next);
            assertEquals(page, pager.getCurrentItem());
        }
        // On the last page the next button is relabelled with the start text and skip is gone; one
        // more tap then leaves the pager.
        assertEquals(welcome.getString(R.string.start), ((Button) welcome.findViewById(R.id.btn_next)).getText().toString());
        assertEquals(View.GONE, welcome.findViewById(R.id.btn_skip).getVisibility());
        tap(welcome, R.id.btn_next);
        assertEquals(SignUpActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void skipLeadsHomeWhenSignedIn() {
        // An email and an auth token are both stored before the activity opens, so it sees a
        // session.
        PreferenceStore.getInstance(app()).setEmail("101");
        PreferenceStore.getInstance(app()).setAuthToken("token");
        WelcomeActivity welcome = open(WelcomeActivity.class);
        tap(welcome, R.id.btn_skip);
        Intent next = nextStarted();
        assertEquals(NavMainActivity.class.getName(), next.getComponent().getClassName());
        // Masking with the flag checks that clear-task is set whatever other flags come with it,
        // so back cannot return to the welcome pages.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
