/*
 * Robolectric tests of the Settings screen and its Data Usage preferences, reusing the browse
 * test's sign-in, provider and row-tapping helpers. settingsRow opens a row's screen,
 * tapPreference taps a preference by title and keepFiles sets the retention choice through its
 * dialog. runStartedDownloads drains the services the app started and runs each download on a
 * worker thread; file then reads billFile and awsDownloadStatus back from the provider. The tests
 * check which files a shorter retention deletes and marks again, that downloads stop on Wi-Fi when
 * its switch is off, that each Settings row opens its fragment, and that a closed Data Usage
 * screen ignores later setting changes.
 */
package com.velmedex.billfree.app;

import static com.velmedex.billfree.app.AppRobot.*;
import static com.velmedex.billfree.app.CategoryBrowseTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.settings.SettingUserProfileFragment;
import com.velmedex.billfree.app.sync.InstantSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Settings: its three rows, and Data Usage's retention and download switches. */
@RunWith(RobolectricTestRunner.class)
public class DataUsageSettingsTest {

    /** Settings → the row at this position → the PreferenceActivity it starts. */
    public static PreferenceActivity settingsRow(int position) {
        // A new SettingsActivity is opened on each call, so repeated calls do not share screen
        // state.
        SettingsActivity settings = open(SettingsActivity.class);
        tapRow(settings.findViewById(R.id.setting_list), position);
        // The started intent is opened as it is, so the activity gets the extras the tapped row
        // put on it.
        return open(PreferenceActivity.class, waitForStart(PreferenceActivity.class));
    }

    /** Taps the preference row with this title. */
    public static void tapPreference(Activity screen, String title) {
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built with getView, so preferences off screen are found too; rows without a
            // title view are skipped.
            View row = list.getAdapter().getView(i, null, list);
            TextView shown = row.findViewById(android.R.id.title);
            if (shown != null && shown.getText().toString().equals(title)) {
                tapRow(list, i);
                return;
            }
        }
        throw new AssertionError(title + " is not listed");
    }

    /** Data Usage → "Keep bill files on this device" → the choice with this text. */
    static void keepFiles(PreferenceActivity dataUsage, String choice) {
        tapPreference(dataUsage, "Keep bill files on this device");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            // Choices are matched by their text, and every match is tapped.
            if (choices.getItemAtPosition(i).toString().equals(choice)) {
                tapRow(choices, i);
            }
        }
        // ListPreference closes its dialog by a runnable posted to the dialog's decor view, which
        // Robolectric leaves waiting: closed here, which stores the choice.
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // Runs what the dismissal posted to the main looper, so the stored choice has its effect
        // before the caller checks files.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Runs the download services that the app started; the server ids of the bills they were for. */
    static List<Long> runStartedDownloads() {
        List<Long> bills = new ArrayList<>();
        // Drains every started service in order; intents for other actions are consumed and
        // dropped.
        for (Intent started = shadowOf(app()).getNextStartedService(); started != null; started = shadowOf(app()).getNextStartedService()) {
            if ("download-from-s3".equals(started.getAction())) {
                // The intent names the local row id (0 if absent), which is mapped to the bill's
                // server id.
                bills.add(serverId(started.getLongExtra("local_bill_id", 0)));
                runService(started);
            }
        }
        return bills;
    }

    /** Runs InstantSyncService on this intent on a worker thread, as Android does, until it ends. */
    static void runService(Intent intent) {
        InstantSyncService service = Robolectric.buildIntentService(InstantSyncService.class, intent).create().get();
        // onHandleIntent is called by reflection on a thread of its own, while waitFor keeps the
        // main thread running.
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent)));
        worker.start();
        // Returns only after the worker ends, so the bill row holds the service's results.
        waitFor("the service to end", () -> !worker.isAlive());
    }

    static long serverId(long rowId) {
        // Reads billId of the row at billUri(rowId); a missing row fails on getLong.
        try (Cursor c = app().getContentResolver().query(new DataContract().billUri(rowId), new String[]{"billId"}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** billFile and awsDownloadStatus of the bill with this server id. */
    static String[] file(long billId) {
        try (Cursor c = app().getContentResolver().query(DataContract.BillContract.contentUri,
                new String[]{"billFile", "awsDownloadStatus"}, "billId=?", new String[]{String.valueOf(billId)}, null)) {
            c.moveToFirst();
            // Both columns come back as strings, so the status is compared with "5" or "0".
            return new String[]{c.getString(0), c.getString(1)};
        }
    }

    static void loadMore(NavMainActivity main) {
        ListView home = main.findViewById(R.id.lvBillHome);
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) home.getAdapter();
        // The last adapter position is the load-more row, clicked even when off screen.
        adapter.getView(adapter.getCount() - 1, null, home).performClick();
    }

    @Test
    public void keepingFilesFor3MonthsDeletesTheFilesOfOlderBillsAndMarksThemForDownload() throws Exception {
        // Login brings the 20 newest bills (7 with files) and "Load more" 4 older ones (1001 and
        // 1003 with files): on mobile data, with the switches as they come, their files download.
        homeWithAllBills();
        // Compared as sets, since services start in no fixed order.
        assertEquals(new java.util.TreeSet<>(List.of(1001L, 1003L, 1005L, 1006L, 1009L, 1012L, 1016L, 1019L, 1023L)), new java.util.TreeSet<>(runStartedDownloads()));
        // Waits for the status value that the later checks also expect of bill 1023.
        waitFor("the older bills' files", () -> "5".equals(file(1001)[1]) && "5".equals(file(1003)[1]));
        // The file of a bill of 3 days ago, fetched as the bill's screen would.
        Intent download = new Intent(app(), InstantSyncService.class).setAction("download-from-s3")
                .putExtra("local_bill_id", rowId(1023)).putExtra("requestTableId", 0L);
        runService(download);
        waitFor("a new bill's file", () -> "5".equals(file(1023)[1]));
        File older = new File(file(1001)[0]), newer = new File(file(1023)[0]);
        assertTrue(older.exists() && newer.exists());

        // Setting "Always" must leave both files in place.
        keepFiles(settingsRow(1), "Always");
        assertTrue(older.exists() && newer.exists());
        keepFiles(settingsRow(1), "3 months");
        // "3 months" deletes the older bill's file, sets billFile to "pending" and status "0" for
        // 1001 and 1003, keeps the 3-day-old bill's file, and stores "90".
        assertFalse(older.exists());
        assertEquals("pending", file(1001)[0]);
        assertEquals("0", file(1001)[1]);
        assertEquals("0", file(1003)[1]);
        assertTrue(newer.exists());
        assertEquals("5", file(1023)[1]);
        assertEquals("90", PreferenceManager.getDefaultSharedPreferences(app()).getString("no_pref_bills", null));
    }

    @Test
    public void onWifiWithTheWifiSwitchOffNewBillsFilesDoNotDownload() throws Exception {
        signIn("ravi.kumar@example.com", "Ravi@2017");
        NavMainActivity main = open(NavMainActivity.class);
        runStartedDownloads();
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes a connected Wi-Fi one before the switch is changed.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        PreferenceActivity dataUsage = settingsRow(1);
        // The tap flips the Wi-Fi switch from its default of true; the mobile data switch stays
        // true.
        tapPreference(dataUsage, "Download bills on Wi-Fi");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("onWifiDownload", true));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("onMobileDataDownload", false));

        loadMore(main);
        // 24 is the 20 bills from login plus the 4 that load more brings.
        waitFor("the older bills", () -> billIds(null, null).size() == 24);
        // No download intent may start, so 1001's file stays "pending".
        assertEquals(List.of(), runStartedDownloads());
        assertEquals("pending", file(1001)[0]);
    }

    @Test
    public void settingsRowsOpenUserDataUsageAndAboutAndHelp() throws Exception {
        signIn("ravi.kumar@example.com", "Ravi@2017");
        // Rows 0, 1 and 2 each open PreferenceActivity, which shows a different fragment in its
        // container.
        assertTrue(settingsRow(0).getFragmentManager().findFragmentById(R.id.container) instanceof SettingUserProfileFragment);
        assertTrue(settingsRow(1).getFragmentManager().findFragmentById(R.id.container) instanceof SettingDataUsageFragment);
        PreferenceActivity help = settingsRow(2);
        android.app.Fragment page = help.getFragmentManager().findFragmentById(R.id.container);
        assertTrue(page instanceof HelpSettingsFragment);
        // its view made again, as when it comes back from the back stack: the same rows, once each
        help.getFragmentManager().beginTransaction().detach(page).commitNow();
        help.getFragmentManager().beginTransaction().attach(page).commitNow();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, ((ListView) help.findViewById(android.R.id.list)).getCount());
        tapPreference(help, "About Bill Free");
        // About must start no activity.
        assertNull(nextStarted());
        tapPreference(help, "Terms and Conditions");
        Intent terms = nextStarted();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://service.example/img/BL_TnC.pdf", terms.getDataString());
    }

    @Test
    public void aClosedDataUsageScreenFreesNoFilesWhenAnotherSettingChanges() throws Exception {
        signIn("ravi.kumar@example.com", "Ravi@2017");
        NavMainActivity main = open(NavMainActivity.class);
        runStartedDownloads();
        // Data Usage is opened directly with option 1, the extra its screen reads, and set up so
        // its preferences exist.
        org.robolectric.android.controller.ActivityController<PreferenceActivity> dataUsage = Robolectric.buildActivity(
                PreferenceActivity.class, new Intent(app(), PreferenceActivity.class).putExtra("option", 1)).setup();
        keepFiles(dataUsage.get(), "3 months");
        // The screen is fully destroyed before the older bills and their files arrive.
        dataUsage.pause().stop().destroy();   // Back
        loadMore(main);
        waitFor("the older bills", () -> billIds(null, null).size() == 24);
        runStartedDownloads();
        waitFor("an older bill's file", () -> "5".equals(file(1001)[1]));

        // Changing a setting on another screen must leave the downloaded file and its status "5"
        // as they are.
        tapPreference(settingsRow(2), "Near Me (beta)");
        assertTrue(new File(file(1001)[0]).exists());
        assertEquals("5", file(1001)[1]);
    }

    /**
     * The local _id of a bill, which the download intent's local_bill_id extra expects.
     */
    static long rowId(long billId) {
        try (Cursor c = app().getContentResolver().query(DataContract.BillContract.contentUri, new String[]{"_id"},
                "billId=?", new String[]{String.valueOf(billId)}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
