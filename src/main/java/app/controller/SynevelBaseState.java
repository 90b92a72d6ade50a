/*
 * Base for controller states that work on one synevel state. The constructor copies the session,
 * store, log flag, data access, error handler, monitor, settings and customization out of the
 * given SynevelState into final fields that subclasses read. Next steps come from the synevel
 * state's parent links, and stack names come from the data access aliases.
 */
package app.controller;

import app.customization.CustomizationManager;
import app.data.DataAccessManager;
import app.events3.ErrorLog;
import app.events3.EventOptions;
import app.events3.Step2;
import app.manager.AppSettings;
import app.reply.SynevelState;
import services.ServiceLocator;

public abstract class SynevelBaseState extends AbstractControllerState {

    protected final SynevelState synevelState;
    protected final EventOptions eventOptions;
    protected final boolean log;
    protected final DataAccessManager dataAccess;
    protected final ErrorLog errorLog;
    protected final ServiceLocator monitor;
    protected final AppSettings settings;
    protected final CustomizationManager customization;

    protected SynevelBaseState(SynevelState synevelState) {

        // The superclass receives the synevel state's session as its context.
        super(synevelState.getSession());

        this.synevelState = synevelState;

        this.eventOptions = synevelState.getStore();
        // Every state built on a synevelState calls initialize() on the store it returns, once per
        // construction.
        this.eventOptions.initialize();
        this.log = synevelState.isLog();
        this.dataAccess = synevelState.getStateManager();
        this.errorLog = synevelState.getErrorHandler();
        this.monitor = synevelState.getMonitor();
        this.settings = synevelState.getSession().getOptionStore();
        // context was set by the superclass from that session, so the customization manager comes
        // from the same session as the settings.
        this.customization = context.getCustomizationManager();

    }

    // --------------------------------------------------------------------------

    public Step2 getPrimaryNextState() {
        // The primary successor is the parent's next state; the secondary one, below, is the
        // parent's previous state.
        return this.synevelState.getParentStateNext();
    }

    // --------------------------------------------------------------------------

    public Step2 getSecondaryNextState() {
        return this.synevelState.getParentStatePrev();
    }

    // --------------------------------------------------------------------------

    protected String[] getStackNames() {
        // Stack names are the data access aliases.
        return this.dataAccess.getAliases();
    }

    // --------------------------------------------------------------------------

    public final boolean isReady() {
        // Final, so no synevel state can report itself ready.
        return false;
    }

}
