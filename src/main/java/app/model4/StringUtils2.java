/*
 * Adds per-index text and a byte marker to style, read-only, named-style, step, strict and text
 * lookups.
 */
package app.model4;

public interface StringUtils2 extends StyleSource, ReadOnlySource, NamedStyleSource, StepSource, BoolSource, TextSource {
    String getText(int index);
    byte getMarker(int index);
}
