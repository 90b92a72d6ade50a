/*
 * Turns controller events into the next menu step and reads display options from the context's
 * option store. transition looks at the event code and the runtime type of the event value. From
 * that it builds MainMenuState, MenuStartSynevelState or ConditionalState steps over the path that
 * getStackNames returns. Subclasses implement handleUnknown, which receives every unmatched event.
 * The getters hold no state; each one reads the context on every call.
 */
package app.controller;

import app.events3.ControllerEvent;
import app.events3.NamedValue;
import app.events3.Step2;
import app.form3.PositionFactory;
import app.layout.Slice;
import app.manager.ManagerFactory;
import app.menu.model.ItemKey;
import app.model2.Color2;
import event.SidebarEventData;

/**
 * Base for menu states. Event codes 253 and 100 are turned into menu or synevel steps here. Every
 * other code, and any value type not matched below, goes to handleUnknown.
 */
public abstract class AbstractControllerState implements Step2 {
    /**
     * Passed to every step this base builds, so they all read the same option store and platform.
     */
    protected final ManagerFactory context;

    protected AbstractControllerState(ManagerFactory context) {
        this.context = context;
    }

    // keys carrying an id start that synevel on top of the menu
    protected Step2 buildStep(ItemKey key) {
        // Without an id the key only opens the main menu at that key, and no synevel is started.
        if (key.hasId()) {
            ManagerFactory context = this.context;
            return new MenuStartSynevelState(
                    context,
                    new MainMenuState(context, key),
                    key.getId()
            );
        }

        return new MainMenuState(this.context, key);
    }

    public Color2 getRootScreen() {
        return PositionFactory.createSeedU(this.context);
    }

    public boolean isFlagged() {
        return this.context.getOptionStore().commandBack();
    }

    public Color2 getTextBrush() {
        return this.context.getOptionStore().headerTextPaddingStyle();
    }

    public Color2 getListBrush() {
        return this.context.getOptionStore().headerSeparatorLineweight();
    }

    public boolean isButtonTextUppercase() {
        return this.context.getOptionStore().isOkTextUppercase();
    }

    @Override
    public Step2 transition(int eventCode, ControllerEvent event) throws Exception {
        Object value;
        Object boxed;
        if (eventCode == 253) {
            // Under 253 the event must be a NamedValue or the cast throws ClassCastException; its
            // name drives the ConditionalState check.
            NamedValue named = (NamedValue) event;
            value = named.getValue();
            if (value instanceof Integer id) {
                // Both branches get the same main menu rebuilt from the current stack, so whatever
                // launchApp answers, the synevel sits over that menu.
                MainMenuState main = new MainMenuState(this.context, new ItemKey(this.getStackNames()));
                return new MenuStartSynevelState(
                        this.context,
                        new ConditionalState(named.getName(), main, main, this.context),
                        id
                );
            }
            if (value instanceof Long longId) {
                MainMenuState main = new MainMenuState(this.context, new ItemKey(this.getStackNames()));
                // Long ids are narrowed with intValue, which keeps the low 32 bits: 4294967297L
                // becomes 1.
                return new MenuStartSynevelState(
                        this.context,
                        new ConditionalState(named.getName(), main, main, this.context),
                        longId.intValue()
                );
            }
            if (value instanceof String label) {
                String[] existing = this.getStackNames();
                // Copies the stack one slot longer and appends the label: stack [a, b] with label
                // c opens [a, b, c], and an empty stack gives [c].
                String[] next = new String[existing.length + 1];
                System.arraycopy(existing, 0, next, 0, existing.length);
                next[existing.length] = label;
                return new MainMenuState(this.context, new ItemKey(next));
            }
            if (value instanceof String[] path) {
                return new MainMenuState(this.context, new ItemKey(path));
            }
        } else if (eventCode == 100) {
            value = event.getValue();
            if (value instanceof SidebarEventData) {
                // The subclass sees sidebar events first: any result other than this is used as
                // the next step, and only this lets the sidebar key through.
                boxed = this.handleUnknown(eventCode, event);
                if (boxed != this) {
                    return (Step2) boxed;
                }
                ItemKey rootKey = ((SidebarEventData) value).getSidebarEventData();
                return buildStep(rootKey);
            }
            // Under code 100, ids start the synevel directly over the main menu, with no flag
            // check.
            if (value instanceof Integer id) {
                MainMenuState main = new MainMenuState(this.context, new ItemKey(this.getStackNames()));
                return new MenuStartSynevelState(this.context, main, id);
            }
            if (value instanceof Long longId) {
                MainMenuState main = new MainMenuState(this.context, new ItemKey(this.getStackNames()));
                return new MenuStartSynevelState(this.context, main, longId.intValue());
            }
            if (value instanceof String label) {
                String[] existing = this.getStackNames();
                String[] next = new String[existing.length + 1];
                System.arraycopy(existing, 0, next, 0, existing.length);
                next[existing.length] = label;
                return new MainMenuState(this.context, new ItemKey(next));
            }
            if (value instanceof String[] path) {
                ItemKey rootKey = new ItemKey(path);
                // Unlike under 253, a path here goes through buildStep, so a key with an id also
                // starts its synevel.
                return buildStep(rootKey);
            }
            if (value instanceof ItemKey) {
                ItemKey rootKey = (ItemKey) value;
                return buildStep(rootKey);
            }
        }

        // Reached for every other code, and for a 253 or 100 value whose type matched no check
        // above, including null.
        return this.handleUnknown(eventCode, event);
    }

    public boolean isEnabled2() {
        return this.isScrollBarEnabled();
    }

    public boolean isScrollBarEnabled() {
        return this.context.getOptionStore().isScrollbarPersistent();
    }

    public Color2 getTitleBrush() {
        return this.context.getOptionStore().captureMarkerTarget();
    }

    public Color2 getBrush() {
        return this.context.getOptionStore().syncCounterInitialized();
    }

    public Slice getOkButtonSlice() {
        return this.context.getOptionStore().lastSyncStartTime();
    }

    public Slice getCancelButtonSlice() {
        return this.context.getOptionStore().lastSyncTime();
    }

    /**
     * Its result becomes the next step for unmatched events; under code 100 with sidebar data,
     * returning this means the sidebar key is used instead.
     */
    protected abstract Step2 handleUnknown(int eventCode, ControllerEvent event) throws Exception;

    @Override
    public final boolean isRetryable() {
        return true;
    }

    /**
     * transition reads its length, so it must not return null.
     */
    protected abstract String[] getStackNames();
}
