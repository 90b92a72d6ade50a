package app.model4;

import app.model2.Color2;

public interface ButtonDataSource {
    byte getAlignment(int index);
    int[] getColors(int index);
    String getDescription(int index);
    Color2 getFontStyle(int index);
    Object getIcon(int index);
    String getSubtitle(int index);
    byte getSubtitleAlignment(int index);
    Color2 getSubtitleStyle(int index);
    String getTitle(int index);
    boolean isEnabled(int index);
    boolean isHighlighted(int index);
    boolean isSelected(int index);
}
