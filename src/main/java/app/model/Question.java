/*
 * Keeps one question both as decoded fields and as one encoded blob in data. serialize writes the
 * fields to a byte stream in a fixed order and encrypts title, text and content. It hands the same
 * key to answers and validation rules, runs the bytes through codec.decode and stores the result
 * in data. parse reverses this: it applies codec.encode to data and reads the fields back in the
 * same order, so any change to one method must be mirrored in the other. The form constructor
 * fills the fields and calls serialize, while the copy constructor keeps only what parse needs.
 */
package app.model;

import app.codec2.Codec;
import app.crypto.Cipher;
import app.error.ProtocolException;
import app.logging.Serializer;
import app.util.DataHolder;
import app.util.DataUtils;
import app.util.StringUtil;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Question {

	/**
	 * Null until parse or the form constructor sets it; getValidations returns an empty array in
	 * that case.
	 */
	protected ValidationRule[] validations = null;

	/**
	 * Set only at the end of a successful parse, so after a failed parse the next call starts over
	 * from data.
	 */
	private boolean parsed = false;

	/**
	 * questionNumber is not part of the serialized stream; it is carried only through the
	 * constructors.
	 */
	protected short questionNumber, sequence;

	/**
	 * Number of answers parse reads. It is not written to the stream, so it must equal
	 * answers.length at the time serialize built data, and options must have at least this many
	 * entries.
	 */
	protected int answerCount;

	protected byte questionType, defaultValue, pageType, layout,
			displayMode, styleMode;

	protected long pageUse;

	/**
	 * ownerId is appended to the client key to build the encryption key. The other arrays are
	 * written and read as they are, without the cipher.
	 */
	protected byte[] ownerId, data, enableExpr, lowerExpr, lowerText, lvb,
			pexp, sea, sca;

	protected String title, text, content;

	protected byte icon, imageType, flags, stc, ssm, visibility, trailer;

	protected int imageId;

	/**
	 * parse passes options[i].getData() to the i-th Answer it reads.
	 */
	protected DataHolder[] options;

	protected QuestionRestriction[] restrictions;

	protected Answer[] answers;

	protected boolean scaled, randomized;

	/**
	 * serialize writes these with writeNullableByte, so a null value survives the round trip; the
	 * form constructor sets all of them to null.
	 */
	protected Byte A, B, C, D, E, F, G, H, I, J, K, L;

	protected Integer minSize, maxSize, minCount, rowCount, colCount;

	protected byte orderType;

	/**
	 * Copies only questionNumber, answerCount, data and options, which is exactly what parse
	 * reads, so every other getter returns defaults until the copy is parsed. The array references
	 * are shared with the source.
	 */
	public Question(final Question question) {
		super();
		questionNumber = question.questionNumber;
		answerCount = question.answerCount;
		data = question.data;
		options = question.options;
	}

	public Byte getOptionJ() {
		return J;
	}

	public byte[] getEnableExpression() {
		return enableExpr;
	}

	public byte[] getSeaExpression() {
		return sea;
	}

	public byte[] getValueExpression() {
		return lvb;
	}

	public byte[] getLowerTextExpression() {
		return lowerText;
	}

	public byte[] getLowerExpression() {
		return lowerExpr;
	}

	public byte[] getScaExpression() {
		return sca;
	}

	public byte[] getProgressExpression() {
		return pexp;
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

	public Byte getOptionD() {
		return D;
	}

	public Integer getMaxCount() {
		return maxSize;
	}

	/**
	 * Returns minSize; the minCount field is what getListLimit returns.
	 */
	public Integer getMinCount() {
		return minSize;
	}

	public Byte getOptionE() {
		return E;
	}

	public Byte getOptionF() {
		return F;
	}

	public final String getTitle() {
		return title;
	}

	/**
	 * Before parse or the form constructor sets restrictions, this returns an empty array, so
	 * callers and toString never get null.
	 */
	public QuestionRestriction[] getRestrictions() {
		return restrictions == null ? new QuestionRestriction[0]
				: restrictions;
	}

	public byte getSsm() {
		return ssm;
	}

	public byte getStc() {
		return stc;
	}

	public byte getVisibility() {
		return visibility;
	}

	public short getSequence() {
		return sequence;
	}

	public Byte getOptionA() {
		return A;
	}

	public Byte getOptionB() {
		return B;
	}

	public Byte getOptionC() {
		return C;
	}

	public Question() {
		super();
	}

	/**
	 * restrictions, validations and answers must be non-null, because their lengths are read
	 * without checks; the form constructor guarantees this. The new blob replaces any earlier
	 * value of data.
	 */
	public void serialize(final Codec codec, final Cipher cipher,
			final byte[] clientKey) throws Exception {

		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);

		Serializer.writeTypeTag(questionType, dos);
		Serializer.writeTypeTag(defaultValue, dos);
		Serializer.writeTypeTag(pageType, dos);
		Serializer.writeVarLong(pageUse, dos);

		byte[] temp, dek;

		Serializer.writeByteArray(ownerId, dos);

		int i, l;

		// Base key is clientKey followed by ownerId. Each string adds its own tag byte (title 1,
		// text 0, content 2), and parse must use the same tag per field to decrypt it.
		dek = DataUtils.concat(clientKey, ownerId);

		temp = cipher.encrypt(title, DataUtils.appendByte(dek, (byte) 1));

		Serializer.writeByteArray(temp, dos);

		temp = cipher.encrypt(text, DataUtils.appendByte(dek, (byte) 0));

		Serializer.writeByteArray(temp, dos);

		Serializer.writeTypeTag(icon, dos);

		Serializer.writeShort(sequence, dos);
		Serializer.writeTypeTag(layout, dos);
		Serializer.writeTypeTag(displayMode, dos);
		Serializer.writeTypeTag(styleMode, dos);

		temp = cipher.encrypt(content, DataUtils.appendByte(dek, (byte) 2));

		Serializer.writeByteArray(temp, dos);

		Serializer.writeTypeTag(flags, dos);

		Serializer.writeVarInt(imageId, dos);

		Serializer.writeTypeTag(imageType, dos);

		// Written unencrypted in this order; parse reads them back as enableExpr, lowerExpr,
		// lowerText, lvb, pexp, sea, sca.
		Serializer.writeByteArray(enableExpr, dos);
		Serializer.writeByteArray(lowerExpr, dos);
		Serializer.writeByteArray(lowerText, dos);
		Serializer.writeByteArray(lvb, dos);
		Serializer.writeByteArray(pexp, dos);
		Serializer.writeByteArray(sea, dos);
		Serializer.writeByteArray(sca, dos);

		Serializer.writeBool(scaled, dos);
		Serializer.writeTypeTag(stc, dos);
		Serializer.writeTypeTag(ssm, dos);

		// Each count takes one byte, and parse masks it with 0xFF, so the range is 0 to 255. For
		// example, 200 is written as (byte) -56 and read back as -56 & 0xFF = 200. The answer
		// count is not written at all.
		Serializer.writeTypeTag((byte) restrictions.length, dos);
		Serializer.writeTypeTag((byte) validations.length, dos);

		Serializer.writeTypeTag(visibility, dos);
		Serializer.writeTypeTag(trailer, dos);

		// Byte and integer values are interleaved here, and parse must follow exactly this
		// sequence.
		Serializer.writeNullableByte(A, dos);
		Serializer.writeNullableByte(B, dos);
		Serializer.writeNullableByte(C, dos);
		Serializer.writeNullableByte(D, dos);
		Serializer.writeNullableByte(E, dos);
		Serializer.writeNullableByte(F, dos);

		Serializer.writeNullableInteger(minSize, dos);
		Serializer.writeNullableInteger(maxSize, dos);

		Serializer.writeNullableByte(G, dos);
		Serializer.writeNullableByte(H, dos);

		Serializer.writeNullableInteger(minCount, dos);
		Serializer.writeNullableByte(I, dos);
		Serializer.writeNullableByte(J, dos);

		Serializer.writeNullableInteger(rowCount, dos);
		Serializer.writeNullableInteger(colCount, dos);

		Serializer.writeTypeTag(orderType, dos);
		Serializer.writeNullableByte(K, dos);
		Serializer.writeBool(randomized, dos);
		Serializer.writeNullableByte(L, dos);

		// Element lists come last, in the order answers, restrictions, validations. parse reads
		// them after all scalar fields, and restrictions and validations rely on the counts
		// written above.
		for (i = 0, l = answers.length; i < l; i++) {

			// Answers and validations get the base key without a tag byte; restrictions are
			// written with no cipher.
			answers[i].writeTo(dos, cipher, dek);

		}

		for (i = 0, l = restrictions.length; i < l; i++) {

			restrictions[i].write(dos);

		}

		for (i = 0, l = validations.length; i < l; i++) {

			validations[i].write(dos, cipher, dek);

		}

		// The stream bytes pass through codec.decode before being stored. parse applies
		// codec.encode to data before reading, so the two calls form a pair.
		data = codec.decode(bos.toByteArray());

	}

	public long getPageUse() {
		return pageUse;
	}

	public Answer[] getAnswers() {
		return answers == null ? new Answer[0] : answers;
	}

	public ValidationRule[] getValidations() {
		return validations == null ? new ValidationRule[0] : validations;
	}

	public Integer getListLimit() {
		return minCount;
	}

	/**
	 * Returns at once after a successful run, even if serialize has since replaced data. data,
	 * answerCount and options must already be set, as the copy constructor does. Any exception
	 * becomes a ProtocolException with code 13.
	 */
	public void parse(final Codec codec, final Cipher cipher,
			final byte[] clientKey) throws ProtocolException {

		if (this.parsed)
			return;

		try {

			final DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(codec.encode(data)));

			byte[] temp, dek;

			questionType = Serializer.readByte(dis);
			defaultValue = Serializer.readByte(dis);
			pageType = Serializer.readByte(dis);
			pageUse = Serializer.readVarLong(dis);

			ownerId = Serializer.readByteArray(dis);

			int i, l;

			// Built exactly as in serialize, from clientKey and the ownerId just read; a different
			// clientKey gives different keys for every encrypted field.
			dek = DataUtils.concat(clientKey, ownerId);

			temp = Serializer.readByteArray(dis);

			title = cipher.decrypt(temp, DataUtils.appendByte(dek, (byte) 1));

			temp = Serializer.readByteArray(dis);

			text = cipher.decrypt(temp, DataUtils.appendByte(dek, (byte) 0));

			icon = Serializer.readByte(dis);

			sequence = Serializer.readShort(dis);
			layout = Serializer.readByte(dis);
			displayMode = Serializer.readByte(dis);
			styleMode = Serializer.readByte(dis);

			temp = Serializer.readByteArray(dis);

			content = cipher.decrypt(temp, DataUtils.appendByte(dek, (byte) 2));

			flags = Serializer.readByte(dis);

			imageId = Serializer.readVarInt(dis);

			imageType = Serializer.readByte(dis);

			enableExpr = Serializer.readByteArray(dis);
			lowerExpr = Serializer.readByteArray(dis);
			lowerText = Serializer.readByteArray(dis);
			lvb = Serializer.readByteArray(dis);
			pexp = Serializer.readByteArray(dis);
			sea = Serializer.readByteArray(dis);
			sca = Serializer.readByteArray(dis);

			scaled = Serializer.readFlag(dis);
			stc = Serializer.readByte(dis);
			ssm = Serializer.readByte(dis);

			// Masking turns the signed byte into 0 to 255; for example, (byte) -1 becomes 255.
			final int restrictionCount = Serializer.readByte(dis) & 0xFF;
			final int validationCount = Serializer.readByte(dis) & 0xFF;

			visibility = Serializer.readByte(dis);
			trailer = Serializer.readByte(dis);

			A = Serializer.readNullableByte(dis);
			B = Serializer.readNullableByte(dis);
			C = Serializer.readNullableByte(dis);
			D = Serializer.readNullableByte(dis);
			E = Serializer.readNullableByte(dis);
			F = Serializer.readNullableByte(dis);

			minSize = Serializer.readNullableInteger(dis);
			maxSize = Serializer.readNullableInteger(dis);

			G = Serializer.readNullableByte(dis);
			H = Serializer.readNullableByte(dis);

			minCount = Serializer.readNullableInteger(dis);
			I = Serializer.readNullableByte(dis);
			J = Serializer.readNullableByte(dis);

			rowCount = Serializer.readNullableInteger(dis);
			colCount = Serializer.readNullableInteger(dis);

			orderType = Serializer.readByte(dis);
			K = Serializer.readNullableByte(dis);
			randomized = Serializer.readFlag(dis);
			L = Serializer.readNullableByte(dis);

			// The count comes from the field, not the stream; if options holds fewer than
			// answerCount entries, options[i] throws.
			answers = new Answer[answerCount];

			for (i = 0, l = answerCount; i < l; i++) {

				answers[i] = new Answer(dis, options[i].getData(),
						cipher, dek);

			}

			restrictions = new QuestionRestriction[restrictionCount];

			for (i = 0, l = restrictionCount; i < l; i++) {

				restrictions[i] = new QuestionRestriction(dis);

			}

			validations = new ValidationRule[validationCount];

			for (i = 0, l = validationCount; i < l; i++) {

				validations[i] = new ValidationRule(dis, cipher, dek);

			}

			// Reached only when every read above succeeded.
			parsed = true;

		} catch (Exception e) {
			// Each model uses its own code: 13 here, 14 in ReplySet, 15 in Reply.
			throw new ProtocolException((short) 13, codec, e, (byte) 3);
		}

	}

	public Byte getOptionG() {
		return G;
	}

	/**
	 * Tests the lowest bit of flags. 0x05 & 1 = 1 gives true, and 0x04 & 1 = 0 gives false.
	 */
	public boolean hasNavFlag() {
		return ((flags & 1) > 0);
	}

	public Byte getOptionH() {
		return H;
	}

	public boolean isScaleEnabled() {
		return scaled;
	}

	public Integer getColCount() {
		return colCount;
	}

	/**
	 * False when either stc or ssm is -1; every other pair, zeros included, gives true.
	 */
	public boolean hasScoring() {

		return !(stc == -1 || ssm == -1);

	}

	public byte getOrderKind() {
		return orderType;
	}

	public boolean isRandomized() {
		return randomized;
	}

	public byte getDisplayMode() {

		return displayMode;

	}

	public String getCaption() {
		return content;
	}

	public byte getStyleMode() {

		return styleMode;

	}

	public byte getLayout() {

		return layout;

	}

	public byte[] getData() {
		return data;
	}

	public byte getQuestionType() {

		return questionType;

	}

	public DataHolder[] getOptions() {
		return options;
	}

	public byte getDefaultValue() {
		return defaultValue;
	}

	public byte[] getOwnerId() {
		return ownerId;
	}

	public byte getFlags() {
		return flags;
	}

	public byte getTrailer() {
		return trailer;
	}

	public Byte getOptionL() {
		return L;
	}

	/**
	 * Prints title and text in the decrypted form held in the fields. Lists go through the getters
	 * that never return null, so this also works before parse.
	 */
	@Override
	public String toString() {

		final StringBuffer sb = new StringBuffer(256);

		sb.append("question=[");
		sb.append("QNUM=");
		sb.append(questionNumber);
		sb.append("; QTIT=");
		sb.append(title);
		sb.append("; QTYP=");
		sb.append(questionType);
		sb.append("; QICO=");
		sb.append(icon);
		sb.append("; PDEF=");
		sb.append(defaultValue);
		sb.append("; PUSE=");
		sb.append(pageUse);
		sb.append("; PTYP=");
		sb.append(pageType);
		sb.append("; QTXT=");
		sb.append(text);
		sb.append("; IMID=");
		sb.append(imageId);
		sb.append("; IMTP=");
		sb.append(imageType);
		sb.append("; BNAV=");
		sb.append(hasNavFlag());
		sb.append("; ENA=");
		sb.append(StringUtil.lengthToString(enableExpr));
		sb.append("; LOE=");
		sb.append(StringUtil.lengthToString(lowerExpr));
		sb.append("; LOT=");
		sb.append(StringUtil.lengthToString(lowerText));
		sb.append("; LVB=");
		sb.append(StringUtil.lengthToString(lvb));
		sb.append("; PEXP=");
		sb.append(StringUtil.lengthToString(pexp));
		sb.append("; SEA=");
		sb.append(hasScoring());
		sb.append("; SCA=");
		sb.append(scaled);
		sb.append("; STC=");
		sb.append(stc);
		sb.append("; SSM=");
		sb.append(ssm);
		sb.append("; RSTR=");
		sb.append(StringUtil.lengthToString(getRestrictions()));
		sb.append("; VALI=");
		sb.append(StringUtil.lengthToString(getValidations()));
		sb.append("; ANSW=");
		sb.append(getAnswers().length);
		sb.append(']');

		return sb.toString();

	}

	public int getImageId() {
		return imageId;
	}

	public byte getImageType() {
		return imageType;
	}

	public Byte getOptionK() {
		return K;
	}

	public int getAnswerCount() {
		return answerCount;
	}

	public Integer getRowCount() {
		return rowCount;
	}

	public Byte getOptionI() {
		return I;
	}

	/**
	 * Converts the form's restrictions, validations and answers into model objects, copies the
	 * scalar fields and resets every optional value. It then calls serialize, so data is filled
	 * when the constructor returns. parsed stays false, so a later parse re-reads the fields from
	 * data.
	 */
	public Question(final app.form.Question form, final Codec codec,
			final Cipher cipher, final byte[] clientKey) throws Exception {

		super();

		QuestionRestriction[] restrictions = new QuestionRestriction[form
				.getQuestionRestrictions().length];

		for (int i = 0, l = restrictions.length; i < l; i++) {

			restrictions[i] = new QuestionRestriction(form
					.getQuestionRestrictions()[i]);

		}

		ValidationRule[] validations = new ValidationRule[form
				.getValidations().length];

		for (int i = 0, l = validations.length; i < l; i++) {

			validations[i] = new ValidationRule(form.getValidations()[i]);

		}

		Answer[] answers = new Answer[form.getAnswers().length];

		for (int i = 0, l = answers.length; i < l; i++) {

			answers[i] = new Answer(form.getAnswers()[i]);

		}

		questionNumber = form.getQuestionNumber();
		answerCount = form.getAnswerCount();
		options = form.getEntries();
		// Field names do not follow the form's getter names: questionType comes from
		// getDefaultValue, layout from getQuestionType, displayMode from getRowType and styleMode
		// from getSizeHint.
		questionType = form.getDefaultValue();
		defaultValue = form.getDefaultValueByte();
		pageType = form.getPageType();
		pageUse = form.getUsage();
		ownerId = form.getKeyMaterial();
		this.restrictions = restrictions;
		this.validations = validations;
		this.answers = answers;
		title = form.getTitle();
		text = form.getText();
		icon = form.getIcon();
		sequence = form.getPageIndex();
		layout = form.getQuestionType();
		displayMode = form.getRowType();
		styleMode = form.getSizeHint();
		content = form.getContent();
		enableExpr = form.getEnableExpr();
		lowerExpr = form.getLoExpr();
		lowerText = form.getLoText();
		lvb = form.getLvbExpr();
		pexp = form.getPageExpression();
		sea = form.getScaleExpr();
		sca = form.getRestrictionBytes();
		imageId = form.getImageId();
		imageType = form.getImageType();
		flags = form.getFlags();
		scaled = form.isScaled();
		stc = form.getScoreType();
		ssm = form.getSortOrder();
		visibility = form.getDisplayType();
		trailer = form.getTrailer();
		// Every optional value starts null, orderType starts at 0 and randomized at false, and
		// serialize writes them in that state.
		A = null;
		B = null;
		C = null;
		D = null;
		E = null;
		F = null;
		minSize = null;
		maxSize = null;
		G = null;
		H = null;
		minCount = null;
		I = null;
		J = null;
		rowCount = null;
		colCount = null;
		orderType = (byte) 0;
		K = null;
		randomized = false;
		L = null;

		// Must run last, because it reads every field set above, including the three element
		// arrays.
		serialize(codec, cipher, clientKey);

	}

}
