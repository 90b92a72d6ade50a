package app.model4;

import app.model2.Border;
import app.model2.Color2;

/**
 * Per-column cell values of a row item: colour, span, mode, alignment, offset, text, width,
 * borders and icon.
 */
public interface CellSource {
    Color2 getCellColor(int columnIndex);

    byte getCellSpan(int columnIndex);

    byte getCellMode(int columnIndex);

    byte getCellAlignment(int columnIndex);

    int getCellOffset(int columnIndex);

    String getCellText(int columnIndex);

    int getCellWidth(int columnIndex);

    Border getCellStartBorder(int columnIndex);

    Border getCellEndBorder(int columnIndex);

    Object getCellIcon(int columnIndex);
}
