package app.model4;

import app.model2.Color2;

public interface DetailDataSource {
    byte getAlignment(int index);
    Color2 getFontStyle(int index);
    String getText(int index);
}
