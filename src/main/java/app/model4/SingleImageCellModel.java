package app.model4;

/**
 *
 * Combined single-image source.
 */
public interface SingleImageCellModel extends CellModel, Cancellable, ColorStyleSource, StyleValues {
}
