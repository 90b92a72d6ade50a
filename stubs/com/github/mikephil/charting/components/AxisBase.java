/* Stand-in for MPAndroidChart (not served): only the members this app calls, written from its callers. */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

/** Range, labels, grid and limit lines of one axis. */
public abstract class AxisBase extends ComponentBase {
    private float axisLineWidth = 1f;
    private int axisLineColor = Color.GRAY;
    private boolean drawGridLines = true;
    private float gridLineWidth = 1f;
    private int gridColor = Color.GRAY;
    private boolean gridDashed;
    private float spaceMin;
    private float spaceMax;
    private float granularity;
    private boolean customMin;
    private boolean customMax;
    private float axisMinimum;
    private float axisMaximum;
    private int labelCount = 6;
    private boolean centerAxisLabels;
    private boolean limitLinesBehindData;
    private IAxisValueFormatter valueFormatter;
    private final List<LimitLine> limitLines = new ArrayList<LimitLine>();

    public void setAxisLineWidth(float width) { axisLineWidth = width; }
    public float getAxisLineWidth() { return axisLineWidth; }
    public void setAxisLineColor(int color) { axisLineColor = color; }
    public int getAxisLineColor() { return axisLineColor; }
    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
    public boolean isDrawGridLinesEnabled() { return drawGridLines; }
    public void setGridLineWidth(float width) { gridLineWidth = width; }
    public float getGridLineWidth() { return gridLineWidth; }
    public void setGridColor(int color) { gridColor = color; }
    public int getGridColor() { return gridColor; }
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) { gridDashed = true; }
    public boolean isGridDashedLineEnabled() { return gridDashed; }
    public float getSpaceMin() { return spaceMin; }
    public void setSpaceMin(float space) { spaceMin = space; }
    public float getSpaceMax() { return spaceMax; }
    public void setSpaceMax(float space) { spaceMax = space; }
    public void setGranularity(float granularity) { this.granularity = granularity; }
    public float getGranularity() { return granularity; }

    public void setAxisMinimum(float min) {
        customMin = true;
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        customMax = true;
        axisMaximum = max;
    }

    public boolean isAxisMinCustom() { return customMin; }
    public boolean isAxisMaxCustom() { return customMax; }
    public float getAxisMinimum() { return axisMinimum; }
    public float getAxisMaximum() { return axisMaximum; }
    public void setLabelCount(int count) { labelCount = Math.max(2, Math.min(25, count)); }
    public int getLabelCount() { return labelCount; }
    public void setCenterAxisLabels(boolean center) { centerAxisLabels = center; }
    public boolean isCenterAxisLabelsEnabled() { return centerAxisLabels; }
    public void setDrawLimitLinesBehindData(boolean behind) { limitLinesBehindData = behind; }
    public boolean isDrawLimitLinesBehindDataEnabled() { return limitLinesBehindData; }
    public void setValueFormatter(IAxisValueFormatter formatter) { valueFormatter = formatter; }
    public IAxisValueFormatter getValueFormatter() { return valueFormatter; }
    public void addLimitLine(LimitLine line) { limitLines.add(line); }
    public void removeAllLimitLines() { limitLines.clear(); }
    public List<LimitLine> getLimitLines() { return limitLines; }

    /** The label of a tick: the formatter's text, or the value itself. */
    public String getFormattedLabel(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : String.valueOf(value);
    }
}
