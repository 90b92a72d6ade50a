/*
 * Finishes a synevel state when the controller leaves it. advance() first decides how the state
 * ends, based on whether it has a parent state and on its intermovelet type. It then clears the
 * synevel's timeout, shows the synevel through the synevel manager and closes the data access.
 * Last, it picks the next step: a ControllerStatePendingMelTrigger that leads to the pending,
 * primary or secondary next state. That trigger is wrapped in a SyncSynevelState when finishing
 * produced a pending answer. The primary flag set at construction steers both the finishing calls
 * and the choice of successor.
 */
package app.controller;

import app.error.ProtocolException;
import app.events3.Step2;
import app.menu.model.ListManager;
import app.synevel.Synevel;
import app.reply.SynevelState;
import app.reply.PendingAnswer;

public class FinalizedState extends AbstractSynevelState {

    /**
     * Fixed at construction. It is passed to finalizeState and setRepliesEnabled, it gates
     * takePendingAnswers and addChildState, and it selects getPrimaryNextState over
     * getSecondaryNextState.
     */
    private final boolean primary;

    public FinalizedState(SynevelState synevelState, boolean primary) {

        super(synevelState);

        this.primary = primary;
    }

    // --------------------------------------------------------------------------

    public Step2 advance() {
        // Stays null unless a finishing branch returns a pending answer. Whether it is non-null
        // later sets the last constructor flag of the trigger state and decides whether the result
        // is wrapped in a SyncSynevelState.
        PendingAnswer replyTarget = null;

        try {
            SynevelState currentTopLevelState = this.synevelState
                    .getParentSynevelState();

            // Without a parent synevel state it is finalized directly; the intermovelet type is
            // consulted only for nested movelets.
            if (currentTopLevelState == null) {
                replyTarget = this.synevelState.finalizeState(this.primary);
            } else {
                // Nested case: replies are turned on for a primary finish and off otherwise,
                // before the type-specific handling below runs.
                this.synevelState.setRepliesEnabled(this.primary);

                final byte type = this.synevelState.getIntermoveletType();

                // inter-synevel type
                switch (type) {
                // Type 0: a primary finish takes the pending answers as the reply target; a
                // secondary finish leaves no reply target.
                case 0:
                    replyTarget = this.primary ? (this.synevelState
                            .takePendingAnswers())
                            : ((PendingAnswer) null);
                    break;

                // Type 2: the state is only registered as a child of its parent, and only on a
                // primary finish; no reply target results in either case.
                case 2:
                    if (this.primary) {
                        currentTopLevelState.addChildState(this.synevelState);
                    }

                    replyTarget = null;
                    break;

                // Types 1 and 3 are finished exactly like a top-level state, through finalizeState
                // with the primary flag.
                case 1:
                    replyTarget = this.synevelState
                            .finalizeState(this.primary);
                    break;

                case 3:
                    replyTarget = this.synevelState
                            .finalizeState(this.primary);
                    break;

                // Any other type value is rejected; the catch block below turns this exception
                // into a ProtocolException like any other failure.
                default:
                    throw new IllegalStateException();
                }
            }

            final ListManager manager = this.context.getSynevelManager();
            final Synevel synevel = this.dataAccess.getSynevel();

            if  (synevel != null) {
                // The timeout is cleared only for a synevel with a non-zero record length.
                if (synevel.getRecordLength() != 0) {
                    manager.clearTimeoutFor(synevel.getMuid());
                }
            }

            manager.showSingle(new Integer(synevel.getMuid()));

            // Closed only after the synevel has been read for the timeout and display calls above.
            this.dataAccess.close();

            // Auswahl des Nachfolge-Zustands.
            Step2 nextState;

            // A pending state on a top-level synevel takes precedence over the primary/secondary
            // choice.
            if ((this.synevelState.isTopLevel())
                    && (this.synevelState.getPendingState() != null)) {
                nextState = this.synevelState.getPendingState();
            } else {
                nextState = this.primary ? this.getPrimaryNextState()
                        : this.getSecondaryNextState();
            }

            // The last argument tells the trigger whether a reply target exists; the four true
            // flags are the same for every finish.
            SynevelBaseState newState = new ControllerStatePendingMelTrigger(
                    this.synevelState, nextState, true, true, true, true, replyTarget != null) ;

            if  (replyTarget != null) {
                // With a reply target, the trigger state becomes an argument of a
                // SyncSynevelState, together with the answer's own next state, QNum and QCount.
                return new SyncSynevelState(synevelState, replyTarget.getNextState(), newState,
                        replyTarget.getQNum(), replyTarget.getQCount());
            } else {
                return newState;
            }

        } catch (Exception except) {
            // Any exception from the steps above, including the rejected type, is rethrown as a
            // ProtocolException that carries this state and the original cause.
            throw new ProtocolException(
                    (short) 266, this, except);
        }
    }

    // --------------------------------------------------------------------------

    public String toString() {
        return "SynevelStateFinalized=[_dataAccessManager=" + this.dataAccess
                + "]";
    }

    // --------------------------------------------------------------------------

    public Boolean getAcknowledged() {
        // A finalized state reports itself acknowledged and, below, not skippable.
        return Boolean.TRUE;
    }

    // --------------------------------------------------------------------------

    public Boolean getSkippable() {
        return Boolean.FALSE;
    }

}
