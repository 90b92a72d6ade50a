/*
 * Declares per-index lookups of the outer and inner Border.
 */
package app.model4;

import app.model2.Border;

public interface BleReadCallback {
    Border getOuterBorder(int index);

    Border getInnerBorder(int index);
}
