/*
 * Declares lookups keyed by slot or byte code: slot arrays, bounds, child list, offset, phase, and
 * focusable or expandable flags.
 */
package app.model4;

import java.util.ArrayList;

public interface BleScanCallback {
    int[] getSlots(byte code);
    byte getPhase(int slot);
    int[] getBounds(byte code);
    ArrayList getChildren(byte code);
    boolean isFocusable(int slot);
    boolean isExpandable(byte code);
    int getOffset(byte code);
}
