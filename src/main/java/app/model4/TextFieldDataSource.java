package app.model4;

import app.model2.Color2;

/**
 * A selection field: field type, decoration flag, icon, hint, value, style, format and whether
 * a value is required.
 */
public interface TextFieldDataSource {
    byte getFieldType();

    boolean getFlags(int index);

    Object getIcon(int index);

    String getHint(int index);

    String getValue(int index);

    Color2 getFontStyle(int index);

    String getFormat(int index);

    boolean isRequired(int index);
}
