package app.model4;

/**
 * Marker combination of seven interfaces; it declares nothing of its own.
 */
public interface FullItemSource extends FlagSource, ItemDataSource, FrameSource, Transport, ReadOnlySource, Selectable, TextSource {
    // Extended item access combining multiple capabilities.
}
