/*
 * Holds one key and value pair of an answer. On the wire it is encrypted with the owning answer's
 * key material plus suffix 13 for the key and 14 for the value. An item is read from a stream,
 * copied from a form-side item, or left empty. It sorts by key or by value according to sortByKey,
 * which Answer's reader sets after reading.
 */
package app.model;

import app.logging.Serializer;
import app.util.DataUtils;
import app.util.StringUtil;
import app.index.Sortable;
import app.crypto.Cipher;

import java.io.DataInput;
import java.io.DataOutput;

public class AnswerItem implements Sortable {

    protected String key;

    protected String value;

    /**
     * This stays false after the stream constructor until setSortByKey is called.
     */
    protected boolean sortByKey;

    public AnswerItem(DataInput aIn, Cipher cipher, byte[] enc) throws Exception {

        this.key = cipher.decrypt(Serializer.readByteArray(aIn), DataUtils.appendByte(enc, (byte) 13));

        // value passes through nullToEmpty while key is kept exactly as decrypted.
        this.value = StringUtil.nullToEmpty(cipher.decrypt(Serializer.readByteArray(aIn), DataUtils.appendByte(enc, (byte) 14)));
    }

    public String getLabel() {

        // When the key is blank, the label falls back to value.
        return StringUtil.isBlank(key) ? value : key;
    }

    public boolean isSortByKey() {

        return sortByKey;
    }

    public String getValue() {

        return value;
    }

    @Override
    public int compareTo(Object o) {

        if (o == null || (!(o instanceof AnswerItem)))

            return 0;
        else {

            AnswerItem olv = (AnswerItem) o;

            // Only this item's sortByKey decides the field; the other item's flag is ignored.
            return sortByKey ? StringUtil.compareStrings(this.key, olv.key) :

                    StringUtil.compareStrings(this.value, olv.value);
        }
    }

    public void writeTo(DataOutput a_out, Cipher cipher, byte[] enc) throws Exception {

        Serializer.writeByteArray(cipher.encrypt(this.key, DataUtils.appendByte(enc, (byte) 13)), a_out);

        Serializer.writeByteArray(cipher.encrypt(this.value, DataUtils.appendByte(enc, (byte) 14)), a_out);
    }

    public void setSortByKey(boolean val) {
        this.sortByKey = val;
    }

    @Override
    public String toString() {

        return new StringBuffer().append("answerItem=[ KEY=").append(key).append("; VAL=").append(value).append(']').toString();
    }

    public AnswerItem() {
    }

    public AnswerItem(app.form.AnswerItem origin) {

        this.key = origin.getLabel();

        this.value = origin.getValue();

        this.sortByKey = origin.isSortByKey();
    }
}
