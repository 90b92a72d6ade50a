/*
 * Declares per-index detail text and Color2 palette lookups.
 */
package app.model4;

import app.model2.Color2;

public interface NamedStyleSource {
    String getDetail(int index);

    Color2 getPalette(int index);
}
