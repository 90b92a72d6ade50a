package app.wire;

import app.synevel.ReplySet;

/**
 * The reply set of a running synevel as stored in table ReplySynevel.
 */
public class Block extends ReplySet {
    public Block(int muid, int messageCount, short questionNumber, short partNumber, short questionCtn,
            short questionCta, short nnum, byte flags, byte[] payload) {
        super(muid, messageCount, questionNumber, partNumber, questionCtn, questionCta, nnum, flags, payload);
    }

    public Block(ReplySet replySet) {
        super(replySet);
    }
}
