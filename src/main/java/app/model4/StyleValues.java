package app.model4;

import app.model2.Color2;

/**
 * A cell's title per index: visibility, text style, alignment and text, inherited by CellModel.
 */
public interface StyleValues {
    boolean isTitleVisible(int index);

    Color2 getTitleStyle(int index);

    byte getTitleAlignment(int index);

    String getTitle(int index);
}
