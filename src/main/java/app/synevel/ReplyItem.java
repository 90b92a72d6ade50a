/*
 * Holds one reply to an answer: the answer id and position, encrypted content and reply text, a
 * type byte, and a processed value. The constructor encrypts each part with a key from
 * `deriveKey`, which mixes in the answer's position and a field tag. The decrypt methods reverse
 * this, given the same base key. `writeFields` and `readFields` exchange everything except the
 * value bytes, in the same order.
 */
package app.synevel;

import app.logging.Serializer;
import app.util.DataUtils;
import app.util.StringUtil;
import app.crypto.Cipher;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class ReplyItem {

  // Per-field key: the base key followed by 'a', the sequence number and a field tag.
  private static byte[] deriveKey(byte[] key, short id, byte type) {
    return DataUtils.concat(key, new byte[]{(byte) 'a', (byte) (id >> 8),
            (byte) (id >> 0), type});
  }

  public ReplyItem() {

  }

  public static ReplyItem[] toArray(Vector vector) {
    ReplyItem[] replyItem = new ReplyItem[vector.size()];
    vector.copyInto(replyItem);
    return replyItem;
  }

  /**
   * Reads the same field order that `writeFields` writes. `valueBytes` is not part of this form.
   */
  protected void readFields(DataInput datainput) throws IOException {
    answerId = Serializer.readShort(datainput);
    sequence = Serializer.readShort(datainput);
    contentBytes = Serializer.readByteArray(datainput);
    answerType = Serializer.readByte(datainput);
    replyTextBytes = Serializer.readByteArray(datainput);
  }

  public short getAnswerId() {
    return answerId;
  }

  /**
   * Uses `sequence`, not `answerId`, in the key, so the base key and the stored position must
   * match those used at construction.
   */
  public String decryptContent(Cipher cipher, byte[] key) throws Exception {
    return cipher.decrypt(contentBytes, deriveKey(key, sequence, (byte) 4));
  }

  public byte[] decodeValue(Cipher cipher, byte[] key) {
    return cipher.process(valueBytes, deriveKey(key, sequence, (byte) 2));
  }

  public byte[] getValueBytes() {
    return valueBytes;
  }

  public String decryptReplyText(Cipher cipher, byte[] key) throws Exception {
    return cipher.decrypt(replyTextBytes, deriveKey(key, sequence, (byte) 5));
  }

  protected void setValueBytes(byte[] value) {
    valueBytes = value;
  }

  public void writeFields(DataOutput dataoutput) throws IOException {
    Serializer.writeShort(answerId, dataoutput);
    Serializer.writeShort(sequence, dataoutput);
    Serializer.writeByteArray(contentBytes, dataoutput);
    Serializer.writeTypeTag(answerType, dataoutput);
    Serializer.writeByteArray(replyTextBytes, dataoutput);
  }

  @Override
  public String toString() {
    StringBuffer stringbuffer = new StringBuffer();
    stringbuffer.append("replyitem=[").append("ASID=").append(answerId)
            .append("; CKEY=")
            .append(StringUtil.byteArrayToString(contentBytes)).append("; ATYP=")
            .append(String.valueOf(answerType)).append("; RTXT=")
            .append(StringUtil.byteArrayToString(replyTextBytes)).append(']');
    return stringbuffer.toString();
  }

  /**
   * A null answer record gives id and sequence 0 and leaves the type at 0. The keys then depend
   * only on the base key and the tag.
   */
  public ReplyItem(AnswerRecord answerrecord, String content, String replyText,
                   byte[] value, Cipher cipher, byte[] key) throws Exception {
    if (answerrecord != null) {
      answerId = answerrecord.getAnswerId();
      sequence = answerrecord.getPosition();
    } else {
      answerId = (short) 0;
      sequence = (short) 0;
    }
    contentBytes = cipher.encrypt(content, deriveKey(key, sequence, (byte) 4));
    replyTextBytes = cipher.encrypt(replyText,
            deriveKey(key, sequence, (byte) 5));
    valueBytes = cipher.process(value, deriveKey(key, sequence, (byte) 2));
    if (answerrecord != null) {
      answerType = answerrecord.getAttributeType();
    }
  }

  protected short answerId;
  protected short sequence;
  protected byte[] contentBytes;
  protected byte answerType;
  protected byte[] replyTextBytes;
  /**
   * Held only in memory; it is set by the constructor or `setValueBytes` and is never written by
   * `writeFields`.
   */
  protected byte[] valueBytes;
}
