package app.reply;

import app.data.DataAccessManager;
import app.events3.EventOptions;
import app.synevel.Reply;

/**
 * One cycle of a running synevel: the pass through a group of questions that the same client
 * keys identify (the top level has none). It knows the question and count it was entered with,
 * the previous question, and finds the replies given within it.
 */
public class AnswerOptions {
    private final DataAccessManager replies;
    private final short questionNum;
    private short prevNum;
    private final short qCount;
    private final byte[][] clientKeys;
    private final AnswerOptions parent;
    private final long keyMask;
    private final EventOptions options;
    private boolean modified;

    /**
     * @param clientKeys the 64 key slots of the cycle (null: none set)
     * @param parent     the enclosing cycle (null: top level)
     * @param keyMask    one bit per key slot that identifies the cycle
     */
    public AnswerOptions(DataAccessManager replies, short questionNum, short prevNum, short qCount,
            byte[][] clientKeys, AnswerOptions parent, long keyMask, EventOptions options) {
        this.replies = replies;
        this.questionNum = questionNum;
        this.prevNum = prevNum;
        this.qCount = qCount;
        this.clientKeys = clientKeys != null ? clientKeys : new byte[64][];
        this.parent = parent;
        this.keyMask = keyMask;
        this.options = options;
    }

    /** Nesting depth: 0 for the top level. */
    public int getLevel() {
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    /** The normalized question count the cycle was entered with. */
    public short getQCount() {
        return qCount;
    }

    public short getPrevNum() {
        return prevNum;
    }

    public void setPrevNum(short prevNum) {
        this.prevNum = prevNum;
        this.modified = true;
    }

    /** The key slots of the cycle, as the reply data of a synevel run takes them. */
    public byte[][] getOptions() {
        return clientKeys;
    }

    public byte[][] getClientKeys() {
        return clientKeys;
    }

    /**
     * The newest reply to a question within this cycle; with validOnly an invalidated one does
     * not count. Null when there is none.
     */
    public Reply findReply(short questionNum, boolean validOnly) {
        Reply[] found = replies.getRepliesBy(questionNum, keyMask, clientKeys);
        for (int i = found.length - 1; i >= 0; i--) {
            if (!validOnly || found[i].isValid()) {
                return found[i];
            }
        }
        return null;
    }

    /** The question answered before the given one in this cycle, else the cycle's own. */
    public short getPrevNumFor(short questionNum) {
        Reply reply = findReply(questionNum, true);
        return reply != null ? reply.getPartNum() : prevNum;
    }

    /** Commits the replies given so far; false when that failed. */
    public boolean persistReplies() {
        try {
            replies.commit();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Marks the cycle's state changed; true, so the reply-set header is written. */
    public boolean store() {
        modified = true;
        return true;
    }

    public boolean isModified() {
        return modified;
    }

    /** An inner cycle hands its replies to the enclosing one when it is left. */
    public boolean isCollectOnExit() {
        return parent != null;
    }

    /** The question the cycle was entered with (-2 for the top level). */
    public short getCurrentNum() {
        return questionNum;
    }

    /**
     * Enters the cycle of a masked question: its value goes into the key slots of mask, inside
     * this cycle.
     */
    public AnswerOptions appendField(short questionNum, short prevNum, short qCount, long mask, byte[] value) {
        byte[][] keys = new byte[64][];
        System.arraycopy(clientKeys, 0, keys, 0, 64);
        for (int i = 0; i < 64; i++) {
            if ((mask & (1L << i)) != 0) {
                keys[i] = value;
            }
        }
        return new AnswerOptions(replies, questionNum, prevNum, qCount, keys, this, keyMask | mask, options);
    }

    /** The innermost cycle (this or an enclosing one) whose key slots the usage all holds. */
    public AnswerOptions withUsage(long usage) {
        AnswerOptions cycle = this;
        while (cycle.parent != null && (cycle.keyMask & ~usage) != 0) {
            cycle = cycle.parent;
        }
        return cycle;
    }

    /** A reply given within the cycle. */
    public void addReply(Reply reply) {
        replies.storeReply(reply);
    }

    /** A screen was passed within the cycle. */
    public void finish() {
        modified = true;
    }

    /** No screen was passed within the cycle yet. */
    public boolean isEmpty() {
        return !modified;
    }

    /** A new pass of the enclosing cycle, for leaving this one backwards; null at the top level. */
    public AnswerOptions getNewCycleState() {
        if (parent == null) {
            return null;
        }
        return new AnswerOptions(replies, parent.questionNum, parent.prevNum, parent.qCount, parent.clientKeys,
                parent.parent, parent.keyMask, options);
    }

    /** Resumes from the cycle that was left: what was passed there stays passed. */
    public void attachTo(AnswerOptions left) {
        modified |= left.modified;
    }

    @Override
    public String toString() {
        return "cycle=[QNUM=" + questionNum + "; PREV=" + prevNum + "; QCNT=" + qCount + "; LEVEL=" + getLevel()
                + "; MASK=" + keyMask + "]";
    }
}
