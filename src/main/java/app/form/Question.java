/*
 * Holds one form question whose fields stay empty until parse decodes encryptedBlock through the
 * given Codec and reads them in a fixed order from the resulting stream. The title, text and
 * content strings are decrypted with a key made of the caller's question key followed by
 * keyMaterial, which is read from the block itself. After the fixed fields, the stream holds
 * answerCount Answer records, then restriction and validation records whose counts come from the
 * block. The same combined key is passed to each Answer and Validation. parse expects
 * encryptedBlock, answerCount and entries to be set beforehand.
 */
package app.form;

import app.codec2.Codec;
import app.crypto.Cipher;
import app.error.ProtocolException;
import app.logging.Serializer;
import app.util.DataHolder;
import app.util.DataUtils;
import app.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class Question {

	/**
	 * Number of Answer records parse reads from the stream; entries must hold at least this many
	 * elements, or parse fails with a ProtocolException.
	 */
	protected int answerCount;
	protected byte defaultValue;
	protected byte[] encryptedBlock;
	protected byte[] enableExpr;                    // @ ena
	/**
	 * Indexed in step with answers: the data of entry i is handed to Answer i along with the
	 * stream.
	 */
	protected DataHolder[] entries;
	protected int imageId;                          // @ imid
	protected byte imageType;                       // @ imtp
	protected long usage;                           // @ puse
	protected byte pageType;                        // @ ptyp
	protected byte questionType;                    // @ qtyp
	/**
	 * Read from the block during parse and appended to the caller's question key to build the
	 * field decryption key.
	 */
	protected byte[] keyMaterial;
	protected Answer[] answers;
	protected String title;                         // @ qtit
	protected String text;                          // @ qtxt
	protected byte icon;                            // @ qico
	protected short pageIndex;
	protected byte qField;
	protected byte rowType;
	protected byte sizeHint;
	protected String content;
	protected byte[] loExpr;                        // @ loe
	protected byte[] loText;                        // @ lot
	protected byte[] lvbExpr;                       // @ lvb
	protected short questionNumber;                 // @ qnum
	protected byte[] pageExpression;                // @ pexp
	protected boolean isScaled;                     // @ sca
	protected byte scoreType;                       // @ stc
	protected byte sortOrder;                       // @ ssm
	protected byte[] restrictionBytes;
	protected QuestionRestriction[] questionRestrictions;
	protected byte flags;
	protected byte displayType;
	protected byte trailer;
	protected byte[] scaleExpr;
	protected Byte optionalValue1;
	protected Byte optionalValue2;
	protected Byte optionalValue3;
	protected Byte optionalValue4;
	protected Byte optionalValue5;
	protected Byte optionalValue6;
	protected Byte optionalValue7;
	protected Byte optionalValue8;
	protected Byte optionalValue9;
	protected Byte optionalValue10;
	protected Validation[] validations = null;
	/**
	 * Set only after every record has been read, so a failed parse leaves it false and a later
	 * call starts again from the start of the block.
	 */
	private boolean parsed = false;

	/**
	 * Returns an empty array instead of null before parse, so callers can loop without a null
	 * check; getValidations and getAnswers do the same.
	 */
	public QuestionRestriction[] getQuestionRestrictions() {
		return questionRestrictions == null ? new QuestionRestriction[0] : questionRestrictions;
	}

	public byte getSortOrder() {
		return sortOrder;
	}

	public byte getScoreType() {
		return scoreType;
	}

	public byte getDisplayType() {
		return displayType;
	}

	public short getPageIndex() {
		return pageIndex;
	}

	public long getUsage() {
		return usage;
	}

	public Validation[] getValidations() {
		return validations == null ? new Validation[0] : validations;
	}

	/**
	 * Runs once; after a successful parse further calls return at once. Any failure, such as a
	 * short stream, too few entries or a decrypt error, is rethrown as a ProtocolException that
	 * carries the codec and the cause.
	 */
	public void parse(Codec codec, Cipher cipher, byte[] questionKey) throws ProtocolException {
		try {
			if (parsed) {
				return;
			}
			// Every read below depends on the ones before it, so no field can be reordered, added
			// or skipped without misaligning the rest of the block.
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(codec.encode(encryptedBlock)));
			questionType = Serializer.readByte(input);
			defaultValue = Serializer.readByte(input);
			pageType = Serializer.readByte(input);
			// Read with variable length, so its byte size in the block depends on the value.
			usage = Serializer.readVarLong(input);
			// The combined key is the question key followed by keyMaterial; for example, a 16-byte
			// question key and 4 bytes of key material give a 20-byte key. Each text field appends
			// one more byte to it.
			byte[] key = DataUtils.concat(questionKey, keyMaterial = Serializer.readByteArray(input));
			// Title, text and content are decrypted with the combined key ending in 1, 0 and 2
			// respectively, so each field gets its own key.
			title = cipher.decrypt(Serializer.readByteArray(input), DataUtils.appendByte(key, (byte) 1));
			text = cipher.decrypt(Serializer.readByteArray(input), DataUtils.appendByte(key, (byte) 0));
			icon = Serializer.readByte(input);
			pageIndex = Serializer.readShort(input);
			qField = Serializer.readByte(input);
			rowType = Serializer.readByte(input);
			sizeHint = Serializer.readByte(input);
			content = cipher.decrypt(Serializer.readByteArray(input), DataUtils.appendByte(key, (byte) 2));
			flags = Serializer.readByte(input);
			imageId = Serializer.readVarInt(input);
			imageType = Serializer.readByte(input);
			enableExpr = Serializer.readByteArray(input);
			loExpr = Serializer.readByteArray(input);
			loText = Serializer.readByteArray(input);
			lvbExpr = Serializer.readByteArray(input);
			pageExpression = Serializer.readByteArray(input);
			scaleExpr = Serializer.readByteArray(input);
			restrictionBytes = Serializer.readByteArray(input);
			isScaled = Serializer.readFlag(input);
			scoreType = Serializer.readByte(input);
			sortOrder = Serializer.readByte(input);
			// Read as unsigned bytes, so each list holds 0 to 255 records; these records follow
			// the answers in the stream, not this position.
			int restrictionCount = Serializer.readUnsignedByte(input);
			int validationCount = Serializer.readUnsignedByte(input);
			displayType = Serializer.readByte(input);
			trailer = Serializer.readByte(input);
			// Ten single-byte values follow, held as Byte so that an absent value can be stored as
			// null.
			optionalValue1 = Serializer.readNullableByte(input);
			optionalValue2 = Serializer.readNullableByte(input);
			optionalValue3 = Serializer.readNullableByte(input);
			optionalValue4 = Serializer.readNullableByte(input);
			optionalValue5 = Serializer.readNullableByte(input);
			optionalValue6 = Serializer.readNullableByte(input);
			optionalValue7 = Serializer.readNullableByte(input);
			optionalValue8 = Serializer.readNullableByte(input);
			optionalValue9 = Serializer.readNullableByte(input);
			optionalValue10 = Serializer.readNullableByte(input);
			// Answers come next in the stream; each one reads its own fields from input and also
			// gets the matching entry's data and the combined key.
			answers = new Answer[answerCount];
			for (int i = 0; i < answerCount; i++) {
				answers[i] = new Answer(input, entries[i].getData(), cipher, key);
			}
			// Restrictions start only after the last answer's bytes, and validations after the
			// last restriction.
			questionRestrictions = new QuestionRestriction[restrictionCount];
			for (int i = 0; i < restrictionCount; i++) {
				questionRestrictions[i] = new QuestionRestriction(input);
			}
			validations = new Validation[validationCount];
			for (int i = 0; i < validationCount; i++) {
				validations[i] = new Validation(input, cipher, key);
			}
			// Reached only when all three loops have finished without an exception.
			parsed = true;
		}
		catch (Exception err) {
			throw new ProtocolException((short) 13, codec, err, (byte) 3);
		}
	}

	/**
	 * Tests the lowest bit of flags; for example, 0x05 gives true and 0x04 gives false.
	 */
	public boolean isNavigable() {
		return (flags & 1) > 0;
	}

	public boolean isScaled() {
		return isScaled;
	}

	/**
	 * A value of -1 in either sortOrder or scoreType makes the question not searchable; any other
	 * pair, including 0 and 0, counts as searchable.
	 */
	public boolean isSearchable() {
		return (sortOrder != -1) && (scoreType != -1);
	}

	public Answer[] getAnswers() {
		return answers == null ? new Answer[0] : answers;
	}

	public byte getRowType() {
		return rowType;
	}

	public String getContent() {
		return content;
	}

	public byte getSizeHint() {
		return sizeHint;
	}

	public byte getQuestionType() {
		return qField;
	}

	public byte getDefaultValue() {
		return questionType;
	}

	public DataHolder[] getEntries() {
		return entries;
	}

	public byte getDefaultValueByte() {
		return defaultValue;
	}

	public byte[] getKeyMaterial() {
		return keyMaterial;
	}

	public byte getFlags() {
		return flags;
	}

	public byte getTrailer() {
		return trailer;
	}

	public int getImageId() {
		return imageId;
	}

	public byte getImageType() {
		return imageType;
	}

	public int getAnswerCount() {
		throw null;
	}

	public byte[] getEnableExpr() {
		return enableExpr;
	}

	public byte[] getScaleExpr() {
		return scaleExpr;
	}

	public byte[] getLvbExpr() {
		return lvbExpr;
	}

	public byte[] getLoText() {
		return loText;
	}

	public byte[] getLoExpr() {
		return loExpr;
	}

	public byte[] getRestrictionBytes() {
		return restrictionBytes;
	}

	public byte[] getPageExpression() {
		return pageExpression;
	}

	public byte getPageType() {
		return pageType;
	}

	public final byte getIcon() {
		return icon;
	}

	public short getQuestionNumber() {
		return questionNumber;
	}

	public final String getText() {
		return text;
	}

	public final String getTitle() {
		return title;
	}

	/**
	 * Byte-array fields are shown through StringUtil.lengthToString instead of as raw bytes.
	 * Restrictions, validations and answers go through the getters that substitute empty arrays.
	 */
	@Override
	public String toString() {
		return new StringBuffer(256).append("question=")
			.append('[')
			.append("QNUM=")
			.append(questionNumber)
			.append("; QTIT=")
			.append(title)
			.append("; QTYP=")
			.append(questionType)
			.append("; QICO=")
			.append(icon)
			.append("; PDEF=")
			.append(defaultValue)
			.append("; PUSE=")
			.append(usage)
			.append("; PTYP=")
			.append(pageType)
			.append("; QTXT=")
			.append(text)
			.append("; IMID=")
			.append(imageId)
			.append("; IMTP=")
			.append(imageType)
			.append("; BNAV=")
			.append(isNavigable())
			.append("; ENA=")
			.append(StringUtil.lengthToString(enableExpr))
			.append("; LOE=")
			.append(StringUtil.lengthToString(loExpr))
			.append("; LOT=")
			.append(StringUtil.lengthToString(loText))
			.append("; LVB=")
			.append(StringUtil.lengthToString(lvbExpr))
			.append("; PEXP=")
			.append(StringUtil.lengthToString(pageExpression))
			.append("; SEA=")
			.append(isSearchable())
			.append("; SCA=")
			.append(isScaled)
			.append("; STC=")
			.append(scoreType)
			.append("; SSM=")
			.append(sortOrder)
			.append("; RSTR=")
			.append(StringUtil.lengthToString(getQuestionRestrictions()))
			.append("; VALI=")
			.append(StringUtil.lengthToString(getValidations()))
			.append("; ANSW=")
			.append(getAnswers().length)
			.append(']')
			.toString();
	}
}
