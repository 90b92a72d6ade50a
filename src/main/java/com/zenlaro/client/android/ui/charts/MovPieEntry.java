package com.zenlaro.client.android.ui.charts;

import com.github.mikephil.charting.data.PieEntry;

/**
 * A pie chart entry that additionally carries a string tag.
 */
public class MovPieEntry extends PieEntry {

    /**
     * Held only here, not passed to PieEntry; null until setTag is called.
     */
    private String tag;
    /**
     * An Entry represents one single entry in the chart.
     *
     * @param value Float value of the entry
     */
    public MovPieEntry(float value, String label, Object data) {
        // Label and data are passed on to PieEntry unchanged.
        super(value, label, data);
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
