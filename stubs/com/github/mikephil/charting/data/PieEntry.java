/*
 * Stand-in for MPAndroidChart's PieEntry (com.github.mikephil.charting, not served): one slice,
 * its value (kept as y), its label and its icon.
 */
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

public class PieEntry extends Entry {
    private final String label;
    private final Drawable icon;

    public PieEntry(float value, String label, Drawable icon) {
        super(0f, value);
        this.label = label;
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }
}
