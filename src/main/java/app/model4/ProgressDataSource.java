package app.model4;

import app.model2.Color2;

/**
 * What a ButtonView (a titled separator row) shows for an index: marker type, icon and item
 * alignment, line colour, title, icon and title style.
 */
public interface ProgressDataSource {
    byte getMarkerType(int index);

    byte getIconAlign(int index);

    byte getItemAlign(int index);

    int getBackgroundColor(int index);

    String getTitle(int index);

    Object getIcon(int index);

    Color2 getTitleColor(int index);
}
