/*
 * Declares per-index byte mode and priority, label text and Color2 fill.
 */
package app.model4;

import app.model2.Color2;

public interface StyleSource {
    byte getMode(int index);

    byte getPriority(int index);

    String getLabelText(int index);

    Color2 getFill(int index);
}
