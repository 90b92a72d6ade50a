/*
 * Holds one answer entry as a key, a value, a command string and a flag, and lets entries sort by
 * key or by value through Sortable. Items are built directly, from a model answer, or read back
 * from a DataInput. write and the reading constructor form a pair whose field order and cipher
 * suffixes must match. The static helpers turn a Hashtable's values or a Vector into an array.
 */
package app.synevel;

import app.index.Sortable;
import app.logging.Serializer;
import app.util.DataUtils;
import app.util.StringUtil;
import java.io.DataInput;
import java.io.DataOutput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import app.crypto.Cipher;

public class AnswerItem implements Sortable
{

    protected String key;

    protected String value;

    protected String command;

    protected boolean avCommand;

    /**
     * Chooses the field compareTo uses; only the receiver's setting is consulted, not the
     * argument's.
     */
    protected boolean sortByKey;

    public AnswerItem(String key, String value, boolean sortByKey, String command, boolean avCommand)
    {
        this.key = key;
        this.value = value;
        this.sortByKey = sortByKey;
        this.command = command;
        this.avCommand = avCommand;
    }

    /**
     * Copies the table's values, not its keys, in the table's enumeration order, which Hashtable
     * does not define; every value must be an AnswerItem or the cast throws.
     */
    public static AnswerItem[] fromTable(Hashtable source)
    {
        int size = source.size();
        AnswerItem[] target = new AnswerItem[size];
        int i = 0;
        Enumeration e = source.elements();
        while (e.hasMoreElements())
        {
            target[i] = (AnswerItem) e.nextElement();
            i++;
        }

        return target;
    }

    public static AnswerItem[] fromVector(Vector source)
    {
        AnswerItem[] target = new AnswerItem[source.size()];
        source.copyInto(target);
        return target;
    }

    /**
     * Falls back to value when key is blank, so an item with an empty key still returns text if
     * its value has some.
     */
    public String getKey()
    {
        return StringUtil.isBlank(key) ? value : key;
    }

    public String getValue()
    {
        return value;
    }

    public String getCommand()
    {
        return command;
    }

    /**
     * Compares the raw key field, not getKey, so a blank key is not replaced by the value here; a
     * null or non-AnswerItem argument counts as equal.
     */
    @Override
    public int compareTo(Object target)
    {
        if (target != null && target instanceof AnswerItem)
        {
            AnswerItem item = (AnswerItem) target;
            if (this.sortByKey)
            {
                return StringUtil.compareStrings(this.key, item.key);
            }
            else
            {
                return StringUtil.compareStrings(this.value, item.value);
            }
        }
        return 0;
    }

    /**
     * Key and value are each encrypted with the suffix plus one extra byte, a different byte for
     * each, and the DataInput constructor decrypts with the same two bytes in the same order;
     * command and flag are written unencrypted.
     */
    public void write(DataOutput out, Cipher soe, byte[] suffix) throws Exception
    {
        Serializer.writeByteArray(soe.encrypt(this.key, DataUtils.concatByte(suffix, (byte) 13)), out);
        Serializer.writeByteArray(soe.encrypt(this.value, DataUtils.concatByte(suffix, (byte) 14)), out);
        Serializer.writeString(this.command, out);
        Serializer.writeBool(avCommand, out);

    }

    public void setSortByKey(boolean sortByKey)
    {
        this.sortByKey = sortByKey;
    }


    public boolean isAvCommand()
    {
        return avCommand;
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("answerItem=");
        buf.append('[');

        buf.append(" KEY=");
        buf.append(key);
        buf.append(';');

        buf.append(" VAL=");
        buf.append(value);
        buf.append(';');

        buf.append(" VCMD=");
        buf.append(command);
        buf.append(';');

        buf.append(" VAVCMD=");
        buf.append(avCommand);

        buf.append(']');

        return buf.toString();

    }

    public AnswerItem(DataInput in, Cipher soe, byte[] suffix) throws Exception
    {
        this.key = soe.decrypt(Serializer.readByteArray(in), DataUtils.concatByte(suffix, (byte) 13));
        // Only the value is turned from null into an empty string; key keeps whatever the
        // decryption returned.
        this.value = StringUtil.nullToEmpty(soe.decrypt(Serializer.readByteArray(in), DataUtils.concatByte(suffix, (byte) 14)));
        this.command = Serializer.readString(in);
        this.avCommand = Serializer.readFlag(in);
    }


    public AnswerItem()
    {
    }

    /**
     * Uses the model's label as key, with command null and avCommand false.
     */
    public AnswerItem(app.model.AnswerItem source)
    {
        this(source.getLabel(), source.getValue(), source.isSortByKey(), null, false);
    }
}
