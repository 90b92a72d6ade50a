package app.model4;

import app.model5.OptionValidator;

/**
 * OptionValidator here resolves to app.model5 through the import, not to this package.
 */
public interface ZoomSource extends StyleSource, OptionValidator, StyleTextSource {
    float getZoom(int index);
}
