/* Stand-in for MPAndroidChart (not served): only the members this app calls, written from its callers. */
package com.github.mikephil.charting.highlight;

import com.github.mikephil.charting.data.Entry;

/** A selected value: its set, entry index, stack position and where it was drawn. */
public class Highlight {
    private final float x;
    private final float y;
    private final int dataSetIndex;
    private final int entryIndex;
    private final int stackIndex;
    private final Entry entry;
    private final float drawX;
    private final float drawY;

    public Highlight(float x, float y, int dataSetIndex, int entryIndex, int stackIndex, Entry entry, float drawX, float drawY) {
        this.x = x;
        this.y = y;
        this.dataSetIndex = dataSetIndex;
        this.entryIndex = entryIndex;
        this.stackIndex = stackIndex;
        this.entry = entry;
        this.drawX = drawX;
        this.drawY = drawY;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public int getDataSetIndex() { return dataSetIndex; }
    public int getEntryIndex() { return entryIndex; }
    public int getStackIndex() { return stackIndex; }
    public Entry getEntry() { return entry; }
    public float getDrawX() { return drawX; }
    public float getDrawY() { return drawY; }

    public boolean equalTo(Highlight h) {
        return h != null && h.dataSetIndex == dataSetIndex && h.entryIndex == entryIndex && h.stackIndex == stackIndex;
    }
}
