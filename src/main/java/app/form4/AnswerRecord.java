/*
 * A PreparedReply built from a short id, suffix and item index, with an optional byte label;
 * getData returns the payload and toString prints answer id, client key and text.
 */
package app.form4;

import app.reply.PreparedReply;

public class AnswerRecord extends PreparedReply {

    public AnswerRecord(short i, String suffix, String itemIndex) {

        super(i, suffix, itemIndex, null);
    }

    public byte[] getData() {

        return getPayload();
    }

    @Override
    public String toString() {

        return new StringBuffer().append("answerId=").append(answerId).append("; clientKey=").append(clientKey).append("; answerText=").append(replyText).toString();
    }

    public AnswerRecord(short i, String suffix, String itemIndex, byte[] itemLabel) {

        super(i, suffix, itemIndex, itemLabel);
    }

}
