package app.model4;

/**
 * Aggregates seven capability interfaces; every cell model variant in this package extends it.
 */
public interface CellModel extends ColorStyleSource, StyleValues, TextModel, BleReadCallback, UpdateRequest, ReadOnlySource, TextSource {
    byte getBorderKind(int index);

    boolean isDirty(int index);

    boolean isLinked(int index);

    byte getMarkerCode(int index);

    int getTileColor(int index);

    /** Width of the cell in tile units (TileLayout: 0 a quarter … 4 three quarters, above that the whole width). */
    byte getColumnSpan(int index);

    /** Height of the cell in the same tile units. */
    byte getRowSpan(int index);
}
