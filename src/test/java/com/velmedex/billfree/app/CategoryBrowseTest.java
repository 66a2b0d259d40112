/*
 * Robolectric tests that drive the category browsing screens for the signed-in user and compare
 * what they show with bills read from a pipe-separated data file. raviBills parses that file into
 * the expected bills, newest first, and homeWithAllBills signs in and waits until the local bill
 * provider holds every one of them. billIds, shownBillIds and shownCounts read ids and per-name
 * counts back from the provider or from list rows. tapRow, positionOf and sliderBill step from a
 * category to its merchants and bills, down to the page the bill slider opens on. The second test
 * inserts rows straight into the provider to check that lists filter by user as well as by
 * category and merchant.
 */
package com.velmedex.billfree.app;

import static com.velmedex.billfree.app.AppRobot.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velmedex.billfree.app.data.BillSliderActivity;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.data.preview.CursorPagerAdapter;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.utilities.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/** Categories → a category's bills and merchants → a merchant's bills → a bill, for ravi. */
@RunWith(RobolectricTestRunner.class)
public class CategoryBrowseTest {

    /** One of ravi's bills as the backend's data file says. */
    static class Bill {
        long id;
        String merchant, category;
        /**
         * Rebuilt relative to the current day, so the expected order matches the app's whenever
         * the test runs.
         */
        LocalDateTime date;
        int amount;
    }

    /** Ravi's bills (account 101) from the backend stand-in's data file, newest first. */
    static List<Bill> raviBills() throws Exception {
        // A relative path, resolved against the working directory, so the test must run from the
        // project root.
        List<String> lines = Files.readAllLines(Paths.get("stubs/com/velmedex/billfree/backend/backend-data.txt"));
        // Merchant lines must come before the bills that name them; otherwise merchants.get gives
        // null for that bill's merchant.
        Map<String, String> merchants = new HashMap<>();
        List<Bill> bills = new ArrayList<>();
        for (String line : lines) {
            // The -1 limit keeps trailing empty fields, so the field indexes below stay fixed even
            // when the last columns are blank.
            String[] f = line.split("\\|", -1);
            if (f[0].equals("merchant")) {
                merchants.put(f[1], f[2]);
            } else if (f[0].equals("bill") && f[2].equals("101")) {
                Bill b = new Bill();
                b.id = Long.parseLong(f[1]);
                b.merchant = merchants.get(f[3]);
                b.category = f[4];
                // The first character is dropped and the rest split at "d ": a field whose first
                // character is followed by "3d 14:05" gives 3 days back at 14:05.
                String[] d = f[5].substring(1).split("d ");
                String[] hm = d[1].split(":");
                b.date = LocalDateTime.now().toLocalDate().minusDays(Long.parseLong(d[0]))
                        .atTime(Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
                b.amount = Integer.parseInt(f[6]);
                bills.add(b);
            }
        }
        // Newest first; List.sort is stable, so bills with equal dates keep their file order.
        bills.sort(Comparator.comparing((Bill b) -> b.date).reversed());
        return bills;
    }

    /** Signs ravi in, opens the main screen and loads his older bills with "Load more bills". */
    static NavMainActivity homeWithAllBills() throws Exception {
        signIn("ravi.kumar@example.com", "Ravi@2017");
        NavMainActivity main = open(NavMainActivity.class);
        ListView home = main.findViewById(R.id.lvBillHome);
        // The adapter's last position is tapped as the load-more row, so at least one row besides
        // it is awaited first.
        waitFor("the home list", () -> home.getCount() > 1);
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) home.getAdapter();
        // The footer row is built with getView and clicked directly, so it need not be on screen.
        adapter.getView(adapter.getCount() - 1, null, home).performClick();
        int all = raviBills().size();
        // billIds(null, null) matches every local bill, so this waits until the provider holds as
        // many as the data file gives the account.
        waitFor("all of ravi's bills", () -> billIds(null, null).size() == all);
        return main;
    }

    /** The server ids of the local bills of one category (and merchant), newest first. */
    static List<Long> billIds(String category, String merchant) {
        List<Long> ids = new ArrayList<>();
        // A null name becomes the % wildcard and matches any value; a given name is a LIKE
        // pattern, which SQLite compares ignoring ASCII case. No sort order is passed, so rows
        // come in the provider's default order.
        try (Cursor c = app().getContentResolver().query(DataContract.BillContract.contentUri, new String[]{"billId"},
                "billType like ? and merchantName like ?", new String[]{category == null ? "%" : category,
                        merchant == null ? "%" : merchant}, null)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    /** Waits until the screen shows the list with rows. */
    static ListView shownList(android.app.Activity screen, int id, String what) {
        // findViewById can return null before the list is inflated, so that is checked before the
        // cast.
        waitFor(what, () -> screen.findViewById(id) != null && ((ListView) screen.findViewById(id)).getCount() > 0);
        return screen.findViewById(id);
    }

    /**
     * Server ids in list order, in the form shownBillIds returns, so the two compare with equals.
     */
    static List<Long> ids(List<Bill> bills) {
        return bills.stream().map(b -> b.id).collect(Collectors.toList());
    }

    static void tapRow(ListView list, int position) {
        // getChildAt counts only visible children, hence the offset: position 5 with first visible
        // position 3 is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            // A row that is off screen is built detached, so performItemClick still gets a view
            // along with the position and adapter id.
            row = list.getAdapter().getView(position, null, list);
        }
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The server ids of the bills a bill list shows, in its order. */
    static List<Long> shownBillIds(ListView list) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // The item is the adapter's cursor moved to row i, so billId is read before the next
            // call moves it.
            Cursor c = (Cursor) list.getItemAtPosition(i);
            ids.add(c.getLong(c.getColumnIndexOrThrow("billId")));
        }
        return ids;
    }

    /** Name → shown count of a list of item_category_list rows. */
    static Map<String, Integer> shownCounts(ListView list) {
        Map<String, Integer> counts = new TreeMap<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The badge's number is read by reflection from its drawable's "text" field, which
            // must hold digits or valueOf throws. The TreeMap keys by name, so comparing with an
            // expected TreeMap ignores row order, and a repeated name keeps its last count.
            Object badge = ((ImageView) row.findViewById(R.id.categoryItem_ivCategoryCount)).getDrawable();
            counts.put(((TextView) row.findViewById(R.id.categoryItem_tvCategoryId)).getText().toString(),
                    Integer.valueOf((String) ReflectionHelpers.getField(badge, "text")));
        }
        return counts;
    }

    /**
     * Index of the first row whose name equals the text exactly; the test fails if no row matches.
     */
    static int positionOf(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.categoryItem_tvCategoryId)).getText().toString().equals(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " is not listed");
    }

    /** The bill the slider (opened by this intent) shows first, by server id; the slider is only created. */
    static long sliderBill(Intent intent) {
        // Only create() runs, so the pager and its adapter must be set up by onCreate.
        BillSliderActivity slider = Robolectric.buildActivity(BillSliderActivity.class, intent).create().get();
        ViewPager pager = slider.findViewById(R.id.container);
        // The current item is the page the intent selected; its fragment's arguments carry the
        // bill's server id.
        return ((CursorPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getArguments().getLong("server_id");
    }

    @Test
    public void categoriesWithCountsThenACategorysBillsAndMerchantsThenAMerchantsBillsThenABill() throws Exception {
        List<Bill> bills = raviBills();
        NavMainActivity main = homeWithAllBills();
        main.findViewById(R.id.navigation_categories).performClick();
        ListView categories = shownList(main, R.id.lvCategoryList, "the categories");
        // Expected counts: bills grouped by category, each adding 1, keyed in a TreeMap like
        // shownCounts.
        assertEquals(new TreeMap<>(bills.stream().collect(Collectors.groupingBy(b -> b.category, Collectors.summingInt(b -> 1)))),
                shownCounts(categories));
        for (int i = 0; i < categories.getCount(); i++) {
            View row = categories.getAdapter().getView(i, null, categories);
            String name = ((TextView) row.findViewById(R.id.categoryItem_tvCategoryId)).getText().toString();
            // Each row's icon must have been made from the resource AppUtils picks for its name;
            // the name is the failure message.
            assertEquals(name, AppUtils.getCategoryIcon(name),
                    shadowOf(((ImageView) row.findViewById(R.id.categoryItem_ivCategoryIcon)).getDrawable()).getCreatedFromResId());
        }

        for (String category : new String[]{"Retail", "Food"}) {
            List<Bill> ofCategory = bills.stream().filter(b -> b.category.equals(category)).collect(Collectors.toList());
            tapRow(categories, positionOf(categories, category));
            // The started intent is used to open the screen, so it gets the extras the categories
            // list put on it.
            SelectedCategoryActivity selected = open(SelectedCategoryActivity.class, waitForStart(SelectedCategoryActivity.class));
            assertEquals(category, selected.getTitle().toString());
            ListView all = selected.findViewById(R.id.lvAllCategoryList);
            ListView merchants = selected.findViewById(R.id.lvMerchantList);
            waitFor("the category's bills and merchants", () -> all.getCount() > 0 && merchants.getCount() > 0);
            // The All tab must list exactly this category's bills, newest first like raviBills.
            assertEquals(ids(ofCategory), shownBillIds(all));
            assertEquals(new TreeMap<>(ofCategory.stream().collect(Collectors.groupingBy(b -> b.merchant, Collectors.summingInt(b -> 1)))),
                    shownCounts(merchants));

            // A bill of the All tab opens in the slider at that bill.
            tapRow(all, 2);
            assertEquals(ofCategory.get(2).id, sliderBill(waitForStart(BillSliderActivity.class)));

            // A merchant → its bills of this category → the second one.
            String merchant = ofCategory.get(ofCategory.size() - 1).merchant;
            List<Bill> ofMerchant = ofCategory.stream().filter(b -> b.merchant.equals(merchant)).collect(Collectors.toList());
            tapRow(merchants, positionOf(merchants, merchant));
            ParticularMerchantActivity particular = open(ParticularMerchantActivity.class, waitForStart(ParticularMerchantActivity.class));
            assertEquals(merchant, particular.getTitle().toString());
            ListView merchantBills = shownList(particular, R.id.lvParticularMerchantBill, "the merchant's bills");
            assertEquals(ids(ofMerchant), shownBillIds(merchantBills));
            // The merchant list must match ofMerchant's order for position 1 to be the same bill
            // in both.
            tapRow(merchantBills, 1);
            assertEquals(ofMerchant.get(1).id, sliderBill(waitForStart(BillSliderActivity.class)));
        }
    }

    @Test
    public void aCategoryAndAMerchantListOnlyTheUsersBillsOfThem() throws Exception {
        NavMainActivity main = homeWithAllBills();
        // A Food bill from Big Bazaar (a Retail merchant so far), and a Retail bill of another user.
        String user = PreferenceStore.getInstance(app()).getEmail();
        insertBill(user, 9001, "Big Bazaar", "Food", 250);
        // userId "999" makes this a bill of another user, which no count or list below may
        // include.
        insertBill("999", 9002, "Big Bazaar", "Retail", 700);

        main.findViewById(R.id.navigation_categories).performClick();
        ListView categories = shownList(main, R.id.lvCategoryList, "the categories");
        // 7 Retail excludes the other user's bill, so the data file gives 7; 6 Food includes the
        // inserted one, so the file gives 5.
        assertEquals(Integer.valueOf(7), shownCounts(categories).get("Retail"));
        assertEquals(Integer.valueOf(6), shownCounts(categories).get("Food"));

        tapRow(categories, positionOf(categories, "Food"));
        SelectedCategoryActivity food = open(SelectedCategoryActivity.class, waitForStart(SelectedCategoryActivity.class));
        ListView merchants = shownList(food, R.id.lvMerchantList, "Food's merchants");
        // Only the inserted bill counts under Food, although the same merchant has Retail bills.
        assertEquals(Integer.valueOf(1), shownCounts(merchants).get("Big Bazaar"));
        tapRow(merchants, positionOf(merchants, "Big Bazaar"));
        ParticularMerchantActivity particular = open(ParticularMerchantActivity.class, waitForStart(ParticularMerchantActivity.class));
        ListView bills = shownList(particular, R.id.lvParticularMerchantBill, "Big Bazaar's Food bills");
        // Exactly 9001: the list filters by user, category and merchant together.
        assertEquals(List.of(9001L), shownBillIds(bills));
    }

    /** A bill row as the app's sync stores one (dated yesterday unless given). */
    static void insertBill(String user, long serverId, String merchant, String category, int amount) {
        // Defaults to 24 hours before now, so the row is among the newest.
        insertBill(user, serverId, merchant, category, amount, LocalDateTime.now().minusDays(1));
    }

    static void insertBill(String user, long serverId, String merchant, String category, int amount, LocalDateTime date) {
        ContentValues v = new ContentValues();
        v.put("billId", serverId);
        v.put("userId", user);
        // The merchant's name also serves as its id here.
        v.put("merchantId", merchant);
        v.put("merchantName", merchant);
        v.put("billType", category);
        v.put("billAmount", amount);
        // Stored as text in a zero-padded pattern, so string order matches time order; timestamp
        // copies the same value.
        v.put("billDate", date.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        v.put("timestamp", v.getAsString("billDate"));
        v.put("currency", "INR");
        v.put("flagUpdateToS3Required", 0);
        v.put("flagUpdateToEc2Required", 0);
        v.put("starred", 0);
        v.put("billMode", "merchant");
        v.put("billFile", "none");
        v.put("awsDownloadStatus", 8);
        v.put("readStatus", 1);
        // Year and month (1 to 12 from getMonthValue) are stored in columns of their own beside
        // the full date.
        v.put("yearOfBill", date.getYear());
        v.put("monthYearOfBill", date.getMonthValue());
        app().getContentResolver().insert(DataContract.BillContract.contentUri, v);
    }
}
