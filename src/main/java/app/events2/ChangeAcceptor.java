package app.events2;

import app.bluetooth.callback.EventCallback;

/**
 * A tracker that reports the sync's progress to the progress screen.
 */
public interface ChangeAcceptor extends ChangeTracker {
    void apply(EventCallback screen);
}
