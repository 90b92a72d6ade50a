package app.ui.action;

/**
 * Told when the action button of a screen's title or footer bar is clicked.
 */
public interface SignatureCallback {
    void clearState();
}
