/*
 * Implements QuizLink over BaseQuestion with fixed per-item values for ten items, per getLength.
 * Results depend on the index only in getLabelText, getVoiceCommandText, getWeight and
 * isSelectable; the rest return constants or null.
 */
package app.form2;

import app.model2.Border;
import app.model2.Color2;
import app.quiz.model.QuizLink;

public class SimpleItem extends BaseQuestion implements QuizLink {

    public Color2 getBackgroundColor(int index)
    {
        return Color2.OPAQUE_DEFAULT;
    }

    public boolean isExpandable()
    {
        return false;
    }

    public byte getSpan(int index)
    {
        return 1;
    }

    public byte getRowSpan(int index)
    {
        return 0;
    }

    public boolean isActive()
    {
        return true;
    }

    public String getLabelText(int index)
    {
        // Index 3 gives "item3"; getVoiceCommandText appends the index the same way to
        // "voiceCommand".
        return "item" + index;
    }

    public byte getPadding(int index)
    {
        return 0;
    }

    public byte getAnchor(int index)
    {
        return 0;
    }

    public Border getBottomBorder(int index)
    {
        // Both this and getTopBorder return null rather than a Border constant, so callers get no
        // border object.
        return null;
    }

    public byte getMaxLines()
    {
        return 4;
    }

    public boolean isAllowed(int index)
    {
        return false;
    }

    public String getSubText(int index)
    {
        return null;
    }

    public String getVoiceCommandText(int index)
    {
        return "voiceCommand" + index;
    }

    public int getLength()
    {
        return 10;
    }

    public String getSummary()
    {
        return null;
    }

    public byte getAlignment(int index)
    {
        return 0;
    }

    public boolean isFocusable()
    {
        return true;
    }

    public String getHelpText(int index)
    {
        return null;
    }

    public int getColorValue(int index)
    {
        return 0;
    }

    public short getWeight(int index)
    {
        // Adds ten and narrows to short: index 5 gives 15, but index 32758 gives 32768, which
        // wraps to -32768 in the cast.
        return (short)(index + 10);
    }

    public byte getLevel(int index) {
        return 0;
    }

    public int getIndent(int index) {
        return 0;
    }

    public boolean isVisible(int index) {
        return false;
    }

    public Color2 getHoverColor(int index)
    {
        return null;
    }

    public Object getPayload(int index)
    {
        return null;
    }

    // Every even-indexed item is selectable.
    public boolean isSelectable(int index) {
        // The remainder test holds for negative even indexes too, since -4 % 2 is 0, while -3 % 2
        // is -1 and fails.
        return index % 2 == 0;
    }

    public int getCount(int index) {
        return 0;
    }

    public Border getTopBorder(int index)
    {
        return null;
    }

    public Color2 getRootColor()
    {
        return Color2.OPAQUE_DEFAULT;
    }

    public int getSelectedIndex()
    {
        // Returns -1 while isSelected reports false for every index, so both agree that nothing is
        // selected.
        return -1;
    }

    public boolean isSelected(int index)
    {
        return false;
    }
}
