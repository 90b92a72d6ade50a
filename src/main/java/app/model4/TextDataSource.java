package app.model4;

public interface TextDataSource {
    byte getAlignment(int index);
    int getBackgroundColor(int index);
    Object getCornerStyle(int index);
    Object getFontStyle(int index);
    String getText(int index);
    boolean isBackgroundEnabled(int index);
}
