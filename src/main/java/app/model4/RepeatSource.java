/*
 * Adds a per-index repeat count to style, style-text, named-style, checked, code and text lookups.
 */
package app.model4;

/**
 *
 * Combined repeat configuration source.
 */
public interface RepeatSource extends StyleSource, StyleTextSource, NamedStyleSource, Checkable, CodeSource, TextSource {
    int getRepeatCount(int index);
}
