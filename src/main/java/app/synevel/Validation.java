/*
 * Holds one validation rule made of condition bytes, data bytes, a text, a type byte, a back flag
 * and a position. It serializes the rule with the text encrypted under a key derived from the
 * position. writeTo and the DataInput constructor share the field order pos, cond, data, encrypted
 * text, type, back, and both must receive the same cipher and base key. compareTo orders rules by
 * position.
 */
package app.synevel;

import app.index.Sortable;
import app.logging.Serializer;
import app.util.DataUtils;
import app.util.StringUtil;
import app.crypto.Cipher;
import java.io.DataInput;
import java.io.DataOutput;
import java.util.Hashtable;

public class Validation implements Sortable {

    protected byte type;
    protected byte[] cond;
    protected boolean back = false;
    protected byte[] data;
    protected short pos;
    /**
     * Held in memory only; neither writeTo nor any constructor touches it.
     */
    private Hashtable attributes;
    protected String text;


    public byte[] getCond() {
        return cond;
    }

    public byte[] getData() {
        return data;
    }

    public Hashtable getAttributes() {
        return attributes;
    }

    /**
     * Sorts ascending by pos; for example, 2 against 5 gives -3. Anything that is not a Validation
     * compares as 0.
     */
    @Override
    public int compareTo(final Object other) {
        if (other == null || !(other instanceof Validation)) {
            return 0;
        } else {
            final Validation validation = ((Validation) other);
            return this.getPos() - validation.getPos();
        }
    }

    public short getPos() {
        return pos;
    }

    public String getText() {
        return text;
    }

    public byte getType() {
        return type;
    }

    public boolean isBack() {
        return back;
    }

    public void writeTo(DataOutput dataOutput, Cipher cipher, byte[] key) throws Exception {
        // pos is written first because the reader needs it to rebuild the text key before it can
        // decrypt.
        Serializer.writeShort(pos, dataOutput);
        // the text key is the base key followed by 'V' and the big-endian position
        byte[] vKey = DataUtils.concat(key, new byte[]{(byte) 'V', (byte) (pos >> 8), (byte) (pos >> 0)});
        Serializer.writeByteArray(cond, dataOutput);
        Serializer.writeByteArray(data, dataOutput);
        Serializer.writeByteArray(cipher.encrypt(text, vKey), dataOutput);
        Serializer.writeTypeTag(type, dataOutput);
        Serializer.writeBool(back, dataOutput);
    }

    public void setAttributes(Hashtable attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        return new StringBuffer().append("validation=[").append(" ").append("COND=").append(StringUtil.lengthToString(cond)).append("; ").append("TEXT=").append(text).append("; ").append("TYPE=").append(type).append("; ").append("POS=").append(pos).append("; ").append("BACK=").append(back).append(']').toString();
    }

    protected Validation() {
    }


    public Validation(DataInput dataInput, Cipher cipher, byte[] key) throws Exception {
        this.pos = Serializer.readShort(dataInput);
        // For pos 258 the suffix is 'V', 0x01, 0x02; this key must equal the one writeTo built for
        // the same position and base key.
        byte[] vKey = DataUtils.concat(key, new byte[]{(byte) 'V', (byte) (pos >> 8), (byte) (pos >> 0)});
        this.cond = Serializer.readByteArray(dataInput);
        this.data = Serializer.readByteArray(dataInput);
        this.text = cipher.decrypt(Serializer.readByteArray(dataInput), vKey);
        this.type = Serializer.readByte(dataInput);
        // back is read with readFlag to match the writeBool in writeTo.
        this.back = Serializer.readFlag(dataInput);
    }

    public Validation(app.model.ValidationRule dbValidationRule) {
        this.cond = dbValidationRule.getCondition();
        this.data = dbValidationRule.getData();
        this.text = dbValidationRule.getText();
        this.type = dbValidationRule.getType();
        this.pos = dbValidationRule.getPosition();
        this.back = dbValidationRule.isBack();
    }
}
