/*
 * Stand-in for MPAndroidChart's IBarDataSet (com.github.mikephil.charting, not served): a data set
 * a bar chart can draw.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet {
    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    int getColor(int index);
}
