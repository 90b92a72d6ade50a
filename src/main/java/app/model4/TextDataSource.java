package app.model4;

import app.model2.Color2;

public interface TextDataSource {
    byte getAlignment(int index);
    int getBackgroundColor(int index);
    byte getCornerStyle(int index);
    Color2 getFontStyle(int index);
    String getText(int index);
    boolean isBackgroundEnabled(int index);
}
