/* Stand-in for MPAndroidChart (not served): only the members this app calls, written from its callers. */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.data.BubbleDataSet;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** A circle per entry, its radius scaled from the entry's size against the largest size. */
public class BubbleChartRenderer extends DataRenderer {
    protected BarLineChartBase<?> mChart;

    public BubbleChartRenderer(BarLineChartBase<?> chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    private float radius(BubbleData data, BubbleDataSet set, BubbleEntry e) {
        float max = 0;
        for (BubbleDataSet s : data.getDataSets()) {
            if (set.isNormalizeSizeEnabled() && s != set) continue;
            for (int i = 0; i < s.getEntryCount(); i++) max = Math.max(max, Math.abs(s.getEntryForIndex(i).getSize()));
        }
        float maxRadius = Math.min(mViewPortHandler.getContentRect().width(), mViewPortHandler.getContentRect().height()) / 8f;
        return max == 0 ? 0 : Math.abs(e.getSize()) / max * maxRadius;
    }

    @Override
    public void drawData(Canvas c) {
        BubbleData data = mChart.getBubbleData();
        if (data == null) return;
        for (BubbleDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BubbleEntry e = set.getEntryForIndex(i);
                mRenderPaint.setColor(set.getColor(i));
                c.drawCircle(mChart.pixelX(e.getX()), mChart.pixelY(e.getY(), set.getAxisDependency()), radius(data, set, e), mRenderPaint);
            }
        }
    }

    @Override
    public void drawValues(Canvas c) {
        BubbleData data = mChart.getBubbleData();
        if (data == null) return;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BubbleDataSet set = data.getDataSetByIndex(s);
            if (!set.isDrawValuesEnabled()) continue;
            applyValueTextStyle(set);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BubbleEntry e = set.getEntryForIndex(i);
                drawValue(c, set.getValueFormatter(), e.getSize(), e, s, mChart.pixelX(e.getX()),
                        mChart.pixelY(e.getY(), set.getAxisDependency()) + mValuePaint.getTextSize() / 2f, set.getValueTextColor(i));
            }
        }
    }
}
