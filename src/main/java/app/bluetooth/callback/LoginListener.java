package app.bluetooth.callback;

/**
 * Marks a screen view that takes part in a script connection's Login events (WebScreen);
 * no members are called.
 */
public interface LoginListener {
}
