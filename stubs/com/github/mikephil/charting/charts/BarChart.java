/*
 * Stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting, not served): draws the bars
 * of its data in the data sets' colours with their values above them, the left axis with its
 * labels and grid lines, and the x axis with the labels of its formatter; a tap on a bar's column
 * picks that bar.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.MPPointF;

public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    /**
     * The right axis is never drawn here, whereas MPAndroidChart draws it while it is enabled.
     */
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    /**
     * Bar shadow, pinch zoom, double-tap zoom and grid background are only stored and never read,
     * unlike MPAndroidChart, which draws shadows and the grid background and zooms on those
     * gestures.
     */
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private boolean pinchZoom;
    private boolean doubleTapToZoom = true;
    private boolean drawGridBackground;
    private float xMin, xMax, yMin, yMax;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** Works out the value ranges and the rectangle the bars are drawn in. */
    private void prepare() {
        xMin = xAxis.getAxisMinimum(data.getXMin() - data.getBarWidth());
        xMax = xAxis.getAxisMaximum(data.getXMax() + data.getBarWidth());
        yMin = axisLeft.getAxisMinimum(data.getYMin());
        float top = data.getYMax() > yMin ? data.getYMax() : yMin + 1f;
        yMax = top + (top - yMin) * axisLeft.getSpaceTop() / 100f;
        paint.setTextSize(dp(10f));
        paint.setTypeface(axisLeft.getTypeface());
        float left = dp(10f);
        if (axisLeft.isEnabled()) {
            left += Math.max(paint.measureText(format(yMin)), paint.measureText(format(yMax))) + dp(5f);
        }
        float bottom = xAxis.isEnabled() ? dp(15f) + paint.getTextSize() : dp(10f);
        content.set(extraLeft + left, extraTop + dp(10f), getWidth() - extraRight - dp(10f),
                getHeight() - extraBottom - bottom);
    }

    private float xPx(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    private float yPx(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    public void getBarBounds(BarEntry e, RectF outputRect) {
        prepare();
        barBounds(e, outputRect);
    }

    private void barBounds(BarEntry e, RectF outputRect) {
        float half = data.getBarWidth() / 2f;
        float y = e.getY() * phaseY;
        outputRect.set(xPx(e.getX() - half), yPx(Math.max(y, 0f)), xPx(e.getX() + half),
                yPx(Math.min(y, 0f)));
    }

    /**
     * The axis argument is ignored and the left axis scale is always used, unlike the library,
     * which maps the point by the axis it is given.
     */
    public MPPointF getPosition(Entry e, YAxis.AxisDependency axis) {
        prepare();
        return new MPPointF(xPx(e.getX()), yPx(e.getY() * phaseY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        // No legend, description or highlight is drawn, unlike MPAndroidChart, which draws an
        // enabled legend and description and marks highlighted bars.
        prepare();
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTypeface(axisLeft.getTypeface());
        paint.setTextSize(dp(10f));
        if (axisLeft.isEnabled()) {
            // Labels are spaced evenly from yMin to yMax rather than at the rounded intervals
            // MPAndroidChart picks.
            int count = Math.max(axisLeft.getLabelCount(), 2);
            for (int i = 0; i < count; i++) {
                float value = yMin + i * (yMax - yMin) / (count - 1);
                float y = yPx(value);
                if (axisLeft.isDrawGridLinesEnabled()) {
                    paint.setColor(Color.LTGRAY);
                    canvas.drawLine(content.left, y, content.right, y, paint);
                }
                paint.setColor(Color.DKGRAY);
                canvas.drawText(format(value), content.left - dp(5f), y + paint.getTextSize() / 3f, paint);
            }
        }

        if (xAxis.isEnabled()) {
            paint.setColor(Color.DKGRAY);
            if (xAxis.isDrawAxisLineEnabled()) {
                canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
            }
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(xAxis.getTypeface());
            paint.setTextSize(dp(10f));
            // Labels at the multiples of the granularity inside the axis range, spaced wider when
            // there would be more of them than the label count.
            float unit = xAxis.getGranularity() > 0f ? xAxis.getGranularity() : 1f;
            float step = unit;
            while ((xMax - xMin) / step - 1f > xAxis.getLabelCount()) {
                step += unit;
            }
            for (float value = (float) Math.floor(xMin / step) * step + step; value < xMax; value += step) {
                String label = xAxis.getValueFormatter() != null
                        ? xAxis.getValueFormatter().getFormattedValue(value, xAxis) : format(value);
                float x = xPx(value);
                if (xAxis.isDrawGridLinesEnabled()) {
                    paint.setColor(Color.LTGRAY);
                    canvas.drawLine(x, content.top, x, content.bottom, paint);
                    paint.setColor(Color.DKGRAY);
                }
                canvas.drawText(label, x, content.bottom + dp(5f) + paint.getTextSize(), paint);
            }
        }

        RectF bar = new RectF();
        paint.setTypeface(data.getValueTypeface());
        paint.setTextSize(dp(data.getValueTextSize()));
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                barBounds(e, bar);
                paint.setColor(set.getColor(j));
                canvas.drawRect(bar, paint);
                paint.setColor(data.getValueTextColor());
                float textY = drawValueAboveBar ? bar.top - dp(4f) : bar.top + paint.getTextSize() + dp(2f);
                canvas.drawText(format(e.getY()), bar.centerX(), textY, paint);
            }
        }
    }

    @Override
    protected Entry getEntryAt(float x, float y) {
        prepare();
        if (y < content.top || y > content.bottom) {
            return null;
        }
        float half = data.getBarWidth() / 2f;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                if (x >= xPx(e.getX() - half) && x <= xPx(e.getX() + half)) {
                    return e;
                }
            }
        }
        return null;
    }

    @Override
    protected Highlight getHighlight(Entry e) {
        return new Highlight(e.getX());
    }
}
