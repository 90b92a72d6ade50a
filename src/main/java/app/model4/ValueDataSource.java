package app.model4;

import app.model2.Color2;

public interface ValueDataSource {
    byte getDate(int index);
    String getDateText(int index);
    Object getErrorCallback(int index);
    String getFormat(int index);
    Object getFormatter(int index);
    String getHint(int index);
    Object getImageProvider(int index);
    Color2 getLabel(int index);
    Object getResourceProvider(int index);
    Object getStyle(int index);
    int getStyleId(int index);
    String getTitle(int index);
    boolean isEnabled(int index);
}
