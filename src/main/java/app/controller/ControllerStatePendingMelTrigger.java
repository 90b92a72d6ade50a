/*
 * A controller state that, when advanced, runs the maintenance steps its constructor flags enable
 * and then chooses the next state. The steps are a backup, pending hard, soft, masterdata and
 * document resets, a restore, and session and error-handler refreshes. Every step except the
 * backup runs only when synevelState reports top level. An exit request from a hard reset or
 * restore leads to a SystemExitState. A hard or soft reset otherwise leads to the main menu, and
 * all other cases return the fallback state.
 */
package app.controller;

import app.core2.BaseSplashActivity;
import app.core2.ZenlaroClientProxy;
import app.events2.ChangeTracker;
import app.events3.ControllerEvent;
import app.events3.Step2;
import app.manager.BackupRestore;
import app.manager.DataReset;
import app.menu.model.ItemKey;
import app.reply.SynevelState;
import event.EventInfo;
import push.PushManager;

public class ControllerStatePendingMelTrigger extends SynevelBaseState {
    /**
     * Returned by advance when no exit or main-menu switch applies. It also blocks the main-menu
     * switch when it is itself a SystemExitState.
     */
    private final Step2 fallbackState;
    /**
     * When set, advance backs up first, before any reset, and whether or not the state is top
     * level.
     */
    private final boolean notifyOnEnter;
    private final boolean checkPending;
    private final boolean runsPending;
    private final boolean updateTimers;
    private final boolean resetOnFail;

    protected ControllerStatePendingMelTrigger(SynevelState context, Step2 fallbackState, boolean notifyOnEnter, boolean checkPending, boolean runsPending, boolean updateTimers, boolean resetOnFail) {
        super(context);
        this.fallbackState = fallbackState;
        this.notifyOnEnter = notifyOnEnter;
        this.checkPending = checkPending;
        this.runsPending = runsPending;
        this.updateTimers = updateTimers;
        this.resetOnFail = resetOnFail;
    }

    private void stopCapture() {
        try {
            PushManager.stopPushService(ZenlaroClientProxy.getInstance().getAppContext());
        }
        catch (Exception ex) {
            // failures while stopping are ignored
        }
    }

    /**
     * Both halves swallow their exceptions, so a failed stop still lets the start be attempted.
     */
    private void restartCapture() {
        this.stopCapture();
        this.startCapture();
    }

    private void startCapture() {
        try {
            context.getPushManager().startPush();
        }
        catch (Exception ex) {
            // failures while starting are ignored
        }
    }

    @Override
    public Step2 advance() throws Exception {
        // Gates the reset, restore and refresh blocks below. When false, only the backup can run
        // and the fallback is always returned.
        boolean simulation = this.synevelState.isTopLevel();
        boolean exitReq = false;
        boolean mainMenu = false;
        if (notifyOnEnter) {
            BackupRestore.backup(context);
        }
        if (runsPending && simulation) {
            // A hard reset skips the soft, masterdata and document resets, and its result alone
            // decides whether to exit.
            if (context.isHardResetPending()) {
                exitReq = DataReset.resetHard(context, this, true);
                mainMenu = true;
            }
            else {
                if (context.isSoftResetPending()) {
                    DataReset.resetSoft(context, this, true);
                    mainMenu = true;
                }
                if (context.isMasterdataResetPending()) {
                    DataReset.resetMasterdata(context);
                }
                if (context.isDocumentsResetPending()) {
                    DataReset.resetDocuments(context);
                }
            }
        }
        if (checkPending && simulation) {
            // The restore result is added to any exit request set by a hard reset above.
            boolean restoreExit = BackupRestore.restore(context);
            // OR-ing keeps an exit already requested by a hard reset even when restore returns
            // false.
            exitReq |= restoreExit;
            if (restoreExit) {
                // The restart alarm is scheduled only when the restore itself asked to exit.
                BaseSplashActivity.scheduleRestartAlarm(ZenlaroClientProxy.getInstance().getAppContext());
            }
        }
        if (updateTimers && simulation) {
            if (context.isSessionRefreshPending()) {
                context.getPlatform().getSession();
                // Capture is restarted after each pending refresh, so it may restart twice when
                // both are pending.
                this.restartCapture();
                context.getClient().refresh();
            }
            if (context.isErrorHandlerRefreshPending()) {
                context.getErrorLog();
                this.restartCapture();
                context.getClient().refresh();
            }
        }
        // Exit wins over the main menu, even when a reset also set mainMenu.
        if (exitReq) {
            return new SystemExitState(0, context);
        }
        // Example: a soft reset with a SystemExitState fallback skips this branch and returns that
        // fallback.
        if (mainMenu && !(this.fallbackState instanceof SystemExitState)) {
            if (resetOnFail) {
                // Capture is stopped only on this main-menu path, not on exit or fallback.
                this.stopCapture();
            }
            // An ItemKey built from an empty String array.
            return new MainMenuState(context, new ItemKey(new String[0]));
        }
        return fallbackState;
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
    public boolean isFinished() {
        return false;
    }

    @Override
    protected Step2 handleUnknown(int eventCode, ControllerEvent event) throws Exception {
        return null;
    }

    @Override
    public Boolean getAcknowledged() {
        return null;
    }

    @Override
    public boolean needsReset() {
        return false;
    }

    @Override
    public int getResultCode() {
        return 0;
    }

    @Override
    public void release() {

    }

    @Override
    public EventInfo getPayload() {
        return null;
    }

    @Override
    public String toString() {
        return "ControllerStatePendingMELTrigger";
    }

    @Override
    public Boolean getSkippable() {
        return null;
    }
}
