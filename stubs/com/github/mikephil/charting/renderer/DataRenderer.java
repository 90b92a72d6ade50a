/* Stand-in for MPAndroidChart (not served): only the members this app calls, written from its callers. */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Draws one kind of data, and the value text of each entry through drawValue. */
public abstract class DataRenderer {
    protected ChartAnimator mAnimator;
    protected ViewPortHandler mViewPortHandler;
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DataRenderer(ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }

    public abstract void drawData(Canvas c);

    public abstract void drawValues(Canvas c);

    /** Sets the value paint from a data set before its values are drawn. */
    protected void applyValueTextStyle(IDataSet<? extends Entry> set) {
        mValuePaint.setTextSize(Chart.dp(set.getValueTextSize()));
        mValuePaint.setTypeface(set.getValueTypeface());
    }

    /** Formats the value and draws its text centred at (x, y) in the given colour. */
    public void drawValue(Canvas c, IValueFormatter formatter, float value, Entry entry, int dataSetIndex, float x, float y, int color) {
        String text = formatter != null ? formatter.getFormattedValue(value, entry, dataSetIndex, mViewPortHandler) : String.valueOf(value);
        mValuePaint.setColor(color);
        c.drawText(text, x, y, mValuePaint);
    }
}
