/* Stand-in for MPAndroidChart (not served): only the members this app calls, written from its callers. */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Bars from zero to each value, stacked bars one segment per stack position. */
public class BarChartRenderer extends DataRenderer {
    protected BarLineChartBase<?> mChart;

    public BarChartRenderer(BarLineChartBase<?> chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    @Override
    public void drawData(Canvas c) {
        BarData data = mChart.getBarData();
        if (data == null) return;
        float half = data.getBarWidth() / 2f;
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = mChart.pixelX(e.getX() - half);
                float right = mChart.pixelX(e.getX() + half);
                float[] vals = e.isStacked() ? e.getYVals() : new float[] {e.getY()};
                float base = 0;
                for (int k = 0; k < vals.length; k++) {
                    mRenderPaint.setColor(set.getColor(e.isStacked() ? k : i));
                    float y0 = mChart.pixelY(base, set.getAxisDependency());
                    float y1 = mChart.pixelY(base + vals[k] * mAnimator.getPhaseY(), set.getAxisDependency());
                    c.drawRect(left, Math.min(y0, y1), right, Math.max(y0, y1), mRenderPaint);
                    if (e.isStacked()) base += vals[k];
                }
            }
        }
    }

    @Override
    public void drawValues(Canvas c) {
        BarData data = mChart.getBarData();
        if (data == null) return;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            if (!set.isDrawValuesEnabled()) continue;
            applyValueTextStyle(set);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float x = mChart.pixelX(e.getX());
                float y = mChart.pixelY(e.getY(), set.getAxisDependency());
                y += e.getY() >= 0 ? -mValuePaint.descent() : mValuePaint.getTextSize();
                drawValue(c, set.getValueFormatter(), e.getY(), e, s, x, y, set.getValueTextColor(i));
            }
        }
    }
}
