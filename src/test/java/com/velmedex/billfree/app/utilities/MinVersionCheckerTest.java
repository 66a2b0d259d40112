/*
 * Checks that the stored update-required flag follows the server's minimum version. The flag
 * starts true, and running MinVersionChecker as a loader must clear it because the server's
 * minimum is 1, this build's own. Calling AppUtils.handleMinVersion directly with 2 then sets the
 * flag, and calling it with 1 clears it again.
 */
package com.velmedex.billfree.app.utilities;

import static com.velmedex.billfree.app.AppRobot.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velmedex.billfree.app.LoginActivity;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.transfer.OfferFileDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The minimum-version check stores what the server says. */
@RunWith(RobolectricTestRunner.class)
public class MinVersionCheckerTest {

    @Test
    public void theServersMinimumVersionDecidesWhetherAnUpdateIsRequired() {
        backend();
        PreferenceStore store = PreferenceStore.getInstance(app());
        // The flag starts true so that the wait below can only succeed once the checker writes
        // false.
        store.setUpdateRequired(true);
        LoginActivity screen = open(LoginActivity.class);
        // as ShareBillController runs it: loader 1 of the activity, the answer to a listener
        screen.getLoaderManager().initLoader(1, null, new MinVersionChecker(screen, new OfferFileDownloader(screen)));
        waitFor("the server's minimum version (1, this build's)", () -> !PreferenceStore.getInstance(app()).isUpdateRequired());

        // A minimum of 2 is above this build's 1, so an update is required; 1 equals this build,
        // so no update is required.
        AppUtils.handleMinVersion(app(), 2);
        assertTrue("a minimum above this build", store.isUpdateRequired());
        AppUtils.handleMinVersion(app(), 1);
        assertFalse(store.isUpdateRequired());
    }
}
