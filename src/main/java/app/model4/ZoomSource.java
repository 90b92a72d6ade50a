package app.model4;

/**
 */
public interface ZoomSource extends StyleSource, OptionValidator, StyleTextSource {
    float getZoom(int index);
}
