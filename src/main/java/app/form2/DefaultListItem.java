/*
 * Answers the Session interface's per-item queries with fixed values, on top of the toggle
 * behaviour inherited from ToggleableItem. Only getValueText and getLabelText depend on their
 * index; every other method returns the same result whatever index it receives.
 */
package app.form2;

import app.layout.Session;
import app.model2.Border;
import app.model2.Color2;

public class DefaultListItem extends ToggleableItem implements Session {

    public int getLength()
    {
        return 10;
    }

    public boolean isHiddenAt(int index)
    {
        return false;
    }

    public byte getSpan(int index)
    {
        return 1;
    }

    public boolean isSetAt(int index)
    {
        return false;
    }

    public byte getAlignment(int index)
    {
        return 0;
    }

    public Color2 getBackgroundColor(int index)
    {
        return Color2.OPAQUE_DEFAULT;
    }

    public String getValueText(int index)
    {
        // Concatenation yields "value" followed by the decimal index, so 4 gives "value4"; no
        // range is checked, so -1 gives "value-1" even though getLength reports ten items.
        return "value" + index;
    }

    public byte getLevel(int index)
    {
        return 1;
    }

    public Object getPayload(int index) {
        return null;
    }

    public Border getLeftBorder()
    {
        return Border.NONE;
    }

    public Border getRightBorder()
    {
        return Border.NONE;
    }

    public int getIndent(int index)
    {
        return 0;
    }

    public Color2 getForegroundColor(int index)
    {
        return Color2.OPAQUE_DEFAULT;
    }

    public String getLabelText(int index)
    {
        return "label" + index;
    }

    public Border getTopBorder(int index)
    {
        return Border.THIN;
    }

    public int getColorValue(int index)
    {
        return 0xf5f5f5;
    }

    public Border getBottomBorder(int index)
    {
        return Border.THIN;
    }

    public byte getPadding(int index)
    {
        return 8;
    }
}
