package app.model4;

/**
 * Image cell model.
 */
public interface ImageCellModel extends CellModel, ObjectSource {
    // Image specialization with optional payload support.
}
