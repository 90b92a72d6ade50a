package app.model4;

import app.model2.Color2;

/**
 * Keyed by slot; the three cell models that combine it also expose SlotSource.
 */
public interface CellAttributes {
    String getTitle(int slot);
    byte getMode(int slot);
    float getWeightFactor(int slot);
    boolean isEnabled(int slot);
    boolean isLocked(int slot);
    String getHelp(int slot);
    Color2 getFill(int slot);
}
