/* Stand-in for MPAndroidChart (not served): only the members this app calls, written from its callers. */
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {
    private float high;
    private float low;

    public CandleEntry(float x, float high, float low, Object data) {
        super(x, (high + low) / 2f, data);
        this.high = high;
        this.low = low;
    }

    public float getHigh() { return high; }
    public float getLow() { return low; }
}
