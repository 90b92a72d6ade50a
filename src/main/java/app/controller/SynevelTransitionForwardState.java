/*
 * Shared base for transition states that walk a run of screens, sending one sync reply per
 * question passed and tracking where the synevel goes next. processMovelets drives the walk. For
 * each screen it may append a masked sync field, sends the reply into the cycle state and advances
 * the sequence counters. It also derives the next question, previous question, cycle state and
 * forwardDone flag that subclasses read afterwards. Mode 0 runs MEL restrictions and persist hooks
 * and covers every screen; other modes stop at a masked question or at the first screen whose
 * cycle state changes.
 */
package app.controller;

import app.error.ProtocolException;
import app.mel.SynevelMelRunner;
import app.synevel.AnswerRecord;
import app.synevel.Question;
import app.synevel.Reply;
import app.synevel.ReplyItem;
import app.reply.AnswerOptions;
import app.reply.SynevelState;
import app.reply.PreparedAnswer;
import app.reply.PreparedReply;
import app.reply.ReplyMap;
import app.state.ScreenBase;
import app.util.DataUtils;
import app.util.StringUtil;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Transition state that records questions traversed for catch-up syncing.
 */
public abstract class SynevelTransitionForwardState extends AbstractSynevelState {
    /**
     * 0 selects initializer behavior in processMovelets; any other value walks without MEL
     * restrictions.
     */
    protected final byte mode;
    protected final ScreenBase[] movelets;
    protected final AnswerOptions rootState;
    /**
     * Absolute and normalized counters, seeded from the synevel and incremented once per reply
     * sent.
     */
    protected short sequenceNumber;
    protected short sequenceNumberNorm;
    /**
     * Next question found by the last processed screen; stays 0 if no screen was processed.
     */
    protected short currentQ;
    /**
     * Cycle state after the last processed screen; null until one is processed.
     */
    protected AnswerOptions currentState;
    protected short lastQNum;
    /**
     * Set by processMovelets: true when the walk stays in the root cycle and moves to a different
     * question, or when the question has negative default points.
     */
    protected boolean forwardDone;

    public SynevelTransitionForwardState(SynevelState state, ScreenBase[] lvs, byte typeMode) {
        super(state);
        this.sequenceNumber = this.synevelState.getQCountAbs();
        this.sequenceNumberNorm = this.synevelState.getQCountNorm();
        this.currentState = null;
        this.currentQ = 0;
        this.lastQNum = this.synevelState.getPreviousQuestionNum();
        this.rootState = this.synevelState.getCycleState();
        this.forwardDone = false;
        this.movelets = lvs;
        this.mode = typeMode;
    }

    // Append the masked field of the question if it has one.
    private AnswerOptions appendSyncField(AnswerOptions substate, Question ls, AnswerRecord sr, ReplyMap srs, SynevelMelRunner statement) {
        // A mask of 0 means no sync field, and the cycle state comes back unchanged.
        long m_l = ls.getMaskValue();
        if(m_l == 0) {
            return substate;
        }
        else {
            byte format = ls.getPointType();
            String value;
            switch(format) {
            case 3: // MEL Script
                value = statement.runParamExpr();
                break;
            case 0: // Answer Number
                value = String.valueOf(sr.getAnswerId());
                break;
            case 1: // Current time
                value = Long.toString(System.currentTimeMillis());
                break;
            case 4: // Answer Label
                value = srs.getFirstName();
                break;
            default:
                value = "";
            }
            // Relative state values
            short prevQNum = this.synevelState.getPreviousQuestionNum();
            short qCountNorm = this.synevelState.getQCountNorm();
            // Answer numbers are sent as plain UTF-8; every other format, including the empty
            // default, is encrypted.
            byte[] payload = (format == 0) ? StringUtil.getUtf8Bytes(value) : dataAccess.encryptString(value);
            return substate.appendField(ls.getQuestionNumber(), prevQNum, qCountNorm, m_l, payload);
        }
    }

    public Boolean getAcknowledged() {
        return Boolean.TRUE;
    }

    /**
     * Builds one ReplyItem per prepared reply whose answer id exists in the question; unmatched
     * entries are skipped. A payload is attached only for replies marked sent (a payload the answer
     * took from a reply, PreparedAnswer.copyFrom). Any failure is
     * wrapped as error 603.
     */
    protected void sendSyncMessage(AnswerOptions incrementalState, short nextQNum, short qCount, short qCountAbs, short qCountNorm, Question iDesc, ReplyMap srs) {
        try {
            Date tStamp = this.eventOptions.nextDate();
            short selQNum = iDesc.getQuestionNumber();
            Vector serializedAnswers = new Vector();
            // The header is the nonce, the question's key bytes and qCountAbs as two big-endian
            // bytes; 300 gives 0x01 0x2C.
            byte[] headerFields = DataUtils.concat3(dataAccess.getNonce(), iDesc.getKeyBytes(), new byte[] { (byte)(qCountAbs >> 8), (byte)(qCountAbs >> 0) });
            for(Enumeration e = srs.enumerateEntries(); e.hasMoreElements();) {
                PreparedReply sd = (PreparedReply)e.nextElement();
                AnswerRecord currentResponse = iDesc.findAnswer(sd.getAnswerId());
                if(currentResponse != null) {
                    // Secure answers are sent without a label.
                    String replyText = (sd instanceof PreparedAnswer && ((PreparedAnswer)sd).getExtFlags() == 7) ? "" : StringUtil.replaceWithMap(srs.getSettings(), sd.getReplyText());
                    String replyNum = sd.getClientKey();
                    byte[] replyData = sd.isSent() ? sd.getPayload() : null;
                    ReplyItem replyItem = new ReplyItem(currentResponse, replyNum, replyText, replyData, dataAccess.getCipher(), headerFields);
                    serializedAnswers.addElement(replyItem);
                }
            }
            // Attach the reply to the incremental state.
            byte[][] replyLabels = incrementalState.getKeys();
            ReplyItem[] answers = ReplyItem.toArray(serializedAnswers);
            // processMovelets passes its last question number as qCount, so the reply carries the
            // previous question alongside the next one.
            Reply reply = new Reply(qCountNorm, qCountAbs, selQNum, qCount, nextQNum, tStamp, replyLabels, answers, this.monitor.getCompressionCodec());
            incrementalState.addReply(reply);
        } catch(Exception e) {
            throw new ProtocolException((short) 603, incrementalState, e);
        }
    }

    protected void processMovelets() {
        // Mode 0 runs MEL restrictions and persist hooks; other modes follow the default answer's
        // next question.
        boolean initializer = this.mode == 0;
        for(int i = 0; i < this.movelets.length; i++) {
            ScreenBase lv = this.movelets[i];
            AnswerRecord sr = lv.getDefaultAnswer();
            Question iDesc = lv.getQuestion();
            SynevelMelRunner statement = lv.getScreenActions();
            short loopQNum = sr.getNextQuestionNo();
            // Run restrictions
            if(!initializer) {
                this.currentQ = loopQNum;
                // Outside mode 0 a masked question ends the whole walk before its reply is sent.
                if(iDesc.getMaskValue() != 0) {
                    return; // abort
                }
            }
            else {
                this.currentQ = statement.runMelRestrictions(loopQNum);
            }
            AnswerOptions partialCycle = appendSyncField(this.rootState, iDesc, sr, lv.getScreenContent(), statement);
            // This condition should never be true
            if(log && !initializer && partialCycle != this.rootState) {
                throw new IllegalStateException();
            }
            if(initializer) {
                lv.getStateTracker().signal((byte) 14);
                statement.runMelOnLeaveOkPersist();
            }
            lv.getStateTracker().signal((byte) 30);
            // send sync message for passed question
            sendSyncMessage(partialCycle, this.currentQ, this.lastQNum, this.sequenceNumber, this.sequenceNumberNorm, iDesc, lv.getScreenContent());
            // Both counters advance only after the reply is sent, so the first reply carries the
            // counts read in the constructor.
            this.sequenceNumber++;
            this.sequenceNumberNorm++;
            // Update state if changed
            if(this.currentQ > -1) {
                // A non-negative next question narrows the cycle by its usage and masked usage;
                // leaving to a shallower level takes the previous number from the cycle, otherwise
                // it is this question.
                Question nextQ = this.dataAccess.loadDefinition(new Short(this.currentQ));
                partialCycle = partialCycle.withUsage(nextQ.getUsage());
                // Apply masked usage
                this.currentState = partialCycle.withUsage(nextQ.getMaskedUsage());
                short qUrn = iDesc.getQuestionNumber();
                if(this.currentState.getLevel() < this.rootState.getLevel()) {
                    // Exited cycle
                    this.lastQNum = partialCycle.getPrevNum();
                }
                else {
                    // Identifies *PREVIOUS* question, not answer
                    this.lastQNum = qUrn;
                }
                if(this.rootState != this.currentState) {
                    this.forwardDone = false;
                }
                else if(iDesc.getDefaultPoints() >= 0) {
                    this.forwardDone = !(this.currentQ == qUrn);
                }
                else {
                    this.forwardDone = true;
                }
            }
            else {
                // A negative next question clears usage and marks this question as the last one.
                this.currentState = partialCycle.withUsage(0l);
                this.lastQNum = iDesc.getQuestionNumber();
                this.forwardDone = false;
            }
            // abort loop if current state has changed
            if(initializer || currentState == this.rootState) {
                this.currentState.finish();
                // A pending answer action is queued only in mode 0, when restrictions kept the
                // default next question and the action is positive.
                if(loopQNum == this.currentQ && initializer && sr.getAction() > 0) {
                    // Add pending answer action
                    this.synevelState.addPendingAnswer(sr.getAction(), sr.getSpacingBefore(), sr.getSpacingAfter());
                }
            }
            else {
                break; // Stop after first screen that branches.
            }
        }
    }

    public String toString() {
        return "ControllerStateSynevelTransitionForwardResume";
    }

    public Boolean getSkippable() {
        return null;
    }
}
