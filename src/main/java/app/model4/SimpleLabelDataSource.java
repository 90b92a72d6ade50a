package app.model4;

import app.model2.Color2;

/**
 * A plain label: text, style and alignment.
 */
public interface SimpleLabelDataSource {
    String getText(int index);

    Color2 getFontStyle(int index);

    byte getAlignment(int index);
}
