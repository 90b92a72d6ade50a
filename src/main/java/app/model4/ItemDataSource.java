/*
 * Declares the per-index item data: a Color2 style, byte alignment, int span, text and byte flag.
 */
package app.model4;

import app.model2.Color2;

public interface ItemDataSource {
    Color2 getStyle(int index);

    byte getAlign(int index);

    int getSpan(int index);

    String getText(int index);

    byte getFlag(int index);
}
