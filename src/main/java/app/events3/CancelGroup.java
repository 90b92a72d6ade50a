package app.events3;

import java.util.Stack;

/**
 * Passes markClosed on to registered listeners in reverse order of registration.
 */
public class CancelGroup implements ManagerCallbacks {

    /** Collection of registered listeners. */
    private final Stack children;

    /**
     * Constructs the group with an initially empty set of listeners.
     */
    public CancelGroup() {
        children = new Stack();
    }

    /**
     * Removes an existing listener from the cancel group. Unknown listeners are ignored.
     *
     * @param callbacks listener to deregister
     */
    public void unregister(ManagerCallbacks callbacks) {
        // Removes only the first matching entry, so a listener registered twice stays registered
        // once.
        children.remove(callbacks);
    }

    /**
     * Registers a listener to receive close notifications.
     * Duplicate entries are permitted.
     *
     * @param callbacks listener to register
     */
    public void register(ManagerCallbacks callbacks) {
        children.addElement(callbacks);
    }

    /**
     * Signals every registered listener, most recent first, and clears the collection.
     */
    @Override
    public void markClosed() {
        // Each listener is popped before it is notified, so one close calls it once per
        // registration.
        while (!children.isEmpty()) {
            ManagerCallbacks child = (ManagerCallbacks) children.pop();
            child.markClosed();
        }
    }
}
