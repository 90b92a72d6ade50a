/*
 * Holds one answer's stored settings and moves them between a binary stream, a model Answer and
 * copies of itself. The stream constructor and writeTo mirror each other field for field. Plain
 * values go through Serializer. Text fields are decrypted or encrypted with a key built from the
 * caller's base key, the answer's position and a per-field tag byte, and the answer's items come
 * last under that same position-based key. Flags are packed into three bytes and into two-bit
 * groups, and both margin arrays use an all-equal shortcut, so any change to the order or bit
 * layout on one side must be made on the other too. A copy constructor swaps in a new item array,
 * the Answer constructor fills defaults for settings the model lacks, and compareTo orders records
 * by position.
 */
package app.synevel;

import app.model.Answer;
import java.io.DataInput;
import java.io.DataOutput;
import app.index.Sortable;
import app.logging.Serializer;
import app.util.DataUtils;
import app.crypto.Cipher;

/**
 * compareTo supplies the Sortable ordering. Everything else is state filled by one of the four
 * constructors and read back through getters.
 */
public class AnswerRecord
implements Sortable {
    protected short answerId;
    protected String clientKey;
    protected boolean isDummyAnswer;
    /**
     * Besides ordering records in compareTo, the position is part of the per-answer key, as its
     * high and low bytes. Two answers at different positions therefore use different keys for
     * their text and items. Changing it between a read and writeTo re-keys every encrypted field
     * and item on the next write.
     */
    protected short position;
    protected String hotkey;
    protected short nextQuestionNo;
    /**
     * After a stream read this holds 0..4 or 17..19, because the three stored bits for 5..7 are
     * moved up by 12. writeTo reverses that only for values above 16.
     */
    protected byte action;
    protected int spacingBefore;
    protected int spacingAfter;
    protected String answerText;
    protected byte attributeType = 0;
    protected String predefinedValue;
    /**
     * Null only after the no-argument constructor, or when the copy constructor is given null.
     * getItems and toString cope with that. writeTo reads items.length directly and so needs an
     * array.
     */
    protected AnswerItem[] items;
    protected Byte columnSizeType;
    /**
     * 127 is kept only by the no-argument constructor; the stream and model constructors overwrite
     * it.
     */
    protected byte attributeLength = 127;
    protected boolean sortItemsByClientKey;
    protected byte extraOption;
    protected boolean required;
    protected Byte valueType;
    protected Byte labelAlignment;
    protected Byte valueAlignment;
    protected Byte labelFontSize;
    protected Byte labelFontStyle;
    protected Integer labelColor;
    protected Byte valueFontSize;
    protected Byte valueFontStyle;
    protected Integer valueColor;
    protected byte colIndex;
    protected byte colWidth;
    protected boolean colSortable;
    protected boolean colSearchable;
    protected boolean colSortDesc;
    protected byte colPriority;
    protected byte groupId;
    protected String valueHint;
    protected Byte valueHintTextFontSize;
    protected Byte valueHintTextFontStyle;
    protected String subText;
    protected Byte subLabelAlignment;
    protected Byte subLabelFontSize;
    protected Byte subLabelFontStyle;
    protected Integer subLabelColor;
    protected String valueInfo;
    protected Byte valueInfoAlignment;
    protected Byte valueInfoFontSize;
    protected Byte valueInfoFontStyle;
    protected Integer valueInfoColor;
    /**
     * Bit 0 of the second flag byte, OR'ed in by writeTo without a mask. It must be 0 or 1 for the
     * higher bits of that byte to keep their values.
     */
    protected byte selectionMode;
    /**
     * Bits 4-5 of the second flag byte, so a read yields 0..3.
     */
    protected byte wrapMode;
    protected Byte dateFormat;
    protected Byte valueSubType;
    protected Byte valueMode;
    protected Integer borderColor;
    protected Integer focusedBorderColor;
    protected Integer errorColor;
    protected Integer backgroundColor;
    /**
     * Bit 2 of the second flag byte, so a read yields 0 or 1.
     */
    protected byte displayMode;
    /**
     * Set from the stream flag or from the model, but writeTo decides whether to write the extra
     * block from extraIndex != -1, not from this field.
     */
    protected boolean hasExtraSettings = false;
    /**
     * Field initializers run before every constructor body. A stream-read record whose extra block
     * is absent therefore keeps these defaults: index -1, flags 0, 2 and 0, values -1 and -1.
     */
    protected byte extraIndex = -1;
    /**
     * extraFlagsA, B and C share one stored byte at bits 0-1, 2-3 and 4-5, so each read value is
     * 0..3.
     */
    protected byte extraFlagsA = 0;
    protected byte extraFlagsB = 2;
    protected byte extraFlagsC = 0;
    protected byte extraValueA = -1;
    protected byte extraValueB = -1;
    /**
     * Four entries, in the order toString labels top, right, bottom, left. The stream and model
     * constructors always allocate all four; the no-argument constructor leaves the array null.
     */
    protected Byte[] marginValues;
    protected Byte[] marginValues2;
    protected Byte labelVerticalAlignment;
    protected Byte valueVerticalAlignment;
    protected Byte radioButtonGroupId;
    protected Byte secondaryGroupId;
    protected Float minValue;
    protected Float maxValue;
    protected String numberFormat;
    protected Float stepSize;
    protected Byte valueTextAlignment;
    protected Byte minLines;
    protected Byte maxLines;
    protected boolean multiline;
    protected Byte chartId;
    protected Byte dataColumnId;
    protected Byte axisId;
    protected Byte xAxisId;
    protected Byte yAxisId;
    protected Byte axisDataType;
    protected Float axisTickCount;
    protected String voiceCommand;
    protected boolean useAnswerTextAsVoiceCommand;
    protected byte keyboardMode;
    protected Integer fillColor;
    protected boolean readOnly;
    protected boolean hidden;
    protected boolean autoFocus;
    /**
     * Produced by running the caller's answerTreeIndexBytes through cipher.process with tag 2; it
     * is not taken from the stream. writeTo does not write it, and the copy constructor shares the
     * same array.
     */
    protected byte[] rawBytes;

    /**
     * Reads marginValues[0..3] only when the margin array is set. An instance made with the
     * no-argument constructor has no margin array, so its margins are left out. The item count goes through
     * getItems, so a null item array prints as 0.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("answer=[");
        buf.append("answerID=" + this.answerId);
        buf.append("; clientKey=" + this.clientKey);
        buf.append("; isDummyAnswer=" + this.isDummyAnswer);
        buf.append("; position=" + this.position);
        buf.append("; hotkey=" + this.hotkey);
        buf.append("; nextQuestionNo=" + this.nextQuestionNo);
        buf.append("; action=" + this.action);
        buf.append("; answerText=" + this.answerText);
        buf.append("; attributeType=" + this.attributeType);
        buf.append("; predefinedValue=" + this.predefinedValue);
        buf.append("; columnSizeType=" + this.columnSizeType);
        buf.append("; sortItemsByClientKey=" + this.sortItemsByClientKey);
        buf.append("; labelAlignment=" + this.labelAlignment);
        buf.append("; valueAlignment=" + this.valueAlignment);
        buf.append("; labelFontSize=" + this.labelFontSize);
        buf.append("; valueFontSize=" + this.valueFontSize);
        buf.append("; labelFontStyle=" + this.labelFontStyle);
        buf.append("; valueFontStyle=" + this.valueFontStyle);
        buf.append("; subLabelAlignment=" + this.subLabelAlignment);
        buf.append("; valueInfoAlignment=" + this.valueInfoAlignment);
        buf.append("; subLabelFontSize=" + this.subLabelFontSize);
        buf.append("; valueInfoFontSize=" + this.valueInfoFontSize);
        buf.append("; subLabelFontStyle=" + this.subLabelFontStyle);
        buf.append("; valueInfoFontStyle=" + this.valueInfoFontStyle);
        buf.append("; subText=" + this.subText);
        buf.append("; valueHint=" + this.valueHint);
        buf.append("; valueHintTextFontSize=" + this.valueHintTextFontSize);
        buf.append("; valueHintTextFontStyle=" + this.valueHintTextFontStyle);
        buf.append("; valueInfo=" + this.valueInfo);
        buf.append("; dateFormat=" + this.dateFormat);
        buf.append("; colSortDesc=" + this.colSortDesc);
        buf.append("; colWidth=" + this.colWidth);
        buf.append("; colIndex=" + this.colIndex);
        buf.append("; colSearchable=" + this.colSearchable);
        buf.append("; colPriority=" + this.colPriority);
        buf.append("; colSortable=" + this.colSortable);
        buf.append("; groupId=" + this.groupId);
        if (this.marginValues != null) {
            buf.append("; marginTop=" + this.marginValues[0]);
            buf.append("; marginRight=" + this.marginValues[1]);
            buf.append("; marginBottom=" + this.marginValues[2]);
            buf.append("; marginLeft=" + this.marginValues[3]);
        }
        buf.append("; valueVerticalAlignment=" + this.valueVerticalAlignment);
        buf.append("; labelVerticalAlignment=" + this.labelVerticalAlignment);
        if (this.radioButtonGroupId != null) {
            buf.append("; radioButtonGroupId=" + this.radioButtonGroupId);
        }
        buf.append("; numAnswerItems=" + this.getItems().length);
        // The closing bracket is appended here, so the chart, axis and voice fields print after
        // it.
        buf.append(']');
        buf.append("; chartId=" + this.chartId);
        buf.append("; dataColumnId=" + this.dataColumnId);
        buf.append("; aixsId=" + this.axisId);
        buf.append("; xAxisId=" + this.xAxisId);
        buf.append("; yAxisId=" + this.yAxisId);
        buf.append("; axisDataType=" + this.axisDataType);
        buf.append("; axisTickCount=" + this.axisTickCount);
        buf.append("; voiceCommand=" + this.voiceCommand);
        buf.append("; useAnswerTextAsVoiceCommand=" + this.useAnswerTextAsVoiceCommand);
        return buf.toString();
    }

    public byte[] getRawBytes() {
        return this.rawBytes;
    }

    public short getAnswerId() {
        return this.answerId;
    }

    public String getAnswerText() {
        return this.answerText;
    }

    public byte getAction() {
        return this.action;
    }

    public String getClientKey() {
        return this.clientKey;
    }

    public String getHotkey() {
        return this.hotkey;
    }

    public boolean isDummyAnswer() {
        return this.isDummyAnswer;
    }

    public short getNextQuestionNo() {
        return this.nextQuestionNo;
    }

    public short getPosition() {
        return this.position;
    }

    /**
     * Leaves items, both margin arrays, rawBytes and every other object field null, and the
     * primitives at their initializers. items must be set before writeTo can run.
     */
    public AnswerRecord() {
    }


    public byte getGroupId() {
        return this.groupId;
    }

    public boolean isColSearchable() {
        return this.colSearchable;
    }

    public Byte getSubLabelAlignment() {
        return this.subLabelAlignment;
    }

    public String getValueHint() {
        return this.valueHint;
    }

    public Byte getValueHintTextFontSize() {
        return this.valueHintTextFontSize;
    }

    public Byte getValueHintTextFontStyle() {
        return this.valueHintTextFontStyle;
    }

    public String getSubText() {
        return this.subText;
    }

    public Byte getSubLabelFontSize() {
        return this.subLabelFontSize;
    }

    public Byte getSubLabelFontStyle() {
        return this.subLabelFontStyle;
    }

    public Integer getSubLabelColor() {
        return this.subLabelColor;
    }

    public String getValueInfo() {
        return this.valueInfo;
    }

    public Byte getValueInfoAlignment() {
        return this.valueInfoAlignment;
    }

    public Byte getValueInfoFontSize() {
        return this.valueInfoFontSize;
    }

    public Byte getValueInfoFontStyle() {
        return this.valueInfoFontStyle;
    }

    public Integer getValueInfoColor() {
        return this.valueInfoColor;
    }

    public Byte getDateFormat() {
        return this.dateFormat;
    }

    public boolean isColSortDesc() {
        return this.colSortDesc;
    }

    public byte getColWidth() {
        return this.colWidth;
    }

    public byte getColIndex() {
        return this.colIndex;
    }

    public boolean isColSortable() {
        return this.colSortable;
    }

    public byte getColPriority() {
        return this.colPriority;
    }

    public Byte getLabelAlignment() {
        return this.labelAlignment;
    }

    public Byte getValueAlignment() {
        return this.valueAlignment;
    }

    public boolean hasExtraSettings() {
        return this.hasExtraSettings;
    }

    public byte getAttributeLength() {
        return this.attributeLength;
    }

    public boolean isSortItemsByClientKey() {
        return this.sortItemsByClientKey;
    }

    public Byte getColumnSizeType() {
        return this.columnSizeType;
    }

    public Integer getLabelColor() {
        return this.labelColor;
    }

    public Integer getValueColor() {
        return this.valueColor;
    }

    public Integer getBackgroundColor() {
        return this.backgroundColor;
    }

    public Integer getBorderColor() {
        return this.borderColor;
    }

    public Integer getFocusedBorderColor() {
        return this.focusedBorderColor;
    }

    public Integer getErrorColor() {
        return this.errorColor;
    }

    public Byte getValueTextAlignment() {
        return this.valueTextAlignment;
    }

    public byte getExtraValueB() {
        return this.extraValueB;
    }

    public byte getExtraValueA() {
        return this.extraValueA;
    }

    public byte getExtraFlagsC() {
        return this.extraFlagsC;
    }

    public byte getExtraFlagsB() {
        return this.extraFlagsB;
    }

    public Integer getFillColor() {
        return this.fillColor;
    }

    public Byte getLabelFontSize() {
        return this.labelFontSize;
    }

    public Byte getValueFontSize() {
        return this.valueFontSize;
    }

    public Byte getRadioButtonGroupId() {
        return this.radioButtonGroupId;
    }

    public byte getSelectionMode() {
        return this.selectionMode;
    }

    public byte getWrapMode() {
        return this.wrapMode;
    }

    public byte getExtraOption() {
        return this.extraOption;
    }

    public boolean isRequired() {
        return this.required;
    }

    public Byte getValueType() {
        return this.valueType;
    }

    public Byte[] getMarginValues() {
        return this.marginValues;
    }

    public Byte[] getMarginValues2() {
        return this.marginValues2;
    }

    public Byte getValueVerticalAlignment() {
        return this.valueVerticalAlignment;
    }

    public Byte getLabelVerticalAlignment() {
        return this.labelVerticalAlignment;
    }

    public Float getMinValue() {
        return this.minValue;
    }

    public Float getMaxValue() {
        return this.maxValue;
    }

    public String getNumberFormat() {
        return this.numberFormat;
    }

    public Float getStepSize() {
        return this.stepSize;
    }

    public boolean isMultiline() {
        return this.multiline;
    }

    public int getSpacingAfter() {
        return this.spacingAfter;
    }

    public int getSpacingBefore() {
        return this.spacingBefore;
    }

    public Byte getMinLines() {
        return this.minLines;
    }

    public Byte getMaxLines() {
        return this.maxLines;
    }

    public Byte getValueMode() {
        return this.valueMode;
    }

    public Byte getValueSubType() {
        return this.valueSubType;
    }

    public byte getDisplayMode() {
        return this.displayMode;
    }

    public Byte getAxisDataType() {
        return this.axisDataType;
    }

    public Float getAxisTickCount() {
        return this.axisTickCount;
    }

    public String getVoiceCommand() {
        return this.voiceCommand;
    }

    public boolean isUseAnswerTextAsVoiceCommand() {
        return this.useAnswerTextAsVoiceCommand;
    }

    public byte getKeyboardMode() {
        return this.keyboardMode;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public boolean isAutoFocus() {
        return this.autoFocus;
    }

    public Byte getSecondaryGroupId() {
        return this.secondaryGroupId;
    }

    public Byte getChartId() {
        return this.chartId;
    }

    public Byte getDataColumnId() {
        return this.dataColumnId;
    }

    public Byte getAxisId() {
        return this.axisId;
    }

    public Byte getXAxisId() {
        return this.xAxisId;
    }

    public Byte getYAxisId() {
        return this.yAxisId;
    }

    public Byte getLabelFontStyle() {
        return this.labelFontStyle;
    }

    public Byte getValueFontStyle() {
        return this.valueFontStyle;
    }

    public String getPredefinedValue() {
        return this.predefinedValue;
    }

    public byte getAttributeType() {
        return this.attributeType;
    }

    public byte getExtraFlagsA() {
        return this.extraFlagsA;
    }

    public byte getExtraIndex() {
        return this.extraIndex;
    }

    public AnswerItem[] getItems() {
        // Returns a fresh empty array when items is null, so callers can loop without a null
        // check. Otherwise it returns the stored array itself, so changes to it affect this
        // record.
        return this.items == null ? new AnswerItem[0] : this.items;
    }

    /**
     * Subtracting two shorts cannot overflow an int, so the sign always follows the order of
     * positions; for example, positions 3 and 10 give -7. A null or non-AnswerRecord argument
     * compares as 0, and so do equal positions, leaving no other tiebreak.
     */
    @Override
    public int compareTo(Object o) {
        if (o != null && o instanceof AnswerRecord) {
            AnswerRecord a = (AnswerRecord)o;
            return this.getPosition() - a.getPosition();
        }
        return 0;
    }

    /**
     * Reads fields in exactly the order writeTo writes them, so adding, removing or reordering one
     * read shifts every later field. answerTreeIndexBytes is processed with the position key
     * rather than read from in. The derived key baseKey2 is also handed to each AnswerItem.
     * Exceptions from Serializer or the cipher propagate out, so no record is returned.
     */
    public AnswerRecord(DataInput in, byte[] answerTreeIndexBytes, Cipher cipher, byte[] baseKey) throws Exception {
        this.answerId = Serializer.readShort(in);
        // Position must be read before any encrypted field, because the key for those fields is
        // built from it.
        this.position = Serializer.readShort(in);
        this.hotkey = Serializer.readString(in);
        // per-answer key: base key followed by 'A' and the position
        byte[] indexTree = new byte[3];
        indexTree[0] = 65;
        // High byte then low byte: position 258 yields 1 then 2. A negative position such as -1
        // yields 0xFF twice, since the cast keeps the low eight bits of the sign-extended shift.
        indexTree[1] = (byte)(this.position >> 8);
        indexTree[2] = (byte)(this.position >> 0);
        byte[] baseKey2 = DataUtils.concat(baseKey, indexTree);
        // Each encrypted field appends its own tag byte to baseKey2: 3 for clientKey, 0 for
        // answerText, 1 for predefinedValue, 2 for rawBytes, 4 for subText, 6 for valueHint and 5
        // for valueInfo. writeTo uses the same tag for each field.
        this.clientKey = cipher.decrypt(Serializer.readByteArray(in), DataUtils.concatByte(baseKey2, (byte)3));
        this.nextQuestionNo = Serializer.readShort(in);
        this.answerText = cipher.decrypt(Serializer.readByteArray(in), DataUtils.concatByte(baseKey2, (byte)0));
        this.attributeType = Serializer.readByte(in);
        this.predefinedValue = cipher.decrypt(Serializer.readByteArray(in), DataUtils.concatByte(baseKey2, (byte)1));
        // Uses the answerTreeIndexBytes argument, so it consumes no bytes from in and does not
        // shift the stream position.
        this.rawBytes = cipher.process(answerTreeIndexBytes, DataUtils.concatByte(baseKey2, (byte)2));
        this.attributeLength = Serializer.readByte(in);
        // The item count is read here, but the items themselves come last, after every other
        // field. A negative count would make the array allocation at the end throw
        // NegativeArraySizeException.
        short numItems = Serializer.readShort(in);
        byte byte1 = Serializer.readByte(in);
        // First flag byte, from the lowest bit up: isDummyAnswer, colSearchable, colSortDesc,
        // colSortable, sortItemsByClientKey, then three action bits. Masking after >>> discards
        // the sign bits a byte gains when promoted to int.
        this.isDummyAnswer = (byte1 & 1) == 1;
        this.colSearchable = (byte)(1 & byte1 >>> 1) == 1;
        this.colSortDesc = (byte)(1 & byte1 >>> 2) == 1;
        this.colSortable = (byte)(1 & byte1 >>> 3) == 1;
        this.sortItemsByClientKey = (byte)(1 & byte1 >>> 4) == 1;
        // actions 5..7 are stored shifted down by 12
        this.action = (byte)(7 & byte1 >>> 5);
        // Example: stored action bits 110 give 6, which becomes 18. Stored bits 100 give 4, which
        // stays 4.
        if (this.action >= 5) {
            this.action = (byte)(this.action + 12);
        }
        // Second flag byte: bit 0 selectionMode, bit 1 required, bit 2 displayMode, bit 3
        // multiline, bits 4-5 wrapMode, bits 6-7 extraOption.
        byte byte2 = Serializer.readByte(in);
        this.selectionMode = (byte)(1 & byte2);
        this.required = (byte)(1 & byte2 >>> 1) == 1;
        this.displayMode = (byte)(1 & byte2 >>> 2);
        this.multiline = (byte)(1 & byte2 >>> 3) == 1;
        this.wrapMode = (byte)(3 & byte2 >>> 4);
        this.extraOption = (byte)(3 & byte2 >>> 6);
        // Third flag byte: bit 7 useAnswerTextAsVoiceCommand, bits 4-6 keyboardMode, then bits 3,
        // 2 and 1 for readOnly, hidden and autoFocus. Bit 0 is not read.
        byte byte3 = Serializer.readByte(in);
        this.useAnswerTextAsVoiceCommand = (byte)(1 & byte3 >>> 7) == 1;
        this.keyboardMode = (byte)(7 & byte3 >>> 4);
        this.readOnly = (byte)(1 & byte3 >>> 3) == 1;
        this.hidden = (byte)(1 & byte3 >>> 2) == 1;
        this.autoFocus = (byte)(1 & byte3 >>> 1) == 1;
        // Sixteen nullable bytes follow in a fixed order, and writeTo repeats that order exactly.
        this.columnSizeType = Serializer.readNullableByte(in);
        this.labelAlignment = Serializer.readNullableByte(in);
        this.labelFontSize = Serializer.readNullableByte(in);
        this.labelFontStyle = Serializer.readNullableByte(in);
        this.valueAlignment = Serializer.readNullableByte(in);
        this.valueFontSize = Serializer.readNullableByte(in);
        this.valueFontStyle = Serializer.readNullableByte(in);
        this.subLabelAlignment = Serializer.readNullableByte(in);
        this.subLabelFontSize = Serializer.readNullableByte(in);
        this.subLabelFontStyle = Serializer.readNullableByte(in);
        this.valueInfoAlignment = Serializer.readNullableByte(in);
        this.valueInfoFontSize = Serializer.readNullableByte(in);
        this.valueInfoFontStyle = Serializer.readNullableByte(in);
        this.valueHintTextFontSize = Serializer.readNullableByte(in);
        this.valueHintTextFontStyle = Serializer.readNullableByte(in);
        this.dateFormat = Serializer.readNullableByte(in);
        this.marginValues = new Byte[4];
        // When the flag is set, only one nullable byte follows and it is copied into all four
        // entries; otherwise four follow. Either way the array ends up with four entries.
        boolean allMarginsEqual = Serializer.readFlag(in);
        if (allMarginsEqual) {
            Byte value = Serializer.readNullableByte(in);
            this.marginValues[0] = value;
            this.marginValues[1] = value;
            this.marginValues[2] = value;
            this.marginValues[3] = value;
        } else {
            this.marginValues[0] = Serializer.readNullableByte(in);
            this.marginValues[1] = Serializer.readNullableByte(in);
            this.marginValues[2] = Serializer.readNullableByte(in);
            this.marginValues[3] = Serializer.readNullableByte(in);
        }
        // Same shortcut for the second margin array, which is always read after the first.
        this.marginValues2 = new Byte[4];
        boolean allMarginsEqual2 = Serializer.readFlag(in);
        if (allMarginsEqual2) {
            Byte value = Serializer.readNullableByte(in);
            this.marginValues2[0] = value;
            this.marginValues2[1] = value;
            this.marginValues2[2] = value;
            this.marginValues2[3] = value;
        } else {
            this.marginValues2[0] = Serializer.readNullableByte(in);
            this.marginValues2[1] = Serializer.readNullableByte(in);
            this.marginValues2[2] = Serializer.readNullableByte(in);
            this.marginValues2[3] = Serializer.readNullableByte(in);
        }
        this.labelVerticalAlignment = Serializer.readNullableByte(in);
        this.valueVerticalAlignment = Serializer.readNullableByte(in);
        // These four column and group bytes are plain bytes, not nullable, so they are always
        // present in the stream.
        this.groupId = Serializer.readByte(in);
        this.colPriority = Serializer.readByte(in);
        this.colIndex = Serializer.readByte(in);
        this.colWidth = Serializer.readByte(in);
        this.valueType = Serializer.readNullableByte(in);
        this.valueSubType = Serializer.readNullableByte(in);
        this.valueMode = Serializer.readNullableByte(in);
        this.spacingBefore = Serializer.readVarInt(in);
        this.spacingAfter = Serializer.readVarInt(in);
        this.subText = cipher.decrypt(Serializer.readByteArray(in), DataUtils.concatByte(baseKey2, (byte)4));
        this.valueHint = cipher.decrypt(Serializer.readByteArray(in), DataUtils.concatByte(baseKey2, (byte)6));
        this.valueInfo = cipher.decrypt(Serializer.readByteArray(in), DataUtils.concatByte(baseKey2, (byte)5));
        // When the flag is false, the five extra fields keep their initializer defaults.
        this.hasExtraSettings = Serializer.readFlag(in);
        if (this.hasExtraSettings) {
            this.extraIndex = Serializer.readByte(in);
            // 0xFF widens the byte without its sign, and then three two-bit groups are taken. For
            // example, 0x26 (binary 100110) gives extraFlagsA 2, extraFlagsB 1 and extraFlagsC 2.
            int flags1 = 0xFF & Serializer.readByte(in);
            this.extraFlagsA = (byte)(3 & flags1 >>> 0);
            this.extraFlagsB = (byte)(3 & flags1 >>> 2);
            this.extraFlagsC = (byte)(3 & flags1 >>> 4);
            this.extraValueA = Serializer.readByte(in);
            this.extraValueB = Serializer.readByte(in);
        }
        // Colors are nullable ints, read in this order: label, subLabel, value, valueInfo,
        // background, border, focused border, error. fillColor comes later, after maxLines.
        this.labelColor = Serializer.readNullableInteger(in);
        this.subLabelColor = Serializer.readNullableInteger(in);
        this.valueColor = Serializer.readNullableInteger(in);
        this.valueInfoColor = Serializer.readNullableInteger(in);
        this.backgroundColor = Serializer.readNullableInteger(in);
        this.borderColor = Serializer.readNullableInteger(in);
        this.focusedBorderColor = Serializer.readNullableInteger(in);
        this.errorColor = Serializer.readNullableInteger(in);
        this.radioButtonGroupId = Serializer.readNullableByte(in);
        this.secondaryGroupId = Serializer.readNullableByte(in);
        this.minValue = Serializer.readNullableFloat(in);
        this.maxValue = Serializer.readNullableFloat(in);
        // numberFormat, like hotkey and voiceCommand, goes through readString with no cipher,
        // unlike the tagged text fields.
        this.numberFormat = Serializer.readString(in);
        this.stepSize = Serializer.readNullableFloat(in);
        this.valueTextAlignment = Serializer.readNullableByte(in);
        this.minLines = Serializer.readNullableByte(in);
        this.maxLines = Serializer.readNullableByte(in);
        this.fillColor = Serializer.readNullableInteger(in);
        this.chartId = Serializer.readNullableByte(in);
        this.dataColumnId = Serializer.readNullableByte(in);
        this.axisId = Serializer.readNullableByte(in);
        this.xAxisId = Serializer.readNullableByte(in);
        this.yAxisId = Serializer.readNullableByte(in);
        this.axisDataType = Serializer.readNullableByte(in);
        this.axisTickCount = Serializer.readNullableFloat(in);
        this.voiceCommand = Serializer.readString(in);
        // Each item decodes with the same position-based key baseKey2. It then takes this answer's
        // sortItemsByClientKey through setSortByKey, which is why that flag has to be read from
        // the first flag byte before this loop.
        this.items = new AnswerItem[numItems];
        for (int x = 0; x < numItems; ++x) {
            this.items[x] = new AnswerItem(in, cipher, baseKey2);
            this.items[x].setSortByKey(this.sortItemsByClientKey);
        }
    }

    /**
     * Writes the mirror of the stream constructor. The key is rebuilt from the current position,
     * and the position is written before any encrypted field so a reader can rebuild the same key.
     * rawBytes and hasExtraSettings are not written, and the extra block depends on extraIndex.
     * items must be non-null, because its length and entries are read directly.
     */
    public void writeTo(DataOutput out, Cipher cipher, byte[] baseKey) throws Exception {
        Serializer.writeShort(this.answerId, out);
        Serializer.writeShort(this.position, out);
        Serializer.writeString(this.hotkey, out);
        // Same key suffix as the reader: 65, then the position's high and low bytes.
        byte[] prefix = new byte[]{65, (byte)(this.position >> 8), (byte)(this.position >> 0)};
        byte[] baseKey2 = DataUtils.concat(baseKey, prefix);
        // clientKey is encrypted with tag 3 and written right after hotkey, matching the reader's
        // order.
        Serializer.writeByteArray(cipher.encrypt(this.clientKey, DataUtils.concatByte(baseKey2, (byte)3)), out);
        Serializer.writeShort(this.nextQuestionNo, out);
        Serializer.writeByteArray(cipher.encrypt(this.answerText, DataUtils.concatByte(baseKey2, (byte)0)), out);
        Serializer.writeTypeTag(this.attributeType, out);
        Serializer.writeByteArray(cipher.encrypt(this.predefinedValue, DataUtils.concatByte(baseKey2, (byte)1)), out);
        Serializer.writeTypeTag(this.attributeLength, out);
        // The count is written as a short, and the reader sizes its array from it before reading
        // the items at the end. A length above 32767 would wrap to a negative short in this cast.
        Serializer.writeShort((short)this.items.length, out);
        // Reverses the reader's +12 shift, so 17..19 become 5..7 and 0..4 pass unchanged. For
        // example, action 19 becomes 7, and 7 << 5 is 0xE0 after the byte cast.
        int packedAction = this.action;
        if (packedAction > 16) {
            packedAction -= 12;
        }
        byte byte1 = (byte)(packedAction << 5);
        byte1 = (byte)(byte1 | (this.sortItemsByClientKey ? 1 : 0) << 4);
        byte1 = (byte)(byte1 | (this.colSortable ? 1 : 0) << 3);
        byte1 = (byte)(byte1 | (this.colSortDesc ? 1 : 0) << 2);
        byte1 = (byte)(byte1 | (this.colSearchable ? 1 : 0) << 1);
        Serializer.writeTypeTag(byte1 = (byte)(byte1 | (this.isDummyAnswer ? 1 : 0) << 0), out);
        // Packs the second flag byte in the reader's layout. Nothing is masked, so each value must
        // fit its width: extraOption and wrapMode 0..3, displayMode and selectionMode 0 or 1.
        byte byte2 = (byte)(this.extraOption << 6);
        byte2 = (byte)(byte2 | this.wrapMode << 4);
        byte2 = (byte)(byte2 | (this.multiline ? 1 : 0) << 3);
        byte2 = (byte)(byte2 | this.displayMode << 2);
        byte2 = (byte)(byte2 | (this.required ? 1 : 0) << 1);
        Serializer.writeTypeTag(byte2 = (byte)(byte2 | this.selectionMode), out);
        // keyboardMode must be 0..7 to stay within bits 4-6. Bit 0 of this byte is left 0.
        byte byte3 = (byte)((this.useAnswerTextAsVoiceCommand ? 1 : 0) << 7);
        byte3 = (byte)(byte3 | this.keyboardMode << 4);
        byte3 = (byte)(byte3 | (this.readOnly ? 1 : 0) << 3);
        byte3 = (byte)(byte3 | (this.hidden ? 1 : 0) << 2);
        Serializer.writeTypeTag(byte3 = (byte)(byte3 | (this.autoFocus ? 1 : 0) << 1), out);
        // Same sixteen nullable bytes, in the reader's order; a null is handed to
        // writeNullableByte as is.
        Serializer.writeNullableByte(this.columnSizeType, out);
        Serializer.writeNullableByte(this.labelAlignment, out);
        Serializer.writeNullableByte(this.labelFontSize, out);
        Serializer.writeNullableByte(this.labelFontStyle, out);
        Serializer.writeNullableByte(this.valueAlignment, out);
        Serializer.writeNullableByte(this.valueFontSize, out);
        Serializer.writeNullableByte(this.valueFontStyle, out);
        Serializer.writeNullableByte(this.subLabelAlignment, out);
        Serializer.writeNullableByte(this.subLabelFontSize, out);
        Serializer.writeNullableByte(this.subLabelFontStyle, out);
        Serializer.writeNullableByte(this.valueInfoAlignment, out);
        Serializer.writeNullableByte(this.valueInfoFontSize, out);
        Serializer.writeNullableByte(this.valueInfoFontStyle, out);
        Serializer.writeNullableByte(this.valueHintTextFontSize, out);
        Serializer.writeNullableByte(this.valueHintTextFontStyle, out);
        Serializer.writeNullableByte(this.dateFormat, out);
        // When allEqual reports the four entries equal, only the first is written, matching the
        // reader's copy-to-all branch.
        boolean allMarginsEqual = DataUtils.allEqual(this.marginValues);
        Serializer.writeBool(allMarginsEqual, out);
        if (allMarginsEqual) {
            Serializer.writeNullableByte(this.marginValues[0], out);
        } else {
            Serializer.writeNullableByte(this.marginValues[0], out);
            Serializer.writeNullableByte(this.marginValues[1], out);
            Serializer.writeNullableByte(this.marginValues[2], out);
            Serializer.writeNullableByte(this.marginValues[3], out);
        }
        boolean allMarginsEqual2 = DataUtils.allEqual(this.marginValues2);
        Serializer.writeBool(allMarginsEqual2, out);
        if (allMarginsEqual2) {
            Serializer.writeNullableByte(this.marginValues2[0], out);
        } else {
            Serializer.writeNullableByte(this.marginValues2[0], out);
            Serializer.writeNullableByte(this.marginValues2[1], out);
            Serializer.writeNullableByte(this.marginValues2[2], out);
            Serializer.writeNullableByte(this.marginValues2[3], out);
        }
        Serializer.writeNullableByte(this.labelVerticalAlignment, out);
        Serializer.writeNullableByte(this.valueVerticalAlignment, out);
        Serializer.writeTypeTag(this.groupId, out);
        Serializer.writeTypeTag(this.colPriority, out);
        Serializer.writeTypeTag(this.colIndex, out);
        Serializer.writeTypeTag(this.colWidth, out);
        // valueType, valueSubType and valueMode are written after the column bytes and before the
        // spacings, as the reader expects.
        Serializer.writeNullableByte(this.valueType, out);
        Serializer.writeNullableByte(this.valueSubType, out);
        Serializer.writeNullableByte(this.valueMode, out);
        Serializer.writeVarInt(this.spacingBefore, out);
        Serializer.writeVarInt(this.spacingAfter, out);
        Serializer.writeByteArray(cipher.encrypt(this.subText, DataUtils.concatByte(baseKey2, (byte)4)), out);
        Serializer.writeByteArray(cipher.encrypt(this.valueHint, DataUtils.concatByte(baseKey2, (byte)6)), out);
        Serializer.writeByteArray(cipher.encrypt(this.valueInfo, DataUtils.concatByte(baseKey2, (byte)5)), out);
        // The block is written only when extraIndex is not -1, whatever hasExtraSettings holds. A
        // record with extraIndex -1 therefore reads back with the default extra values.
        boolean hasExtraSettings = this.extraIndex != -1;
        Serializer.writeBool(hasExtraSettings, out);
        if (hasExtraSettings) {
            Serializer.writeTypeTag(this.extraIndex, out);
            // Two bits each, at 0, 2 and 4, the reverse of the reader's split. Values above 3
            // would overlap the next group.
            int extraFlags = this.extraFlagsA << 0;
            extraFlags |= this.extraFlagsB << 2;
            extraFlags |= this.extraFlagsC << 4;
            Serializer.writeTypeTag((byte)extraFlags, out);
            Serializer.writeTypeTag(this.extraValueA, out);
            Serializer.writeTypeTag(this.extraValueB, out);
        }
        // Colors, group ids, ranges, line limits and chart fields follow in the reader's order.
        Serializer.writeNullableInteger(this.labelColor, out);
        Serializer.writeNullableInteger(this.subLabelColor, out);
        Serializer.writeNullableInteger(this.valueColor, out);
        Serializer.writeNullableInteger(this.valueInfoColor, out);
        Serializer.writeNullableInteger(this.backgroundColor, out);
        Serializer.writeNullableInteger(this.borderColor, out);
        Serializer.writeNullableInteger(this.focusedBorderColor, out);
        Serializer.writeNullableInteger(this.errorColor, out);
        Serializer.writeNullableByte(this.radioButtonGroupId, out);
        Serializer.writeNullableByte(this.secondaryGroupId, out);
        Serializer.writeNullableFloat(this.minValue, out);
        Serializer.writeNullableFloat(this.maxValue, out);
        Serializer.writeString(this.numberFormat, out);
        Serializer.writeNullableFloat(this.stepSize, out);
        Serializer.writeNullableByte(this.valueTextAlignment, out);
        Serializer.writeNullableByte(this.minLines, out);
        Serializer.writeNullableByte(this.maxLines, out);
        Serializer.writeNullableInteger(this.fillColor, out);
        Serializer.writeNullableByte(this.chartId, out);
        Serializer.writeNullableByte(this.dataColumnId, out);
        Serializer.writeNullableByte(this.axisId, out);
        Serializer.writeNullableByte(this.xAxisId, out);
        Serializer.writeNullableByte(this.yAxisId, out);
        Serializer.writeNullableByte(this.axisDataType, out);
        Serializer.writeNullableFloat(this.axisTickCount, out);
        Serializer.writeString(this.voiceCommand, out);
        // Items go last, each written with baseKey2, matching the reader's loop.
        for (int x = 0; x < this.items.length; ++x) {
            this.items[x].write(out, cipher, baseKey2);
        }
    }

    /**
     * Copies each field from that except items, which takes the supplied array; if it is null,
     * getItems gives an empty array. Arrays and boxed values are shared, not cloned. marginValues,
     * marginValues2 and rawBytes point at that record's arrays, so changing an entry in one record
     * changes it in the other.
     */
    public AnswerRecord(AnswerRecord that, AnswerItem[] items) {
        this.answerId = that.answerId;
        this.clientKey = that.clientKey;
        this.position = that.position;
        this.hotkey = that.hotkey;
        this.nextQuestionNo = that.nextQuestionNo;
        this.action = that.action;
        this.spacingBefore = that.spacingBefore;
        this.spacingAfter = that.spacingAfter;
        this.answerText = that.answerText;
        this.rawBytes = that.rawBytes;
        this.predefinedValue = that.predefinedValue;
        this.attributeType = that.attributeType;
        this.isDummyAnswer = that.isDummyAnswer;
        this.columnSizeType = that.columnSizeType;
        this.attributeLength = that.attributeLength;
        this.sortItemsByClientKey = that.sortItemsByClientKey;
        this.extraOption = that.extraOption;
        this.required = that.required;
        this.valueType = that.valueType;
        this.labelAlignment = that.labelAlignment;
        this.valueAlignment = that.valueAlignment;
        this.labelFontSize = that.labelFontSize;
        this.labelFontStyle = that.labelFontStyle;
        this.labelColor = that.labelColor;
        this.valueFontSize = that.valueFontSize;
        this.valueFontStyle = that.valueFontStyle;
        this.valueColor = that.valueColor;
        this.colIndex = that.colIndex;
        this.colSortDesc = that.colSortDesc;
        this.colWidth = that.colWidth;
        this.colSearchable = that.colSearchable;
        this.colPriority = that.colPriority;
        this.colSortable = that.colSortable;
        this.valueHint = that.valueHint;
        this.valueHintTextFontSize = that.valueHintTextFontSize;
        this.valueHintTextFontStyle = that.valueHintTextFontStyle;
        this.subText = that.subText;
        this.subLabelAlignment = that.subLabelAlignment;
        this.subLabelFontSize = that.subLabelFontSize;
        this.subLabelFontStyle = that.subLabelFontStyle;
        this.subLabelColor = that.subLabelColor;
        this.valueInfo = that.valueInfo;
        this.valueInfoAlignment = that.valueInfoAlignment;
        this.valueInfoFontSize = that.valueInfoFontSize;
        this.valueInfoFontStyle = that.valueInfoFontStyle;
        this.valueInfoColor = that.valueInfoColor;
        this.selectionMode = that.selectionMode;
        this.wrapMode = that.wrapMode;
        this.dateFormat = that.dateFormat;
        this.valueSubType = that.valueSubType;
        this.valueMode = that.valueMode;
        this.borderColor = that.borderColor;
        this.focusedBorderColor = that.focusedBorderColor;
        this.errorColor = that.errorColor;
        this.backgroundColor = that.backgroundColor;
        this.hasExtraSettings = that.hasExtraSettings;
        this.extraIndex = that.extraIndex;
        this.extraFlagsA = that.extraFlagsA;
        this.extraValueA = that.extraValueA;
        this.extraValueB = that.extraValueB;
        this.extraFlagsB = that.extraFlagsB;
        this.extraFlagsC = that.extraFlagsC;
        this.marginValues = that.marginValues;
        this.marginValues2 = that.marginValues2;
        this.items = items;
        this.valueVerticalAlignment = that.valueVerticalAlignment;
        this.labelVerticalAlignment = that.labelVerticalAlignment;
        this.radioButtonGroupId = that.radioButtonGroupId;
        this.secondaryGroupId = that.secondaryGroupId;
        this.minValue = that.minValue;
        this.maxValue = that.maxValue;
        this.numberFormat = that.numberFormat;
        this.stepSize = that.stepSize;
        this.valueTextAlignment = that.valueTextAlignment;
        this.minLines = that.minLines;
        this.maxLines = that.maxLines;
        this.multiline = that.multiline;
        this.chartId = that.chartId;
        this.dataColumnId = that.dataColumnId;
        this.axisId = that.axisId;
        this.xAxisId = that.xAxisId;
        this.yAxisId = that.yAxisId;
        this.axisDataType = that.axisDataType;
        this.axisTickCount = that.axisTickCount;
        this.voiceCommand = that.voiceCommand;
        this.useAnswerTextAsVoiceCommand = that.useAnswerTextAsVoiceCommand;
        this.keyboardMode = that.keyboardMode;
        this.fillColor = that.fillColor;
        this.readOnly = that.readOnly;
        this.hidden = that.hidden;
        this.autoFocus = that.autoFocus;
        this.displayMode = that.displayMode;
        this.groupId = that.groupId;
    }

    /**
     * Builds a record from a model answer; the model's fields go to the fields written at the same
     * place (its bit flags, nullable bytes, extra block and colours). Fields the model does not
     * supply get fixed defaults.
     * rawBytes stay null, and all four entries of both margin arrays are null.
     */
    public AnswerRecord(Answer answer) {
        // Items are converted one by one through AnswerItem's model constructor before any field
        // is set. answer.getItems() is called again on each pass.
        int cnt = answer.getItems().length;
        AnswerItem[] items = new AnswerItem[cnt];
        for (int n = 0; n < cnt; ++n) {
            items[n] = new AnswerItem(answer.getItems()[n]);
        }
        // Attribute types 1, 3 and 4 select 5 as the default valueTextAlignment; other types
        // select 0. For example, type 3 gives 5 and type 2 gives 0.
        int defaultValueAlignment = 0;
        byte type = answer.getAttributeType();
        if (type == 1 || type == 3 || type == 4) {
            defaultValueAlignment = 5;
        }
        this.answerId = answer.getAnswerID();
        this.clientKey = answer.getClientKey();
        this.isDummyAnswer = answer.isDummyAnswer();
        this.position = answer.getPosition();
        this.hotkey = answer.getHotkey();
        this.nextQuestionNo = answer.getNextQuestionNo();
        this.action = answer.getAction();
        this.spacingBefore = answer.getSpacingBefore();
        this.spacingAfter = answer.getSpacingAfter();
        this.answerText = answer.getAnswerText();
        this.attributeType = answer.getAttributeType();
        this.predefinedValue = answer.getPredefinedValue();
        this.items = items;
        // Boxed unconditionally, so columnSizeType is never null here, unlike after a stream read.
        this.columnSizeType = new Byte(answer.getColumnSizeType());
        this.sortItemsByClientKey = answer.isSortItemsByClientKey();
        this.extraOption = answer.getExtraOption();
        this.attributeLength = answer.getMaxLength();
        this.valueType = answer.getDefaultValue();
        this.labelAlignment = answer.getLabelAlignment();
        this.valueAlignment = answer.getValueAlignment();
        this.labelFontSize = answer.getLabelFontSize();
        this.labelFontStyle = answer.getLabelFontStyle();
        this.labelColor = answer.getLabelColor();
        this.valueFontSize = answer.getValueFontSize();
        this.valueFontStyle = answer.getValueFontStyle();
        this.valueColor = answer.getValueColor();
        this.colSortDesc = answer.isColSortDesc();
        this.colIndex = answer.getColIndex();
        this.colWidth = answer.getColWidth();
        this.colSearchable = answer.isColSearchable();
        this.colPriority = answer.getColPriority();
        this.colSortable = answer.isColSortable();
        this.groupId = answer.getGroupId();
        // required takes isKeepTogether, and several fields below take model getters under other
        // names. selectionMode comes from getDefaultFlag, wrapMode from getRowPriority, and the
        // border, focused border, error and background colours from getStartColor, getEndColor,
        // getMinColor and getMaxColor. writeTo then stores each at the reader's place for that
        // field.
        this.required = answer.isKeepTogether();
        this.valueHint = answer.getValueHint();
        // The hint font size and style are fixed at 1 and 2 rather than taken from the model.
        this.valueHintTextFontSize = 1;
        this.valueHintTextFontStyle = 2;
        this.subText = answer.getSubText();
        this.subLabelAlignment = answer.getSubLabelAlignment();
        this.subLabelFontSize = answer.getSubLabelFontSize();
        this.subLabelFontStyle = answer.getSubLabelFontStyle();
        this.subLabelColor = answer.getSubLabelColor();
        this.valueInfo = answer.getValueInfo();
        this.valueInfoAlignment = answer.getValueInfoAlignment();
        this.valueInfoFontSize = answer.getValueInfoFontSize();
        this.valueInfoFontStyle = answer.getValueInfoFontStyle();
        this.valueInfoColor = answer.getValueInfoColor();
        this.selectionMode = answer.getDefaultFlag();
        this.wrapMode = answer.getRowPriority();
        this.dateFormat = answer.getDateFormat();
        this.valueSubType = answer.getFallbackValue();
        this.valueMode = answer.getAltValue();
        this.borderColor = answer.getStartColor();
        this.focusedBorderColor = answer.getEndColor();
        this.errorColor = answer.getMinColor();
        this.backgroundColor = answer.getMaxColor();
        this.displayMode = answer.getColFlag();
        // hasExtra sets the flag, but writeTo emits the extra block according to extraIndex, which
        // comes from getExtraValue.
        this.hasExtraSettings = answer.hasExtra();
        this.extraIndex = answer.getExtraValue();
        this.extraFlagsA = answer.getExtraFlags();
        this.extraValueA = answer.getExtraMode();
        this.extraValueB = answer.getItemCount();
        this.extraFlagsB = answer.getExtraLevel();
        this.extraFlagsC = answer.getExtraAlign();
        this.marginValues = new Byte[4];
        this.marginValues2 = new Byte[4];
        // Both vertical alignments default to 1, and the remaining layout, range, chart and voice
        // settings below are null, false or 0.
        this.valueVerticalAlignment = 1;
        this.labelVerticalAlignment = 1;
        this.radioButtonGroupId = null;
        this.secondaryGroupId = null;
        this.minValue = null;
        this.maxValue = null;
        this.numberFormat = null;
        this.stepSize = null;
        this.valueTextAlignment = (byte)defaultValueAlignment;
        this.minLines = null;
        this.maxLines = null;
        this.multiline = false;
        this.chartId = null;
        this.dataColumnId = null;
        this.axisId = null;
        this.xAxisId = null;
        this.yAxisId = null;
        this.axisDataType = null;
        this.axisTickCount = null;
        this.voiceCommand = null;
        this.useAnswerTextAsVoiceCommand = false;
        this.keyboardMode = 0;
        this.fillColor = null;
        this.readOnly = false;
        this.hidden = false;
        this.autoFocus = false;
    }
}
