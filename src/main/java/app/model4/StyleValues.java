package app.model4;

import app.model2.Color2;

/**
 * Readiness, background, anchor and name per index, inherited by CellModel.
 */
public interface StyleValues {
    boolean isReady(int index);

    Color2 getBackground(int index);

    byte getAnchor(int index);

    String getName(int index);
}
