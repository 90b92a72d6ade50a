package app.reply;

/**
 * An answer action waiting until its synevel is finalized (answer type, answer id and client key
 * of the action), chained to the ones queued before it. As a ReplyTarget it stands for the newest
 * one.
 */
public class PendingAnswer implements ReplyTarget {
    private final PendingAnswer previous;
    private final byte answerType;
    private final int answerId;
    private final int clientKey;

    public PendingAnswer(PendingAnswer previous, byte answerType, int answerId, int clientKey) {
        this.previous = previous;
        this.answerType = answerType;
        this.answerId = answerId;
        this.clientKey = clientKey;
    }

    /**
     * The actions of both chains, those of first queued before those of second; null when both
     * are null.
     */
    public static PendingAnswer merge(PendingAnswer first, PendingAnswer second) {
        if (second == null) {
            return first;
        }
        return new PendingAnswer(merge(first, second.previous), second.answerType, second.answerId, second.clientKey);
    }

    @Override
    public byte getNextState() {
        return answerType;
    }

    @Override
    public int getQNum() {
        return answerId;
    }

    @Override
    public int getQCount() {
        return clientKey;
    }
}
