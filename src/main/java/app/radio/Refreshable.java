package app.radio;

/**
 * Implement this interface to force a view to be refreshed.
 */
public interface Refreshable {

    /**
     * Takes no arguments; each implementation decides what a refresh does.
     */
    void refresh();
}
