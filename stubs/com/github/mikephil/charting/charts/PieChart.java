/* Stand-in for MPAndroidChart (not served): only the members this app calls, written from its callers. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Typeface;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.renderer.PieChartRenderer;

import java.util.ArrayList;
import java.util.List;

/** Slices of a circle; each slice's angle is its share of the total. */
public class PieChart extends Chart<PieData> {
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private boolean usePercentValues;
    private Typeface entryLabelTypeface;
    private boolean drawHole = true;
    private boolean drawEntryLabels = true;
    private int holeColor = 0xffffffff;
    private int transparentCircleAlpha = 100;

    public PieChart(Context context) {
        super(context);
        mRenderer = new PieChartRenderer(this, mAnimator, mViewPortHandler);
    }

    public void setRotationAngle(float angle) { rotationAngle = angle; }
    public float getRotationAngle() { return rotationAngle; }
    public void setRotationEnabled(boolean enabled) { rotationEnabled = enabled; }
    public void setUsePercentValues(boolean enabled) { usePercentValues = enabled; }
    public boolean isUsePercentValuesEnabled() { return usePercentValues; }
    public void setEntryLabelTypeface(Typeface typeface) { entryLabelTypeface = typeface; }
    public void setDrawHoleEnabled(boolean enabled) { drawHole = enabled; }
    public boolean isDrawHoleEnabled() { return drawHole; }
    public void setDrawEntryLabels(boolean enabled) { drawEntryLabels = enabled; }
    public boolean isDrawEntryLabelsEnabled() { return drawEntryLabels; }
    public void setHoleColor(int color) { holeColor = color; }
    public int getHoleColor() { return holeColor; }
    public void setTransparentCircleAlpha(int alpha) { transparentCircleAlpha = alpha; }

    /** The legend of a pie names the slices. */
    @Override
    protected void collectLegendEntries(List<String> labels, List<Integer> colors) {
        for (PieDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                labels.add(set.getEntryForIndex(i).getLabel());
                colors.add(set.getColor(i));
            }
        }
    }

    public float getCenterX() { return mViewPortHandler.getContentRect().centerX(); }
    public float getCenterY() { return mViewPortHandler.getContentRect().centerY(); }

    public float getRadius() {
        return Math.min(mViewPortHandler.getContentRect().width(), mViewPortHandler.getContentRect().height()) / 2f;
    }

    /** Slice middles at two thirds of the radius; the first data set's slices only. */
    @Override
    protected List<Highlight> getValuePositions() {
        List<Highlight> out = new ArrayList<Highlight>();
        if (mData.getDataSetCount() == 0) return out;
        PieDataSet set = mData.getDataSetByIndex(0);
        float sum = mData.getYValueSum();
        float angle = rotationAngle;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            float sweep = sum == 0 ? 0 : 360f * e.getY() / sum;
            double mid = Math.toRadians(angle + sweep / 2f);
            float r = getRadius() * 2f / 3f;
            out.add(new Highlight(i, e.getY(), 0, i, -1, e, getCenterX() + (float) (r * Math.cos(mid)), getCenterY() + (float) (r * Math.sin(mid))));
            angle += sweep;
        }
        return out;
    }
}
