/*
 * Stand-in for MPAndroidChart's PieChart (com.github.mikephil.charting, not served): draws the
 * slices of its data in the data set's colours with their values on them, the hole, and the
 * legend of colours and slice labels at the top right; a tap on a slice picks it, and a picked
 * slice stands out by the data set's selection shift.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

public class PieChart extends Chart<PieData> {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Only stored: this stub never spins the pie by touch, while in MPAndroidChart a fling turns
     * it and this coefficient sets how slowly the spin dies down.
     */
    private float dragDecelerationFrictionCoef = 0.9f;
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    /**
     * Only stored: no centre text is ever drawn here, while MPAndroidChart writes its centre text
     * in the hole when this is on.
     */
    private boolean drawCenterText = true;
    private float rotationAngle = 270f;
    /**
     * Only stored: the pie here stays at rotationAngle and cannot be turned by dragging, which
     * MPAndroidChart allows while this is true.
     */
    private boolean rotationEnabled = true;
    private int entryLabelColor = Color.WHITE;
    private Typeface entryLabelTypeface;
    private float entryLabelTextSize = 13f;
    private boolean drawEntryLabels = true;
    private float centerX, centerY, radius, legendLeft;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        dragDecelerationFrictionCoef = coef;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    /** The hole's radius in percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /** The radius of the half-transparent ring around the hole, in percent of the pie's radius. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    /** Where the first slice starts, in degrees clockwise from three o'clock. */
    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    public void setEntryLabelTypeface(Typeface typeface) {
        entryLabelTypeface = typeface;
    }

    public void setEntryLabelTextSize(float sizeDp) {
        entryLabelTextSize = sizeDp;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    /** Works out the legend's place and the pie's centre and radius. */
    private void prepare() {
        PieDataSet set = data.getDataSetByIndex(0);
        Legend legend = getLegend();
        float right = getWidth() - extraRight;
        paint.setTextSize(dp(10f));
        paint.setTypeface(legend.getTypeface());
        legendLeft = right;
        if (legend.isEnabled()) {
            float widest = 0f;
            for (int i = 0; i < set.getEntryCount(); i++) {
                widest = Math.max(widest, paint.measureText(String.valueOf(set.getEntryForIndex(i).getLabel())));
            }
            legendLeft = right - widest - dp(13f);
            if (!legend.isDrawInsideEnabled()) {
                right = legendLeft - dp(legend.getXEntrySpace());
            }
        }
        centerX = (extraLeft + right) / 2f;
        centerY = (extraTop + getHeight() - extraBottom) / 2f;
        radius = Math.min(right - extraLeft, getHeight() - extraTop - extraBottom) / 2f - dp(set.getSelectionShift());
    }

    private float total() {
        PieDataSet set = data.getDataSetByIndex(0);
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += Math.abs(set.getEntryForIndex(i).getY());
        }
        return total;
    }

    private float sweep(PieEntry e, float total) {
        return total == 0f ? 0f : Math.abs(e.getY()) / total * 360f * phaseY;
    }

    private boolean isHighlighted(int index) {
        if (highlighted != null) {
            for (Highlight h : highlighted) {
                if (h != null && (int) h.getX() == index) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        prepare();
        PieDataSet set = data.getDataSetByIndex(0);
        float total = total();
        if (radius <= 0f) {
            return;
        }
        float angle = rotationAngle;
        RectF oval = new RectF();
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = sweep(set.getEntryForIndex(i), total);
            float r = isHighlighted(i) ? radius + dp(set.getSelectionShift()) : radius;
            oval.set(centerX - r, centerY - r, centerX + r, centerY + r);
            paint.setColor(set.getColor(i));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }
        // The gaps are painted as lines in the hole colour from the centre outward, unlike
        // MPAndroidChart, which leaves the space between slices empty.
        if (set.getSliceSpace() > 0f && set.getEntryCount() > 1) {
            paint.setColor(holeColor);
            paint.setStrokeWidth(dp(set.getSliceSpace()));
            float outer = radius + dp(set.getSelectionShift());
            angle = rotationAngle;
            for (int i = 0; i < set.getEntryCount(); i++) {
                double a = Math.toRadians(angle);
                canvas.drawLine(centerX, centerY, centerX + (float) Math.cos(a) * outer,
                        centerY + (float) Math.sin(a) * outer, paint);
                angle += sweep(set.getEntryForIndex(i), total);
            }
        }
        float hole = drawHole ? radius * holeRadius / 100f : 0f;
        if (drawHole) {
            if (transparentCircleRadius > holeRadius) {
                paint.setColor(holeColor);
                paint.setAlpha(100);
                canvas.drawCircle(centerX, centerY, radius * transparentCircleRadius / 100f, paint);
            }
            paint.setColor(holeColor);
            canvas.drawCircle(centerX, centerY, hole, paint);
        }

        // Each slice's value, and its label if asked for, half way across the ring.
        paint.setTextAlign(Paint.Align.CENTER);
        float textRadius = drawHole ? (radius + hole) / 2f : radius * 0.6f;
        angle = rotationAngle;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = sweep(e, total);
            double middle = Math.toRadians(angle + sweep / 2f);
            float x = centerX + (float) Math.cos(middle) * textRadius;
            float y = centerY + (float) Math.sin(middle) * textRadius;
            paint.setColor(data.getValueTextColor());
            paint.setTypeface(data.getValueTypeface());
            paint.setTextSize(dp(data.getValueTextSize()));
            canvas.drawText(format(e.getY()), x, y, paint);
            if (drawEntryLabels && e.getLabel() != null) {
                paint.setColor(entryLabelColor);
                paint.setTypeface(entryLabelTypeface);
                paint.setTextSize(dp(entryLabelTextSize));
                canvas.drawText(e.getLabel(), x, y + paint.getTextSize(), paint);
            }
            angle += sweep;
        }

        // The legend is always laid out as a top-right column here, whatever its alignment,
        // orientation and direction, which MPAndroidChart honours.
        Legend legend = getLegend();
        if (legend.isEnabled()) {
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(legend.getTypeface());
            paint.setTextSize(dp(10f));
            float y = extraTop + dp(legend.getYOffset());
            for (int i = 0; i < set.getEntryCount(); i++) {
                paint.setColor(set.getColor(i));
                canvas.drawRect(legendLeft, y + dp(1f), legendLeft + dp(8f), y + dp(9f), paint);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(String.valueOf(set.getEntryForIndex(i).getLabel()), legendLeft + dp(13f),
                        y + dp(9f), paint);
                y += paint.getTextSize() + dp(2f) + dp(legend.getYEntrySpace());
            }
        }
    }

    @Override
    protected Entry getEntryAt(float x, float y) {
        prepare();
        float dx = x - centerX;
        float dy = y - centerY;
        if (Math.sqrt(dx * dx + dy * dy) > radius) {
            return null;
        }
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx)) - rotationAngle;
        angle = ((angle % 360f) + 360f) % 360f;
        PieDataSet set = data.getDataSetByIndex(0);
        float total = total();
        float start = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            start += sweep(set.getEntryForIndex(i), total);
            if (angle < start) {
                return set.getEntryForIndex(i);
            }
        }
        return null;
    }

    @Override
    protected Highlight getHighlight(Entry e) {
        PieDataSet set = data.getDataSetByIndex(0);
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (set.getEntryForIndex(i) == e) {
                return new Highlight(i);
            }
        }
        return null;
    }
}
