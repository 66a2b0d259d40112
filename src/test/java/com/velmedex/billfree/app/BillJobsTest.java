/*
 * Runs the app's bill features end to end under Robolectric as a user would: each test logs an
 * account in through the login screen, opens the main screen's bill list, and works its rows,
 * menus, dialogs and forms. It then checks the stored bill rows, the queued request rows and, in
 * some tests, what a later login fetches back from the backend. Shared static state links the
 * helpers: mainScreen holds the main screen that home built, and opened collects every screen
 * reached through follow so that leave and leaveAll can destroy them. Services the app starts do
 * not run by themselves here, so request rows are checked before runStartedServices and
 * server-side results only after it.
 */
package com.velmedex.billfree.app;

import static com.velmedex.billfree.app.AppRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.widget.ListView;
import android.widget.TextView;

import com.velmedex.billfree.app.data.BillSliderActivity;
import com.velmedex.billfree.app.data.DataContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The bill jobs, run as a user would against the backend stand-in's accounts for them
 * (backend-data.txt): Bina only reads, each other account's bills are changed by one job.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)   // pictures decode as on a phone
public class BillJobsTest {


    // ------------------------------------------------------------------ helpers

    private static NavMainActivity home(String user, String password) {
        // signIn only waits until the login screen asks for NavMainActivity and does not build it,
        // so the main screen is built separately here.
        signIn(user, password);
        // Kept in the static field so that backHome can pause and resume this same instance and
        // leaveAll can destroy it after the test.
        mainScreen = org.robolectric.Robolectric.buildActivity(NavMainActivity.class).setup();
        NavMainActivity main = mainScreen.get();
        // The list fills from the database after the login fetch has stored the bills. Waiting for
        // at least one bill row keeps a test from reading a list that is still empty or shows only
        // its footer.
        waitFor("the home list", () -> !merchants(list(main, R.id.lvBillHome)).isEmpty());
        return main;
    }

    /**
     * Set by home and cleared by leaveAll. backHome needs home to have run first in the same test.
     */
    private static org.robolectric.android.controller.ActivityController<NavMainActivity> mainScreen;

    /** Back on the main screen from the others (it was paused meanwhile). */
    private static void backHome() {
        // Pausing and resuming runs whatever the main screen does when the user comes back to it,
        // and idling the looper lets that work finish before the test reads the list.
        mainScreen.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * A wrong id that names a view of another type fails here with a ClassCastException.
     */
    private static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    /** The merchant names of a list's bill rows, top to bottom. */
    private static List<String> merchants(ListView list) {
        List<String> names = new ArrayList<>();
        // getCount includes the list's header and footer positions. Only positions whose item is a
        // Cursor add a name, so the result counts bill rows only.
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof Cursor) {
                // getColumnIndexOrThrow fails the test when the list's cursor lacks the column,
                // instead of reading index -1.
                names.add(((Cursor) row).getString(((Cursor) row).getColumnIndexOrThrow("merchantName")));
            }
        }
        return names;
    }

    /** Whether a bill row's card shows in the checked rows' colour. */
    private static boolean shownChecked(ListView list, int position) {
        // getChildAt counts visible children, so the position matches the adapter position only
        // while the list is scrolled to the top. getCurrent resolves a state-list background to
        // the drawable shown in the row's present state.
        android.graphics.drawable.Drawable card = ((android.view.ViewGroup) list.getChildAt(position)).getChildAt(1).getBackground().getCurrent();
        // Only a plain ColorDrawable in the bill_row_activated colour counts as checked; any other
        // drawable reads as unchecked.
        return card instanceof android.graphics.drawable.ColorDrawable && ((android.graphics.drawable.ColorDrawable) card).getColor() == app().getColor(R.color.bill_row_activated);
    }

    private static String column(ListView list, int position, String column) {
        // The adapter returns its one shared cursor moved to this row, so the value must be read
        // before another position is asked for.
        Cursor row = (Cursor) list.getItemAtPosition(position);
        return row.getString(row.getColumnIndexOrThrow(column));
    }

    /** One value of a stored bill, found by its server id. */
    private static String stored(long serverId, String column) {
        // The query goes through the app's provider, the same way the screens read bills.
        // try-with-resources closes the cursor even when an assertion fails.
        try (Cursor c = app().getContentResolver().query(DataContract.BillContract.contentUri, new String[]{column},
                "billId=?", new String[]{String.valueOf(serverId)}, null)) {
            // null when no stored bill has this server id. The delete tests use this to show that
            // a row is gone.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The local _id of a stored bill. */
    private static long localId(long serverId) {
        // With no such bill, stored returns null and Long.parseLong throws, so the test fails
        // right here.
        return Long.parseLong(stored(serverId, "_id"));
    }

    /** The bill page the slider (or BillParticularActivity) shows now. */
    private static Fragment shownPage(Activity activity) {
        // The slider's container is a ViewPager. BillParticularActivity's container holds a single
        // fragment instead, which the support fragment manager finds by id.
        android.view.View container = activity.findViewById(R.id.container);
        ViewPager pager = container instanceof ViewPager ? (ViewPager) container : null;
        if (pager == null) {
            return ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
        }
        // FragmentStatePagerAdapter.instantiateItem returns the fragment it already holds for a
        // position when it has one, so this is the page on screen and not a new copy.
        return (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem());
    }

    private static String pageText(Fragment page, int id) {
        // Reads the shown text of a view on the page, so it checks what the user sees rather than
        // the stored value.
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /** Opens the screen that the app started last, by its intent. */
    private static <T extends Activity> T follow(Class<T> screen) {
        // waitForStart consumes the started intents up to the one for this screen. The screen is
        // therefore built from the intent the app sent, extras included, and earlier starts are
        // dropped.
        org.robolectric.android.controller.ActivityController<T> controller = org.robolectric.Robolectric.buildActivity(screen, waitForStart(screen)).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Recorded so that leave can destroy it during the test and leaveAll after it.
        opened.add(controller);
        return controller.get();
    }

    /**
     * Static and shared by every test; leaveAll empties it after each one.
     */
    private static final List<org.robolectric.android.controller.ActivityController<?>> opened = new ArrayList<>();

    /** The user leaves a screen (back), or it finished: it is destroyed as Android would. */
    private static void leave(Activity activity) {
        // Only screens recorded in opened can be left this way. For any other activity the loop
        // finds nothing and does nothing.
        for (org.robolectric.android.controller.ActivityController<?> controller : opened) {
            if (controller.get() == activity) {
                // Pause, stop and destroy in that order, as on a back press, so the screen's own
                // stop and destroy work runs.
                controller.pause().stop().destroy();
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
        }
    }

    private static void tapDialogButton(Dialog dialog, int which) {
        // The app's dialogs come from both the support and the framework AlertDialog classes. They
        // share no getButton, so each type is cast on its own; which is a Dialog.BUTTON_ constant.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Idling runs the button's handler and whatever it posts, so the test's next check sees
        // the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------ 1. the home list

    @Test
    public void homeListsTheAccountsBillsNewestFirstWithMonthHeadersAndUnreadMarks() {
        // This account is only read across the tests; here one bill is deleted from the phone
        // alone, and a refresh brings it back from the server.
        NavMainActivity main = home("bina.patel@example.com", "Bina@2017");
        ListView list = list(main, R.id.lvBillHome);
        // the login fetch brings the newest 20 of Bina's 23 bills, newest first
        assertEquals(20, merchants(list).size());
        assertEquals("Mother Dairy", merchants(list).get(0));
        assertEquals("Bread and eggs", column(list, 0, "billDescription"));
        assertEquals("Dominos", merchants(list).get(2));
        // a header starts each month: the first row has one, a row of the same month as the one above has none
        android.widget.ListAdapter adapter = list.getAdapter();
        // View type 1 is a row that carries a month header and type 0 a row without one, as the
        // loop below checks.
        assertEquals(1, adapter.getItemViewType(0));
        TextView header = (TextView) adapter.getView(0, null, list).findViewById(R.id.bill_item_headerTextView);
        // The header holds a capitalised month name, a space and four digits.
        assertTrue(header.getText().toString().matches("[A-Z][a-z]+ \\d{4}"));
        for (int i = 1; i < 20; i++) {
            // billDate is stored as "yyyy-MM-dd HH:mm:ss", so its first 7 characters are the year
            // and month. When a row shares them with the row above, it gets no header.
            if (column(list, i, "billDate").substring(0, 7).equals(column(list, i - 1, "billDate").substring(0, 7))) {
                assertEquals(0, adapter.getItemViewType(i));
            } else {
                assertEquals(1, adapter.getItemViewType(i));
            }
        }
        // unread bills are bold
        assertEquals("1", column(list, 0, "readStatus"));
        assertTrue(bold(adapter.getView(0, null, list)));

        // "Load more bills" fetches the 3 older ones
        android.widget.Button more = (android.widget.Button) list.getAdapter().getView(list.getCount() - 1, null, list);
        assertNotNull(more);
        more.performClick();
        // The older bills arrive from the server asynchronously. waitFor keeps idling the main
        // looper until the list shows all 23.
        waitFor("older bills", () -> merchants(list(main, R.id.lvBillHome)).size() == 23);
        assertEquals("Big Bazaar", merchants(list(main, R.id.lvBillHome)).get(22));
        assertEquals("Old groceries", column(list(main, R.id.lvBillHome), 22, "billDescription"));

        // pull to refresh fetches what is newer than the newest stored bill (here: the newest, gone from the phone)
        app().getContentResolver().delete(DataContract.BillContract.contentUri, "billId=?", new String[]{"1923"});
        // The delete went straight through the provider, and the list drops the row without any
        // user action, which shows it follows changes to the bill table.
        waitFor("the list without it", () -> merchants(list(main, R.id.lvBillHome)).size() == 22);
        // SwipeRefreshLayout has no public way to fire its listener. The private mListener is
        // therefore read and called after setRefreshing(true), as a pull would do.
        android.support.v4.widget.SwipeRefreshLayout refresh = (android.support.v4.widget.SwipeRefreshLayout) main.findViewById(R.id.swipeRefreshLayout);
        refresh.setRefreshing(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) reflectField(refresh, "mListener")).onRefresh();
        // Requires both the deleted bill back and the spinner stopped, so the app itself must end
        // the refresh.
        waitFor("the newer bill", () -> merchants(list(main, R.id.lvBillHome)).size() == 23 && !refresh.isRefreshing());
        assertEquals("Bread and eggs", column(list(main, R.id.lvBillHome), 0, "billDescription"));
        // the list ends in one card where "Load more bills" was, whatever the later fetches bring
        assertEquals(1, list(main, R.id.lvBillHome).getFooterViewsCount());
    }


    // ------------------------------------------------------------------ 2. a bill

    @Test
    public void aTappedBillOpensItselfInTheSliderMarkedReadAndOneBillOpensByItsId() {
        NavMainActivity main = home("bina.patel@example.com", "Bina@2017");
        ListView list = list(main, R.id.lvBillHome);
        // Two rows at different depths, each opened from the list, so the slider must open at the
        // tapped bill and not at its first page.
        for (int position : new int[]{5, 12}) {
            // Read before the tap, while the shared cursor still sits on this row.
            String merchant = column(list, position, "merchantName"), amount = column(list, position, "billAmount");
            // A null view with the position and the row id reaches the list's click listener just
            // as a real tap on that row would.
            list.performItemClick(null, position, list.getItemIdAtPosition(position));
            BillSliderActivity slider = follow(BillSliderActivity.class);
            Fragment page = shownPage(slider);
            waitFor("the bill's page", () -> pageText(page, R.id.preview_tvMerchantId).equals(merchant));
            // The page shows the amount with grouping separators. For example, a stored "1250" is
            // expected as "1,250" in the default locale.
            assertEquals(String.format("%,d", Integer.parseInt(amount)), pageText(page, R.id.preview_tvBillAmount));
            // Opening the bill stores readStatus 0 (1 means unread, as the home test shows). The
            // list reloads and the row stops being bold.
            waitFor("the row read", () -> "0".equals(column(list(main, R.id.lvBillHome), position, "readStatus")));
            assertFalse(bold(list.getAdapter().getView(position, null, list)));
        }
        // a notification, search or the charts open one bill by its local id
        Intent one = new Intent(app(), BillParticularActivity.class).putExtra("iddd", localId(1908));
        // The "iddd" extra carries the bill's local _id, not its server id, so localId translates
        // server id 1908 first.
        BillParticularActivity particular = open(BillParticularActivity.class, one);
        waitFor("the one bill", () -> pageText(shownPage(particular), R.id.preview_tvMerchantId).equals("Tata Croma"));
        assertEquals("Television", pageText(shownPage(particular), R.id.preview_tvDescription));
    }

    // ------------------------------------------------------------------ 3. star

    @Test
    public void starringFromTheListAndTheBillsMenuIsStoredSentAndListedInStarred() {
        // An account whose bills only this test changes, so the star states it checks start as the
        // backend holds them.
        NavMainActivity main = home("chetan.roy@example.com", "Chetan@2017");
        ListView list = list(main, R.id.lvBillHome);
        assertEquals("Movie", column(list, 0, "billDescription"));
        // the list's star
        android.view.View row = list.getAdapter().getView(0, null, list);
        // The row's star view stars the bill without opening it.
        row.findViewById(R.id.offer_icBookmark).performClick();
        assertEquals("1", stored(1933, "starred"));
        // A star change queues action 2, the same code the edit test expects after a saved edit.
        assertQueued(1933, 2);
        // the bill's menu unstars the starred dinner
        int dinner = merchants(list).indexOf("PizzaHut");
        list.performItemClick(null, dinner, list.getItemIdAtPosition(dinner));
        BillSliderActivity slider = follow(BillSliderActivity.class);
        waitFor("the dinner's page", () -> pageText(shownPage(slider), R.id.preview_tvMerchantId).equals("PizzaHut"));
        // clickMenuItem runs the activity's handling of that menu item without showing the menu.
        shadowOf(slider).clickMenuItem(R.id.action_star_particular);
        assertEquals("0", stored(1932, "starred"));
        // Runs the send services started by the two changes; the empty request table then shows
        // that both were handled.
        runStartedServices();
        waitFor("both sent", () -> requests().isEmpty());
        // Favourites lists the starred bill and opens it
        shadowOf(main).clickMenuItem(R.id.nav_starred);
        StarredActivity starred = follow(StarredActivity.class);
        ListView starredList = list(starred, R.id.lvStarredHome);
        // Only the bill starred from the list remains, because the bill's menu unstarred the
        // other.
        assertEquals(java.util.Arrays.asList("PVR Cinema"), merchants(starredList));
        starredList.performItemClick(null, 0, starredList.getItemIdAtPosition(0));
        BillSliderActivity fromStarred = follow(BillSliderActivity.class);
        waitFor("the starred bill", () -> pageText(shownPage(fromStarred), R.id.preview_tvMerchantId).equals("PVR Cinema"));
        // unstarred there, it is gone from Favourites on return (its queued request is not run: the server keeps the star)
        shadowOf(fromStarred).clickMenuItem(R.id.action_star_particular);
        leave(fromStarred);
        // Once the slider is destroyed, the Favourites list reloads from the database and shows
        // the unstar.
        waitFor("Favourites without it", () -> merchants(list(starred, R.id.lvStarredHome)).isEmpty());
        // the server has both changes: a new login brings them back
        signIn("chetan.roy@example.com", "Chetan@2017");
        assertEquals("1", stored(1933, "starred"));
        assertEquals("0", stored(1932, "starred"));
    }

    /** The request rows queued for the server: "local bill id/action". */
    private static List<String> requests() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app().getContentResolver().query(DataContract.RequestContract.contentUri,
                new String[]{"requestBillId", "requestAction"}, null, null, null)) {
            while (c.moveToNext()) {
                // requestBillId is a local _id and requestAction a number. Joining them as
                // "id/action" lets assertQueued match with a plain contains.
                rows.add(c.getString(0) + "/" + c.getInt(1));
            }
        }
        return rows;
    }

    /** How many cursors on this address are open: each listens for its changes until closed. */
    private static int openCursors(android.net.Uri uri) {
        // Counts the observers that Robolectric's resolver holds for exactly this Uri, so a test
        // can tell whether a list's cursor was left open or closed.
        return shadowOf(app().getContentResolver()).getContentObservers(uri).size();
    }

    private static void assertQueued(long serverId, int action) {
        // The queued list is the failure message, so a miss shows what was queued instead.
        assertTrue(requests().toString(), requests().contains(localId(serverId) + "/" + action));
    }

    // ------------------------------------------------------------------ 4. delete

    @Test
    public void deletingSelectedBillsAndABillFromItsMenuRemovesThemHereAndOnTheServer() {
        // Four bills, newest first.
        NavMainActivity main = home("deepa.nair@example.com", "Deepa@2017");
        ListView list = list(main, R.id.lvBillHome);
        assertEquals(java.util.Arrays.asList("Reliance Digital", "PVR Cinema", "PizzaHut", "Big Bazaar"), merchants(list));
        // Checking a row in this list starts its contextual action mode. AbsListView keeps that
        // mode in the private field mChoiceActionMode, which reflectField reads.
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        ActionMode mode = (ActionMode) reflectField(list, "mChoiceActionMode");
        // Runs the action mode's delete item as a tap in the contextual bar would.
        mode.getMenu().performIdentifierAction(R.id.action_delete_CAB_multiple, 0);
        Dialog confirm = waitForDialog("Delete 2 bills?");
        tapDialogButton(confirm, Dialog.BUTTON_NEGATIVE);   // cancel keeps them
        assertEquals(4, merchants(list(main, R.id.lvBillHome)).size());
        // After the cancel the mode stays open, and the two checked rows still show the checked
        // colour while the third does not.
        assertEquals(java.util.Arrays.asList(true, true, false), java.util.Arrays.asList(shownChecked(list, 0), shownChecked(list, 1), shownChecked(list, 2)));
        // The same mode object is used again for the confirmed delete.
        mode.getMenu().performIdentifierAction(R.id.action_delete_CAB_multiple, 0);
        tapDialogButton(waitForDialog("Delete 2 bills?"), Dialog.BUTTON_POSITIVE);
        waitFor("two bills gone", () -> merchants(list(main, R.id.lvBillHome)).size() == 2);
        // stored returns null for _id once no row has that billId.
        assertEquals(null, stored(1944, "_id"));
        assertEquals(null, stored(1943, "_id"));
        // the bill's menu
        ListView after = list(main, R.id.lvBillHome);
        after.performItemClick(null, 0, after.getItemIdAtPosition(0));
        BillSliderActivity slider = follow(BillSliderActivity.class);
        waitFor("the dinner's page", () -> pageText(shownPage(slider), R.id.preview_tvMerchantId).equals("PizzaHut"));
        shadowOf(slider).clickMenuItem(R.id.action_delete_particular);
        tapDialogButton(waitForDialog("Delete this bill?"), Dialog.BUTTON_POSITIVE);
        // Confirming the single delete finishes the slider at once.
        assertTrue(slider.isFinishing());
        assertEquals(null, stored(1942, "_id"));
        runStartedServices();
        // All three deletes are queued and sent before the new login.
        waitFor("the deletes sent", () -> requests().isEmpty());
        signIn("deepa.nair@example.com", "Deepa@2017");
        // The new login brings back the untouched bill 1941 but none of the deleted ones, so the
        // server took the deletes.
        assertEquals("1941", stored(1941, "billId"));
        assertEquals(null, stored(1942, "_id"));
        assertEquals(null, stored(1944, "_id"));
    }


    // ------------------------------------------------------------------ 5. edit

    @Test
    public void editingABillSavesItInTheStoredFormatsQueuesItAndUploadsItsNewPhoto() {
        NavMainActivity main = home("esha.gupta@example.com", "Esha@2017");
        ListView list = list(main, R.id.lvBillHome);
        assertEquals(java.util.Arrays.asList("Mother Dairy", "Big Bazaar"), merchants(list));
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        BillSliderActivity slider = follow(BillSliderActivity.class);
        waitFor("the milk bill", () -> pageText(shownPage(slider), R.id.preview_tvMerchantId).equals("Mother Dairy"));
        shadowOf(slider).clickMenuItem(R.id.action_edit_particular);
        EditParticularBillActivity edit = follow(EditParticularBillActivity.class);
        // The form fills after its data loads. Waiting for the stored amount keeps the typing
        // below from being overwritten by that load.
        waitFor("the bill in the form", () -> "130".equals(((TextView) edit.findViewById(R.id.etAmountEditBill)).getText().toString()));
        // an empty amount asks first; "No" saves nothing
        type(edit, R.id.etAmountEditBill, "");
        tap(edit, R.id.bSaveAddBill);
        tapDialogButton(waitForDialog("proceed with zero amount"), Dialog.BUTTON_NEGATIVE);
        // After No, the stored amount stays at 130.
        assertEquals("130", stored(1952, "billAmount"));

        tap(edit, R.id.tvCategoryEditBill);
        // pickFromList chooses from the dialog that the category field opened.
        pickFromList("Food");
        tap(edit, R.id.tvMerchantEditBill);
        pickFromList("PizzaHut");
        type(edit, R.id.etAmountEditBill, "450");
        java.util.Calendar day = java.util.Calendar.getInstance();
        // Fifty days back is always in an earlier month, since no month has more than 31 days. It
        // is also older than the other bill, which is 40 days old, so the list order flips below.
        day.add(java.util.Calendar.DAY_OF_MONTH, -50);
        tap(edit, R.id.tvDateEditBill);
        // Calendar months and DatePickerDialog months both start at 0, so the month passes through
        // unchanged. The positive button fires the form's date-set handling.
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        tapDialogButton(picker, Dialog.BUTTON_POSITIVE);
        // a new photo from the camera in place of none
        shadowOf(app()).grantPermissions(android.Manifest.permission.CAMERA);
        // These buttons are reached through touchAndTap, so any touch listener on them sees a
        // touch before the click.
        touchAndTap(edit, R.id.bCrossEditBill);
        touchAndTap(edit, R.id.bCaptureEditBill);
        // The camera intent is the last activity started for a result. The reply carries a 48 by
        // 32 bitmap in the "data" extra, the extra a camera thumbnail comes back in.
        Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(48, 32, android.graphics.Bitmap.Config.ARGB_8888);
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        tap(edit, R.id.bSaveAddBill);
        // Saving finishes the form at once.
        assertTrue(edit.isFinishing());
        leave(edit);
        leave(slider);
        // Back on the main screen after both screens are destroyed, as after two back presses.
        backHome();
        assertEquals(1, list(main, R.id.lvBillHome).getFooterViewsCount());   // the end card, once on each reload

        // Only the day part is predictable; the time part of the stored billDate is matched as any
        // hh:mm:ss.
        String date = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(day.getTime());
        assertEquals("PizzaHut", stored(1952, "merchantName"));
        assertEquals("Food", stored(1952, "billType"));
        assertEquals("450", stored(1952, "billAmount"));
        assertTrue(stored(1952, "billDate"), stored(1952, "billDate").matches(date + " \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(date.substring(0, 4), stored(1952, "yearOfBill"));
        // monthYearOfBill is the month number without a leading zero; for example, a date of the
        // form yyyy-03-dd stores "3".
        assertEquals(String.valueOf(Integer.parseInt(date.substring(5, 7))), stored(1952, "monthYearOfBill"));
        // Kept to compare after the new login: the server must report the same unique_name for the
        // uploaded photo.
        String photo = stored(1952, "unique_name");
        // billFile is the path of the saved photo on the phone.
        assertTrue(new java.io.File(stored(1952, "billFile")).isFile());
        assertQueued(1952, 2);
        // the list puts it after the older bill now
        waitFor("the new order", () -> merchants(list(main, R.id.lvBillHome)).equals(java.util.Arrays.asList("Big Bazaar", "PizzaHut")));
        // sent: the edit, the photo's upload, the edit that tells of the upload
        // a merchant's bill: its photo stays, its amount changes
        ListView now = list(main, R.id.lvBillHome);
        now.performItemClick(null, 0, now.getItemIdAtPosition(0));
        BillSliderActivity second = follow(BillSliderActivity.class);
        waitFor("the groceries", () -> pageText(shownPage(second), R.id.preview_tvMerchantId).equals("Big Bazaar"));
        shadowOf(second).clickMenuItem(R.id.action_edit_particular);
        EditParticularBillActivity edit2 = follow(EditParticularBillActivity.class);
        waitFor("the groceries in the form", () -> "1400".equals(((TextView) edit2.findViewById(R.id.etAmountEditBill)).getText().toString()));
        // This bill's form has no remove button, so its photo cannot be dropped; only the amount
        // changes.
        assertFalse(edit2.findViewById(R.id.bCrossEditBill).isShown());
        type(edit2, R.id.etAmountEditBill, "1450");
        tap(edit2, R.id.bSaveAddBill);
        leave(edit2);
        leave(second);
        // Checked straight after leaving, so the edit is stored when it is saved, not when it is
        // sent.
        assertEquals("1450", stored(1951, "billAmount"));
        // filed still under its own month (40 days ago)
        assertEquals(String.valueOf(Integer.parseInt(stored(1951, "billDate").substring(5, 7))), stored(1951, "monthYearOfBill"));
        assertQueued(1951, 2);
        // sent: two edits, the photo's upload, the edit that tells of the upload
        int updated = backendSaid("/api/bill -> 24");
        waitFor("the edits, the upload and the edit that tells of it sent", () -> {
            // Services run inside the wait because sending one request can start further services,
            // such as the photo upload and the edit that reports it, and none of them runs unless
            // the test runs it.
            runStartedServices();
            // Done when the photo's awsDownloadStatus reads 5 and the log shows exactly two more
            // of these lines.
            return "5".equals(stored(1952, "awsDownloadStatus")) && backendSaid("/api/bill -> 24") == updated + 2;
        });
        // The new login stores the server's copy of both bills, which the checks below compare
        // with what was typed.
        signIn("esha.gupta@example.com", "Esha@2017");
        assertEquals("PizzaHut", stored(1952, "merchantName"));
        assertEquals("Food", stored(1952, "billType"));
        assertEquals("450", stored(1952, "billAmount"));
        assertTrue(stored(1952, "billDate").startsWith(date));
        assertEquals(photo, stored(1952, "unique_name"));
        assertEquals("0", stored(1952, "awsDownloadStatus"));   // on the server, ready to download
        assertEquals("1450", stored(1951, "billAmount"));
        assertEquals("Big Bazaar", stored(1951, "merchantName"));
    }

    private static void pickFromList(String text) {
        // The app's pick dialogs are support AlertDialogs with a list, so the latest dialog is
        // cast to that type.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are compared through toString, so a pickable item must show its label there.
            if (text.equals(items.getItemAtPosition(i).toString())) {
                // The item id passed is the position, and idling then runs the dialog's choice
                // handling.
                items.performItemClick(null, i, i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails with the wanted text when the list has no such item.
        throw new AssertionError("no " + text + " to pick");
    }

    /** A touch (which some screens listen for) then a click. */
    private static void touchAndTap(Activity activity, int id) {
        android.view.View view = activity.findViewById(id);
        // MotionEvent.obtain takes the down time, event time, action, x, y and meta state. A down
        // followed by a cancel lets touch listeners see a touch while the gesture itself makes no
        // click.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_CANCEL, 1, 1, 0));
        // The click then comes from tap, which also checks that the view is shown and enabled.
        tap(activity, id);
    }


    // ------------------------------------------------------------------ 6. add

    /** The gallery's provider: it tells the type and name of a picked picture (its bytes come from ShadowContentResolver). */
    public static class Gallery extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every Uri reports image/png, which the app stores as the bill's billMimeType.
         */
        @Override public String getType(android.net.Uri uri) { return "image/png"; }
        @Override public Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
            // The cursor's columns are whatever projection the app asks for, and the single row
            // holds one value. MatrixCursor.addRow fails when the counts differ, so a query must
            // ask for exactly one column, such as the file's display name.
            android.database.MatrixCursor c = new android.database.MatrixCursor(p);
            c.addRow(new Object[]{"chai-receipt.png"});
            return c;
        }
        /**
         * Writes are not supported: nothing is stored, and the calls report no row.
         */
        @Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void addingABillWithANewMerchantAndAPhotoListsItAndSendsItWithThePhoto() {
        NavMainActivity main = home("farhan.ali@example.com", "Farhan@2017");
        // The floating button opens the empty add form.
        tap(main, R.id.fab);
        AddBillFormat add = follow(AddBillFormat.class);
        assertFalse(add.findViewById(R.id.bCrossEditBill).isShown());   // no photo to remove
        tap(add, R.id.tvCategoryEditBill);
        pickFromList("Food");
        type(add, R.id.etAmountEditBill, "240");
        tap(add, R.id.bSaveAddBill);   // no merchant yet: nothing is saved
        // Without a merchant the save does nothing, and the form stays open.
        assertFalse(add.isFinishing());
        // the merchant: typed, not in the list, added as a new one
        tap(add, R.id.tvMerchantEditBill);
        SelectMerchantActivity select = follow(SelectMerchantActivity.class);
        ListView merchantList = list(select, R.id.selectMerchant_lvMerchantList);
        assertTrue(merchantList.getCount() > 0);
        // Typed one step at a time as a user would. The last text starts no merchant's name, so
        // the list loses its adapter.
        for (String typed : new String[]{"P", "Pi", "Chai Point"}) {
            ((android.support.v7.widget.SearchView) reflectField(select, "searchView")).setQuery(typed, false);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, merchantList.getAdapter());   // no merchant starts so
        assertEquals(1, openCursors(DataContract.MerchantContract.contentUri));   // the full list's, kept for a cleared box
        // The add button ends the merchant screen with the typed name as its result.
        tap(select, R.id.selectMerchant_bAddMerchant);
        assertTrue(select.isFinishing());
        Intent pickMerchant = shadowOf(add).getNextStartedActivityForResult().intent;
        // Robolectric does not pass results between activities by itself, so the merchant screen's
        // result intent is handed to the form here.
        shadowOf(add).receiveResult(pickMerchant, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals("Chai Point", ((TextView) add.findViewById(R.id.tvMerchantEditBill)).getText().toString());
        // a photo from the gallery
        android.net.Uri picture = android.net.Uri.parse("content://media/external/images/media/77");
        // Registered under the "media" authority of the picked Uri, so the app's type and name
        // lookups for it reach Gallery.
        org.robolectric.Robolectric.setupContentProvider(Gallery.class, "media");
        byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
        // The picture's bytes are served by Robolectric's resolver for this Uri, so the app can
        // open it as a stream.
        shadowOf(app().getContentResolver()).registerInputStream(picture, new java.io.ByteArrayInputStream(png));
        tap(add, R.id.bUploadEditBill);
        Intent gallery = shadowOf(add).getNextStartedActivityForResult().intent;
        // The upload button asks for a file with ACTION_GET_CONTENT, whose reply carries the
        // picked Uri as data.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(add).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        tap(add, R.id.bSaveAddBill);
        assertTrue(add.isFinishing());
        leave(add);
        backHome();

        ListView list = list(main, R.id.lvBillHome);
        waitFor("the new bill", () -> merchants(list(main, R.id.lvBillHome)).contains("Chai Point"));
        // The new bill is dated today, so it sorts first.
        assertEquals("Chai Point", merchants(list).get(0));
        try (Cursor bill = app().getContentResolver().query(DataContract.BillContract.contentUri,
                new String[]{"_id", "billType", "billAmount", "billMode", "billMimeType", "billFile", "yearOfBill", "monthYearOfBill"},
                "merchantName=?", new String[]{"Chai Point"}, null)) {
            assertTrue(bill.moveToFirst());
            assertEquals("Food", bill.getString(1));
            assertEquals(240, bill.getInt(2));
            // billMode "app" marks a bill added on the phone; bills from another account carry
            // "share", as the share test shows.
            assertEquals("app", bill.getString(3));
            assertEquals("image/png", bill.getString(4));
            // The stored file has exactly the picked bytes' length, so the picture is copied as it
            // is.
            assertEquals(png.length, new java.io.File(bill.getString(5)).length());
            java.util.Calendar now = java.util.Calendar.getInstance();
            assertEquals(now.get(java.util.Calendar.YEAR), bill.getInt(6));
            // Calendar months start at 0, while monthYearOfBill stores the month number from 1.
            assertEquals(now.get(java.util.Calendar.MONTH) + 1, bill.getInt(7));
            // A new bill queues action 1, where an edit queues action 2.
            assertTrue(requests().contains(bill.getLong(0) + "/1"));
        }
        // sent: the bill, then its photo
        runStartedServices();
        waitFor("the photo uploaded", () -> {
            try (Cursor c = app().getContentResolver().query(DataContract.BillContract.contentUri, new String[]{"awsDownloadStatus", "billId"},
                    "merchantName=?", new String[]{"Chai Point"}, null)) {
                // A billId above 0 shows that the server gave the bill its id, and status 5 is the
                // value the wait needs for the photo.
                return c.moveToFirst() && c.getInt(0) == 5 && c.getLong(1) > 0;
            }
        });
        signIn("farhan.ali@example.com", "Farhan@2017");
        try (Cursor bill = app().getContentResolver().query(DataContract.BillContract.contentUri,
                new String[]{"billType", "billAmount", "unique_name", "awsDownloadStatus", "original_name"}, "merchantName=?", new String[]{"Chai Point"}, null)) {
            assertTrue(bill.moveToFirst());
            assertEquals("Food", bill.getString(0));
            assertEquals(240, bill.getInt(1));
            assertTrue(bill.getString(2).endsWith(".png"));
            assertEquals(0, bill.getInt(3));   // its photo is on the server
            assertEquals("chai-receipt.png", bill.getString(4));   // under the picked file's name
        }
    }


    // ------------------------------------------------------------------ 7. share

    /** The phone's contacts: row 1 is Hari's mobile, row 2 a short number, row 3 a mobile of no account. */
    public static class Contacts extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
            // Always answers with the two columns data1 and display_name, whatever projection is
            // asked for.
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{"data1", "display_name"});
            // The last segment of the picked Uri chooses the row: "1" and "2" give their rows, and
            // any other segment gives the third.
            String row = u.getLastPathSegment();
            c.addRow(row.equals("1") ? new Object[]{"+91 98220-00907", "Hari"} : row.equals("2") ? new Object[]{"2345 678", "Office"}
                    : new Object[]{"09000 000001", "Neighbour"});
            return c;
        }
        @Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    private static void phoneHasContacts() {
        // Lets the app read the picked contact without asking for the permission.
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        org.robolectric.Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        android.content.pm.ResolveInfo picker = new android.content.pm.ResolveInfo();
        picker.activityInfo = new android.content.pm.ActivityInfo();
        picker.activityInfo.packageName = "com.android.contacts";
        picker.activityInfo.name = "com.android.contacts.Picker";
        // Lets a lookup for an activity that picks phone numbers find one, so the app goes on to
        // start the pick.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/phone_v2"), picker);
    }

    private static void pickContact(Activity activity, int row) {
        // The pick is the last activity started for a result. The reply's data Uri ends in the row
        // number that Contacts reads.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://com.android.contacts/data/" + row)));
    }

    @Test
    public void sharingFromTheBillsMenuAndFromTheSelectionReachesTheContactsAccount() {
        // Set up before the login so that every share below finds the contacts.
        phoneHasContacts();
        NavMainActivity main = home("gita.sen@example.com", "Gita@2017");
        ListView list = list(main, R.id.lvBillHome);
        assertEquals(java.util.Arrays.asList("PVR Cinema", "Dominos", "Shopper's Stop"), merchants(list));
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        BillSliderActivity slider = follow(BillSliderActivity.class);
        waitFor("the tickets' page", () -> pageText(shownPage(slider), R.id.preview_tvMerchantId).equals("PVR Cinema"));
        // a contact without a mobile number
        shadowOf(slider).clickMenuItem(R.id.action_share_CAB);
        pickContact(slider, 2);
        // Row 2's short number is refused on the phone, and nothing is sent.
        tapDialogButton(waitForDialog("does not contain valid mobile number"), Dialog.BUTTON_NEGATIVE);
        // a mobile number that no account has: the server says no (89)
        shadowOf(slider).clickMenuItem(R.id.action_share_CAB);
        pickContact(slider, 3);
        tapDialogButton(waitForDialog("Share bill with Neighbour ?"), Dialog.BUTTON_POSITIVE);
        tapDialogButton(waitForDialog("We couldn't share your bill"), Dialog.BUTTON_NEGATIVE);
        // Hari
        shadowOf(slider).clickMenuItem(R.id.action_share_CAB);
        pickContact(slider, 1);
        tapDialogButton(waitForDialog("Share bill with Hari ?"), Dialog.BUTTON_POSITIVE);
        // (its wording counts every share dialog shown since the app started: BillsFragment.loadCount)
        waitFor("the share", () -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).endsWith(" shared successfully!"));
        leave(slider);
        backHome();
        // two selected bills through ShareActivity
        ListView again = list(main, R.id.lvBillHome);
        // Positions 1 and 2 are checked, the second and third bills.
        again.setItemChecked(1, true);
        again.setItemChecked(2, true);
        ((ActionMode) reflectField(again, "mChoiceActionMode")).getMenu().performIdentifierAction(R.id.action_share_CAB, 0);
        ShareActivity share = follow(ShareActivity.class);
        // ShareActivity receives the checked rows' ids as strings in the "id" extra, in list
        // order.
        assertEquals(java.util.Arrays.asList("1972", "1971"), share.getIntent().getStringArrayListExtra("id"));
        pickContact(share, 1);
        tapDialogButton(waitForDialog("Share bill with Hari ?"), Dialog.BUTTON_POSITIVE);
        // ShareActivity finishes itself once the shares are answered.
        waitFor("the shares", () -> share.isFinishing());
        assertEquals("bills shared successfully!!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Hari has the three, shared by Gita
        NavMainActivity hari = home("hari.menon@example.com", "Hari@2017");
        ListView his = list(hari, R.id.lvBillHome);
        assertEquals(java.util.Arrays.asList("PVR Cinema", "Dominos", "Lunch", "Shopper's Stop"),
                java.util.Arrays.asList(merchants(his).get(0), merchants(his).get(1), column(his, 2, "billDescription"), merchants(his).get(3)));
        // billMode "share" marks a bill received from another account.
        assertEquals("share", column(his, 0, "billMode"));
        // The row's sender line shows the sharing account's full name.
        assertEquals("Shared by Gita Sen", ((TextView) his.getAdapter().getView(3, null, his).findViewById(R.id.offer_tvSender)).getText().toString());
    }

    @Test
    public void aShareThatCannotReachTheServerStopsItsSpinnerAndSaysSo() throws Exception {
        phoneHasContacts();
        NavMainActivity main = home("bina.patel@example.com", "Bina@2017");
        ListView list = list(main, R.id.lvBillHome);
        // The default factory is process-wide, so the one in use is kept and restored in finally
        // for later tests.
        javax.net.ssl.SSLSocketFactory network = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        javax.net.ssl.SSLContext trustsNoServer = javax.net.ssl.SSLContext.getInstance("TLS");
        // An SSL context given an empty trust-manager array trusts no certificate, so every HTTPS
        // request, the share included, fails its handshake.
        trustsNoServer.init(null, new javax.net.ssl.TrustManager[0], null);
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(trustsNoServer.getSocketFactory());   // the request fails
        try {
            // from the bill's menu
            list.performItemClick(null, 0, list.getItemIdAtPosition(0));
            BillSliderActivity slider = follow(BillSliderActivity.class);
            shadowOf(slider).clickMenuItem(R.id.action_share_CAB);
            pickContact(slider, 1);
            tapDialogButton(waitForDialog("Share bill with Hari ?"), Dialog.BUTTON_POSITIVE);
            // Done once no ProgressDialog is still showing, which shows the failure path dismissed
            // its spinner.
            waitFor("the spinner to stop", () -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing()));
            leave(slider);
            backHome();
            // from the selection
            list.setItemChecked(0, true);
            ((ActionMode) reflectField(list, "mChoiceActionMode")).getMenu().performIdentifierAction(R.id.action_share_CAB, 0);
            ShareActivity share = follow(ShareActivity.class);
            pickContact(share, 1);
            tapDialogButton(waitForDialog("Share bill with Hari ?"), Dialog.BUTTON_POSITIVE);
            tapDialogButton(waitForDialog("We couldn't share your bill"), Dialog.BUTTON_NEGATIVE);
            // ShareActivity's private progressDialog field is read to show that its spinner was
            // dismissed.
            assertFalse(((android.app.ProgressDialog) reflectField(share, "progressDialog")).isShowing());
            assertTrue(share.isFinishing());
        } finally {
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(network);
        }
    }

    // ------------------------------------------------------------------ 8. search

    @Test
    public void searchFindsBillsByMerchantDescriptionAndCategoryAndOpensOne() {
        NavMainActivity main = home("bina.patel@example.com", "Bina@2017");
        shadowOf(main).clickMenuItem(R.id.nav_search);
        SearchResultActivity search = follow(SearchResultActivity.class);
        // The search box field is null until the screen sets it up, so the wait polls the field
        // itself.
        waitFor("the search box", () -> reflectField(search, "searchView") != null);
        android.support.v7.widget.SearchView box = (android.support.v7.widget.SearchView) reflectField(search, "searchView");
        ListView results = list(search, R.id.lvSearchActivity);
        // setQuery with submit false only changes the text, and the screen's text listener filters
        // on each change.
        box.setQuery("pizz", false);   // merchants PizzaHut, descriptions "Pizza ..."
        assertEquals(4, results.getCount());
        box.setQuery("Medicine", false);   // category
        assertEquals(1, results.getCount());
        box.setQuery("watch", false);   // description
        assertEquals(1, results.getCount());
        box.setQuery("zzz", false);
        // With no match the adapter is removed and the empty view shows the query.
        assertEquals(null, results.getAdapter());
        assertEquals("No result found for 'zzz'", ((TextView) search.findViewById(R.id.emptyViewSearch)).getText().toString());
        box.setQuery("pizza \"", false);   // a quote the full-text syntax cannot read
        assertEquals("No result found for 'pizza \"'", ((TextView) search.findViewById(R.id.emptyViewSearch)).getText().toString());
        box.setQuery("earph", false);
        assertEquals(1, openCursors(DataContract.FtsContract.contentUri));   // the shown results' only
        results.performItemClick(null, 0, results.getItemIdAtPosition(0));
        // Search opens a single bill through BillParticularActivity, not the slider.
        BillParticularActivity bill = follow(BillParticularActivity.class);
        waitFor("the earphones", () -> pageText(shownPage(bill), R.id.preview_tvDescription).equals("Earphones"));
        // Opening a bill from search also stores it as read.
        assertEquals("0", stored(1918, "readStatus"));
    }

    // ------------------------------------------------------------------ 9. a bill's file

    @Test
    public void aBillsFileOnTheServerDownloadsOnTapAndOpens() {
        NavMainActivity main = home("bina.patel@example.com", "Bina@2017");
        ListView list = list(main, R.id.lvBillHome);
        // Found by merchant name, since the row's position depends on the bill order.
        int earphones = merchants(list).indexOf("Reliance Digital");
        assertEquals("0", stored(1918, "awsDownloadStatus"));   // on the server, not on the phone
        list.performItemClick(null, earphones, list.getItemIdAtPosition(earphones));
        BillSliderActivity slider = follow(BillSliderActivity.class);
        Fragment page = shownPage(slider);
        waitFor("the earphones", () -> pageText(page, R.id.preview_tvDescription).equals("Earphones"));
        android.view.View picture = page.getView().findViewById(R.id.preview_ivBill);
        // offline: nothing happens but a word
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // getActiveNetworkInfo now returns null, which isNetworkAvailable reads as offline. The
        // saved info is set back two lines later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        picture.performClick();
        assertEquals("No internet connectivity", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        picture.performClick();
        // The online tap queues action 5 for the download.
        assertQueued(1918, 5);
        runStartedServices();
        waitFor("the file", () -> "5".equals(stored(1918, "awsDownloadStatus")));
        java.io.File file = new java.io.File(stored(1918, "billFile"));
        // More than 100 bytes, so neither an empty nor a truncated file passes.
        assertTrue(file.isFile() && file.length() > 100);
        waitFor("the file's name shown", () -> pageText(page, R.id.preview_tvFileName).equals("receipt-1918.png"));
        // it opens in the phone's picture viewer
        android.content.pm.ResolveInfo viewer = new android.content.pm.ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "com.example.gallery";
        viewer.activityInfo.name = "com.example.gallery.View";
        // A viewer is registered for exactly this intent, a file Uri of the downloaded path with
        // image/png, so the app's lookup finds an activity only when it builds the same intent.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse("file://" + file.getPath()), "image/png");
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(view, viewer);
        // With the file now on the phone, the same tap opens it instead of downloading.
        page.getView().findViewById(R.id.preview_ivBill).performClick();
        Intent opened = shadowOf(slider).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("image/png", opened.getType());
        assertEquals(file.getPath(), opened.getData().getPath());
        // a document whose format is not stored shows with the generic file icon
        android.content.ContentValues document = new android.content.ContentValues();
        document.put("billMimeType", "application/octet-stream");
        document.putNull("billFileFormat");
        // billUri selects the one bill by its local id. The update notifies the page, which must
        // then show an icon at the left of the file name (compound drawable 0).
        app().getContentResolver().update(new DataContract().billUri(localId(1918)), document, null, null);
        waitFor("the file's icon", () -> ((TextView) page.getView().findViewById(R.id.preview_tvFileName)).getCompoundDrawables()[0] != null);
    }

    // ------------------------------------------------------------------ 10. feedback

    @Test
    public void feedbackFromTheBillsDialogAndTheFeedbackScreenReachesTheServer() {
        NavMainActivity main = home("imran.khan@example.com", "Imran@2017");
        ListView list = list(main, R.id.lvBillHome);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        BillSliderActivity slider = follow(BillSliderActivity.class);
        Fragment page = shownPage(slider);
        waitFor("the groceries", () -> pageText(page, R.id.preview_tvMerchantId).equals("Big Bazaar"));
        // The page's feedback button shows FeedbackDialogFragment.
        page.getView().findViewById(R.id.preview_bSubmitFeedback).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        FeedbackDialogFragment rate = null;
        // Keeps the last matching fragment. rate stays null if none is shown, and the next line
        // then fails.
        for (Fragment f : slider.getSupportFragmentManager().getFragments()) {
            rate = f instanceof FeedbackDialogFragment ? (FeedbackDialogFragment) f : rate;
        }
        android.view.View form = rate.getView();
        form.findViewById(R.id.bSubmitFeedback).performClick();   // no stars yet: nothing is sent
        // A submit without stars leaves feedbackRating at "0".
        assertEquals("0", stored(1993, "feedbackRating"));
        ((android.widget.RatingBar) form.findViewById(R.id.rbFeedback)).setRating(4);
        ((TextView) form.findViewById(R.id.etFeedback)).setText("Fresh vegetables");
        form.findViewById(R.id.bSubmitFeedback).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("4", stored(1993, "feedbackRating"));
        // Feedback queues action 6.
        assertQueued(1993, 6);
        runStartedServices();
        // The sent rating turns isFeedbackRequired to "s".
        waitFor("the rating sent", () -> "s".equals(stored(1993, "isFeedbackRequired")));
        leave(slider);
        // the screen of bills waiting for feedback
        org.robolectric.android.controller.ActivityController<com.velmedex.billfree.app.reminder.PendingFeedbackActivity> pendingScreen =
                org.robolectric.Robolectric.buildActivity(com.velmedex.billfree.app.reminder.PendingFeedbackActivity.class).setup();
        // Built directly instead of through follow, and recorded so that leaveAll destroys it.
        opened.add(pendingScreen);
        ListView pending = list(pendingScreen.get(), R.id.lvRemainingFeedback);
        // Two bills still wait for feedback; the bill rated above is not among them.
        waitFor("the pending bills", () -> merchants(pending).size() == 2);
        assertEquals(java.util.Arrays.asList("Dominos", "PizzaHut"), merchants(pending));
        pending.performItemClick(null, 0, pending.getItemIdAtPosition(0));
        FeedBackActivity feedback = follow(FeedBackActivity.class);
        waitFor("the pizza bill", () -> "Dominos".equals(((TextView) feedback.findViewById(R.id.preview_tvMerchantId)).getText().toString()));
        ((android.widget.RatingBar) feedback.findViewById(R.id.rbFeedback)).setRating(5);
        type(feedback, R.id.etFeedback, "Hot and quick");
        tap(feedback, R.id.bSubmitFeedback);
        // Submitting finishes the form, which then starts the pending-feedback screen again.
        assertTrue(feedback.isFinishing());
        waitForStart(com.velmedex.billfree.app.reminder.PendingFeedbackActivity.class);
        runStartedServices();
        waitFor("the rating sent", () -> "s".equals(stored(1992, "isFeedbackRequired")));
        signIn("imran.khan@example.com", "Imran@2017");
        assertEquals("4", stored(1993, "feedbackRating"));
        assertEquals("Fresh vegetables", stored(1993, "feedbackDesc"));
        assertEquals("5", stored(1992, "feedbackRating"));
        assertEquals("Hot and quick", stored(1992, "feedbackDesc"));
        assertEquals("s", stored(1992, "isFeedbackRequired"));
    }

    /** How many lines of the backend's log tell this. */
    private static int backendSaid(String text) {
        try {
            // Reads the backend's whole log on each call and counts the lines that contain the
            // text, not the times it appears.
            return (int) java.nio.file.Files.readAllLines(com.velmedex.billfree.backend.BackendServer.logFile().toPath())
                    .stream().filter(line -> line.contains(text)).count();
        } catch (java.io.IOException e) {
            // An unreadable log fails the test instead of counting as zero.
            throw new AssertionError(e);
        }
    }

    @org.junit.After
    public void leaveAll() {
        for (org.robolectric.android.controller.ActivityController<?> controller : opened) {
            // Screens already destroyed through leave are skipped, so each one is destroyed only
            // once.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Emptied so the next test starts with no screens from this one.
        opened.clear();
        if (mainScreen != null && !mainScreen.get().isDestroyed()) {
            mainScreen.pause().stop().destroy();
        }
        // Cleared so that a later test cannot resume a main screen left from this one.
        mainScreen = null;
    }

    private static boolean bold(android.view.View row) {
        TextView merchant = (TextView) row.findViewById(R.id.offer_tvMerchantId);
        // A null typeface, the default, counts as not bold; otherwise the style's BOLD bit
        // decides.
        return merchant.getTypeface() != null && (merchant.getTypeface().getStyle() & android.graphics.Typeface.BOLD) != 0;
    }

    private static Object reflectField(Object target, String name) {
        // getDeclaredField sees only fields declared in that exact class, so the search climbs the
        // superclasses. For example, mChoiceActionMode is declared in AbsListView, above ListView.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                // An access failure ends the search at once instead of trying the superclasses.
                throw new AssertionError(e);
            }
        }
        // Reached when no class up to Object declares the name.
        throw new AssertionError("no field " + name);
    }
}
