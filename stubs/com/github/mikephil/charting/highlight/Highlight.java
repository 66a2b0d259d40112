/*
 * Stand-in for MPAndroidChart's Highlight (com.github.mikephil.charting, not served): the picked
 * value's x; for a bar chart the entry's x, for a pie chart the slice's position.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float x;

    public Highlight(float x) {
        this.x = x;
    }

    public float getX() {
        return x;
    }
}
