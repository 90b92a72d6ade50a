/*
 * Adds a per-index float zoom to style, size and style-text lookups.
 */
package app.model4;

/**
 * Combined zoom source.
 */
public interface ZoomSource extends StyleSource, OptionValidator, StyleTextSource {
    float getZoom(int index);
}
