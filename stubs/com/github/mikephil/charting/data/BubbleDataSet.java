/* Stand-in for MPAndroidChart (not served): only the members this app calls, written from its callers. */
package com.github.mikephil.charting.data;

import java.util.List;

public class BubbleDataSet extends DataSet<BubbleEntry> {
    private boolean normalizeSize = true;

    public BubbleDataSet(List<BubbleEntry> values, String label) {
        super(values, label);
    }

    public void setNormalizeSizeEnabled(boolean normalize) { normalizeSize = normalize; }
    public boolean isNormalizeSizeEnabled() { return normalizeSize; }
}
