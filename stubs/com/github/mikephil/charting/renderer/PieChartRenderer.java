/* Stand-in for MPAndroidChart (not served): only the members this app calls, written from its callers. */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Slices of the first data set, an optional hole, and each slice's value at its middle. */
public class PieChartRenderer extends DataRenderer {
    protected PieChart mChart;

    public PieChartRenderer(PieChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    @Override
    public void drawData(Canvas c) {
        PieData data = mChart.getData();
        if (data == null || data.getDataSetCount() == 0) return;
        PieDataSet set = data.getDataSetByIndex(0);
        float sum = data.getYValueSum();
        float cx = mChart.getCenterX(), cy = mChart.getCenterY(), r = mChart.getRadius();
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        float angle = mChart.getRotationAngle();
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = sum == 0 ? 0 : 360f * set.getEntryForIndex(i).getY() / sum * mAnimator.getPhaseY();
            mRenderPaint.setColor(set.getColor(i));
            c.drawArc(oval, angle, sweep, true, mRenderPaint);
            angle += sweep;
        }
        if (mChart.isDrawHoleEnabled()) {
            mRenderPaint.setColor(mChart.getHoleColor());
            c.drawCircle(cx, cy, r / 2f, mRenderPaint);
        }
    }

    @Override
    public void drawValues(Canvas c) {
        PieData data = mChart.getData();
        if (data == null || data.getDataSetCount() == 0) return;
        PieDataSet set = data.getDataSetByIndex(0);
        if (!set.isDrawValuesEnabled()) return;
        applyValueTextStyle(set);
        float sum = data.getYValueSum();
        float angle = mChart.getRotationAngle();
        float r = mChart.getRadius() * (mChart.isDrawHoleEnabled() ? 0.75f : 0.6f);
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = sum == 0 ? 0 : 360f * e.getY() / sum;
            double mid = Math.toRadians(angle + sweep / 2f);
            float value = mChart.isUsePercentValuesEnabled() && sum != 0 ? e.getY() / sum * 100f : e.getY();
            drawValue(c, set.getValueFormatter(), value, e, 0, mChart.getCenterX() + (float) (r * Math.cos(mid)),
                    mChart.getCenterY() + (float) (r * Math.sin(mid)), set.getValueTextColor(i));
            angle += sweep;
        }
    }
}
