/*
 * Branches on an app launch. advance asks the platform to launch the app named by key. It returns
 * ifTrue when the launch reports true and ifFalse otherwise. No other state is kept, so the branch
 * is chosen only when advance runs.
 */
package app.controller;

import app.events2.ChangeTracker;
import app.events3.ControllerEvent;
import app.events3.Step2;
import app.manager.ManagerFactory;
import event.EventInfo;

public class ConditionalState implements Step2 {

    private final String key;
    private final Step2 ifTrue;
    private final Step2 ifFalse;
    private final ManagerFactory context;

    public ConditionalState(String key, Step2 ifTrue, Step2 ifFalse, ManagerFactory context) {
        this.key = key;
        this.ifTrue = ifTrue;
        this.ifFalse = ifFalse;
        this.context = context;
    }

    @Override
    public Boolean getAcknowledged() {
        return Boolean.FALSE;
    }

    @Override
    public Step2 advance() throws Exception {
        // The launch is attempted on every call, so calling advance twice tries the launch twice.
        return this.context.getPlatform().launchApp(key) ? ifTrue : ifFalse;
    }

    @Override
    public Boolean getSkippable() {
        return Boolean.FALSE;
    }

    @Override
    public Integer[] getLevels() {
        return null;
    }

    @Override
    public ChangeTracker getPendingAction() {
        return null;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public Step2 transition(int eventCode, ControllerEvent event) throws Exception {
        // Returns null for every event instead of staying on this step.
        return null;
    }

    @Override
    public final boolean isRetryable() {
        return false;
    }

    @Override
    public final boolean needsReset() {
        return false;
    }

    @Override
    public final int getResultCode() {
        return 0;
    }

    @Override
    public final void release() {
    }

    @Override
    public final EventInfo getPayload() {
        return null;
    }
}
