package app.model4;

import app.model2.Color2;

public interface IconDataSource {
    byte getAlignment(int index);
    int getBackgroundColor(int index);
    Color2 getFontStyle(int index);
    Object getIcon(int index);
    String getText(int index);
    boolean isBackgroundEnabled(int index);
    boolean isEnabled(int index);
}
