package change;

import java.util.Vector;

import app.bluetooth.callback.ConnectionListener;
import app.bluetooth.callback.DisconnectCallback;
import app.bluetooth.callback.StateCallback;
import app.events2.ChangeTracker;
import app.radio.BaseScreenView;

/**
 * The changes a question screen's model collected since it was last shown: answers changed or
 * removed, and its state, enabled state or text. It is handed to the screen's view as part of a
 * CompositeChangeTracker.
 */
public class ChangeRecord {
    private final int index;
    private final ChangeTracker owner;
    private final Vector changedKeys = new Vector();
    private final Vector removedKeys = new Vector();
    private boolean stateChanged;
    private boolean enabledChanged;
    private boolean textChanged;
    private boolean rebuild;
    /** The positions of the answers a search leaves shown, or null without a new search. */
    private int[] shownItems;

    /**
     * @param index the screen's position in the page
     * @param owner the screen model, which gives the status level
     */
    public ChangeRecord(int index, ChangeTracker owner) {
        this.index = index;
        this.owner = owner;
    }

    public int getIndex() {
        return index;
    }

    public ChangeTracker getOwner() {
        return owner;
    }

    public void markChanged(String key) {
        if (!changedKeys.contains(key)) {
            changedKeys.addElement(key);
        }
    }

    public void markRemoved(String key) {
        changedKeys.removeElement(key);
        if (!removedKeys.contains(key)) {
            removedKeys.addElement(key);
        }
    }

    /** Whether answers were changed or removed. */
    public boolean hasChanges() {
        return !changedKeys.isEmpty() || !removedKeys.isEmpty();
    }

    /** The screen's visibility or other state changed. */
    public void fireStateChange() {
        stateChanged = true;
    }

    public void fireEnabledChange() {
        enabledChanged = true;
    }

    public void fireTextChange() {
        textChanged = true;
    }

    /** The view is built anew from its model, as after a change of what the model shows. */
    public void reset() {
        rebuild = true;
    }

    /** A search narrowed the list to the answers at these positions (the view's ConfigCallback). */
    public void showItems(int[] positions) {
        shownItems = positions;
    }

    public boolean isChanged() {
        return hasChanges() || stateChanged || enabledChanged || textChanged || rebuild || shownItems != null;
    }

    public void clear() {
        changedKeys.removeAllElements();
        removedKeys.removeAllElements();
        stateChanged = false;
        enabledChanged = false;
        textChanged = false;
        rebuild = false;
        shownItems = null;
    }

    /**
     * Updates the view and its screen: removed answers or a reset make the host drop the text focus
     * and the view rebind its items; any other change makes the view refresh from its model. A state
     * change re-applies the footer's visibility, an enabled change the OK button.
     */
    public void dispatch(ConnectionListener view, StateCallback screen, BaseScreenView host) {
        if (!isChanged()) {
            return;
        }
        if (!removedKeys.isEmpty() || rebuild) {
            if (host != null) {
                host.clearComponentFocus();
            }
            if (view instanceof DisconnectCallback) {
                ((DisconnectCallback) view).reloadContent();
            }
        }
        if (view != null) {
            view.applyUpdates();
        }
        if (shownItems != null && view instanceof app.bluetooth.callback.ConfigCallback) {
            ((app.bluetooth.callback.ConfigCallback) view).showItems(shownItems);
        }
        if (screen != null) {
            if (stateChanged) {
                screen.updateFooterVisibility();
            }
            if (enabledChanged) {
                screen.updateOkButton();
            }
        }
    }
}
