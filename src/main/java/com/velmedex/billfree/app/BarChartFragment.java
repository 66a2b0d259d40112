/*
 * Draws a bar chart of one year's bill totals per monthYearOfBill value for the signed-in user,
 * optionally limited to one bill type, and opens a detail screen when a bar is tapped.
 * onViewCreated wires the chart and reads the bill type, colour index and year from the arguments.
 * It then calls loadChart to query summed amounts and fill the data set, and afterwards configures
 * axes, legend and touch behaviour. onValueSelected sends the tapped bar's x value and the stored
 * year to AnalysisDetailActivity.
 */
package com.velmedex.billfree.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.velmedex.billfree.app.charts.AnalysisDetailActivity;
import com.velmedex.billfree.app.charts.FontFragment;
import com.velmedex.billfree.app.charts.MonthAxisFormatter;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.util.ArrayList;

public class BarChartFragment extends FontFragment
        implements OnChartValueSelectedListener {

    protected BarChart chart;
    Spinner yearSpinner;
    ArrayList<BarEntry> entries;
    /**
     * This is the bill type to filter on. Null means every type, because loadChart then passes '%'
     * to the LIKE clause.
     */
    private String value = null;
    /**
     * Index into AppUtils.CHART_COLORS, replaced by the "color" argument when one is present.
     */
    private int color = 1;
    private String year = "";

    /**
     * Sums billAmount per monthYearOfBill for the given year and turns each returned row into one
     * bar. Only bills dated on or after AppUtils.getBillStartDate are counted.
     */
    private void loadChart(int count, float range, String year) {
        // The arguments line up with the four placeholders: email, bill type pattern, exact year,
        // start date.
        String[] selectionArgs = {PreferenceStore.getInstance(getContext()).getEmail(), value == null ? "%" : value, year, AppUtils.getBillStartDate(getContext())};
        String sum = "sum( billAmount)";
        String monthYear = "monthYearOfBill";
        String[] elements = new String[]{"_id", monthYear, sum};
        Cursor cursor = getContext().getContentResolver().query(DataContract.BillContract.monthFilterUri, elements,
                "userId =? AND billType Like ? and yearOfBill=? And billDate >=? ", selectionArgs, null, null);
        int id = 0;
        entries = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                // Months whose total is zero get no bar. getInt truncates the sum, so a total of
                // 12.75 becomes a bar of height 12.
                if (cursor.getInt(2) != 0) {
                    entries.add(new BarEntry(cursor.getInt(1), cursor.getInt(2)));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();


        XAxis xAxis = chart.getXAxis();
        // The axis runs from 0 to count plus one, for example 0 to 13 for count 12, leaving room
        // on both sides of the outermost bars.
        xAxis.setAxisMinimum(0f + id);
        xAxis.setAxisMaximum(0f + id + count + 1);

        // Reusing the existing data set keeps its styling and only swaps values. Both notify calls
        // are needed: the first makes the data recompute its bounds, the second makes the chart
        // redraw.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) chart.getData().getDataSetByIndex(0);
            set1.setValues(entries);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            BarDataSet set1 = new BarDataSet(entries, null);
            set1.setColors(AppUtils.CHART_COLORS[color]);

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            BarData data = new BarData(dataSets);
            data.setValueTextSize(10f);
            data.setValueTypeface(lightTypeface);
            // A width of 0.9 of the one-unit spacing between x values leaves a small gap between
            // neighbouring bars.
            data.setBarWidth(0.9f);
            // Stored so that onValueSelected can pass the same year on.
            this.year = year;
            chart.setData(data);
        }

    }

    @Override
    @SuppressLint("NewApi")
    public void onValueSelected(Entry e, Highlight h) {
        if (e == null)
            return;
        RectF bounds = new RectF();
        chart.getBarBounds((BarEntry) e, bounds);
        // getPosition hands out a pooled point, which goes straight back to the pool.
        MPPointF.recycleInstance(chart.getPosition(e, YAxis.AxisDependency.LEFT));
        Intent intent = new Intent(getContext(), AnalysisDetailActivity.class);
        intent.putExtra("chart", 1);
        // h.getX() is the tapped bar's monthYearOfBill value, sent as whole-number text; for
        // example, 3.0 becomes "3".
        intent.putExtra("value", String.valueOf((int) h.getX()));
        intent.putExtra("year", year);
        startActivity(intent);

    }

    @Override
    public void onNothingSelected() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bar_chart, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        yearSpinner = (Spinner) view.findViewById(R.id.spinner_monthAnalysisActivity);
        chart = (BarChart) view.findViewById(R.id.chart1);
        chart.setOnChartValueSelectedListener(this);
        Bundle bundle = this.getArguments();
        if (bundle != null) {


            if (bundle.containsKey("value")) {
                value = bundle.getString("value");
                // With a bill-type filter, bar taps are switched off, so a filtered chart never
                // opens the detail screen.
                chart.setOnChartValueSelectedListener(null);
            }
            if (bundle.containsKey("color")) {
                color = bundle.getInt("color");

            }
            if (bundle.containsKey("year")) {
                year = bundle.getString("year");


            }
            // The chart is only loaded when arguments are present; with none, no query runs and
            // the chart stays empty. A count of 12 gives one slot per month.
            loadChart(12, 50, year);

        }
        if (year != "") {

            // The spinner is filled with just the passed year and disabled, so it shows that year
            // but cannot change it.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_spinner_item, new String[]{year});
            yearSpinner.setAdapter(dataAdapter);
            yearSpinner.setEnabled(false);

        }
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(true);
        chart.setExtraBottomOffset(AppUtils.dpToPx(8));


        // scaling can now only be done on x- and y-axis separately
        chart.setPinchZoom(false);

        chart.setDoubleTapToZoomEnabled(false);

        chart.setDrawGridBackground(false);


        MonthAxisFormatter xAxisFormatter = new MonthAxisFormatter(chart);


        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(lightTypeface);
        xAxis.setDrawGridLines(false);
        // Granularity 1 with 12 labels keeps one label per whole x value, which MonthAxisFormatter
        // turns into text.
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(12);
        xAxis.setDrawAxisLine(true);
        xAxis.setValueFormatter(xAxisFormatter);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTypeface(lightTypeface);
        leftAxis.setLabelCount(4, false);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(AppUtils.dpToPx(5));
        // Bars grow from zero rather than from the smallest total.
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        Legend l = chart.getLegend();
        l.setEnabled(false);

        Description description = chart.getDescription();
        description.setEnabled(false);

    }
}
