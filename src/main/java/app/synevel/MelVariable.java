/*
 * Holds a named variable as serialized bytes, optionally passed through a codec. fromObject
 * serializes an object and, when inPlain is set, stores the codec's decode of those bytes;
 * toObject reverses this by applying encode before deserializing, so both calls need the same
 * codec and inPlain flag.
 */
package app.synevel;

import app.model.VariableRecord;
import app.codec2.Codec;
import app.logging.Serializer;
import app.util.StringUtil;

public class MelVariable
{

    protected String name;

    protected byte[] value;

    public MelVariable()
    {
        super();
    }

    public byte[] getValue()
    {
        return value;
    }

    public Object toObject(app.codec2.Codec codec, boolean inPlain)
    {
        if (inPlain)
        {
            return Serializer.deserialize(codec.encode(value));
        }
        return Serializer.deserialize(value);
    }

    public String getName()
    {
        return name;
    }

    public void setValue(byte[] value)
    {
        this.value = value;
    }

    public void fromObject(Object object, app.codec2.Codec codec, boolean inPlain)
    {
        if (inPlain)
        {
            value = codec.decode(Serializer.serialize(object));
        }
        else
        {
            value = Serializer.serialize(object);
        }
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("melvar=");
        buf.append('[');
        buf.append(" VNAM=");
        buf.append(name);
        buf.append(';');
        buf.append(" VVAL=");
        // Shows only a length summary of the value, never its bytes.
        buf.append(StringUtil.lengthToString(value));
        buf.append(']');

        return buf.toString();
    }

    public MelVariable(String name, byte[] value)
    {
        this.name = name;
        this.value = value;
    }

    /**
     * Changes the bytes only when the variable's and the module's encryption settings differ: with
     * only the module encrypted the value is decoded, with only the variable encrypted it is
     * encoded, and when both match it is copied as is.
     */
    public MelVariable(VariableRecord record, Codec synevelCyp, boolean varCrypt, boolean moduleCrypt)
    {
        if (varCrypt == moduleCrypt)
        {
            this.name = record.getVariableName();
            this.value = record.getValue();
        }
        else
        {
            if (moduleCrypt)
            {
                this.name = record.getVariableName();
                this.value = synevelCyp.decode(record.getValue());
            }
            else
            {
                this.name = record.getVariableName();
                this.value = synevelCyp.encode(record.getValue());
            }
        }
    }
}
