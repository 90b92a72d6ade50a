/*
 * Adds a per-index byte level code and tracked flag to style, option, style-text and read-only
 * lookups.
 */
package app.model4;

public interface AppEnvironment extends StyleSource, OptionSource, StyleTextSource, ReadOnlySource {
    byte getLevelCode(int index);

    boolean isTracked(int index);
}
