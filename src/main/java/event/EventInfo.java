/*
 * Declares only accessors on top of Theme: label, hint, title and flags, styling values such as
 * colours, font, scale and alignment, state checks, and indexed item access through getItem.
 */
package event;

import app.events3.StatusLevel;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Theme;
import app.model2.ValueSource;

public interface EventInfo extends Theme {
    Canvas2 getStyle();

    StatusLevel getPendingUpdate();

    String getLabel();

    byte getFlags();

    String getHint();

    Color2 getColor();

    boolean isVisible();

    byte getAlign();

    Object getValue();

    Object getItem(int index);

    boolean isEnabled2();

    byte getDepth();

    Color2 getForeground();

    byte getMode();

    String getTitle();

    double getScale();

    boolean isSelected();

    byte getKind();

    Color2 getBackground();

    ValueSource getFont();

    boolean isLocked();
}
