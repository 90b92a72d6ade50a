/* Stand-in for MPAndroidChart (not served): only the members this app calls, written from its callers. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.IHighlighter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every chart view: holds the data, legend, x axis, marker and renderer, draws the data
 * through the renderer and highlights the value nearest to a tap.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    protected T mData;
    protected final XAxis mXAxis = new XAxis();
    protected final Legend mLegend = new Legend();
    protected final Description mDescription = new Description();
    protected final ChartAnimator mAnimator = new ChartAnimator();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mLegendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected DataRenderer mRenderer;
    protected MarkerView mMarker;
    protected Highlight[] mIndicesToHighlight;
    protected boolean mTouchEnabled = true;
    protected boolean mHighlightPerTap = true;
    private float extraLeft;
    private float extraTop;
    private float extraRight;
    private float extraBottom;

    public Chart(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public static float dp(float value) {
        return value * Resources.getSystem().getDisplayMetrics().density;
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        List<String> labels = new ArrayList<String>();
        List<Integer> colors = new ArrayList<Integer>();
        if (data != null) collectLegendEntries(labels, colors);
        mLegend.setEntries(labels, colors);
        invalidate();
    }

    /** One legend entry per data set: its label and first colour. */
    protected void collectLegendEntries(List<String> labels, List<Integer> colors) {
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            labels.add(set.getLabel());
            colors.add(set.getColor(0));
        }
    }

    public T getData() { return mData; }
    public Legend getLegend() { return mLegend; }
    public XAxis getXAxis() { return mXAxis; }
    public Description getDescription() { return mDescription; }
    public void setMarker(MarkerView marker) { mMarker = marker; }
    public MarkerView getMarker() { return mMarker; }
    public void setRenderer(DataRenderer renderer) { mRenderer = renderer; }
    public DataRenderer getRenderer() { return mRenderer; }
    public ChartAnimator getAnimator() { return mAnimator; }
    public ViewPortHandler getViewPortHandler() { return mViewPortHandler; }
    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }
    public void setHighlightPerTapEnabled(boolean enabled) { mHighlightPerTap = enabled; }
    public float getExtraLeftOffset() { return extraLeft; }
    public void setExtraLeftOffset(float offset) { extraLeft = dp(offset); }
    public float getExtraTopOffset() { return extraTop; }
    public void setExtraTopOffset(float offset) { extraTop = dp(offset); }
    public float getExtraRightOffset() { return extraRight; }
    public void setExtraRightOffset(float offset) { extraRight = dp(offset); }
    public float getExtraBottomOffset() { return extraBottom; }
    public void setExtraBottomOffset(float offset) { extraBottom = dp(offset); }

    public Highlight[] getHighlighted() { return mIndicesToHighlight; }

    public void highlightValue(Highlight highlight) {
        mIndicesToHighlight = highlight == null ? null : new Highlight[] {highlight};
        invalidate();
    }

    public void highlightValues(Highlight[] highlights) {
        mIndicesToHighlight = highlights == null || highlights.length == 0 ? null : highlights;
        invalidate();
    }

    /** Every value with the point where it is drawn, for the current size. */
    protected abstract List<Highlight> getValuePositions();

    /** The value drawn nearest to the point, or null without data. */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null) return null;
        calculateOffsets();
        Highlight best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Highlight h : getValuePositions()) {
            double d = Math.hypot(h.getDrawX() - x, h.getDrawY() - y);
            if (d < bestDistance) {
                bestDistance = d;
                best = h;
            }
        }
        return best;
    }

    public IHighlighter getHighlighter() {
        return new IHighlighter() {
            @Override
            public Highlight getHighlight(float x, float y) {
                return getHighlightByTouchPoint(x, y);
            }
        };
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) return false;
        if (event.getAction() == MotionEvent.ACTION_UP && mHighlightPerTap) {
            Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
            boolean same = h != null && mIndicesToHighlight != null && h.equalTo(mIndicesToHighlight[0]);
            highlightValue(same ? null : h);
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewPortHandler.setChartDimens(w, h);
    }

    /** Sets the content rectangle inside the view, leaving room for axes and legend. */
    protected void calculateOffsets() {
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        mLegend.calculateDimensions(mLegendPaint);
        float bottom = extraBottom;
        float right = extraRight;
        if (mLegend.isEnabled()) {
            if (mLegend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART) {
                right += mLegend.mNeededWidth + mLegend.getXOffset();
            } else {
                bottom += mLegend.mNeededHeight;
            }
        }
        mViewPortHandler.restrainViewPort(extraLeft + dp(5), extraTop + dp(5), right + dp(5), bottom + dp(5));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setTextSize(dp(12));
            canvas.drawText("No chart data available.", dp(5), getHeight() / 2f, p);
            return;
        }
        calculateOffsets();
        drawChart(canvas);
        if (mRenderer != null) {
            mRenderer.drawData(canvas);
            mRenderer.drawValues(canvas);
        }
        drawLegend(canvas);
        drawMarker(canvas);
    }

    /** Draws what lies under the data (axes, grid). */
    protected void drawChart(Canvas canvas) {
    }

    protected void drawLegend(Canvas canvas) {
        if (!mLegend.isEnabled()) return;
        List<String> labels = mLegend.getLabels();
        List<Integer> colors = mLegend.getColors();
        Paint p = mLegendPaint;
        p.setTextSize(dp(mLegend.getTextSize()));
        float line = p.getFontSpacing();
        boolean right = mLegend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART;
        float x = right ? mViewPortHandler.getChartWidth() - mLegend.mNeededWidth : dp(5);
        float y = right ? mViewPortHandler.contentTop() : getHeight() - mLegend.mNeededHeight + mLegend.getYOffset();
        for (int i = 0; i < labels.size(); i++) {
            p.setColor(colors.get(i));
            canvas.drawRect(x, y, x + line * 0.8f, y + line * 0.8f, p);
            p.setColor(mLegend.getTextColor());
            String label = labels.get(i) == null ? "" : labels.get(i);
            canvas.drawText(label, x + line, y + line * 0.8f, p);
            if (right) {
                y += line;
            } else {
                x += line * 1.5f + p.measureText(label);
            }
        }
    }

    protected void drawMarker(Canvas canvas) {
        if (mMarker == null || mIndicesToHighlight == null) return;
        for (Highlight h : mIndicesToHighlight) {
            for (Highlight pos : getValuePositions()) {
                if (pos.equalTo(h)) {
                    mMarker.refreshContent(pos.getEntry(), h);
                    mMarker.draw(canvas, pos.getDrawX(), pos.getDrawY());
                    break;
                }
            }
        }
    }
}
