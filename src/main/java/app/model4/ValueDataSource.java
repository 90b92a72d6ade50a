package app.model4;

import app.model2.Color2;

public interface ValueDataSource {
    byte getDate(int index);
    String getDateText(int index);
    boolean getErrorCallback(int index);
    String getFormat(int index);
    boolean getFormatter(int index);
    String getHint(int index);
    byte getImageProvider(int index);
    Color2 getLabel(int index);
    boolean getResourceProvider(int index);
    Color2 getStyle(int index);
    int getStyleId(int index);
    String getTitle(int index);
    boolean isEnabled(int index);
}
