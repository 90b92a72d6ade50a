package app.events2;

import app.events3.StatusLevel;

/**
 * A tracker with no change and no sound.
 */
public class NullChangeTracker implements ChangeTracker {
    @Override
    public StatusLevel getPendingUpdate() {
        return new StatusLevel();
    }
}
