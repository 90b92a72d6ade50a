/*
 * Wraps another step while the app is minimized. Most events are forwarded to the wrapped fallback
 * step, and the fallback's answer is returned. Code 230 starts a ControllerStateSync when the
 * config enables minimizing, passing both the fallback and this state. Code 230 with minimizing
 * off, and code 255, return to the fallback.
 */
package app.controller;

import app.events2.ChangeTracker;
import app.layout.ErrorInfo;
import app.events3.ControllerEvent;
import app.events3.Step2;
import app.manager.ManagerFactory;
import event.EventInfo;

public class MinimizedState implements Step2 {

    /**
     * The step that receives forwarded events and that is returned when this state ends.
     */
    private final Step2 fallback;

    private final ManagerFactory managerFactory;

    public MinimizedState(ManagerFactory managerFactory,
            Step2 minimizedState) {
        this.managerFactory = managerFactory;
        this.fallback = minimizedState;
    }

    public ErrorInfo getErrorLog() {
        return null;
    }

    public Integer[] getLevels() {
        // One level, read from the option store on each call.
        return new Integer[] { new Integer(this.managerFactory.getOptionStore()
                .getMinimizedLevel()) };
    }

    public Step2 transition(int code, ControllerEvent event)
            throws Exception {
        // Forwarded events return whatever the fallback chooses, so this wrapper is dropped unless
        // the fallback hands it back.
        switch (code) {

        case 230:
            if (this.managerFactory.getConfig().isMinimizeEnabled()) {
                return new ControllerStateSync(this.managerFactory,
                        this.fallback, this, this.fallback,
                        (byte) 1, true, null, -1, -1, false);
            }
            break;

        case 255:
            break;

        default:
            // other events are handled by the underlying state
            return this.fallback.transition(code, event);
        }

        return this.fallback;
    }

    public boolean needsReset() {
        return false;
    }

    public boolean isRetryable() {
        return false;
    }

    public int getResultCode() {
        return 20;
    }

    public Boolean getAcknowledged() {
        return Boolean.FALSE;
    }

    public Boolean getSkippable() {
        return Boolean.FALSE;
    }

    public boolean isReady() {
        return true;
    }

    public boolean isFinished() {
        return false;
    }

    public EventInfo getPayload() {
        return null;
    }

    public void release() {
    }

    public Step2 advance() throws Exception {
        // Entering keeps this wrapper as the current step.
        return this;
    }

    public String toString() {
        return "ControllerStateMinimized=[]";
    }

    /** No request waits for the screen: the state acts on its events directly. */
    public ChangeTracker getPendingAction() {
        return null;
    }
}
