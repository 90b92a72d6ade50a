/*
 * Declares per-index required flag, row count, subtext, Color2 colour and byte weight.
 */
package app.model4;

import app.model2.Color2;

public interface TextModel {
    boolean isRequired(int index);

    int getRows(int index);

    String getSubtext(int index);

    Color2 getColor(int index);

    byte getWeight(int index);
}
