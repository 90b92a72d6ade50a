/* Stand-in for MPAndroidChart (not served): only the members this app calls, written from its callers. */
package com.github.mikephil.charting.components;

import android.graphics.Paint;

import com.github.mikephil.charting.utils.FSize;

import java.util.ArrayList;
import java.util.List;

/** Colour swatches with the data set labels, below or right of the chart. */
public class Legend extends ComponentBase {
    public enum LegendForm { NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE }

    public enum LegendPosition { RIGHT_OF_CHART, BELOW_CHART_LEFT }

    private LegendForm form = LegendForm.SQUARE;
    private LegendPosition position = LegendPosition.BELOW_CHART_LEFT;
    private boolean wordWrap;
    private List<String> labels = new ArrayList<String>();
    private List<Integer> colors = new ArrayList<Integer>();
    private FSize[] calculatedLabelSizes = new FSize[0];
    /** Height the legend takes, set by calculateDimensions. */
    public float mNeededHeight;
    /** Width the legend takes, set by calculateDimensions. */
    public float mNeededWidth;

    public void setForm(LegendForm form) { this.form = form; }
    public LegendForm getForm() { return form; }
    public void setWordWrapEnabled(boolean enabled) { wordWrap = enabled; }
    public boolean isWordWrapEnabled() { return wordWrap; }
    public void setPosition(LegendPosition position) { this.position = position; }
    public LegendPosition getPosition() { return position; }
    public FSize[] getCalculatedLabelSizes() { return calculatedLabelSizes; }
    public List<String> getLabels() { return labels; }
    public List<Integer> getColors() { return colors; }

    public void setEntries(List<String> labels, List<Integer> colors) {
        this.labels = labels;
        this.colors = colors;
    }

    /** Measures the labels; the legend is one row below the chart or one column right of it. */
    public void calculateDimensions(Paint paint) {
        paint.setTextSize(mTextSize);
        paint.setTypeface(mTypeface);
        float lineHeight = paint.getFontSpacing();
        calculatedLabelSizes = new FSize[labels.size()];
        float width = 0;
        float maxWidth = 0;
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i) == null ? "" : labels.get(i);
            calculatedLabelSizes[i] = new FSize(paint.measureText(label), lineHeight);
            width += lineHeight * 1.5f + calculatedLabelSizes[i].width;
            maxWidth = Math.max(maxWidth, lineHeight * 1.5f + calculatedLabelSizes[i].width);
        }
        if (!mEnabled || labels.isEmpty()) {
            mNeededHeight = 0;
            mNeededWidth = 0;
        } else if (position == LegendPosition.RIGHT_OF_CHART) {
            mNeededWidth = maxWidth;
            mNeededHeight = lineHeight * labels.size();
        } else {
            mNeededWidth = width;
            mNeededHeight = lineHeight + mYOffset;
        }
    }
}
