/*
 * Holds one answer of a question: its keys, texts, layout, column and colour settings and its
 * AnswerItem list, and moves it to and from a binary stream. An instance is copied from a
 * form-side answer, read from a DataInput, or left empty by the no-arg constructor. writeTo and
 * the reading constructor must stay in step. They handle the stream fields in the same order, pack
 * the same small values into shared bytes, and build the same cipher key material for each field.
 * That material is the caller's key bytes, then 'A', then the two position bytes, then one suffix
 * byte per field. Items come last and reuse that material.
 */
package app.model;

import app.logging.Serializer;
import app.util.DataUtils;
import app.index.Sortable;
import app.crypto.Cipher;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * Answers order by position through compareTo. The class has no setters, so its values change only
 * through its constructors.
 */
public class Answer implements Sortable {

    protected short answerID;

    protected String clientKey;

    protected boolean dummyAnswer;

    /**
     * Besides ordering answers, the position's two bytes go into every encrypted field's key
     * material, so both sides must handle position before any encrypted field.
     */
    protected short position;

    protected String hotkey;

    protected short nextQuestionNo;

    /**
     * On the wire this gets only three bits. writeTo lowers values above 16 by 12, and the reader
     * raises stored values of 5 or more by 12, so 17 travels as 5.
     */
    protected byte action;

    protected int spacingBefore;

    protected int spacingAfter;

    protected String answerText;

    protected String predefinedValue;

    /**
     * This is null only after the no-arg constructor, and getItems turns that into an empty array.
     */
    protected AnswerItem[] items;

    /**
     * The stream carries columnSizeType minus 1 in two bits, so values 1 to 4 round-trip and the
     * reader adds the 1 back at the end.
     */
    protected byte columnSizeType;

    protected boolean sortItemsByClientKey;

    /**
     * This takes two bits on the wire; the copy constructor sets it to 0 or 1 from the proto's
     * special flag.
     */
    protected byte extraOption;

    protected boolean keepTogether;

    /**
     * Like fallbackValue and altValue, this is a nullable byte written with writeNullableByte; the
     * copy constructor leaves all three null.
     */
    protected Byte defaultValue;

    protected byte labelAlignment;

    protected byte subLabelAlignment;

    protected byte valueAlignment;

    protected byte valueInfoAlignment;

    protected byte labelFontSize;

    protected byte subLabelFontSize;

    protected byte valueFontSize;

    protected byte valueInfoFontSize;

    protected byte labelFontStyle;

    protected byte subLabelFontStyle;

    protected byte valueFontStyle;

    protected byte valueInfoFontStyle;

    /**
     * All eight Integer colour fields may be null and go out through writeNullableInteger; the
     * copy constructor sets every one of them to null.
     */
    protected Integer labelColor;

    protected Integer subLabelColor;

    protected Integer valueColor;

    protected Integer valueInfoColor;

    protected String subText;

    protected String valueHint;

    protected String valueInfo;

    /**
     * This takes a single bit on the wire, so only 0 and 1 survive a round trip; the copy
     * constructor sets it to 1.
     */
    protected byte defaultFlag;

    protected byte rowPriority;

    protected byte dateFormat;

    protected Byte fallbackValue;

    protected Byte altValue;

    protected Integer startColor;

    protected Integer endColor;

    protected Integer minColor;

    protected Integer maxColor;

    protected byte colFlag;

    protected boolean colSortDesc;

    protected byte colWidth;

    protected byte colIndex;

    protected boolean colSearchable;

    protected byte colPriority;

    protected boolean colSortable;

    /**
     * This is written as one whole byte tag, not packed with other values.
     */
    protected byte attributeType = 0;

    /**
     * getMaxLength returns this value. It stays 127, the largest byte value, until a constructor
     * overwrites it.
     */
    protected byte attributeLimit = 127;

    protected byte groupId;

    /**
     * This gates the extra block. When it is false, extraValue, extraFlags, extraLevel,
     * extraAlign, extraMode and itemCount are neither written nor read, so they keep the defaults
     * -1, 0, 2, 0, -1 and -1.
     */
    protected boolean hasExtra = false;

    protected byte extraValue = -1;

    /**
     * extraFlags, extraLevel and extraAlign share one byte, at bits 0-1, 2-3 and 4-5, so each must
     * lie in 0 to 3.
     */
    protected byte extraFlags = 0;

    protected byte extraLevel = 2;

    protected byte extraAlign = 0;

    protected byte extraMode = -1;

    /**
     * This is a byte of the extra block and is separate from the number of items, which comes from
     * getItems().length.
     */
    protected byte itemCount = -1;

    /**
     * Only the reading constructor sets this. It runs the rawBytes argument, not stream data,
     * through cipher.process with suffix 2.
     */
    protected byte[] rawData;

    /**
     * The proto's ids, texts, alignments, fonts and column values are copied. Every sub-label,
     * value-info, colour, fallback and extra field gets null, 0 or its default, whatever the proto
     * holds.
     */
    public Answer(app.form.Answer aProto) {

        // The array and its AnswerItem objects are new, so later changes to the proto's item array
        // do not reach this answer.
        AnswerItem[] cloned = new AnswerItem[aProto.getItems().length];

        for (int i = 0; i < cloned.length; i++) {
            cloned[i] = new AnswerItem(aProto.getItems()[i]);
        }

        // extraOption becomes 1 when the proto's special flag is set and 0 otherwise.
        int specialCheck = aProto.isSpecialFlag() ? 1 : 0;

        this.answerID = aProto.getAnswerId();

        this.clientKey = aProto.getClientKey();

        this.dummyAnswer = aProto.isDummyAnswer();

        this.position = aProto.getPosition();

        this.hotkey = aProto.getHotkey();

        this.nextQuestionNo = aProto.getNextQuestionNo();

        this.action = aProto.getAction();

        // spacingBefore takes the proto's getIndex value and spacingAfter its getItemCount value.
        this.spacingBefore = aProto.getIndex();

        this.spacingAfter = aProto.getItemCount();

        this.answerText = aProto.getAnswerText();

        this.attributeType = aProto.getAttributeType();

        this.predefinedValue = aProto.getPredefinedValue();

        this.items = cloned;

        this.columnSizeType = aProto.getColumnSizeType();

        this.sortItemsByClientKey = aProto.isSortItemsByClientKey();

        this.extraOption = (byte) specialCheck;

        this.attributeLimit = aProto.getAttributeLimit();

        this.defaultValue = null;

        this.labelAlignment = aProto.getLabelAlignment();

        this.valueAlignment = aProto.getValueAlignment();

        this.labelFontSize = aProto.getLabelFontSize();

        this.labelFontStyle = aProto.getLabelFontStyle();

        this.valueFontSize = aProto.getValueFontSize();

        this.valueFontStyle = aProto.getValueFontStyle();

        this.labelColor = null;

        this.valueColor = null;

        // keepTogether comes from the proto's isExtraFlag.
        this.keepTogether = aProto.isExtraFlag();

        this.colSortDesc = aProto.isColSortDesc();

        this.colWidth = aProto.getColWidth();

        this.colIndex = aProto.getColIndex();

        this.colSearchable = aProto.isColSearchable();

        this.colPriority = aProto.getColPriority();

        this.colSortable = aProto.isColSortable();

        this.groupId = aProto.getGroupId();

        this.valueHint = null;

        this.subText = null;

        this.subLabelAlignment = 0;

        this.subLabelFontSize = 0;

        this.subLabelFontStyle = 0;

        this.subLabelColor = null;

        this.valueInfo = null;

        this.valueInfoAlignment = 0;

        this.valueInfoFontSize = 0;

        this.valueInfoFontStyle = 0;

        this.valueInfoColor = null;

        this.defaultFlag = 1;

        this.rowPriority = 0;

        this.dateFormat = 0;

        this.fallbackValue = null;

        this.altValue = null;

        this.startColor = null;

        this.endColor = null;

        this.minColor = null;

        this.maxColor = null;

        this.colFlag = 0;

        // These repeat the field initializers; hasExtra false keeps the extra block out of
        // writeTo.
        this.hasExtra = false;

        this.extraValue = -1;

        this.extraFlags = 0;

        this.extraMode = -1;

        this.itemCount = -1;

        this.extraLevel = 2;

        this.extraAlign = 0;
    }

    // region getters

    public byte getExtraMode() {
        return this.extraMode;
    }

    public byte getItemCount() { return this.itemCount; }

    public String getHotkey() {

        return this.hotkey;
    }

    /**
     * This returns attributeLimit, which is 127 unless a constructor set it.
     */
    public byte getMaxLength() {

        return this.attributeLimit;
    }

    public byte getLabelAlignment() {
        return this.labelAlignment;
    }

    public Integer getLabelColor() {
        return this.labelColor;
    }

    public byte getLabelFontSize() {
        return this.labelFontSize;
    }

    public byte getLabelFontStyle() {
        return this.labelFontStyle;
    }

    public short getNextQuestionNo() {
        return this.nextQuestionNo;
    }

    public byte getExtraOption() {
        return this.extraOption;
    }

    public short getPosition() {
        return this.position;
    }

    public String getPredefinedValue() {
        return this.predefinedValue;
    }

    public int getSpacingAfter() {

        return spacingAfter;
    }

    public Byte getFallbackValue() {
        return this.fallbackValue;
    }

    public byte getSubLabelAlignment() {
        return this.subLabelAlignment;
    }

    public Integer getSubLabelColor() {
        return this.subLabelColor;
    }

    public byte getSubLabelFontSize() {
        return this.subLabelFontSize;
    }

    public byte getSubLabelFontStyle() {
        return this.subLabelFontStyle;
    }

    public String getSubText() {
        return this.subText;
    }

    public byte getValueAlignment() {
        return this.valueAlignment;
    }

    public Integer getValueColor() {
        return this.valueColor;
    }

    public byte getValueFontSize() {
        return this.valueFontSize;
    }

    public byte getValueFontStyle() {
        return this.valueFontStyle;
    }

    public String getValueHint() {
        return this.valueHint;
    }

    public byte getValueInfoAlignment() {
        return this.valueInfoAlignment;
    }

    public Integer getValueInfoColor() {
        return this.valueInfoColor;
    }

    public byte getValueInfoFontSize() {
        return this.valueInfoFontSize;
    }

    public byte getValueInfoFontStyle() {
        return this.valueInfoFontStyle;
    }

    public String getValueInfo() {
        return this.valueInfo;
    }

    public byte getAction() {

        return action;
    }

    public byte getRowPriority() {
        return this.rowPriority;
    }

    public short getAnswerID() {

        return answerID;
    }

    public byte getAttributeType() {

        return attributeType;
    }

    public byte getDefaultFlag() {
        return this.defaultFlag;
    }

    public Integer getMaxColor() {
        return this.maxColor;
    }

    public byte getColFlag() {
        return this.colFlag;
    }

    public Integer getStartColor() {
        return this.startColor;
    }

    public Integer getEndColor() {
        return this.endColor;
    }

    public Integer getMinColor() {
        return this.minColor;
    }

    public Byte getAltValue() {
        return this.altValue;
    }

    public Byte getDefaultValue() {
        return this.defaultValue;
    }

    public String getClientKey() {

        return clientKey;
    }

    public byte getColIndex() {
        return this.colIndex;
    }

    public byte getColPriority() {
        return this.colPriority;
    }

    public byte getColWidth() {
        return this.colWidth;
    }

    public byte getColumnSizeType() {

        return columnSizeType;
    }

    public int getSpacingBefore() { return this.spacingBefore; }

    public byte getDateFormat() {
        return this.dateFormat;
    }

    public byte getGroupId() {
        return this.groupId;
    }

    public byte getExtraFlags() {
        return this.extraFlags;
    }

    public byte getExtraValue() {
        return this.extraValue;
    }

    public byte getExtraLevel() {
        return this.extraLevel;
    }

    public byte getExtraAlign() {
        return this.extraAlign;
    }

    /**
     * The result is not null: an empty array when items is null, otherwise the live array, so
     * changing its elements changes this answer.
     */
    public AnswerItem[] getItems() {

        return (items == null) ? new AnswerItem[0] : items;
    }

    public boolean isColSearchable() {
        return colSearchable;
    }

    public boolean isColSortDesc() {
        return this.colSortDesc;
    }

    public boolean isColSortable() {
        return colSortable;
    }

    public boolean isDummyAnswer() {

        return dummyAnswer;
    }

    public boolean hasExtra() {

        return hasExtra;
    }

    public boolean isSortItemsByClientKey() {
        return sortItemsByClientKey;
    }

    public boolean isKeepTogether() {
        return this.keepTogether;
    }

    // endregion

    @Override
    public int compareTo(Object o) {

        // Null and non-Answer arguments compare as equal, so they give 0.
        if(o == null || (!(o instanceof Answer))) {

            return 0;
        }

        Answer rTempAnswer = ((Answer) o);

        // Order is ascending by position. Both values are shorts, so the int difference cannot
        // overflow: positions 3 and 10 give -7.
        return (getPosition() - rTempAnswer.getPosition());
    }

    /**
     * Each encrypted string gets enc2 plus its own suffix byte: 0 answerText, 1 predefinedValue, 3
     * clientKey, 4 subText, 5 valueInfo, 6 valueHint. The reader uses suffix 2 for rawData, and
     * items use 13 and 14. An exception from the stream or cipher stops the write partway through.
     */
    public void writeTo(DataOutput a_out, Cipher cipher, byte[] enc) throws Exception {

        Serializer.writeShort(this.answerID, a_out);

        Serializer.writeShort(this.position, a_out);

        // hotkey goes out unencrypted, before any key material exists.
        Serializer.writeString(this.hotkey, a_out);

        // per-answer key material: 'A' followed by the position
        byte[] encF = new byte[] { 'A', (byte) (this.position >> 8), (byte) (this.position >> 0) };

        // For position 258, encF is {'A', 1, 2}, high byte then low byte, and enc2 is the caller's
        // enc bytes followed by those three.
        byte[] enc2 = DataUtils.concat(enc, encF);

        Serializer.writeByteArray(cipher.encrypt(this.clientKey, DataUtils.appendByte(enc2, (byte) 3)), a_out);

        Serializer.writeShort(this.nextQuestionNo, a_out);

        Serializer.writeByteArray(cipher.encrypt(this.answerText, DataUtils.appendByte(enc2, (byte) 0)), a_out);

        Serializer.writeTypeTag(this.attributeType, a_out);

        Serializer.writeByteArray(cipher.encrypt(this.predefinedValue, DataUtils.appendByte(enc2, (byte) 1)), a_out);

        Serializer.writeTypeTag(this.attributeLimit, a_out);

        // The reader sizes its item array from this short, so the item count must fit in a short.
        Serializer.writeShort((short) getItems().length, a_out);

        byte nA = this.action;

        // An action above 16 loses 12 so it fits bits 5-7: 17 becomes 5, and the reader turns
        // stored 5 to 7 back into 17 to 19.
        if (nA > 0x10) {

            nA = ((byte) (nA - 12));
        }

        // bit-packed layout flags
        byte dAns1 = ((byte) ((nA << 0x05) | (this.valueAlignment << 0x03) | (this.labelAlignment << 0x01)

                | (this.dummyAnswer ? 1 : 0x00)));

        // Bits from low to high: 0 dummyAnswer, 1-2 labelAlignment, 3-4 valueAlignment, 5-7
        // action. A value wider than its slot overwrites its neighbour. labelAlignment 2 and
        // valueAlignment 1, with action 0 and no dummy, give 4 + 8 = 12.
        Serializer.writeTypeTag(dAns1, a_out);

        // Bits: 0 keepTogether, 1-2 labelFontStyle, 3-4 labelFontSize, 5-6 columnSizeType minus 1,
        // 7 sortItemsByClientKey. columnSizeType must be 1 to 4; 0 becomes -1 and sets every bit
        // from 5 up.
        byte dAns2 = ((byte) ((((this.columnSizeType - 1) << 0x05) | ((this.sortItemsByClientKey ? 1 : 0x00) << 0x07))

                | (this.labelFontSize << 0x03) | (this.labelFontStyle << 0x01) | (this.keepTogether ? 1 : 0x00)));

        Serializer.writeTypeTag(dAns2, a_out);

        // colIndex and colWidth travel as whole bytes between the second and third flag bytes, in
        // the same place where the reader reads them.
        Serializer.writeTypeTag(this.colIndex, a_out);

        Serializer.writeTypeTag(this.colWidth, a_out);

        // The reused dAns2 now holds: bit 0 colSearchable, 1 colSortDesc, 2 colSortable, 3
        // defaultFlag, 4-5 valueFontStyle, 6-7 valueFontSize.
        dAns2 = ((byte) ((this.colSearchable ? 1 : 0x00) | ((this.colSortDesc ? 1 : 0x00) << 0x01)

        | ((this.colSortable ? 1 : 0x00) << 0x02) | (this.defaultFlag << 0x03) | (this.valueFontStyle << 0x04)

        | (this.valueFontSize << 0x06)));

        Serializer.writeTypeTag(dAns2, a_out);

        Serializer.writeTypeTag(this.groupId, a_out);

        Serializer.writeTypeTag(this.colPriority, a_out);

        // Bits 0-1 extraOption, 2-3 subLabelFontStyle, 4-5 subLabelFontSize, 6-7
        // subLabelAlignment.
        byte dAns3 = ((byte) ((this.extraOption << 0x00) | (this.subLabelFontStyle << 0x02) | (this.subLabelFontSize << 0x04)

                | (this.subLabelAlignment << 0x06)));

        Serializer.writeTypeTag(dAns3, a_out);

        // Bits 0-1 valueInfoFontStyle, 2-3 valueInfoFontSize, 4-5 valueInfoAlignment, 6-7
        // rowPriority.
        dAns3 = ((byte) ((this.valueInfoFontStyle << 0x00) | (this.valueInfoFontSize << 0x02) | (this.valueInfoAlignment << 0x04)

                | (this.rowPriority << 0x06)));

        Serializer.writeTypeTag(dAns3, a_out);

        // Bits 0-1 dateFormat and bit 2 colFlag; bits 3 to 7 stay 0.
        dAns3 = ((byte) ((this.dateFormat << 0x00) | (this.colFlag << 0x02)));

        Serializer.writeTypeTag(dAns3, a_out);

        // The order defaultValue, fallbackValue, altValue must match the three readNullableByte
        // calls.
        Serializer.writeNullableByte(this.defaultValue, a_out);

        Serializer.writeNullableByte(this.fallbackValue, a_out);

        Serializer.writeNullableByte(this.altValue, a_out);

        Serializer.writeVarInt(this.spacingBefore, a_out);

        Serializer.writeVarInt(this.spacingAfter, a_out);

        // On the wire the order is subText, valueHint, valueInfo, but the suffixes are 4, 6, 5.
        // The reader must match both the order and the suffixes.
        Serializer.writeByteArray(cipher.encrypt(this.subText, DataUtils.appendByte(enc2, (byte) 4)), a_out);

        Serializer.writeByteArray(cipher.encrypt(this.valueHint, DataUtils.appendByte(enc2, (byte) 6)), a_out);

        Serializer.writeByteArray(cipher.encrypt(this.valueInfo, DataUtils.appendByte(enc2, (byte) 5)), a_out);

        Serializer.writeBool(this.hasExtra, a_out);

        // The four extra values appear only when hasExtra is true. A reader that sees false goes
        // straight to the colours.
        if(this.hasExtra) {

            Serializer.writeTypeTag(this.extraValue, a_out);

            // extraFlags go in bits 0-1, extraLevel in bits 2-3 and extraAlign in bits 4-5.
            byte dAns4 = ((byte) ((this.extraFlags << 0x00) | (this.extraLevel << 0x02) | (this.extraAlign << 0x04)));

            Serializer.writeTypeTag(dAns4, a_out);

            Serializer.writeTypeTag(this.extraMode, a_out);

            Serializer.writeTypeTag(this.itemCount, a_out);
        }

        // The eight colours follow a fixed order that the reader repeats: label, subLabel, value,
        // valueInfo, max, start, end, min.
        Serializer.writeNullableInteger(this.labelColor, a_out);

        Serializer.writeNullableInteger(this.subLabelColor, a_out);

        Serializer.writeNullableInteger(this.valueColor, a_out);

        Serializer.writeNullableInteger(this.valueInfoColor, a_out);

        Serializer.writeNullableInteger(this.maxColor, a_out);

        Serializer.writeNullableInteger(this.startColor, a_out);

        Serializer.writeNullableInteger(this.endColor, a_out);

        Serializer.writeNullableInteger(this.minColor, a_out);

        // write answer items

        for (int i = 0; i < getItems().length; i++) {

            // Items are passed enc2, so their key material includes this answer's position.
            this.items[i].writeTo(a_out, cipher, enc2);
        }
    }

    public String getAnswerText() {
        return this.answerText;
    }

    @Override
    public String toString() {

        // The string leaves out the colours, spacing, nullable byte values and extra block, and it
        // shows only the item count, not the item contents.
        return new StringBuffer().append("answer=[answerID=").append(answerID).append("; clientKey=")

                .append(clientKey).append("; isDummyAnswer=").append(dummyAnswer)

                .append("; position=").append(position).append("; hotkey=").append(hotkey)

                .append("; nextQuestionNo=").append(nextQuestionNo).append("; action=").append(action)

                .append("; answerText=").append(answerText).append("; attributeType=")

                .append(attributeType).append("; predefinedValue=").append(predefinedValue)

                .append("; columnSizeType=").append(columnSizeType).append("; sortItemsByClientKey=")

                .append(sortItemsByClientKey).append("; labelAlignment=").append(labelAlignment)

                .append("; valueAlignment=").append(valueAlignment).append("; labelFontSize=")

                .append(labelFontSize).append("; valueFontSize=").append(valueFontSize)

                .append("; labelFontStyle=").append(labelFontStyle).append("; valueFontStyle=").append(valueFontStyle)

                .append("; subLabelAlignment=").append(subLabelAlignment)

                .append("; valueInfoAlignment=").append(valueInfoAlignment).append("; subLabelFontSize=")

                .append(subLabelFontSize).append("; valueInfoFontSize=").append(valueInfoFontSize)

                .append("; subLabelFontStyle=").append(subLabelFontStyle)

                .append("; valueInfoFontStyle=").append(valueInfoFontStyle).append("; subText=").append(subText)

                .append("; valueHint=").append(valueHint).append("; valueInfo=")

                .append(valueInfo)

                .append("; dateFormat=").append(dateFormat).append("; colSortDesc=").append(colSortDesc)

                .append("; colWidth=").append(colWidth).append("; colIndex=")

                .append(colIndex).append("; colSearchable=").append(colSearchable)

                .append("; colPriority=").append(colPriority).append("; colSortable=").append(colSortable)

                .append("; groupId=").append(groupId).append("; numAnswerItems=")

                .append(getItems().length)

                .append(']').toString();
    }

    /**
     * Fields come back in writeTo's order. enc2 is rebuilt from the position just read, so each
     * encrypted field decrypts with the material it was written with. The three flag bytes that
     * follow colPriority's neighbours are read first and unpacked afterwards.
     */
    public Answer(DataInput dIn, byte[] rawBytes, Cipher cipher, byte[] enc) throws Exception {

        this.answerID = Serializer.readShort(dIn);

        this.position = Serializer.readShort(dIn);

        // hotkey is read in plain form, matching writeTo.
        this.hotkey = Serializer.readString(dIn);

        // per-answer key material: 'A' followed by the position
        byte[] encF = new byte[] { 'A', (byte) (this.position >> 8), (byte) (this.position >> 0) };

        byte[] enc2 = DataUtils.concat(enc, encF);

        this.clientKey = cipher.decrypt(Serializer.readByteArray(dIn), DataUtils.appendByte(enc2, (byte) 3));

        this.nextQuestionNo = Serializer.readShort(dIn);

        this.answerText = cipher.decrypt(Serializer.readByteArray(dIn), DataUtils.appendByte(enc2, (byte) 0));

        this.attributeType = Serializer.readByte(dIn);

        this.predefinedValue = cipher.decrypt(Serializer.readByteArray(dIn), DataUtils.appendByte(enc2, (byte) 1));

        // rawData does not come from dIn, so no stream bytes are used here; attributeLimit is read
        // next, as in writeTo.
        this.rawData = cipher.process(rawBytes, DataUtils.appendByte(enc2, (byte) 2));

        this.attributeLimit = Serializer.readByte(dIn);

        // The item count is held until every other field is read, because the items come last in
        // the stream.
        int tsz = Serializer.readShort(dIn);

        byte dAns1 = Serializer.readByte(dIn);
        byte dAns2 = Serializer.readByte(dIn);

        this.colIndex = Serializer.readByte(dIn);

        this.colWidth = Serializer.readByte(dIn);

        byte dAns3 = Serializer.readByte(dIn);

        this.groupId = Serializer.readByte(dIn);

        this.colPriority = Serializer.readByte(dIn);

        // bit 0 is taken before any masking.
        this.dummyAnswer = (dAns1 & 1) == 1;
        // &= 0xFF on a byte leaves it unchanged. The bit fields still come out right because each
        // shifted value is masked to its width. For example, 0xA0 is -96 as a byte, and (-96 >>>
        // 5) & 7 is 5.
        dAns1 &= 0xFF;

        this.labelAlignment = ((byte) (((((dAns1 >>> 0x01)) & 0x03))));
        this.valueAlignment = ((byte) (((((dAns1 >>> 0x03)) & 0x03))));
        this.action = ((byte) (((((dAns1 >>> 0x05)) & 0x07))));

        // This reverses writeTo's minus 12: stored 5, 6 and 7 become 17, 18 and 19.
        if (this.action >= 0x05) {
            this.action += 0x0C;
        }

        this.keepTogether = (dAns2 & 1) == 1;
        dAns2 &= 0xFF;

        // The value from bit 7 is later copied into every item as its sort mode.
        this.sortItemsByClientKey = (((byte) (((((dAns2 >>> 0x07)) & 0x01)))) == 1);

        // This holds 0 to 3 until the +1 at the end of the constructor.
        this.columnSizeType = ((byte) (((((dAns2 >>> 0x05)) & 0x03))));
        this.labelFontSize = ((byte) (((((dAns2 >>> 0x03)) & 0x03))));
        this.labelFontStyle = ((byte) (((((dAns2 >>> 0x01)) & 0x03))));

        dAns3 &= 0xFF;

        this.colSearchable = (dAns3 & 1) == 1;
        this.colSortDesc = (((byte) (((((dAns3 >>> 0x01)) & 0x01)))) == 1);

        this.colSortable = (((byte) (((((dAns3 >>> 0x02)) & 0x01)))) == 1);
        this.defaultFlag = ((byte) ((((dAns3 >>> 0x03)) & 0x01)));
        this.valueFontStyle = ((byte) (((((dAns3 >>> 0x04)) & 0x03))));
        this.valueFontSize = ((byte) (((((dAns3 >>> 0x06)) & 0x03))));

        // dAns3 is reused for the next packed byte, which holds extraOption and the sub-label
        // settings.
        dAns3 = Serializer.readByte(dIn);
        dAns3 &= 0xFF;

        this.extraOption = ((byte) (((((dAns3 >>> 0x00)) & 0x03))));
        this.subLabelFontStyle = ((byte) (((((dAns3 >>> 0x02)) & 0x03))));
        this.subLabelFontSize = ((byte) (((((dAns3 >>> 0x04)) & 0x03))));
        this.subLabelAlignment = ((byte) (((((dAns3 >>> 0x06)) & 0x03))));

        dAns3 = Serializer.readByte(dIn);
        dAns3 &= 0xFF;

        this.valueInfoFontStyle = ((byte) (((((dAns3 >>> 0x00)) & 0x03))));
        this.valueInfoFontSize = ((byte) (((((dAns3 >>> 0x02)) & 0x03))));
        this.valueInfoAlignment = ((byte) (((((dAns3 >>> 0x04)) & 0x03))));
        this.rowPriority = ((byte) (((((dAns3 >>> 0x06)) & 0x03))));

        dAns3 = Serializer.readByte(dIn);
        dAns3 &= 0xFF;

        this.dateFormat = ((byte) (((((dAns3 >>> 0x00)) & 0x03))));
        this.colFlag = ((byte) (((((dAns3 >>> 0x02)) & 0x01))));

        this.defaultValue = Serializer.readNullableByte(dIn);
        this.fallbackValue = Serializer.readNullableByte(dIn);
        this.altValue = Serializer.readNullableByte(dIn);

        this.spacingBefore = Serializer.readVarInt(dIn);
        this.spacingAfter = Serializer.readVarInt(dIn);

        this.subText = cipher.decrypt(Serializer.readByteArray(dIn), DataUtils.appendByte(enc2, (byte) 4));

        this.valueHint = cipher.decrypt(Serializer.readByteArray(dIn), DataUtils.appendByte(enc2, (byte) 6));

        this.valueInfo = cipher.decrypt(Serializer.readByteArray(dIn), DataUtils.appendByte(enc2, (byte) 5));

        // When this flag is false, the extra fields keep their initializer defaults.
        this.hasExtra = Serializer.readFlag(dIn);

        if(this.hasExtra) {

            this.extraValue = Serializer.readByte(dIn);

            byte dAns4 = Serializer.readByte(dIn);
            dAns4 &= 0xFF;

            this.extraFlags = ((byte) (((((dAns4 >>> 0x00)) & 0x03))));
            this.extraLevel = ((byte) (((((dAns4 >>> 0x02)) & 0x03))));
            this.extraAlign = ((byte) (((((dAns4 >>> 0x04)) & 0x03))));

            this.extraMode = Serializer.readByte(dIn);
            this.itemCount = Serializer.readByte(dIn);
        }

        this.labelColor = Serializer.readNullableInteger(dIn);
        this.subLabelColor = Serializer.readNullableInteger(dIn);
        this.valueColor = Serializer.readNullableInteger(dIn);
        this.valueInfoColor = Serializer.readNullableInteger(dIn);

        this.maxColor = Serializer.readNullableInteger(dIn);
        this.startColor = Serializer.readNullableInteger(dIn);
        this.endColor = Serializer.readNullableInteger(dIn);
        this.minColor = Serializer.readNullableInteger(dIn);

        // This restores the 1 that writeTo subtracted: a stored 0 gives 1, and a stored 3 gives 4.
        this.columnSizeType += 0x01;

        // read answer items

        this.items = new AnswerItem[tsz];

        // Each item is read with enc2 and then given this answer's sort mode, so every item
        // compares by key or by value alike.
        for (int i = 0; i < tsz; i++) {

            this.items[i] = new AnswerItem(dIn, cipher, enc2);

            this.items[i].setSortByKey(this.sortItemsByClientKey);
        }
    }

    /**
     * The no-arg constructor leaves items null and every other field at its initializer.
     */
    public Answer() {
    }

}
