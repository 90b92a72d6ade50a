/*
 * Declares per-index summary text, Color2 colour and byte weight.
 */
package app.model4;

import app.model2.Color2;

public interface StyleTextSource {
    String getSummary(int index);

    Color2 getColor(int index);

    byte getWeight(int index);
}
