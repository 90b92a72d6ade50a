/* Stand-in for MPAndroidChart (not served): only the members this app calls, written from its callers. */
package com.github.mikephil.charting.charts;

import android.content.Context;

import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.renderer.BubbleChartRenderer;

public class BubbleChart extends BarLineChartBase<BubbleData> {
    public BubbleChart(Context context) {
        super(context);
        mRenderer = new BubbleChartRenderer(this, mAnimator, mViewPortHandler);
    }
}
