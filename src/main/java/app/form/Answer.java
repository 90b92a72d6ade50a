/*
 * Builds one answer from a serialized stream in a strict field order, decrypting its text fields
 * with keys derived from a caller key and the answer's position, and unpacking packed flag bytes
 * into separate layout, font and column settings. It then reads a count and that many AnswerItem
 * records, handing each the derived key and the answer's item sort setting. Answers order by
 * position through compareTo; after the no-argument constructor items is null, which getItems
 * turns into an empty array.
 */
package app.form;

import app.index.Sortable;
import app.logging.Serializer;
import app.util.DataUtils;
import app.crypto.Cipher;

import java.io.DataInput;

/**
 * Represents an answer in an answer table.
 */
public class Answer implements Sortable {
	protected short answerId;
	protected String clientKey;
	protected short nextQuestionNo;
	protected byte action;
	protected String answerText;
	/**
	 * These defaults only survive the no-argument constructor; the stream constructor overwrites
	 * both.
	 */
	protected byte attributeType = 0;
    protected byte attributeLimit = 127;

	protected String predefinedValue;
	protected byte[] payload;

	/**
	 * Every value is taken from src in sequence, so reordering any read shifts all later fields;
	 * blob is decoded separately and consumes no stream bytes.
	 */
	public Answer(DataInput src, byte[] blob, Cipher c, byte[] key) throws Exception {
		answerId = Serializer.readShort(src);
		position = Serializer.readShort(src);

		hotkey = Serializer.readString(src);
		// position must already be read here: the derived key is the caller key, a fixed byte,
		// then position's high and low bytes, so position 0x0102 appends 0x01 then 0x02. Each
		// field below appends its own suffix byte to this key, and AnswerItem appends further
		// ones.
		byte[] ikey = DataUtils.concat(key,
				new byte[] { (byte) 0x41, (byte) (position >> 8), (byte) (position >> 0) });

		byte[] encString;

		clientKey = c.decrypt(Serializer.readByteArray(src), DataUtils.appendByte(ikey, (byte) 0x03));

		nextQuestionNo = Serializer.readShort(src);

		encString = Serializer.readByteArray(src);

		answerText = c.decrypt(encString, DataUtils.appendByte(ikey, (byte) 0x00));

		attributeType = Serializer.readByte(src);

		encString = Serializer.readByteArray(src);
		predefinedValue = c.decrypt(encString, DataUtils.appendByte(ikey, (byte) 0x01));

		this.payload = c.process(blob, DataUtils.appendByte(ikey, (byte) 0x02));

		short size = 0;

		/**
		 * Add attribute limit to answer
		 */
		this.attributeLimit = Serializer.readByte(src);

		// The item count is used only at the end, after all flag bytes, index and itemCount; a
		// negative value makes the array creation throw NegativeArraySizeException.
		size = Serializer.readShort(src);

		byte displayFlags_1 = Serializer.readByte(src);
		byte displayFlags_2 = Serializer.readByte(src);

		this.colIndex = Serializer.readByte(src);
		this.colWidth = Serializer.readByte(src);

		byte displayFlags_5 = Serializer.readByte(src);
		this.groupId = Serializer.readByte(src);

		this.colPriority = Serializer.readByte(src);

		// 8 bits
		this.isDummyAnswer = (displayFlags_1 & 0x01) == 1;

		// For a first flag byte of 0xB5: bit 0 is 1 so isDummyAnswer is true, bits 1-2 give
		// labelAlignment 2, bits 3-4 give valueAlignment 2, and bits 5-7 give 5, which becomes
		// action 17 below.
		int uflag = 0xFF & displayFlags_1;

		this.labelAlignment = (byte) ((uflag >>> 1) & 0x03);
		this.valueAlignment = (byte) ((uflag >>> 3) & 0x03);
		// 3 bits, 0-7
		this.action = (byte) ((uflag >>> 5) & 0x07);

		// action values 5-7 are stored as 17-19
		if (this.action >= 5)
			this.action += 12;

		// 8 bits
		this.extraFlag = (displayFlags_2 & 0x01) == 1;

		// Bit 0 is extraFlag, bits 1-2 labelFontStyle, bits 3-4 labelFontSize, bits 5-6
		// columnSizeType and bit 7 the item sort choice; 0xA2 gives extraFlag false, style 1, size
		// 0, column size type 1 and sort by key true.
		uflag = 0xFF & displayFlags_2;

		this.sortItemsByClientKey = (byte) ((uflag >>> 7) & 0x01) == 1;
		this.columnSizeType = (byte) ((uflag >>> 5) & 0x03);
		this.labelFontSize = (byte) ((uflag >>> 3) & 0x03);
		this.labelFontStyle = (byte) ((uflag >>> 1) & 0x03);

		// 8 bits
		uflag = 0xFF & displayFlags_5;

		// Bits 0-2 give searchable, sort descending and sortable; bits 4-5 give valueFontStyle and
		// bits 6-7 valueFontSize.
		this.colSearchable = (uflag & 0x01) == 1;
		this.colSortDesc = ((uflag >>> 1) & 0x01) == 1;
		this.colSortable = ((uflag >>> 2) & 0x01) == 1;

		this.valueFontStyle = (byte) ((uflag >>> 4) & 0x03);
		this.valueFontSize = (byte) ((uflag >>> 6) & 0x03);

		// state flags
		displayFlags_1 = Serializer.readByte(src);
		// The local is reused for a state byte whose only used bit, bit 0, becomes specialFlag;
		// the var-ints for index and itemCount follow it in the stream.
		uflag = 0xFF & displayFlags_1;

		index = Serializer.readVarInt(src);
		itemCount = Serializer.readVarInt(src);

		// special flag
		specialFlag = (uflag & 0x01) == 1;
		// The flags hold columnSizeType as 0-3; the increment stores it as 1-4.
		this.columnSizeType++;

		items = new AnswerItem[size];

		// Each item reads its fields from src in turn and gets ikey, so item decryption also
		// depends on this answer's position; the shared sort flag makes every item's compareTo use
		// the same field.
		for(int i=0;i<size;i++) {
			items[i] = new AnswerItem(src, c, ikey);
			items[i].setSortByKey(this.sortItemsByClientKey);
		}
	}

	protected byte colIndex, colWidth, colPriority;
	protected byte labelAlignment;
	protected byte groupId;

	protected boolean isDummyAnswer;
	protected boolean sortItemsByClientKey;
	protected boolean colSearchable, colSortDesc, colSortable;
	protected boolean extraFlag;
	protected byte labelFontSize, labelFontStyle;
	protected byte valueFontSize, valueFontStyle, valueAlignment;
	protected boolean specialFlag;
	protected byte columnSizeType;
	public Answer() {

	}
	protected short position;

	public boolean isColSortable() {
		return this.colSortable;
	}

	public boolean isDummyAnswer() {
		return this.isDummyAnswer;
	}

	public boolean isSortItemsByClientKey() {
		return this.sortItemsByClientKey;
	}

	public boolean isExtraFlag() { return this.extraFlag; }

	public boolean isSpecialFlag() {
		return this.specialFlag;
	}

	public byte getAction() {
		return this.action;
	}

	public short getAnswerId() {
		return answerId;
	}

	public AnswerItem[] getItems() {
		// Lets callers and toString take a length without a null check.
		return items == null ? new AnswerItem[0] : items;
	}

	protected AnswerItem[] items;
	protected String hotkey;

	protected int index;

	@Override
	public int compareTo(Object obj) {
		// A null or non-Answer argument compares as equal. Shorts widen to int before subtracting,
		// so positions 3 and 10 give -7 without overflow.
		if(obj == null || !(obj instanceof Answer))
			return 0;

		Answer other = (Answer)obj;
		return this.getPosition()-other.getPosition();
	}

	public String getAnswerText() {
		return this.answerText;
	}

	public byte getAttributeType() {
		return this.attributeType;
	}

	public String getClientKey() {
		return this.clientKey;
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
		return this.columnSizeType;
	}

	public int getIndex() {
		return this.index;
	}

	public byte getGroupId() {
		return this.groupId;
	}

	public String getHotkey() {
		return this.hotkey;
	}

	public byte getAttributeLimit() {
		return this.attributeLimit;
	}

	public byte getLabelAlignment() {
		return this.labelAlignment;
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

	public short getPosition() {
		return this.position;
	}

	public String getPredefinedValue() {
		return predefinedValue;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("answer=[");
		sb.append("answerID").append('=').append(this.answerId);
		sb.append("; ");
		sb.append("clientKey").append('=').append(this.clientKey);
		sb.append("; ");
		sb.append("isDummyAnswer").append('=').append(this.isDummyAnswer);
		sb.append("; ");
		sb.append("position").append('=').append(this.position);
		sb.append("; ");
		sb.append("hotkey").append('=').append(this.hotkey);
		sb.append("; ");
		sb.append("nextQuestionNo").append('=').append(this.nextQuestionNo);
		sb.append("; ");
		sb.append("action").append('=').append(this.action);
		sb.append("; ");
		sb.append("answerText").append('=').append(this.answerText);
		sb.append("; ");
		sb.append("attributeType").append('=').append(this.attributeType);
		sb.append("; ");
		sb.append("predefinedValue").append('=').append(this.predefinedValue);
		sb.append("; ");
		sb.append("columnSizeType").append('=').append(this.columnSizeType);
		sb.append("; ");
		sb.append("sortItemsByClientKey").append('=').append(this.sortItemsByClientKey);
		sb.append("; ");
		sb.append("labelAlignment").append('=').append(this.labelAlignment);
		sb.append("; ");
		sb.append("valueAlignment").append('=').append(this.valueAlignment);
		sb.append("; ");
		sb.append("labelFontSize").append('=').append(this.labelFontSize);
		sb.append("; ");
		sb.append("labelFontStyle").append('=').append(this.labelFontStyle);
		sb.append("; ");
		sb.append("valueFontSize").append('=').append(this.valueFontSize);
		sb.append("; ");
		sb.append("valueFontStyle").append('=').append(this.valueFontStyle);
		sb.append("; ");
		sb.append("colSortDesc").append('=').append(this.colSortDesc);
		sb.append("; ");
		sb.append("colWidth").append('=').append(this.colWidth);
		sb.append("; ");
		sb.append("colIndex").append('=').append(this.colIndex);
		sb.append("; ");
		sb.append("colSearchable").append('=').append(this.colSearchable);
		sb.append("; ");
		sb.append("colPriority").append('=').append(this.colPriority);
		sb.append("; ");
		sb.append("colSortable").append('=').append(this.colSortable);
		sb.append("; ");
		sb.append("groupId").append('=').append(this.groupId);
		sb.append("; ");
		sb.append("numAnswerItems").append('=').append(this.getItems().length);
		sb.append(']');

		return sb.toString();
	}

	protected int itemCount;

	public int getItemCount() {
		return this.itemCount;
	}

	public byte getValueAlignment() {
		return this.valueAlignment;
	}

	public byte getValueFontSize() {
		return this.valueFontSize;
	}

	public byte getValueFontStyle() {
		return this.valueFontStyle;
	}

	public boolean isColSearchable() {
		return this.colSearchable;
	}

	public boolean isColSortDesc() {
		return this.colSortDesc;
	}
}
