package app.form2;

import app.model2.Border;
import app.model2.Color2;
import app.quiz.model.QuizHint;

/**
 * Ten items with constant styling. Only the text getters depend on the index: 4 gives "text4" and
 * "voiceCommand4".
 */
public class VoiceCommandItem extends BaseQuestion implements QuizHint {

    public Color2 getBackgroundColor(int index)
    {
        return Color2.OPAQUE_DEFAULT;
    }

    public int getLength()
    {
        return 10;
    }

    public String getLabelText(int index)
    {
        return "text" + index;
    }

    public byte getPadding(int index)
    {
        return (byte)0;
    }

    public byte getSpan(int index)
    {
        return (byte)1;
    }

    public Border getBottomBorder(int index)
    {
        return Border.MEDIUM;
    }

    public byte getAlignment(int index)
    {
        return (byte)0;
    }

    public Object getPayload(int index)
    {
        return null;
    }

    public String getVoiceCommandText(int index)
    {
        return "voiceCommand" + index;
    }

    /**
     * Every item reports invisible even though getLength is 10.
     */
    public boolean isVisible(int index)
    {
        return false;
    }

    public Border getTopBorder(int index)
    {
        return Border.NONE;
    }

    public int getColorValue(int index)
    {
        return 0;
    }

    public byte getMaxLines() {
        return 0;
    }

    public byte getSortKey(int index) {
        return 0;
    }

    public byte getLevel(int index) {
        return 0;
    }

    public int getIndent(int index) {
        return 0;
    }

    public int getCount(int index) {
        return 0;
    }

    public boolean isSelected(int index) {
        return false;
    }

    /**
     * Returns -1, and isSelected is false for every index, so no item is ever selected.
     */
    public int getSelectedIndex()
    {
        return -1;
    }
}
