package com.velmedex.billfree.app.charts;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Labels the bar chart's x axis, whose values are month numbers 1 to 12, with Jan to Dec. The
 * spare positions 0 and 13 at the ends get no label.
 */
public class MonthAxisFormatter implements IAxisValueFormatter {

    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /**
     * The labels depend on the value alone, so the chart is not kept.
     */
    public MonthAxisFormatter(BarChart chart) {
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int month = Math.round(value);
        if (month < 1 || month > 12)
            return "";
        return MONTHS[month - 1];
    }
}
