package app.controller;

import app.error.ProtocolException;
import app.events3.Step2;
import app.reply.SynevelState;
import app.state.ScreenBase;

/**
 * Transition state for synevel questions traversed to issue sync requests.
 */
public class SynevelTransitionFinishState extends SynevelTransitionForwardState {
    private final Step2 nextState;

    public SynevelTransitionFinishState(SynevelState state, ScreenBase[] lvs, Step2 nextState) {
        super(state, lvs, (byte) 2);
        this.nextState = nextState;
    }

    public Step2 advance() {
        try {
            // With no screens, nothing is processed or stored, and the next state is returned
            // directly.
            if(this.movelets != null) {
                processMovelets();
                // The cycle is stored only for updatable movelets whose cycle state was modified.
                // The cached synevel is refreshed and the session reset in either case.
                if(this.synevelState.isUpdateSynevel() && this.synevelState.getCycleState().isModified()) {
                    rootState.store();
                    this.dataAccess.updateHeader(this.synevelState.getQuestionNum(), this.synevelState.getQCountNorm(), this.synevelState.getQCountAbs(), this.synevelState.getPreviousQuestionNum(), false);
                }
                this.context.getSynevelManager().refreshIfCached(new Integer(this.synevelState.getStateManager().getSynevel().getMuid()));
                this.dataAccess.clearCaches();
            }
            return this.nextState;
        } catch(Exception e) {
            throw new ProtocolException((short) 602, this, e);
        }
    }
}
