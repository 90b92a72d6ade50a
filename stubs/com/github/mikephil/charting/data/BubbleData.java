/* Stand-in for MPAndroidChart (not served): only the members this app calls, written from its callers. */
package com.github.mikephil.charting.data;

public class BubbleData extends ChartData<BubbleDataSet> {
    private float highlightCircleWidth = 2.5f;

    public void setHighlightCircleWidth(float width) { highlightCircleWidth = width; }
    public float getHighlightCircleWidth() { return highlightCircleWidth; }
}
