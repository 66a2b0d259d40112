/*
 * Stand-in for MPAndroidChart's MPPointF (com.github.mikephil.charting, not served): a point.
 */
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static void recycleInstance(MPPointF instance) {
        // Points are not pooled here; a handed-back point is left to the garbage collector.
    }
}
