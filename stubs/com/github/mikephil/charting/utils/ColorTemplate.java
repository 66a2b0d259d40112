/*
 * Stand-in for MPAndroidChart's ColorTemplate (com.github.mikephil.charting, not served): a few
 * palettes of chart colours and the holo blue.
 */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    /**
     * These palettes hold other colours than MPAndroidChart's arrays of the same names.
     */
    public static final int[] LIBERTY_COLORS = {
            Color.rgb(198, 226, 233), Color.rgb(143, 191, 206), Color.rgb(92, 150, 171),
            Color.rgb(56, 107, 130), Color.rgb(240, 232, 208)};
    public static final int[] JOYFUL_COLORS = {
            Color.rgb(233, 30, 99), Color.rgb(255, 152, 0), Color.rgb(255, 214, 0),
            Color.rgb(0, 200, 83), Color.rgb(0, 176, 255)};
    public static final int[] PASTEL_COLORS = {
            Color.rgb(174, 198, 207), Color.rgb(255, 179, 71), Color.rgb(179, 158, 181),
            Color.rgb(119, 190, 119), Color.rgb(255, 105, 97)};
    public static final int[] COLORFUL_COLORS = {
            Color.rgb(211, 47, 47), Color.rgb(123, 31, 162), Color.rgb(25, 118, 210),
            Color.rgb(56, 142, 60), Color.rgb(251, 192, 45)};

    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
