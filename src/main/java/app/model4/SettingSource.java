/*
 * Adds a per-index byte setting to style, size, style-text, step and text lookups.
 */
package app.model4;

/**
 *
 * Combined setting source.
 */
public interface SettingSource extends StyleSource, OptionValidator, StyleTextSource, StepSource, TextSource {
    byte getSetting(int index);
}
