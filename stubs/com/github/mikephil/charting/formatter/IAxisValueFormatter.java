/*
 * Stand-in for MPAndroidChart's IAxisValueFormatter (com.github.mikephil.charting, not served):
 * turns a value on an axis into the label drawn for it.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
