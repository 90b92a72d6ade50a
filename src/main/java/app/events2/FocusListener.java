package app.events2;

import app.bluetooth.callback.NotificationCallback;

/**
 * A tracker that updates the options screen through its update hooks.
 */
public interface FocusListener extends ChangeTracker {
    void dispatch(NotificationCallback screen);
}
