/* Stand-in for MPAndroidChart (not served): only the members this app calls, written from its callers. */
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** A labelled series of entries with its colours and value-text settings. */
public class DataSet<T extends Entry> implements IDataSet<T> {
    protected List<T> mValues;
    private String label;
    private List<Integer> colors = new ArrayList<Integer>();
    private List<Integer> valueColors = new ArrayList<Integer>();
    private boolean drawValues = true;
    private boolean drawIcons = true;
    private float valueTextSize = 17f;
    private Typeface valueTypeface;
    private IValueFormatter valueFormatter;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public DataSet(List<T> values, String label) {
        this.mValues = values == null ? new ArrayList<T>() : values;
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
        valueColors.add(Color.BLACK);
    }

    public int getEntryCount() { return mValues.size(); }
    public T getEntryForIndex(int index) { return mValues.get(index); }
    public List<T> getValues() { return mValues; }

    /** Inserts the entry after every entry with an x not greater than its own. */
    public void addEntryOrdered(T e) {
        int i = mValues.size();
        while (i > 0 && mValues.get(i - 1).getX() > e.getX()) i--;
        mValues.add(i, e);
    }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }

    public int getColor() { return colors.get(0); }
    public int getColor(int index) { return colors.get(index % colors.size()); }
    public List<Integer> getColors() { return colors; }

    public void setColor(int color) {
        colors = new ArrayList<Integer>();
        colors.add(color);
    }

    public void setColors(int... values) {
        colors = new ArrayList<Integer>();
        for (int c : values) colors.add(c);
    }

    public void setColors(List<Integer> values) {
        colors = new ArrayList<Integer>(values);
    }

    public boolean isDrawValuesEnabled() { return drawValues; }
    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public void setDrawIcons(boolean enabled) { drawIcons = enabled; }
    public boolean isDrawIconsEnabled() { return drawIcons; }

    public int getValueTextColor(int index) { return valueColors.get(index % valueColors.size()); }

    public void setValueTextColor(int color) {
        valueColors = new ArrayList<Integer>();
        valueColors.add(color);
    }

    public void setValueTextColors(List<Integer> colors) {
        valueColors = new ArrayList<Integer>(colors);
    }

    public float getValueTextSize() { return valueTextSize; }
    public void setValueTextSize(float size) { valueTextSize = size; }
    public Typeface getValueTypeface() { return valueTypeface; }
    public void setValueTypeface(Typeface typeface) { valueTypeface = typeface; }
    public IValueFormatter getValueFormatter() { return valueFormatter; }
    public void setValueFormatter(IValueFormatter formatter) { valueFormatter = formatter; }
    public YAxis.AxisDependency getAxisDependency() { return axisDependency; }
    public void setAxisDependency(YAxis.AxisDependency dependency) { axisDependency = dependency; }
}
