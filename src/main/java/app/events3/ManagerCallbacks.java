package app.events3;

/**
 * Told when the application closes (CancelGroup passes it on to its members).
 */
public interface ManagerCallbacks {

    void markClosed();
}
