package app.model4;

import app.model2.Color2;

/**
 * A picture button: text, icon, button shape and state colours, text style, alignment and
 * pressed colour.
 */
public interface PictureDataSource {
    String getText(int index);

    Object getIcon(int index);

    byte getShape(int index);

    int[] getColors(int index);

    Color2 getFontStyle(int index);

    byte getAlignment(int index);

    int getPaddingSize(int index);

    boolean isEnabled(int index);
}
