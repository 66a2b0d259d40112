/*
 * Shows a pie chart of summed bill amounts per bill type for one year, and lets a tapped slice
 * open a detail screen. onViewCreated reads the "year" argument and an optional "value" argument,
 * loads the data through loadPieData, locks the spinner to that year and styles the chart and
 * legend. loadPieData queries the bill provider's category URI and fills pieEntries.
 * onValueSelected later indexes pieEntries by the highlighted slice to build the detail intent.
 * When "value" is present, slice taps are switched off, so a chart opened with a value opens no
 * further detail screens.
 */
package com.velmedex.billfree.app;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.velmedex.billfree.app.charts.AnalysisDetailActivity;
import com.velmedex.billfree.app.charts.FontFragment;
import com.velmedex.billfree.app.data.DataContract.BillContract;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.util.ArrayList;

public class CategoryPieChartFragment extends FontFragment
        implements OnChartValueSelectedListener {
    private PieChart pieChart;
    String category = null;
    String year = "";
    Spinner categorySpinner;
    ArrayList<PieEntry> pieEntries;

    /**
     * Filters by the stored user email, the given year, a LIKE pattern on monthYearOfBill, and
     * bills dated on or after the app's bill start date. Each result row supplies a type label
     * (column 1) and its summed amount (column 2).
     */
    private void loadPieData(String selection) {

        pieEntries = new ArrayList<PieEntry>();
        String startDate = AppUtils.getBillStartDate(getContext());
        String projection[] = {"_id", "billType", "sum( billAmount)"};
        String selectionArgs[] = new String[4];
        selectionArgs[0] = PreferenceStore.getInstance(getContext()).getEmail();
        selectionArgs[1] = selection;
        // With no value argument the pattern is %, which matches every month-year; otherwise the
        // value string itself is the LIKE pattern.
        if (category == null) {
            selectionArgs[2] = "%";
        } else selectionArgs[2] = category;
        selectionArgs[3] = startDate;
        Cursor cursor = getContext().getContentResolver().query(BillContract.categoryUri, projection, "userId =? And yearOfBill=? And monthYearOfBill LIke ? And billDate >=? ", selectionArgs, null, null);

        if (cursor.moveToFirst()) {
            do {
                // Types whose sum is zero are skipped, so each entry in pieEntries matches one
                // drawn slice and a slice index can be used to look it up.
                if (cursor.getInt(2) != 0)
                    pieEntries.add(new PieEntry(cursor.getInt(2), cursor.getString(1), getResources().getDrawable(AppUtils.getCategoryIcon(cursor.getString(1)))));
            } while (cursor.moveToNext());


        }
        cursor.close();


        com.github.mikephil.charting.data.PieDataSet pieDataSet = new com.github.mikephil.charting.data.PieDataSet(pieEntries, "");
        pieDataSet.setDrawIcons(false);
        pieDataSet.setSliceSpace(1.0f);

        pieDataSet.setIconsOffset(new com.github.mikephil.charting.utils.MPPointF(10f, 40f));

        pieDataSet.setSelectionShift(5f);

        // Colors go to slices in list order, so the first slices take the app's own palette before
        // the library templates and holo blue.
        ArrayList<Integer> colors = new ArrayList<Integer>();


        for (int c : AppUtils.CHART_COLORS)
            colors.add(c);

        for (int c : com.github.mikephil.charting.utils.ColorTemplate.JOYFUL_COLORS)
            colors.add(c);

        for (int c : com.github.mikephil.charting.utils.ColorTemplate.COLORFUL_COLORS)
            colors.add(c);

        for (int c : com.github.mikephil.charting.utils.ColorTemplate.LIBERTY_COLORS)
            colors.add(c);

        for (int c : com.github.mikephil.charting.utils.ColorTemplate.PASTEL_COLORS)
            colors.add(c);

        colors.add(com.github.mikephil.charting.utils.ColorTemplate.getHoloBlue());

        pieDataSet.setColors(colors);


        com.github.mikephil.charting.data.PieData data = new com.github.mikephil.charting.data.PieData(pieDataSet);

        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);
        data.setValueTypeface(lightTypeface);
        pieChart.setData(data);
        pieChart.highlightValues(null);
        // Kept so onValueSelected passes on the year that is actually shown.
        year = selection;
        pieChart.invalidate();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_pie_chart, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        categorySpinner = (Spinner) view.findViewById(R.id.spinner_categoryAnalysisActivity);
        pieChart = (PieChart) view.findViewById(R.id.chart1);
        pieChart.setOnChartValueSelectedListener(this);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("value")) {

            category = args.getString("value");
                // Cleared after being set above, so in this mode tapping a slice does nothing.
                pieChart.setOnChartValueSelectedListener(null);
            }
            year = args.getString("year");
            loadPieData(year);

        }
        // Without arguments, year keeps its initial empty literal and the spinner is left
        // untouched. Otherwise the spinner lists only the loaded year and is disabled, so it
        // cannot be changed.
        if (year != "") {
                categorySpinner.setAdapter(new ArrayAdapter<String>(getContext(),
                        android.R.layout.simple_spinner_item, new String[]{year}));
                categorySpinner.setEnabled(false);
            }

        pieChart.getDescription().setEnabled(false);

        pieChart.setExtraOffsets(0f, 0f, AppUtils.scaleSize(9f), 0f);

        pieChart.setDragDecelerationFrictionCoef(0.95f);


        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.WHITE);


        pieChart.setHoleRadius(AppUtils.scaleSize(16f));
        pieChart.setTransparentCircleRadius(AppUtils.scaleSize(0f));

        pieChart.setDrawCenterText(true);

        pieChart.setRotationAngle(0);
        // enable rotation of the chart by touch
        pieChart.setRotationEnabled(true);

        pieChart.animateY(1400, com.github.mikephil.charting.animation.Easing.EasingOption.EaseInOutQuad);


        com.github.mikephil.charting.components.Legend l = pieChart.getLegend();
        l.setVerticalAlignment(com.github.mikephil.charting.components.Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(com.github.mikephil.charting.components.Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(com.github.mikephil.charting.components.Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setXEntrySpace(AppUtils.scaleSize(2f));
        l.setYEntrySpace(0f);
        l.setYOffset(0f);


        l.setDirection(com.github.mikephil.charting.components.Legend.LegendDirection.LEFT_TO_RIGHT);
        l.setWordWrapEnabled(true);

        // entry label styling
        pieChart.setEntryLabelColor(Color.WHITE);
        pieChart.setEntryLabelTypeface(regularTypeface);
        pieChart.setEntryLabelTextSize(AppUtils.scaleSize(4f));

        // Slice labels are not drawn on the chart itself; the legend carries the type names.
        pieChart.setDrawEntryLabels(false);
    }

    @Override
    public void onNothingSelected() {

    }

    @Override
    public void onValueSelected(Entry e, com.github.mikephil.charting.highlight.Highlight h) {
        if (e == null)
            return;
        Intent intent = new Intent(getContext(), AnalysisDetailActivity.class);
        intent.putExtra("chart", 2);

        // The highlight's x is the slice index. It fetches the slice's type label from pieEntries
        // and is also passed as the "color" extra; the chart extra is fixed at 2 here.
        intent.putExtra("value", pieEntries.get((int) h.getX()).getLabel());
        intent.putExtra("color", (int) h.getX());
        intent.putExtra("year", year);
        startActivity(intent);

    }
}
