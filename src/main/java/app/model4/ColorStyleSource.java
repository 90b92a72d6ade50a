package app.model4;

import app.model2.Color2;

/**
 * A cell's subtitle per index: text, alignment, visibility and text style; SingleImageCellModel
 * repeats it alongside CellModel.
 */
public interface ColorStyleSource {
    String getSubtitle(int index);
    byte getSubtitleAlignment(int index);
    boolean isSubtitleVisible(int index);
    Color2 getSubtitleStyle(int index);
}
