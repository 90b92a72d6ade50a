package app.model4;

import app.model2.Color2;

/**
 * The value a gauge or detail cell shows (text, unit, number, text style, alignment) and two
 * flags, per slot; the three cell models that combine it also expose SlotSource.
 */
public interface CellAttributes {
    String getAnswerText(int slot);
    byte getAlignment(int slot);
    float parseFloatValue(int slot);
    boolean isEnabled(int slot);
    boolean isLocked(int slot);
    String getDisplayText(int slot);
    Color2 getFormat(int slot);
}
