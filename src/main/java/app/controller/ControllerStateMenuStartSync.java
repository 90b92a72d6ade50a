/*
 * Decides which sync state follows a menu start. The constructor reads the selected depth from the
 * synevel manager. advance then combines that depth with the given status code and returns one of
 * four things: a ControllerStateSync of type 20 for queued ids, one of type 17, a sync whose type
 * is the status code, or the next state itself. transition returns this state for every code, so
 * it moves on only through advance.
 */
package app.controller;

import app.manager.ManagerFactory;
import app.events3.Step2;
import app.events3.ControllerEvent;
import app.events2.ChangeTracker;
import app.data.DataAccessManager;
import app.menu.model.ListManager;
import event.EventInfo;

public class ControllerStateMenuStartSync implements Step2 {
    private final ManagerFactory managerFactory;
    private final Step2 nextState;
    private final int mode;
    private final int statusCode;
    private final DataAccessManager mediaHelper;
    private final int widthHint;
    private final int heightHint;
    private final ListManager session;

    /**
     * Short form with status code 0, no data access manager and size hints of -1, so advance never
     * reaches the status-code sync branch.
     */
    public ControllerStateMenuStartSync(ManagerFactory managerFactory, Step2 nextState) {
        this(managerFactory, nextState, 0, null, -1, -1);
    }

    public ControllerStateMenuStartSync(ManagerFactory managerFactory, Step2 nextState, int statusCode, DataAccessManager mediaHelper, int widthHint, int heightHint) {
        this.managerFactory = managerFactory;
        this.nextState = nextState;
        this.session = managerFactory.getSynevelManager();
        // Read here, before advance calls resetSelection, so the switch sees the selection as it
        // was at construction.
        this.mode = this.session.getDepthSelected();
        this.statusCode = statusCode;
        this.mediaHelper = mediaHelper;
        this.widthHint = widthHint;
        this.heightHint = heightHint;
    }

    @Override
    public EventInfo getPayload() {
        return null;
    }

    @Override
    public Step2 transition(int code, ControllerEvent event) {
        return this;
    }

    @Override
    public Step2 advance() {
        // Status code 49 skips the reset and the depth switch and goes straight to a type-49 sync
        // below.
        if (this.statusCode != 49) {
            this.session.resetSelection();
            switch (this.mode) {
                case 4:
                    // Queued ids are used only when no positive status code was given; a null
                    // array falls through to the type-17 sync, as does a positive code with depth
                    // 4.
                    if (this.statusCode <= 0) {
                        int[] queued = this.session.getQueuedIds();
                        if (queued != null) {
                            Step2 next = this.nextState;
                            // The same next state is passed as all three targets, so the sync
                            // comes back there whatever its outcome.
                            return new ControllerStateSync(this.managerFactory, next, next, next, (byte) 20, queued, this.widthHint, this.heightHint, false);
                        }
                    }
                    // without queued ids, mode 4 starts the same sync as mode 5
                case 5:
                    Step2 fullSyncNext = this.nextState;
                    return new ControllerStateSync(this.managerFactory, fullSyncNext, fullSyncNext, fullSyncNext, (byte) 17, false, null, this.widthHint, this.heightHint, false);
            }
        }
        // Reached only for status 49 or depths other than 4 and 5; for example, 49 starts a
        // type-49 sync that carries the data access manager and the size hints.
        if (this.statusCode > 0) {
            Step2 next = this.nextState;
            return new ControllerStateSync(this.managerFactory, next, next, next, (byte) this.statusCode, false, this.mediaHelper, this.widthHint, this.heightHint, false);
        }
        // A zero or negative status with a depth outside 4 and 5 skips syncing entirely.
        return this.nextState;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public int getResultCode() {
        return 1;
    }

    @Override
    public Integer[] getLevels() {
        return null;
    }

    @Override
    public Boolean getAcknowledged() {
        return Boolean.FALSE;
    }

    @Override
    public Boolean getSkippable() {
        return Boolean.FALSE;
    }

    @Override
    public void release() {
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
    public boolean isRetryable() {
        return true;
    }

    @Override
    public boolean needsReset() {
        return false;
    }

    @Override
    public String toString() {
        return "ControllerStateMenuStartSync";
    }
}
