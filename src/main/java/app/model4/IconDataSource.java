package app.model4;

public interface IconDataSource {
    byte getAlignment(int index);
    int getBackgroundColor(int index);
    Object getFontStyle(int index);
    Object getIcon(int index);
    String getText(int index);
    boolean isBackgroundEnabled(int index);
    boolean isEnabled(int index);
}
