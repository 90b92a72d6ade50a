/*
 * Makes a ReplySet either by copying another one or from its nine field values, both passed
 * directly to the ReplySet constructors.
 */
package app.record;

import app.model.ReplySet;

public class SizedRecord extends ReplySet {

    public SizedRecord(ReplySet replySet) {
        super(replySet);
    }

    public SizedRecord(final int count, final int id, final short flag, final short index, final short start, final short end, final short value, final byte option, final byte[] page) {
        super(count, id, flag, index, start, end, value, option, page);
    }
}
