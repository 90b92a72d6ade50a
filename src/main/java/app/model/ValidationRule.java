package app.model;

import java.io.DataInput;
import java.io.DataOutput;

import app.crypto.Cipher;
import app.form.Validation;
import app.index.Sortable;
import app.logging.Serializer;
import app.util.DataUtils;
import app.util.StringUtil;

/**
 * Stored form of a single validation rule.
 *
 * <p>
 * A validation rule consists of:
 * <ul>
 *   <li>a <b>condition</b> (byte[])</li>
 *   <li>a <b>data</b> payload (byte[])</li>
 *   <li>a <b>text</b> message</li>
 *   <li>a <b>type</b></li>
 *   <li>a <b>position</b> used to order rules</li>
 *   <li>a boolean <b>back</b> flag</li>
 * </ul>
 *
 * <h3>Serialization contract</h3>
 *
 * <p>
 * <ul>
 *   <li>{@link #ValidationRule(DataInput, Cipher, byte[])} reads the fields in a strict order.</li>
 *   <li>{@link #write(DataOutput, Cipher, byte[])} must write the fields in the exact same order.</li>
 * </ul>
 *
 * <p>
 * The text is <b>not stored in plain text</b>; it is encrypted with a per-rule key made of the given
 * key followed by the byte {@code 0x56} and the two bytes of {@code position} ({@code position>>8},
 * then {@code position>>0}), joined via {@link app.util.DataUtils#concat(byte[], byte[])}.
 */
public class ValidationRule implements Sortable
{
    protected byte[] condition;
    protected byte[] data;
    protected String text;
    protected byte type;
    protected boolean back = false;
    protected short position;

    /**
     * Leaves every field unset for subclasses; only back starts as false.
     */
    protected ValidationRule()
    {

    }

    /**
     * Constructs a validation rule by copying fields from a {@link Validation}.
     * <p>
     * Note: This does not create the encrypted text; encryption occurs during {@link #write(DataOutput, Cipher, byte[])}.
     */
    public ValidationRule(final Validation validation)
    {
	this.condition = validation.getCondition();
	this.data = validation.getData();
	this.text = validation.getText();
	this.type = validation.getType();
	this.position = validation.getPosition();
	this.back = validation.isBack();
    }

    /**
     * Reads one validation rule from the input stream.
     * <p>
     * Read order (must match {@link #write(DataOutput, Cipher, byte[])}):
     * <ol>
     *   <li>{@code position} ({@code short})</li>
     *   <li>{@code condition} ({@code byte[]})</li>
     *   <li>{@code data} ({@code byte[]})</li>
     *   <li>{@code encryptedText} ({@code byte[]}) → decrypted into {@code text}</li>
     *   <li>{@code type} ({@code byte})</li>
     *   <li>{@code back} (flag)</li>
     * </ol>
     *
     * <p>
     * The method builds the text key from {@code position} and then decrypts {@code text}.
     */
    public ValidationRule(final DataInput input, final Cipher cipher, final byte[] key) throws Exception
    {
	// Position is read first because the text key below is built from it, so it must stay ahead of
	// the encrypted text in both read and write.
	position = Serializer.readShort(input);

	// Key suffix is 0x56, then the high and low bytes of position. For position 0x0102 the suffix
	// is {0x56, 0x01, 0x02}; for -1 it is {0x56, 0xFF, 0xFF}.
	final byte[] dataKey = DataUtils.concat(key, new byte[]
	{ 0x56, (byte) (position >> 8), (byte) (position >> 0) });

	condition = Serializer.readByteArray(input);
	data = Serializer.readByteArray(input);
	// Text only decrypts with the same key and position it was written with; a rule written at one
	// position cannot be read back as another.
	text = cipher.decrypt(Serializer.readByteArray(input), dataKey);
	type = Serializer.readByte(input);
	back = Serializer.readFlag(input);
    }

    /**
     * @return the raw condition bytes
     */
    public byte[] getCondition()
    {
	return condition;
    }

    /**
     * @return the raw data payload bytes
     */
    public byte[] getData()
    {
	return data;
    }

    /**
     * @return numeric position used for ordering
     */
    public short getPosition()
    {
	return position;
    }

    /**
     * Compares by {@link #position}.
     * <p>
     * Note: If {@code o} is not a {@link ValidationRule}, returns 0.
     */
    @Override
    public int compareTo(final Object o)
    {
	if (o == null || !(o instanceof ValidationRule))
	    return 0;

	final ValidationRule other = (ValidationRule) o;

	// Both shorts widen to int before subtracting, so this cannot overflow: 32767 - (-32768) =
	// 65535.
	return getPosition() - other.getPosition();
    }

    /**
     * @return decrypted validation text message
     */
    public String getText()
    {
	return text;
    }

    /**
     * @return rule type identifier
     */
    public byte getType()
    {
	return type;
    }

    /**
     * @return the back flag
     */
    public boolean isBack()
    {
	return back;
    }

    /**
     * Serializes this rule to an output stream.
     * <p>
     * Write order must match {@link #ValidationRule(DataInput, Cipher, byte[])}.
     * <p>
     * The rule text is encrypted with the same key that the deserializing constructor uses for decryption.
     */
    public void write(final DataOutput output, final Cipher cipher, final byte[] key) throws Exception
    {
	Serializer.writeShort(position, output);

	// Must build the same suffix as the reading constructor, or stored text will not decrypt.
	final byte[] dataKey = DataUtils.concat(key, new byte[]
	{ 0x56, (byte) (position >> 8), (byte) (position >> 0) });

	Serializer.writeByteArray(condition, output);
	Serializer.writeByteArray(data, output);
	Serializer.writeByteArray(cipher.encrypt(text, dataKey), output);
	// The constructor reads this back with readByte, so these two calls must stay paired.
	Serializer.writeTypeTag(type, output);
	// Paired with readFlag in the constructor; it must remain the last field written.
	Serializer.writeBool(back, output);
    }

    @Override
    public String toString()
    {
	// Condition appears only through StringUtil.lengthToString, and data is not printed at all.
	return new StringBuffer().append("validation").append('=').append('[').append(" COND").append('=')
		.append(StringUtil.lengthToString(condition)).append(';').append(" TEXT").append('=').append(text)
		.append(';').append(" TYPE").append('=').append(type).append(';').append(" POS").append('=')
		.append(position).append(';').append(" BACK").append('=').append(back).append(']').toString();
    }
}
