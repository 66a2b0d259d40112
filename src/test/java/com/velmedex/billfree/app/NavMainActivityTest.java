/*
 * Checks three behaviours of NavMainActivity after a login. Selecting the offers tab shows a
 * progress dialog, and once the app bar collapses the bottom navigation moves down by the bar's
 * whole scroll range. Cancelling that progress returns to the home tab with BillsFragment in the
 * container. The settings menu item starts SettingsActivity. The main looper is idled after steps
 * that post work, so views reflect it before the asserts.
 */
package com.velmedex.billfree.app;

import static com.velmedex.billfree.app.AppRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomNavigationView;

import com.velmedex.billfree.app.data.preview.BillsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NavMainActivityTest {

    @Test
    public void theOffersAppBarMovesTheNavigationAndCancellingTheirLoadGoesHomeAndTheMenuOpensSettings() {
        signIn("ravi.kumar@example.com", "Ravi@2017");
        NavMainActivity main = Robolectric.buildActivity(NavMainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        BottomNavigationView navigation = (BottomNavigationView) main.findViewById(R.id.navigation);

        navigation.setSelectedItemId(R.id.navigation_offers);
        waitFor("the offers' progress", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        AppBarLayout appBar = (AppBarLayout) main.findViewById(R.id.tab_layout).getParent();
        // Collapses without animation; the navigation's translationY must then equal the scroll
        // range within half a pixel.
        appBar.setExpanded(false, false);
        waitFor("the app bar to collapse", () -> navigation.getTranslationY() > 0);
        assertEquals(appBar.getTotalScrollRange(), navigation.getTranslationY(), 0.5f);

        Dialog progress = ShadowDialog.getLatestDialog();
        // cancel() rather than a button press ends the load, and after the looper runs, home is
        // selected again.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.navigation_home, navigation.getSelectedItemId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.nav_container) instanceof BillsFragment);

        shadowOf(main).clickMenuItem(R.id.nav_settings);
        waitForStart(SettingsActivity.class);
    }
}
