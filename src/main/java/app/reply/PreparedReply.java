/*
 * Holds one reply to an answer: the answer id, an optional client key, the reply text, a raw
 * payload and a sent flag. Its key, built by makeKey from the id and client key, is what ReplyMap
 * and ReplyStore index by. Two replies with the same id and client key therefore collide.
 */
package app.reply;

import app.synevel.AnswerRecord;
import app.util.StringUtil;

import java.util.Vector;

public class PreparedReply
{
    protected final short answerId;
    protected String clientKey;
    protected byte[] payload;
    protected String replyText;
    protected boolean sent;

    public PreparedReply()
    {
        this.replyText = null;
        this.clientKey = null;
        this.sent = false;
        this.answerId = 0;
    }

    public PreparedReply(short answerId, String clientKey, String replyText, byte[] payload)
    {
        this.replyText = null;
        this.clientKey = null;
        this.sent = false;
        this.answerId = answerId;
        this.clientKey = clientKey;
        this.replyText = replyText;
        this.payload = payload;
    }

    public PreparedReply(AnswerRecord record)
    {
        // Takes the record's predefined value as reply text and its raw bytes as payload.
        this(record.getAnswerId(), record.getClientKey(), record.getPredefinedValue(), record.getRawBytes());
    }

    public static String makeKey(short answerId, String clientKey)
    {
        // A null client key becomes empty text, so null and "" give the same key. For id 26 with
        // no client key, the key is longToHex(26) followed by "_".
        return StringUtil.longToHex(answerId) + "_" + StringUtil.nullToEmpty(clientKey);
    }

    public static PreparedReply[] toArray(Vector vector)
    {
        PreparedReply[] result = new PreparedReply[vector.size()];
        // copyInto throws ArrayStoreException if an element is not a PreparedReply.
        vector.copyInto(result);
        return result;
    }

    public String getKey()
    {
        return makeKey(this.getAnswerId(), this.getClientKey());
    }

    public short getAnswerId()
    {
        return this.answerId;
    }

    public Short getAnswerIdBoxed()
    {
        return new Short(this.answerId);
    }

    public String getClientKey()
    {
        return this.clientKey;
    }

    public byte[] getPayload()
    {
        return this.payload;
    }

    public String getReplyText()
    {
        return StringUtil.nullToEmpty(this.replyText);
    }

    public boolean isSent()
    {
        return this.sent;
    }

    public void markSent()
    {
        this.sent = true;
    }

    public void setPayload(byte[] payload)
    {
        this.payload = payload;
    }

    public void setReplyText(String replyText)
    {
        this.replyText = replyText;
    }

    @Override
    public String toString()
    {
        return "PreparedReply: answerId=" + (int) this.answerId + "; clientKey=" + this.clientKey + "; replyText=" + this.replyText;
    }
}
