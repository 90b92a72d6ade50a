/* Stand-in for MPAndroidChart (not served): only the members this app calls, written from its callers. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** Charts with an x axis and a left and right y axis: maps values to pixels and draws the axes. */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private boolean drawGridBackground = true;
    private boolean pinchZoom;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean autoScaleMinMax;
    private boolean doubleTapToZoom = true;
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float xMin;
    private float xMax;
    private final float[] leftRange = new float[2];
    private final float[] rightRange = new float[2];

    public BarLineChartBase(Context context) {
        super(context);
    }

    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public YAxis getAxis(YAxis.AxisDependency dependency) { return dependency == YAxis.AxisDependency.RIGHT ? mAxisRight : mAxisLeft; }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }
    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }
    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }
    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }
    public void setAutoScaleMinMaxEnabled(boolean enabled) { autoScaleMinMax = enabled; }
    public void setDoubleTapToZoomEnabled(boolean enabled) { doubleTapToZoom = enabled; }

    public BarData getBarData() {
        if (mData instanceof BarData) return (BarData) mData;
        return mData instanceof CombinedData ? ((CombinedData) mData).getBarData() : null;
    }

    public LineData getLineData() {
        if (mData instanceof LineData) return (LineData) mData;
        return mData instanceof CombinedData ? ((CombinedData) mData).getLineData() : null;
    }

    public BubbleData getBubbleData() {
        return mData instanceof BubbleData ? (BubbleData) mData : null;
    }

    /** Candle data is not carried by this stand-in. */
    public ChartData<?> getCandleData() { return null; }

    /** Scatter data is not carried by this stand-in. */
    public ChartData<?> getScatterData() { return null; }

    /** Works out the x and y ranges from the data, the axis spaces and any set bounds. */
    protected void calcMinMax() {
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float[] left = {Float.MAX_VALUE, -Float.MAX_VALUE};
        float[] right = {Float.MAX_VALUE, -Float.MAX_VALUE};
        BarData bars = getBarData();
        float half = bars == null ? 0 : bars.getBarWidth() / 2f;
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            boolean isBar = bars != null && bars.getDataSets().contains(set);
            float[] range = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? right : left;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                minX = Math.min(minX, e.getX() - (isBar ? half : 0));
                maxX = Math.max(maxX, e.getX() + (isBar ? half : 0));
                float low = e.getY(), high = e.getY();
                if (e instanceof BarEntry && ((BarEntry) e).isStacked()) {
                    low = 0;
                    high = 0;
                    for (float v : ((BarEntry) e).getYVals()) {
                        if (v < 0) low += v; else high += v;
                    }
                }
                range[0] = Math.min(range[0], low);
                range[1] = Math.max(range[1], high);
            }
        }
        if (minX > maxX) {
            minX = 0;
            maxX = 1;
        }
        xMin = mXAxis.isAxisMinCustom() ? mXAxis.getAxisMinimum() : minX - mXAxis.getSpaceMin();
        xMax = mXAxis.isAxisMaxCustom() ? mXAxis.getAxisMaximum() : maxX + mXAxis.getSpaceMax();
        if (xMax <= xMin) xMax = xMin + 1;
        if (left[0] > left[1]) System.arraycopy(right, 0, left, 0, 2);
        if (right[0] > right[1]) System.arraycopy(left, 0, right, 0, 2);
        fitRange(mAxisLeft, left, leftRange);
        fitRange(mAxisRight, right, rightRange);
    }

    private static void fitRange(YAxis axis, float[] data, float[] out) {
        float min = data[0] > data[1] ? 0 : data[0];
        float max = data[0] > data[1] ? 1 : data[1];
        float space = max - min == 0 ? 1 : (max - min) * 0.1f;
        out[0] = axis.isAxisMinCustom() ? axis.getAxisMinimum() : min - space;
        out[1] = axis.isAxisMaxCustom() ? axis.getAxisMaximum() : max + space;
        if (out[1] <= out[0]) out[1] = out[0] + 1;
    }

    public float getXChartMin() { return xMin; }
    public float getXChartMax() { return xMax; }

    public float pixelX(float x) {
        return mViewPortHandler.contentLeft() + (x - xMin) / (xMax - xMin) * mViewPortHandler.getContentRect().width();
    }

    public float pixelY(float y, YAxis.AxisDependency dependency) {
        float[] r = dependency == YAxis.AxisDependency.RIGHT ? rightRange : leftRange;
        return mViewPortHandler.contentBottom() - (y - r[0]) / (r[1] - r[0]) * mViewPortHandler.getContentRect().height();
    }

    @Override
    protected void calculateOffsets() {
        super.calculateOffsets();
        calcMinMax();
        axisPaint.setTextSize(dp(mXAxis.getTextSize()));
        float labelHeight = axisPaint.getFontSpacing();
        float leftWidth = mAxisLeft.isEnabled() ? labelWidth(mAxisLeft, leftRange) : 0;
        float rightWidth = mAxisRight.isEnabled() ? labelWidth(mAxisRight, rightRange) : 0;
        android.graphics.RectF c = mViewPortHandler.getContentRect();
        float bottom = mViewPortHandler.getChartHeight() - c.bottom + (mXAxis.isEnabled() ? labelHeight : 0);
        mViewPortHandler.restrainViewPort(c.left + leftWidth, c.top, mViewPortHandler.getChartWidth() - c.right + rightWidth, bottom);
    }

    private float labelWidth(YAxis axis, float[] range) {
        axisPaint.setTextSize(dp(axis.getTextSize()));
        float w = 0;
        for (float v : ticks(axis, range[0], range[1])) w = Math.max(w, axisPaint.measureText(axis.getFormattedLabel(v)));
        return w + dp(4);
    }

    /** Evenly spaced tick values over the range, a multiple of the granularity when one is set. */
    protected static List<Float> ticks(AxisBase axis, float min, float max) {
        List<Float> result = new ArrayList<Float>();
        double interval = (max - min) / Math.max(1, axis.getLabelCount() - 1);
        if (axis.getGranularity() > 0) {
            interval = Math.max(axis.getGranularity(), Math.ceil(interval / axis.getGranularity()) * axis.getGranularity());
        }
        if (interval <= 0 || Double.isNaN(interval) || Double.isInfinite(interval)) return result;
        double first = Math.ceil(min / interval) * interval;
        for (double v = first; v <= max + interval * 1e-6 && result.size() < 100; v += interval) {
            result.add((float) v);
        }
        return result;
    }

    @Override
    protected void drawChart(Canvas canvas) {
        android.graphics.RectF c = mViewPortHandler.getContentRect();
        if (drawGridBackground) {
            axisPaint.setStyle(Paint.Style.FILL);
            axisPaint.setColor(0xfff0f0f0);
            canvas.drawRect(c, axisPaint);
        }
        drawYAxis(canvas, mAxisLeft, leftRange, c.left);
        drawYAxis(canvas, mAxisRight, rightRange, c.right);
        if (!mXAxis.isEnabled()) return;
        List<Float> xTicks = ticks(mXAxis, xMin, xMax);
        float shift = mXAxis.isCenterAxisLabelsEnabled() && xTicks.size() > 1 ? (xTicks.get(1) - xTicks.get(0)) / 2f : 0;
        axisPaint.setStyle(Paint.Style.FILL);
        axisPaint.setTextSize(dp(mXAxis.getTextSize()));
        axisPaint.setTypeface(mXAxis.getTypeface());
        axisPaint.setTextAlign(Paint.Align.CENTER);
        for (float v : xTicks) {
            float x = pixelX(v + shift);
            if (x < c.left - 1 || x > c.right + 1) continue;
            if (mXAxis.isDrawGridLinesEnabled()) line(canvas, x, c.top, x, c.bottom, mXAxis.getGridColor(), mXAxis.getGridLineWidth(), false);
            axisPaint.setColor(mXAxis.getTextColor());
            canvas.drawText(mXAxis.getFormattedLabel(v + shift), x, c.bottom + axisPaint.getFontSpacing(), axisPaint);
        }
        axisPaint.setTextAlign(Paint.Align.LEFT);
        line(canvas, c.left, c.bottom, c.right, c.bottom, mXAxis.getAxisLineColor(), mXAxis.getAxisLineWidth(), false);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] range, float x) {
        if (!axis.isEnabled()) return;
        android.graphics.RectF c = mViewPortHandler.getContentRect();
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        axisPaint.setStyle(Paint.Style.FILL);
        axisPaint.setTextSize(dp(axis.getTextSize()));
        axisPaint.setTypeface(axis.getTypeface());
        axisPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        for (float v : ticks(axis, range[0], range[1])) {
            float y = pixelY(v, axis.getAxisDependency());
            if (axis.isDrawGridLinesEnabled()) line(canvas, c.left, y, c.right, y, axis.getGridColor(), axis.getGridLineWidth(), axis.isGridDashedLineEnabled());
            axisPaint.setColor(axis.getTextColor());
            canvas.drawText(axis.getFormattedLabel(v), left ? x - dp(2) : x + dp(2), y, axisPaint);
        }
        axisPaint.setTextAlign(Paint.Align.LEFT);
        if (axis.isDrawZeroLineEnabled() && range[0] < 0 && range[1] > 0) {
            float y = pixelY(0, axis.getAxisDependency());
            line(canvas, c.left, y, c.right, y, axis.getAxisLineColor(), 1, false);
        }
        for (LimitLine l : axis.getLimitLines()) {
            float y = pixelY(l.getLimit(), axis.getAxisDependency());
            line(canvas, c.left, y, c.right, y, l.getLineColor(), l.getLineWidth(), false);
            axisPaint.setColor(l.getTextColor());
            axisPaint.setTextSize(dp(l.getTextSize()));
            axisPaint.setTypeface(l.getTypeface());
            canvas.drawText(l.getLabel() == null ? "" : l.getLabel(), c.left + dp(2), y - dp(2), axisPaint);
        }
        line(canvas, x, c.top, x, c.bottom, axis.getAxisLineColor(), axis.getAxisLineWidth(), false);
    }

    private void line(Canvas canvas, float x1, float y1, float x2, float y2, int color, float width, boolean dashed) {
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setColor(color);
        axisPaint.setStrokeWidth(dp(width));
        axisPaint.setPathEffect(dashed ? new DashPathEffect(new float[] {dp(3), dp(3)}, 0) : null);
        canvas.drawLine(x1, y1, x2, y2, axisPaint);
        axisPaint.setPathEffect(null);
        axisPaint.setStyle(Paint.Style.FILL);
    }

    /** Points of lines and bubbles; tops of bars (of each stack segment for stacked bars). */
    @Override
    protected List<Highlight> getValuePositions() {
        List<Highlight> out = new ArrayList<Highlight>();
        List<? extends IDataSet<? extends Entry>> sets = mData.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            IDataSet<? extends Entry> set = sets.get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = pixelX(e.getX());
                if (e instanceof BarEntry && ((BarEntry) e).isStacked()) {
                    float top = 0;
                    float[] vals = ((BarEntry) e).getYVals();
                    for (int k = 0; k < vals.length; k++) {
                        top += vals[k];
                        out.add(new Highlight(e.getX(), top, s, i, k, e, px, pixelY(top, set.getAxisDependency())));
                    }
                } else {
                    out.add(new Highlight(e.getX(), e.getY(), s, i, -1, e, px, pixelY(e.getY(), set.getAxisDependency())));
                }
            }
        }
        return out;
    }
}
