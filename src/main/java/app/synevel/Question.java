/*
 * Keeps one question record in two forms: an encoded blob (`data`) plus one group blob per answer,
 * both read by `readFields`, and the decoded fields that `deserialize` fills from that blob.
 * `serialize` goes the other way. It writes every field in a fixed order and encrypts title, text
 * and hint with keys built from the caller's key, this record's `keyBytes` and a one-byte tag. It
 * then stores the codec output in `data`. The model-based constructor copies a model question and
 * then serializes it; the stream constructor only reads the blobs, so decoded fields stay at
 * defaults until `deserialize` succeeds. Accessors expose fields, bit sub-fields of packed bytes,
 * and empty arrays in place of null.
 */
package app.synevel;

import app.codec2.Codec;
import app.error.ProtocolException;
import app.logging.Serializer;
import app.util.DataHolder;
import app.util.DataUtils;
import app.util.StringUtil;
import app.crypto.Cipher;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Question {

  /**
   * Copies only the question number, group count, blob and group holders. The copy shares the same
   * array objects as the source. `parsed` starts false on the copy, so it must be deserialized
   * before its decoded fields hold anything.
   */
  public Question(Question question) {
    questionNumber = question.questionNumber;
    groupCount = question.groupCount;
    data = question.data;
    groups = question.groups;
  }

  public int getImageId() {
    return imageId;
  }

  public byte getImageType() {
    return imageType;
  }

  public Byte[] getChoicesA() {
    return choicesA;
  }

  public String getCaption() {
    return caption;
  }

  public Integer getWeightD() {
    return weightD;
  }

  public Byte getFlagA() {
    return flagA;
  }

  public Byte getFlagB() {
    return flagB;
  }

  public byte[] getCacheBytes() {
    return cacheBytes;
  }

  public byte[] getEnableBytes() {
    return enableBytes;
  }

  public byte[] getJumpBytes() {
    return jumpBytes;
  }

  public byte[] getLeaveBytes() {
    return leaveBytes;
  }

  public byte[] getExitBytes() {
    return exitBytes;
  }

  public byte[] getEnterBytes() {
    return enterBytes;
  }

  public byte[] getAnswerBytes() {
    return answerBytes;
  }

  public Byte[] getChoicesC() {
    return choicesC;
  }

  public byte[] getExpressionBytes() {
    return expressionBytes;
  }

  public byte getPointType() {
    return pointType;
  }

  public final byte getIcon() {
    return icon;
  }

  public short getQuestionNumber() {
    return questionNumber;
  }

  /**
   * Creates a new Short on each call, so two results are distinct objects and must be compared
   * with `equals`, not `==`.
   */
  public Short getQuestionNumberBoxed() {
    return new Short(getQuestionNumber());
  }

  public final String getText() {
    return text;
  }

  public Byte getRightBound() {
    return rightBound;
  }

  public Integer getWeightB() {
    return weightB;
  }

  public Integer getWeightA() {
    return weightA;
  }

  public Byte getTopBound() {
    return topBound;
  }

  public Byte getBottomBound() {
    return bottomBound;
  }

  /**
   * Produces `data` from the current field values. The caller's key must later be passed to
   * `deserialize` unchanged, because every encrypted field's key is derived from it.
   */
  public void serialize(Codec codec, Cipher cipher, byte[] key)
      throws Exception {

    // The writes below are the wire layout that `deserialize` reads back field for field. Adding,
    // removing or reordering a write here without the matching read there shifts every later read.
    ByteArrayOutputStream byteoutputstream = new ByteArrayOutputStream();
    DataOutputStream dataoutputstream = new DataOutputStream(byteoutputstream);
    Serializer.writeTypeTag(questionType, dataoutputstream);
    Serializer.writeTypeTag(defaultPoints, dataoutputstream);
    Serializer.writeTypeTag(pointType, dataoutputstream);
    Serializer.writeVarLong(usage, dataoutputstream);
    Serializer.writeByteArray(keyBytes, dataoutputstream);
    // The base key is the caller's key followed by `keyBytes`. Title, text and hint append tags 1,
    // 0 and 2, and `deserialize` must use the same tags for each field. The same base is handed to
    // answers and validations.
    byte[] newByte = DataUtils.concat(key, keyBytes);
    Serializer.writeByteArray(
        cipher.encrypt(title, DataUtils.concatByte(newByte, (byte) 1)),
        dataoutputstream);
    Serializer.writeByteArray(
        cipher.encrypt(text, DataUtils.concatByte(newByte, (byte) 0)),
        dataoutputstream);
    Serializer.writeTypeTag(icon, dataoutputstream);
    Serializer.writeShort(position, dataoutputstream);
    Serializer.writeTypeTag(navigation, dataoutputstream);
    Serializer.writeTypeTag(layout, dataoutputstream);
    Serializer.writeTypeTag(displayMode, dataoutputstream);
    Serializer.writeByteArray(
            cipher.encrypt(hint, DataUtils.concatByte(newByte, (byte) 2)),
            dataoutputstream);
    Serializer.writeTypeTag(bitFlags, dataoutputstream);
    Serializer.writeVarInt(imageId, dataoutputstream);
    Serializer.writeTypeTag(imageType, dataoutputstream);
    Serializer.writeByteArray(enableBytes, dataoutputstream);
    Serializer.writeByteArray(enterBytes, dataoutputstream);
    Serializer.writeByteArray(exitBytes, dataoutputstream);
    Serializer.writeByteArray(leaveBytes, dataoutputstream);
    Serializer.writeByteArray(expressionBytes, dataoutputstream);
    Serializer.writeByteArray(jumpBytes, dataoutputstream);
    Serializer.writeByteArray(answerBytes, dataoutputstream);
    Serializer.writeByteArray(cacheBytes, dataoutputstream);
    Serializer.writeBool(scaled, dataoutputstream);
    Serializer.writeTypeTag(scoreType, dataoutputstream);
    Serializer.writeTypeTag(scoreMode, dataoutputstream);
    // Only the restriction and validation counts go into the blob. The number of answer records is
    // not written: `deserialize` reads `groupCount` records, taken from `readFields`, so
    // `answers.length` must equal `groupCount` for the blob to read back.
    Serializer.writeVarInt(restrictions.length, dataoutputstream);
    Serializer.writeVarInt(validations.length, dataoutputstream);
    Serializer.writeTypeTag(itemState, dataoutputstream);
    Serializer.writeTypeTag(jumpType, dataoutputstream);
    Serializer.writeNullableByte(lowRange, dataoutputstream);
    Serializer.writeNullableByte(highRange, dataoutputstream);
    Serializer.writeNullableByte(leftBound, dataoutputstream);
    Serializer.writeNullableByte(rightBound, dataoutputstream);
    Serializer.writeNullableByte(topBound, dataoutputstream);
    Serializer.writeNullableByte(bottomBound, dataoutputstream);
    Serializer.writeNullableInteger(weightA, dataoutputstream);
    Serializer.writeNullableInteger(weightB, dataoutputstream);
    Serializer.writeString(label, dataoutputstream);
    Serializer.writeNullableByte(minCode, dataoutputstream);
    Serializer.writeNullableByte(maxCode, dataoutputstream);
    Serializer.writeNullableInteger(weightC, dataoutputstream);
    Serializer.writeString(caption, dataoutputstream);
    Serializer.writeNullableByte(flagA, dataoutputstream);
    Serializer.writeNullableByte(flagB, dataoutputstream);
    Serializer.writeNullableInteger(weightD, dataoutputstream);
    Serializer.writeNullableInteger(weightE, dataoutputstream);
    Serializer.writeTypeTag(extra, dataoutputstream);
    Serializer.writeBool(shuffled, dataoutputstream);
    Serializer.writeNullableByte(finalCode, dataoutputstream);
    // Each choice array is written as a single value when all four entries match, otherwise in full.
    boolean boolFlagA = DataUtils.allEqual(choicesA);
    Serializer.writeBool(boolFlagA, dataoutputstream);
    if (boolFlagA) {
      Serializer.writeNullableByte(choicesA[0], dataoutputstream);
    } else {
      Serializer.writeNullableByte(choicesA[0], dataoutputstream);
      Serializer.writeNullableByte(choicesA[1], dataoutputstream);
      Serializer.writeNullableByte(choicesA[2], dataoutputstream);
      Serializer.writeNullableByte(choicesA[3], dataoutputstream);
    }
    boolean boolFlagB = DataUtils.allEqual(choicesB);
    Serializer.writeBool(boolFlagB, dataoutputstream);
    if (boolFlagB) {
      Serializer.writeNullableByte(choicesB[0], dataoutputstream);
    } else {
      Serializer.writeNullableByte(choicesB[0], dataoutputstream);
      Serializer.writeNullableByte(choicesB[1], dataoutputstream);
      Serializer.writeNullableByte(choicesB[2], dataoutputstream);
      Serializer.writeNullableByte(choicesB[3], dataoutputstream);
    }
    boolean boolFlagC = DataUtils.allEqual(choicesC);
    Serializer.writeBool(boolFlagC, dataoutputstream);
    if (boolFlagC) {
      Serializer.writeNullableByte(choicesC[0], dataoutputstream);
    } else {
      Serializer.writeNullableByte(choicesC[0], dataoutputstream);
      Serializer.writeNullableByte(choicesC[1], dataoutputstream);
      Serializer.writeNullableByte(choicesC[2], dataoutputstream);
      Serializer.writeNullableByte(choicesC[3], dataoutputstream);
    }
    boolean boolFlagD = DataUtils.allEqual(choicesD);
    Serializer.writeBool(boolFlagD, dataoutputstream);
    if (boolFlagD) {
      Serializer.writeNullableByte(choicesD[0], dataoutputstream);
    } else {
      Serializer.writeNullableByte(choicesD[0], dataoutputstream);
      Serializer.writeNullableByte(choicesD[1], dataoutputstream);
      Serializer.writeNullableByte(choicesD[2], dataoutputstream);
      Serializer.writeNullableByte(choicesD[3], dataoutputstream);
    }
    boolean boolFlagE = DataUtils.allEqual(choicesE);
    Serializer.writeBool(boolFlagE, dataoutputstream);
    if (boolFlagE) {
      Serializer.writeNullableByte(choicesE[0], dataoutputstream);
    } else {
      Serializer.writeNullableByte(choicesE[0], dataoutputstream);
      Serializer.writeNullableByte(choicesE[1], dataoutputstream);
      Serializer.writeNullableByte(choicesE[2], dataoutputstream);
      Serializer.writeNullableByte(choicesE[3], dataoutputstream);
    }
    // Packs `flagged` into the top bit. True writes (byte) 128, which is -128; false writes 0.
    // `deserialize` reads only bit 7 of this byte.
    Serializer.writeTypeTag((byte) (((flagged ? 1 : 0) << 7)), dataoutputstream);
    // The variable-length records follow the fixed header in this order: answers, restrictions,
    // validations. Answers and validations encrypt with the same base key as the title.
    for (int i = 0, length = answers.length; i < length; i++) {
      answers[i].writeTo(dataoutputstream, cipher, newByte);
    }
    for (int i = 0, length = restrictions.length; i < length; i++) {
      restrictions[i].writeTo(dataoutputstream);
    }
    for (int i = 0, length = validations.length; i < length; i++) {
      validations[i].writeTo(dataoutputstream, cipher, newByte);
    }
    // Replaces `data` with the codec output. `parsed` is left as it is, so the decoded fields and
    // the new blob describe the same values.
    data = codec.decode(byteoutputstream.toByteArray());
  }

  public Byte[] getChoicesD() {
    return choicesD;
  }

  /**
   * Clears the bit selected by `getMaskValue` from `usage`. For example, `defaultPoints` 3 gives
   * mask 8, and usage 13 (binary 1101) becomes 5.
   */
  public long getMaskedUsage() {
    return getUsage() & ~getMaskValue();
  }

  public Byte[] getChoicesE() {
    return choicesE;
  }

  /**
   * Linear search that returns the first answer whose id matches. It returns null when nothing
   * matches, including before decoding, because `getAnswers` then returns an empty array.
   */
  public AnswerRecord findAnswer(short answerId) {
    AnswerRecord[] answerrecords = getAnswers();
    for (int i = 0; i < answerrecords.length; i++) {
      if (answerrecords[i].getAnswerId() == answerId) {
        return answerrecords[i];
      }
    }
    return null;
  }

  public final String getTitle() {
    return title;
  }

  /**
   * Returns a fresh zero-length array while `answers` is unset, so callers can loop without null
   * checks.
   */
  public AnswerRecord[] getAnswers() {
    return (answers == null) ? new AnswerRecord[0] : answers;
  }

  public QuestionRestriction[] getRestrictions() {
    return (restrictions == null) ? new QuestionRestriction[0] : restrictions;
  }


  public String getLabel() {
    return label;
  }

  public byte getScoreMode() {
    return scoreMode;
  }

  public Integer getWeightC() {
    return weightC;
  }

  public byte getScoreType() {
    return scoreType;
  }

  public Byte getMinCode() {
    return minCode;
  }

  public byte getItemState() {
    return itemState;
  }

  public Byte getMaxCode() {
    return maxCode;
  }

  public boolean isFlagged() {
    return flagged;
  }

  public Integer getWeightE() {
    return weightE;
  }

  public short getPosition() {
    return position;
  }

  public byte getExtra() {
    return extra;
  }

  public Byte getLowRange() {
    return lowRange;
  }

  public Byte[] getChoicesB() {
    return choicesB;
  }

  public Byte getHighRange() {
    return highRange;
  }

  /**
   * Keeps the low 7 bits of `navigation`. Bit 7 is read separately by `isBranchNav`.
   */
  public byte getNavigationType() {
    return (byte) (navigation & 127);
  }

  public Byte getLeftBound() {
    return leftBound;
  }

  /**
   * Keeps the low nibble of `displayMode`; `getDisplayModeHigh` returns the upper nibble.
   */
  public byte getDisplayMode() {
    return (byte) (displayMode & 15);
  }

  public byte getQuestionType() {
    return (byte) (questionType & 127);
  }

  public boolean isShuffled() {
    return shuffled;
  }

  public long getUsage() {
    return usage;
  }

  /**
   * Takes bits 4–6 of `layout`. The byte is sign-extended to int before `>>>`, but the mask
   * removes the extra bits. For example, layout 0x35 gives type 3 and index 5. Bit 7 is reported
   * by `isLayoutNegative`.
   */
  public byte getLayoutType() {
    return (byte) (layout >>> 4 & 7);
  }

  public Validation[] getValidations() {
    return (validations == null) ? new Validation[0] : validations;
  }

  public byte getLayoutIndex() {
    return (byte) (layout & 15);
  }

  /**
   * Fills the decoded fields from `data` using the same key that was given to `serialize`. Any
   * failure is wrapped in `ProtocolException`.
   */
  public void deserialize(Codec codec, Cipher cipher, byte[] key)
      throws ProtocolException {
    try {
      // Decoding runs once per instance, and later calls return at once. `parsed` becomes true
      // only after every step succeeds. A failed call can leave some fields replaced, and the next
      // call starts again from the beginning.
      if (!(parsed)) {
        // Reads the codec output of `data`. `data` must already be set by `readFields`, the copy
        // constructor or `serialize`.
        DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(codec.encode(data)));
        questionType = Serializer.readByte(datainputstream);
        defaultPoints = Serializer.readByte(datainputstream);
        pointType = Serializer.readByte(datainputstream);
        usage = Serializer.readVarLong(datainputstream);
        keyBytes = Serializer.readByteArray(datainputstream);
        // Rebuilds the base key exactly as `serialize` does. Tags 1, 0 and 2 select title, text
        // and hint.
        byte[] newByte = DataUtils.concat(key, keyBytes);
        title = cipher.decrypt(Serializer.readByteArray(datainputstream),
            DataUtils.concatByte(newByte, (byte) 1));
        text = cipher.decrypt(Serializer.readByteArray(datainputstream),
            DataUtils.concatByte(newByte, (byte) 0));
        icon = Serializer.readByte(datainputstream);
        position = Serializer.readShort(datainputstream);
        navigation = Serializer.readByte(datainputstream);
        layout = Serializer.readByte(datainputstream);
        displayMode = Serializer.readByte(datainputstream);
        hint = cipher.decrypt(
                Serializer.readByteArray(datainputstream),
                DataUtils.concatByte(newByte, (byte) 2));
        bitFlags = Serializer.readByte(datainputstream);
        imageId = Serializer.readVarInt(datainputstream);
        imageType = Serializer.readByte(datainputstream);
        enableBytes = Serializer.readByteArray(datainputstream);
        enterBytes = Serializer.readByteArray(datainputstream);
        exitBytes = Serializer.readByteArray(datainputstream);
        leaveBytes = Serializer.readByteArray(datainputstream);
        expressionBytes = Serializer.readByteArray(datainputstream);
        jumpBytes = Serializer.readByteArray(datainputstream);
        answerBytes = Serializer.readByteArray(datainputstream);
        cacheBytes = Serializer.readByteArray(datainputstream);
        scaled = Serializer.readFlag(datainputstream);
        scoreType = Serializer.readByte(datainputstream);
        scoreMode = Serializer.readByte(datainputstream);
        // The first count is the number of restrictions and the second the number of validations,
        // in the order `serialize` wrote them. A negative value is raised by 128, so -3 becomes
        // 125.
        int answersLength = Serializer.readVarInt(datainputstream);
        answersLength = (answersLength >= 0 ? answersLength : 128 + answersLength);
        int restrictionsLength = Serializer.readVarInt(datainputstream);
        // A value below -128 stays negative after the adjustment (-200 becomes -72) and is
        // rejected by the check after the answers are read.
        restrictionsLength = (restrictionsLength >= 0 ? restrictionsLength : 128 + restrictionsLength);
        itemState = Serializer.readByte(datainputstream);
        jumpType = Serializer.readByte(datainputstream);
        lowRange = Serializer.readNullableByte(datainputstream);
        highRange = Serializer.readNullableByte(datainputstream);
        leftBound = Serializer.readNullableByte(datainputstream);
        rightBound = Serializer.readNullableByte(datainputstream);
        topBound = Serializer.readNullableByte(datainputstream);
        bottomBound = Serializer.readNullableByte(datainputstream);
        weightA = Serializer.readNullableInteger(datainputstream);
        weightB = Serializer.readNullableInteger(datainputstream);
        label = Serializer.readString(datainputstream);
        minCode = Serializer.readNullableByte(datainputstream);
        maxCode = Serializer.readNullableByte(datainputstream);
        weightC = Serializer.readNullableInteger(datainputstream);
        caption = Serializer.readString(datainputstream);
        flagA = Serializer.readNullableByte(datainputstream);
        flagB = Serializer.readNullableByte(datainputstream);
        weightD = Serializer.readNullableInteger(datainputstream);
        weightE = Serializer.readNullableInteger(datainputstream);
        extra = Serializer.readByte(datainputstream);
        shuffled = Serializer.readFlag(datainputstream);
        finalCode = Serializer.readNullableByte(datainputstream);
        // Every choice array is always allocated with four slots. When the flag is set, the single
        // stored value, which may be null, fills all four.
        choicesA = new Byte[4];
        boolean chFlagA = Serializer.readFlag(datainputstream);
        if (chFlagA) {
          Byte choE = Serializer.readNullableByte(datainputstream);
          choicesA[0] = choE;
          choicesA[1] = choE;
          choicesA[2] = choE;
          choicesA[3] = choE;
        } else {
          choicesA[0] = Serializer.readNullableByte(datainputstream);
          choicesA[1] = Serializer.readNullableByte(datainputstream);
          choicesA[2] = Serializer.readNullableByte(datainputstream);
          choicesA[3] = Serializer.readNullableByte(datainputstream);
        }
        choicesB = new Byte[4];
        boolean chFlagB = Serializer.readFlag(datainputstream);
        if (chFlagB) {
          Byte choE = Serializer.readNullableByte(datainputstream);
          choicesB[0] = choE;
          choicesB[1] = choE;
          choicesB[2] = choE;
          choicesB[3] = choE;
        } else {
          choicesB[0] = Serializer.readNullableByte(datainputstream);
          choicesB[1] = Serializer.readNullableByte(datainputstream);
          choicesB[2] = Serializer.readNullableByte(datainputstream);
          choicesB[3] = Serializer.readNullableByte(datainputstream);
        }
        choicesC = new Byte[4];
        boolean chFlagC = Serializer.readFlag(datainputstream);
        if (chFlagC) {
          Byte choE = Serializer.readNullableByte(datainputstream);
          choicesC[0] = choE;
          choicesC[1] = choE;
          choicesC[2] = choE;
          choicesC[3] = choE;
        } else {
          choicesC[0] = Serializer.readNullableByte(datainputstream);
          choicesC[1] = Serializer.readNullableByte(datainputstream);
          choicesC[2] = Serializer.readNullableByte(datainputstream);
          choicesC[3] = Serializer.readNullableByte(datainputstream);
        }
        choicesD = new Byte[4];
        boolean chFlagD = Serializer.readFlag(datainputstream);
        if (chFlagD) {
          Byte choE = Serializer.readNullableByte(datainputstream);
          choicesD[0] = choE;
          choicesD[1] = choE;
          choicesD[2] = choE;
          choicesD[3] = choE;
        } else {
          choicesD[0] = Serializer.readNullableByte(datainputstream);
          choicesD[1] = Serializer.readNullableByte(datainputstream);
          choicesD[2] = Serializer.readNullableByte(datainputstream);
          choicesD[3] = Serializer.readNullableByte(datainputstream);
        }
        choicesE = new Byte[4];
        boolean chFlagE = Serializer.readFlag(datainputstream);
        if (chFlagE) {
          Byte choE = Serializer.readNullableByte(datainputstream);
          choicesE[0] = choE;
          choicesE[1] = choE;
          choicesE[2] = choE;
          choicesE[3] = choE;
        } else {
          choicesE[0] = Serializer.readNullableByte(datainputstream);
          choicesE[1] = Serializer.readNullableByte(datainputstream);
          choicesE[2] = Serializer.readNullableByte(datainputstream);
          choicesE[3] = Serializer.readNullableByte(datainputstream);
        }
        // Masking with 255 turns the byte into 0..255, so the shift isolates bit 7. A stored -128
        // becomes 128, then 1, so `flagged` is true.
        int flags = (Serializer.readByte(datainputstream) & 255);
        flagged = (byte) (flags >>> 7 & 1) == 1;
        // The answer count comes from `groupCount`, not from this blob. Record i also takes
        // `groups[i]`'s bytes, which relies on `readFields` having built exactly `groupCount`
        // holders.
        answers = new AnswerRecord[groupCount];
        for (int i = 0, length = groupCount; i < length; i++) {
          answers[i] = new AnswerRecord(datainputstream, groups[i].getData(), cipher, newByte);
        }
        if (answersLength < 0 || restrictionsLength < 0) {
          throw new IOException("Invalid element count");
        }
        // Collects the restriction records in a Vector, then copies them into an array of the
        // exact size.
        Vector restrictionList = new Vector();
        for (int i = 0, length = answersLength; i < length; i++) {
          restrictionList.addElement(new QuestionRestriction(datainputstream));
        }
        restrictions = new QuestionRestriction[restrictionList.size()];
        restrictionList.copyInto(restrictions);
        Vector validationList = new Vector();
        for (int i = 0, length = restrictionsLength; i < length; i++) {
          validationList.addElement(new Validation(datainputstream, cipher, newByte));
        }
        validations = new Validation[validationList.size()];
        validationList.copyInto(validations);
        parsed = true;
      }
    } catch (Exception throwable) {
      // Any exception, whether from I/O, decryption or a bad count, is rethrown as a
      // `ProtocolException` carrying fixed codes, the codec and the cause.
      throw new ProtocolException((short) 13, codec, throwable,
          (byte) 3);
    }
  }

  public String getHint() {
    return hint;
  }

  /**
   * Bits of `bitFlags`: bit 0 here, bit 1 `isOrdered`, bit 2 `isChoicesRandomized`, bit 3
   * `hasTimer`. For example, flags 5 set random order and randomized choices.
   */
  public boolean hasRandomOrder() {
    return (bitFlags & 1) > 0;
  }

  public byte getDisplayModeHigh() {
    return (byte) (displayMode >>> 4 & 15);
  }

  /**
   * A negative `navigation` means its top bit is set. For example, 0x85 reports branch navigation
   * with navigation type 5.
   */
  public boolean isBranchNav() {
    return navigation < 0;
  }

  public boolean isLayoutNegative() {
    return layout < 0;
  }

  public boolean isScaled() {
    return scaled;
  }

  public byte[] getData() {
    return data;
  }

  /**
   * Scoring counts as present only when neither the score mode nor the score type holds the -1
   * value.
   */
  public boolean hasScore() {
    return scoreMode != -1 && scoreType != -1;
  }

  /**
   * Byte blobs and record arrays are shown only through `StringUtil.lengthToString`. Title and
   * text appear in their decoded form, so they are null before `deserialize`.
   */
  @Override
  public String toString() {
    StringBuffer stringbuffer = new StringBuffer(256);
    stringbuffer.append("question=[QNUM=")
        .append(this.questionNumber)
        .append("; QTIT=")
        .append(this.title)
        .append("; QTYP=")
        .append(this.questionType)
        .append("; QICO=")
        .append(this.icon)
        .append("; PDEF=")
        .append(this.defaultPoints)
        .append("; PUSE=")
        .append(this.usage)
        .append("; PTYP=")
        .append(this.pointType)
        .append("; QTXT=")
        .append(this.text)
        .append("; IMID=")
        .append(this.imageId)
        .append("; IMTP=")
        .append(this.imageType)
        .append("; BNAV=")
        .append(hasRandomOrder())
        .append("; ENA=")
        .append(StringUtil.lengthToString(this.enableBytes))
        .append("; LOE=")
        .append(StringUtil.lengthToString(this.enterBytes))
        .append("; LOT=")
        .append(StringUtil.lengthToString(this.exitBytes))
        .append("; LVB=")
        .append(StringUtil.lengthToString(this.leaveBytes))
        .append("; PEXP=")
        .append(StringUtil.lengthToString(this.expressionBytes))
        .append("; SEA=")
        .append(hasScore())
        .append("; SCA=")
        .append(this.scaled)
        .append("; STC=")
        .append(this.scoreType)
        .append("; SSM=")
        .append(this.scoreMode)
        .append("; RSTR=")
        .append(StringUtil.lengthToString(getRestrictions()))
        .append("; VALI=")
        .append(StringUtil.lengthToString(getValidations()))
        .append("; ANSW=")
        .append(getAnswers().length).append(']');
    return stringbuffer.toString();
  }

  /**
   * Returns the next-question number shared by every answer and every restriction, or -2 when they
   * disagree or there are none. For example, answers 5, 5 and restriction 5 give 5, while answers
   * 5 and 7 give -2. An entry whose own value is -2 is treated like "not yet set".
   */
  public short getCommonScore() {
    AnswerRecord[] answerrecords = getAnswers();
    short score = -2;
    for (int i = 0, length = answerrecords.length; i < length; i++) {
      short answerScore = answerrecords[i].getNextQuestionNo();
      if (score == -2) {
        score = answerScore;
      } else if (score != answerScore) {
        return -2;
      }
    }
    QuestionRestriction[] questionrestrictions = getRestrictions();
    for (int i = 0, length = questionrestrictions.length; i < length; i++) {
      short restrictionScore = questionrestrictions[i].getNqid();
      if (score == -2) {
        score = restrictionScore;
      } else if (score != restrictionScore) {
        return -2;
      }
    }
    return score;
  }

  public boolean isOrdered() {
    return (bitFlags & 2) > 0;
  }

  public byte getDefaultPoints() {
    return defaultPoints;
  }

  public boolean hasTimer() {
    return (bitFlags & 8) > 0;
  }

  /**
   * Turns `defaultPoints` into a single-bit mask for `getMaskedUsage`. A negative value gives 0,
   * which clears nothing; 3 gives 1L << 3 = 8.
   */
  public long getMaskValue() {
    byte maskByte = defaultPoints;
    if (maskByte < 0) {
      return 0;
    }
    return 1L << maskByte;
  }

  public boolean isChoicesRandomized() {
    return (bitFlags & 4) > 0;
  }

  public byte[] getKeyBytes() {
    return keyBytes;
  }

  /**
   * Reads the outer envelope: question number, group count, the encoded blob, then exactly
   * `groupCount` byte arrays, each wrapped in a `DataHolder`. A negative count is rejected before
   * any group is read, so `groups.length` always equals `groupCount` afterwards.
   */
  public void readFields(DataInput datainput) throws IOException {
    questionNumber = Serializer.readShort(datainput);
    groupCount = Serializer.readVarInt(datainput);
    if (groupCount < 0) {
      throw new IOException("Invalid group count: " + groupCount);
    }
    data = Serializer.readByteArray(datainput);
    Vector groupList = new Vector();
    for (int i = 0; i < groupCount; i++) {
      groupList.addElement(new DataHolder(Serializer.readByteArray(datainput)));
    }
    groups = new DataHolder[groupList.size()];
    groupList.copyInto(groups);
  }

  public byte getJumpType() {
    return jumpType;
  }

  public Byte getFinalCode() {
    return finalCode;
  }

  /**
   * Reads only the envelope. `deserialize` must be called before the decoded fields are filled.
   */
  public Question(DataInput datainput) throws IOException {
    readFields(datainput);
  }

  /**
   * Leaves every field at its Java default. Fields must be set, or `readFields` called, before any
   * other use.
   */
  public Question() {
  }


  /**
   * Bytes appended to the caller's key to form the base key for all encrypted fields. They are
   * stored unencrypted in the blob.
   */
  protected byte[] keyBytes;
  protected String title;
  protected String text;
  protected byte questionType;
  /**
   * Not part of the blob; it is set only by `readFields`, the copy constructor or the model
   * constructor.
   */
  protected short questionNumber;
  /**
   * Number of group blobs, and also the number of answer records `deserialize` reads.
   */
  protected int groupCount;
  protected byte icon;
  protected byte defaultPoints;
  protected byte pointType;
  protected long usage;
  /**
   * The low 7 bits hold the navigation type and the top bit the branch flag.
   */
  protected byte navigation;
  protected String hint;
  protected short position;
  /**
   * Bits 0–3 hold the layout index, bits 4–6 the layout type, and bit 7 is reported by
   * `isLayoutNegative`.
   */
  protected byte layout;
  protected byte displayMode;
  protected byte imageType;
  protected int imageId;
  protected boolean scaled;
  protected byte scoreType;
  protected byte scoreMode;
  protected byte itemState;
  protected byte jumpType;
  protected Byte lowRange;
  protected Byte highRange;
  protected Byte leftBound;
  protected Byte rightBound;
  protected Byte topBound;
  protected Byte bottomBound;
  protected Integer weightA;
  protected Integer weightB;
  protected String label;
  protected Byte minCode;
  protected Byte maxCode;
  protected Integer weightC;
  protected String caption;
  protected Byte flagA;
  protected Byte flagB;
  protected Integer weightD;
  protected Integer weightE;
  protected byte extra;
  protected boolean shuffled;
  protected Byte finalCode;
  /**
   * Bits 0–3 are read by `hasRandomOrder`, `isOrdered`, `isChoicesRandomized` and `hasTimer`.
   */
  protected byte bitFlags;
  protected boolean flagged;
  protected byte[] cacheBytes;
  protected byte[] enableBytes;
  protected byte[] enterBytes;
  protected byte[] exitBytes;
  protected byte[] leaveBytes;
  protected byte[] expressionBytes;
  protected byte[] jumpBytes;
  protected byte[] answerBytes;
  protected Byte[] choicesA;
  protected Byte[] choicesB;
  protected Byte[] choicesC;
  protected Byte[] choicesD;
  protected Byte[] choicesE;
  protected Validation[] validations;
  protected QuestionRestriction[] restrictions;
  protected AnswerRecord[] answers;
  /**
   * Encoded blob produced by `serialize` or read by `readFields`; it is the only input
   * `deserialize` uses apart from the groups.
   */
  protected byte[] data;
  /**
   * One holder per answer record, in answer order.
   */
  protected DataHolder[] groups;
  /**
   * True once `deserialize` has completed; it guards against decoding twice.
   */
  private boolean parsed;

  /**
   * Builds this record from a model question. Each restriction, validation and answer is wrapped,
   * then the scalar fields are copied. Label, caption and cache bytes are left null. The
   * constructor ends by serializing, so `data` matches the fields. `getAnswerCount` and
   * `getAnswers().length` must agree for that blob to decode again.
   */
  public Question(app.model.Question question, Codec codec,
                  Cipher cipher, byte[] key) throws Exception {
    int answersLength = question.getRestrictions().length;
    QuestionRestriction[] questionrestrictions = new QuestionRestriction[answersLength];
    for (int i = 0, length = answersLength; i < length; i++) {
      questionrestrictions[i] = new QuestionRestriction(
              question.getRestrictions()[i]);
    }
    int validationsLength = question.getValidations().length;
    Validation[] questionvalidations = new Validation[validationsLength];
    for (int i = 0, length = validationsLength; i < length; i++) {
      questionvalidations[i] = new Validation(question.getValidations()[i]);
    }
    int restrictionsLength = question.getAnswers().length;
    AnswerRecord[] answerrecords = new AnswerRecord[restrictionsLength];
    for (int i = 0, length = restrictionsLength; i < length; i++) {
      answerrecords[i] = new AnswerRecord(question.getAnswers()[i]);
    }

    this.questionNumber = question.getQuestionNumber();
    this.groupCount = question.getAnswerCount();
    this.groups = question.getOptions();
    this.questionType = question.getQuestionType();
    this.defaultPoints = question.getDefaultValue();
    this.usage = question.getPageUse();
    this.pointType = question.getPageType();
    this.keyBytes = question.getOwnerId();
    this.restrictions = questionrestrictions;
    this.validations = questionvalidations;
    this.answers = answerrecords;
    this.title = question.getTitle();
    this.text = question.getText();
    this.icon = question.getIcon();
    this.position = question.getSequence();
    this.navigation = question.getLayout();
    this.layout = question.getDisplayMode();
    this.displayMode = question.getStyleMode();
    this.hint = question.getCaption();
    this.enableBytes = question.getEnableExpression();
    this.enterBytes = question.getLowerExpression();
    this.exitBytes = question.getLowerTextExpression();
    this.leaveBytes = question.getValueExpression();
    this.expressionBytes = question.getProgressExpression();
    this.jumpBytes = question.getSeaExpression();
    this.answerBytes = question.getScaExpression();
    this.cacheBytes = null;
    this.imageId = question.getImageId();
    this.imageType = question.getImageType();
    this.bitFlags = question.getFlags();
    this.scaled = question.isScaleEnabled();
    this.scoreType = question.getStc();
    this.scoreMode = question.getSsm();
    this.itemState = question.getVisibility();
    this.jumpType = question.getTrailer();
    this.lowRange = question.getOptionA();
    this.highRange = question.getOptionB();
    this.leftBound = question.getOptionC();
    this.rightBound = question.getOptionD();
    this.topBound = question.getOptionE();
    this.bottomBound = question.getOptionF();
    this.weightA = question.getMinCount();
    this.weightB = question.getMaxCount();
    this.label = null;
    this.minCode = question.getOptionG();
    this.maxCode = question.getOptionH();
    this.weightC = question.getListLimit();
    this.caption = null;
    this.flagA = question.getOptionI();
    this.flagB = question.getOptionJ();
    this.weightD = question.getRowCount();
    this.weightE = question.getColCount();
    this.extra = question.getOrderKind();
    // The first two choice arrays repeat option K in all four slots, or hold four nulls when it is
    // null. The remaining three arrays are always four nulls.
    this.choicesA = question.getOptionK() != null ? new Byte[]{question.getOptionK(),
            question.getOptionK(), question.getOptionK(), question.getOptionK()} : new Byte[4];
    this.choicesB = question.getOptionK() != null ? new Byte[]{question.getOptionK(),
            question.getOptionK(), question.getOptionK(), question.getOptionK()} : new Byte[4];
    this.choicesC = new Byte[4];
    this.shuffled = question.isRandomized();
    this.finalCode = question.getOptionL();
    this.choicesD = new Byte[4];
    this.choicesE = new Byte[4];

    // `parsed` stays false, so a later `deserialize` re-reads `data` and overwrites the fields
    // copied above.
    this.parsed = false;
    serialize(codec, cipher, key);
  }
}
