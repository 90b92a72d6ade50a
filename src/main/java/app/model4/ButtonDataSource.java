package app.model4;

public interface ButtonDataSource {
    byte getAlignment(int index);
    Object getColors(int index);
    String getDescription(int index);
    Object getFontStyle(int index);
    Object getIcon(int index);
    String getSubtitle(int index);
    Object getSubtitleAlignment(int index);
    Object getSubtitleStyle(int index);
    String getTitle(int index);
    boolean isEnabled(int index);
    boolean isHighlighted(int index);
    boolean isSelected(int index);
}
