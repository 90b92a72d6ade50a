package app.bluetooth.callback;

/**
 * Marks a screen view that takes part in a script connection's Shutdown events (WebScreen);
 * no members are called.
 */
public interface ShutdownListener {
}
