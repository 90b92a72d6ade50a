/*
 * Declares per-index Color2 accent, column count, float threshold and label value.
 */
package app.model4;

import app.model2.Color2;

public interface PropertySource {
    Color2 getAccent(int index);

    int getColumnCount(int index);

    float getThreshold(int index);

    String getLabelValue(int index);
}
