package app.model4;

public interface DetailDataSource {
    byte getAlignment(int index);
    Object getFontStyle(int index);
    String getText(int index);
}
