/* Stand-in for MPAndroidChart (not served): only the members this app calls, written from its callers. */
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Typeface;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.List;

public interface IDataSet<T extends Entry> {
    int getEntryCount();
    T getEntryForIndex(int index);
    String getLabel();
    void setLabel(String label);
    int getColor(int index);
    List<Integer> getColors();
    boolean isDrawValuesEnabled();
    void setDrawValues(boolean enabled);
    int getValueTextColor(int index);
    void setValueTextColor(int color);
    void setValueTextColors(List<Integer> colors);
    float getValueTextSize();
    void setValueTextSize(float size);
    Typeface getValueTypeface();
    void setValueTypeface(Typeface typeface);
    IValueFormatter getValueFormatter();
    void setValueFormatter(IValueFormatter formatter);
    YAxis.AxisDependency getAxisDependency();
    void setAxisDependency(YAxis.AxisDependency dependency);
}
