/*
 * Checks the main screen's year charts against sums computed from the test's own bill list. The
 * bars hold amounts per month and the pie amounts per category, both only for the current year and
 * the signed-in user. Tapping a bar or a slice must start AnalysisDetailActivity for that month or
 * category, whose list and chart again match the same bills, and tapping a listed bill opens it.
 * Helpers turn charts into sorted maps so whole charts compare in one assertEquals, and tapAt
 * sends touch events only at points shown on the screen.
 */
package com.velmedex.billfree.app;

import static com.velmedex.billfree.app.AppRobot.*;
import static com.velmedex.billfree.app.CategoryBrowseTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.velmedex.billfree.app.charts.AnalysisDetailActivity;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.firebase.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

/** The year's spending charts on the main screen and their drill-down, for ravi. */
@RunWith(RobolectricTestRunner.class)
public class SpendingChartsTest {

    /** Ravi's bills of the current year (the bills of the last months may start in the year before). */
    static List<Bill> thisYearsBills() throws Exception {
        // The year comes from LocalDate.now(), the same value the detail intent's year extra is
        // compared with below.
        int year = LocalDate.now().getYear();
        return raviBills().stream().filter(b -> b.date.getYear() == year).collect(Collectors.toList());
    }

    static <K> Map<K, Integer> sums(List<Bill> bills, Function<Bill, K> key) {
        // Groups by key and sums the int amounts into a TreeMap, so keys are sorted and the map
        // equals one read from a chart in any order. Bills of 200 and 300 in March and 100 in May
        // give {3=500, 5=100}.
        return new TreeMap<>(bills.stream().collect(Collectors.groupingBy(key, Collectors.summingInt(b -> b.amount))));
    }

    static Map<Integer, Integer> bars(BarChart chart) {
        Map<Integer, Integer> bars = new TreeMap<>();
        IBarDataSet set = chart.getData().getDataSetByIndex(0);
        for (int i = 0; i < set.getEntryCount(); i++) {
            // Maps each entry's x, a month number, to its y amount, both cast from float to int.
            bars.put((int) set.getEntryForIndex(i).getX(), (int) set.getEntryForIndex(i).getY());
        }
        return bars;
    }

    static Map<String, Integer> slices(PieChart chart) {
        Map<String, Integer> slices = new TreeMap<>();
        PieDataSet set = chart.getData().getDataSetByIndex(0);
        for (int i = 0; i < set.getEntryCount(); i++) {
            // Maps each slice's label to its value cast to int, in the same sorted form as sums.
            slices.put(set.getEntryForIndex(i).getLabel(), (int) set.getEntryForIndex(i).getY());
        }
        return slices;
    }

    /** Taps the view at (x, y) of its own, a point that must show on the screen. */
    static void tapAt(View view, float x, float y) {
        android.graphics.Rect shown = new android.graphics.Rect();
        int[] at = new int[2];
        view.getGlobalVisibleRect(shown);
        view.getLocationOnScreen(at);
        // The view's own (x, y) is shifted by getLocationOnScreen and must lie in its visible
        // rectangle, so a tap cannot land on a hidden part.
        assertTrue("the tapped point shows on the screen", shown.contains(at[0] + (int) x, at[1] + (int) y));
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down at the same point, and idling the looper lets
        // the resulting click finish its work.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen's charts tab, once its pie has grown to full size. */
    static NavMainActivity charts(NavMainActivity main) {
        main.findViewById(R.id.navigation_charts).performClick();
        // Advances 1500 ms of main-looper time so the pie's grow animation ends before any size is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_charts).getVisibility());
        return main;
    }

    /** The server id of the bill with this row id. */
    static long serverIdOfRow(long rowId) {
        try (Cursor c = app().getContentResolver().query(new DataContract().billUri(rowId), new String[]{"billId"}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void barsByMonthAndPieByCategoryOfTheYear_aBarOpensThatMonthsPieAndBills_aBillOpens() throws Exception {
        List<Bill> bills = thisYearsBills();
        NavMainActivity main = homeWithAllBills();
        // Bills of last year and of another account stay out of this year's charts.
        int year = LocalDate.now().getYear();
        // The 5000 would show in December and the 6000 in this year's Fashion totals if either
        // bill reached the charts.
        insertBill(PreferenceStore.getInstance(app()).getEmail(), 9101, "Titan", "Fashion", 5000,
                LocalDateTime.of(year - 1, 12, 20, 10, 0));
        insertBill("999", 9102, "Titan", "Fashion", 6000);

        charts(main);
        // the bar chart's query is closed once read: its address has no open cursor but those of all bills
        assertEquals(shadowOf(app().getContentResolver()).getContentObservers(DataContract.BillContract.contentUri).size(),
                shadowOf(app().getContentResolver()).getContentObservers(DataContract.BillContract.monthFilterUri).size());
        BarChart bar = main.findViewById(R.id.nav_bar_chart).findViewById(R.id.chart1);
        PieChart pie = main.findViewById(R.id.nav_pie_chart).findViewById(R.id.chart1);
        // Both expected maps come from the same year's bills, keyed by month number and by
        // category.
        assertEquals(sums(bills, b -> b.date.getMonthValue()), bars(bar));
        assertEquals(sums(bills, b -> b.category), slices(pie));
        // Each bar's x is a month number labelled on the axis with its short US name, so 3 reads
        // Mar.
        for (int month : bars(bar).keySet()) {
            assertEquals(Month.of(month).getDisplayName(TextStyle.SHORT, Locale.US),
                    bar.getXAxis().getValueFormatter().getFormattedValue(month, bar.getXAxis()));
        }

        IBarDataSet set = bar.getData().getDataSetByIndex(0);
        // A tap on a month without bills opens nothing.
        int empty = 1;
        // Counts up from January to the first month without a bar; that month's bounds at height
        // zero give a column to tap just above the axis.
        while (bars(bar).containsKey(empty)) {
            empty++;
        }
        RectF column = new RectF();
        bar.getBarBounds(new BarEntry(empty, 0), column);
        tapAt(bar, column.centerX(), column.bottom - 1);
        // A tap one pixel above the bottom of that empty column must start nothing.
        assertNull(nextStarted());
        // Taps the last bar and then the first: with bars for months 1 to 5, month 5 is tested
        // first and month 1 second.
        for (int i : new int[]{set.getEntryCount() - 1, 0}) {
            BarEntry entry = set.getEntryForIndex(i);
            int month = (int) entry.getX();
            List<Bill> ofMonth = bills.stream().filter(b -> b.date.getMonthValue() == month).collect(Collectors.toList());
            RectF bounds = new RectF();
            bar.getBarBounds(entry, bounds);
            tapAt(bar, bounds.centerX(), bounds.centerY());
            Intent detail = waitForStart(AnalysisDetailActivity.class);
            // The detail intent carries the month and the year as strings.
            assertEquals(String.valueOf(month), detail.getStringExtra("value"));
            assertEquals(String.valueOf(year), detail.getStringExtra("year"));
            AnalysisDetailActivity analysis = open(AnalysisDetailActivity.class, detail);
            assertEquals(Month.of(month).getDisplayName(TextStyle.FULL, Locale.US), analysis.getSupportActionBar().getTitle());
            ListView list = shownList(analysis, R.id.lvAnalysisDetail, "the month's bills");
            assertEquals(ids(ofMonth), shownBillIds(list));
            assertEquals(sums(ofMonth, b -> b.category), slices(analysis.findViewById(R.id.chart1)));

            tapRow(list, ofMonth.size() - 1);
            Intent bill = waitForStart(BillParticularActivity.class);
            // The iddd extra is a row id, so it is turned into the server id before comparing with
            // the last bill of the month.
            assertEquals(ofMonth.get(ofMonth.size() - 1).id, serverIdOfRow(bill.getLongExtra("iddd", -1)));
        }
    }

    @Test
    public void aSliceOpensThatCategorysBarsAndBillsOfTheYear() throws Exception {
        List<Bill> bills = thisYearsBills();
        NavMainActivity main = charts(homeWithAllBills());
        PieChart pie = main.findViewById(R.id.nav_pie_chart).findViewById(R.id.chart1);
        PieDataSet set = pie.getData().getDataSetByIndex(0);
        // Scrolls the charts view so the pie's top is shown, letting tapAt's on-screen check pass.
        main.findViewById(R.id.nav_charts).scrollTo(0, main.findViewById(R.id.nav_pie_chart).getTop());
        // Just below three o'clock lies the first slice, just above it the last (slices go clockwise).
        for (int slice : new int[]{0, set.getEntryCount() - 1}) {
            // y sits 2 pixels below the centre line for the first slice and 2 above it for the
            // last.
            float y = pie.getHeight() / 2f + (slice == 0 ? 2 : -2);
            // Walks left from the pie's right edge one pixel at a time and stops at the first tap
            // that starts an activity, or at x = 0.
            for (int x = pie.getWidth() - 2; x > 0 && shadowOf(app()).peekNextStartedActivity() == null; x--) {
                tapAt(pie, x, y);
            }
            Intent detail = waitForStart(AnalysisDetailActivity.class);
            String category = set.getEntryForIndex(slice).getLabel();
            // The value extra carries the tapped slice's category label.
            assertEquals(category, detail.getStringExtra("value"));
            List<Bill> ofCategory = bills.stream().filter(b -> b.category.equals(category)).collect(Collectors.toList());
            AnalysisDetailActivity analysis = open(AnalysisDetailActivity.class, detail);
            assertEquals(category, analysis.getSupportActionBar().getTitle());
            ListView list = shownList(analysis, R.id.lvAnalysisDetail, "the category's bills");
            assertEquals(ids(ofCategory), shownBillIds(list));
            BarChart bars = analysis.findViewById(R.id.chart1);
            assertEquals(sums(ofCategory, b -> b.date.getMonthValue()), bars(bars));
            // The bars take the colour of the tapped slice.
            assertEquals(set.getColor(slice), bars.getData().getDataSetByIndex(0).getColor(0));
        }
    }
}
