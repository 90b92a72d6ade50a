package app.model4;

import app.model2.Color2;

/**
 * Format, group, selection and tint per index; SingleImageCellModel repeats it alongside
 * CellModel.
 */
public interface ColorStyleSource {
    String getFormat(int index);
    byte getGroup(int index);
    boolean isSelected(int index);
    Color2 getTint(int index);
}
