/* Stand-in for MPAndroidChart (not served): only the members this app calls, written from its callers. */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** A horizontal line at a y value, with a label. */
public class LimitLine extends ComponentBase {
    private final float limit;
    private int lineColor = Color.RED;
    private float lineWidth = 2f;
    private String label = "";

    public LimitLine(float limit) {
        this.limit = limit;
    }

    public float getLimit() { return limit; }
    public int getLineColor() { return lineColor; }
    public void setLineColor(int color) { lineColor = color; }
    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float width) { lineWidth = width; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
}
