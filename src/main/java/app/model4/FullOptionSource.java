package app.model4;

/**
 *
 * Combined option source.
 */
public interface FullOptionSource extends ItemDataSource, FrameSource, StyleSource, StyleTextSource, ReadOnlySource, OptionSource, BoolSource {
}
