package app.events2;

import app.bluetooth.callback.ConnectionListener;
import app.bluetooth.callback.StateCallback;
import app.events3.StatusLevel;
import app.radio.BaseScreenView;
import change.ChangeRecord;

/**
 * The changes of all screens of a question page, handed to the page's screen to update its views.
 */
public class CompositeChangeTracker implements ChangeTracker {
    private final ChangeRecord[] changes;

    public CompositeChangeTracker(ChangeRecord[] changes) {
        this.changes = changes;
    }

    public ChangeRecord[] getChanges() {
        return changes;
    }

    /** The highest status level of the changed screens; null when none has one. */
    @Override
    public StatusLevel getPendingUpdate() {
        StatusLevel highest = null;
        for (int i = 0; i < changes.length; i++) {
            if (changes[i] == null || changes[i].getOwner() == null) {
                continue;
            }
            final StatusLevel level = changes[i].getOwner().getPendingUpdate();
            if (level != null && (highest == null || level.getLevel() > highest.getLevel())) {
                highest = level;
            }
        }
        return highest;
    }

    /** Applies every change to the single view of a one-screen page. */
    public void dispatch(ConnectionListener view, StateCallback screen, BaseScreenView host) {
        for (int i = 0; i < changes.length; i++) {
            if (changes[i] != null) {
                changes[i].dispatch(view, screen, host);
            }
        }
    }

    /** Applies each change to the view at its screen's position; positions without a view are skipped. */
    public void dispatchAll(ConnectionListener[] views, StateCallback screen, BaseScreenView host) {
        for (int i = 0; i < changes.length; i++) {
            final ChangeRecord change = changes[i];
            if (change != null && change.getIndex() >= 0 && change.getIndex() < views.length) {
                change.dispatch(views[change.getIndex()], screen, host);
            }
        }
    }
}
