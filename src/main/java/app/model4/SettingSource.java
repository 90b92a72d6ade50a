package app.model4;

import app.model5.OptionValidator;

/**
 *
 * Combined setting source.
 */
public interface SettingSource extends StyleSource, OptionValidator, StyleTextSource, StepSource, TextSource {
    /**
     * OptionValidator resolves to the app.model5 type through the import, not to this package.
     */
    byte getSetting(int index);
}
