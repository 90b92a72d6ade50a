package app.model4;

import app.model2.Color2;

/**
 * A check box row with text, icon and description.
 */
public interface CheckBoxDataSource {
    boolean isEnabled(int index);

    String getText(int index);

    boolean isChecked(int index);

    Object getIcon(int index);

    String getDescription(int index);

    byte getDescriptionAlign(int index);

    Color2 getDescriptionStyle(int index);

    Color2 getFontStyle(int index);

    byte getAlignment(int index);

    boolean isBackgroundEnabled(int index);

    int getBackgroundColor(int index);
}
