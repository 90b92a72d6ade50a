package app.model4;

import app.model2.Color2;

/**
 * Meter model.
 */
public interface MeterCellModel extends CellModel, SlotSource  {
    /**
     * Dial colour, text style and text per index, in addition to the inherited cell data.
     */
    int getDialColor(int index);
    Color2 getMeterColor(int index);
    String getDialText(int index);
}
