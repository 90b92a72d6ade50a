/*
 * Supplies one fixed set of field settings for the QuizSettings interface, extending BaseQuestion.
 * No method reads fields or its arguments, so each call returns the same value.
 */
package app.form2;

import app.model2.Border;
import app.model2.Color2;
import app.quiz.model.QuizSettings;

public class EditableFieldInfo extends BaseQuestion implements QuizSettings {

    public short getKey() {
        return 0;
    }

    public String getHintText() {
        return "hinttext";
    }

    public byte getMaxLength() {
        return 0;
    }

    public String getValueText() {
        return "valuetext";
    }

    public Color2 getLabelColor() {
        return Color2.OPAQUE_DEFAULT;
    }

    public boolean isChecked() {
        return false;
    }

    public int getInputType() {
        return 1023;
    }

    public Border getBorder() {
        // Null, not a Border constant, so callers get no border object to read for this field.
        return null;
    }

    public boolean isRequired() {
        return false;
    }

    public boolean isEditable() {
        return false;
    }

    public String getErrorText() {
        return null;
    }

    public boolean isEnabled() {
        return true;
    }

    public byte getMaxLines() {
        return 3;
    }

    public String getDescription() {
        return null;
    }

    public boolean isClearable() {
        return true;
    }

    public Color2 getHintColor() {
        return Color2.OPAQUE_DEFAULT;
    }

    public byte getSortOrder() {
        return -1;
    }

    public byte getMinLength() {
        return 0;
    }

    public boolean isValidValue(String value) {
        // Ignores its argument and reports every value invalid, including null and the "valuetext"
        // that getValueText returns.
        return false;
    }
}
