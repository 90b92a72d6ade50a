/* Stand-in for MPAndroidChart (not served): only the members this app calls, written from its callers. */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Lines through the points (straight or cubic), optional fill, and a circle at each point. */
public class LineChartRenderer extends DataRenderer {
    protected BarLineChartBase<?> mChart;

    public LineChartRenderer(BarLineChartBase<?> chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    @Override
    public void drawData(Canvas c) {
        LineData data = mChart.getLineData();
        if (data == null) return;
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() == 0) continue;
            LineDataSet line = set instanceof LineDataSet ? (LineDataSet) set : null;
            boolean cubic = line != null && line.getMode() == LineDataSet.Mode.CUBIC_BEZIER;
            Path path = new Path();
            float px = 0, py = 0;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = mChart.pixelX(e.getX());
                float y = mChart.pixelY(e.getY() * mAnimator.getPhaseY(), set.getAxisDependency());
                if (i == 0) {
                    path.moveTo(x, y);
                } else if (cubic) {
                    float mx = (px + x) / 2f;
                    path.cubicTo(mx, py, mx, y, x, y);
                } else {
                    path.lineTo(x, y);
                }
                px = x;
                py = y;
            }
            if (line != null && line.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                float bottom = mViewPortHandler.contentBottom();
                fill.lineTo(px, bottom);
                fill.lineTo(mChart.pixelX(set.getEntryForIndex(0).getX()), bottom);
                fill.close();
                mRenderPaint.setStyle(Paint.Style.FILL);
                mRenderPaint.setColor(line.getFillColor());
                mRenderPaint.setAlpha(line.getFillAlpha());
                c.drawPath(fill, mRenderPaint);
            }
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setStrokeWidth(Chart.dp(set.getLineWidth()));
            mRenderPaint.setColor(set.getColor(0));
            c.drawPath(path, mRenderPaint);
            mRenderPaint.setStyle(Paint.Style.FILL);
            if (line == null) continue;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = mChart.pixelX(e.getX());
                float y = mChart.pixelY(e.getY(), set.getAxisDependency());
                mRenderPaint.setColor(line.getCircleColor());
                c.drawCircle(x, y, Chart.dp(line.getCircleRadius()), mRenderPaint);
                mRenderPaint.setColor(line.getCircleHoleColor());
                c.drawCircle(x, y, Chart.dp(line.getCircleRadius()) / 2f, mRenderPaint);
            }
        }
    }

    @Override
    public void drawValues(Canvas c) {
        LineData data = mChart.getLineData();
        if (data == null) return;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            if (!set.isDrawValuesEnabled()) continue;
            applyValueTextStyle(set);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = mChart.pixelX(e.getX());
                float y = mChart.pixelY(e.getY(), set.getAxisDependency()) - Chart.dp(6);
                drawValue(c, set.getValueFormatter(), e.getY(), e, s, x, y, set.getValueTextColor(i));
            }
        }
    }
}
