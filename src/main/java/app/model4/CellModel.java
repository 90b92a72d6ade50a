package app.model4;

/**
 * Aggregates seven capability interfaces; every cell model variant in this package extends it.
 */
public interface CellModel extends ColorStyleSource, StyleValues, TextModel, BleReadCallback, UpdateRequest, ReadOnlySource, TextSource {
    byte getBorderKind(int index);

    boolean isDirty(int index);

    boolean isLinked(int index);

    byte getMarkerCode(int index);

    int getLinkCount(int index);
}
