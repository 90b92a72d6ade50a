package app.model4;

import app.model2.Color2;

/**
 * Meter model.
 */
public interface MeterCellModel extends CellModel, SlotSource  {
    /**
     * Meter limit, colour and unit per index, in addition to the inherited cell data.
     */
    int getMax(int index);
    Color2 getMeterColor(int index);
    String getUnit(int index);
}
