package app.events2;

import app.events3.StatusLevel;

/**
 * What a state hands the screen to update it; the screen plays the sound of its status level.
 */
public interface ChangeTracker {
    StatusLevel getPendingUpdate();
}
