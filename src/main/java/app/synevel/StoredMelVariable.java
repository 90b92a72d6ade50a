/*
 * Stores one variable as a name, a code, a timestamp and a codec-processed body that packs index,
 * serialized payload, date, flags, data and an HMAC header. The full constructor serializes the
 * value, computes the header and calls encrypt to build body. writeTo and readFrom deal only with
 * the outer fields, so an instance read from a stream or built from raw parts needs decrypt before
 * readValue, getType, getData or getHeader return the packed values. Instances sort by code
 * descending, then by timestamp ascending.
 */
package app.synevel;

import app.error.ProtocolException;
import app.index.Sortable;
import app.logging.Serializer;
import app.store.Codec;
import app.util.StringUtil;
import hmac.DefaultHmac;
import hmac.Mac;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import reflection.ClassResolver;
import app.crypto.Cipher;

public class StoredMelVariable implements Codec, Sortable
{

    /**
     * Shared by all instances to look up classes when payloads are encoded and decoded.
     */
    private static final ClassResolver classResolver = new ClassResolver();

    protected int index;

    protected String name;

    protected short code;

    protected long timestamp;

    protected byte flags;

    protected byte[] data;

    protected byte[] extra;

    protected byte[] payload;

    protected byte[] body;

    protected Date date;

    protected StoredMelVariable()
    {
    }

    @Override
    public byte getType()
    {
        return flags;
    }

    @Override
    public byte[] getData()
    {
        return data;
    }

    @Override
    public byte[] getHeader()
    {
        return extra;
    }

    /**
     * Subtracting this code from other's gives descending code order: with this at 3 and other at
     * 5 the result is 2, so this sorts after. Two shorts cannot overflow the int difference.
     */
    @Override
    public int compareTo(Object target)
    {
        if (target != null && target instanceof StoredMelVariable)
        {
            StoredMelVariable other = (StoredMelVariable) target;
            if (other.getCode() != getCode())
            {
                return other.getCode() - getCode();
            }
            else
            {
                if (this.getTimestamp() < other.getTimestamp())
                {
                    return -1;
                }
                else if (this.getTimestamp() == other.getTimestamp())
                {
                    return 0;
                }
                else
                {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Computes an HMAC with key over data and then the name's UTF-8 bytes, so both fields must be
     * set before the call; a null key gives a null header.
     */
    @Override
    public byte[] encode(byte[] key)
    {
        if (key != null)
        {
            Mac hmac = new DefaultHmac();
            hmac.init(key);
            hmac.wipe(getData());
            hmac.wipe(StringUtil.getUtf8Bytes(getName()));
            return hmac.finish();
        }
        return null;
    }

    public byte[] getBody()
    {
        return body;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public String getName()
    {
        return name;
    }

    public short getCode()
    {
        return code;
    }

    /**
     * Decodes payload with data as extra input, matching how the full constructor encoded it;
     * payload stays null until decrypt runs on instances built from a body alone.
     */
    public Object readValue(Cipher defaultKey)
    {
        return Serializer.decodeValue(payload, defaultKey, classResolver, data);
    }

    /**
     * Undoes encrypt: applies codec.encode to body and reads the six inner fields in the order
     * encrypt wrote them. Any exception while decoding or reading comes out as a ProtocolException
     * with code 17.
     */
    public void decrypt(app.codec2.Codec codec) throws ProtocolException
    {
        try
        {
            byte[] srcBytes = codec.encode(this.body);
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(srcBytes));
            this.index = Serializer.readVarInt(is);
            this.payload = Serializer.readByteArray(is);
            this.date = Serializer.readNullableDate(is);
            this.flags = Serializer.readByte(is);
            this.data = Serializer.readByteArray(is);
            this.extra = Serializer.readByteArray(is);
        }
        catch (Exception e)
        {
            throw new ProtocolException((short) 17, codec, e, (byte) 3);
        }
    }

    /**
     * Reads name and body only, and resets code to 0.
     */
    public void readFrom(DataInput in) throws IOException
    {
        name = Serializer.readString(in);
        code = 0;
        body = Serializer.readByteArray(in);
    }

    public int writeTo(DataOutput out) throws IOException
    {
        Serializer.writeString(name, out);
        Serializer.writeShort(code, out);
        Serializer.writeByteArray(body, out);
        // Returns 20 plus the body length as the record's size, e.g. 120 for a 100-byte body; this
        // is a fixed formula, not a count of the bytes the Serializer produced.
        return 8 + 4 + 4 + 4 + body.length;
    }

    /**
     * Packs the inner fields into a buffer and stores codec.decode of it as body; the field order
     * here is the layout decrypt reads back.
     */
    protected void encrypt(app.codec2.Codec codec) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bos);
        Serializer.writeVarInt(index, os);
        Serializer.writeByteArray(payload, os);
        Serializer.writeNullableDate(date, os);

        Serializer.writeTypeTag(flags, os);
        Serializer.writeByteArray(data, os);
        Serializer.writeByteArray(extra, os);

        body = codec.decode(bos.toByteArray());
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
        buf.append(StringUtil.lengthToString(body));
        buf.append(']');

        return buf.toString();
    }

    /**
     * Order matters: date, name and flags come first, then data and extra, because encode reads
     * data and name and the payload is encoded with this.data; encrypt runs last since it packs
     * all of them. date must be non-null for the timestamp.
     */
    public StoredMelVariable(int index, String name, Object value, app.codec2.Codec codec, Cipher defaultKey, short code, byte flags, byte[] data, Date date) throws IOException
    {
        super();
        this.date = date;
        this.index = index;
        this.name = name;
        this.code = code;
        this.timestamp = date.getTime();
        this.flags = flags;
        // With flags 0 both data and header become empty arrays rather than null, so the packed
        // body always holds two arrays.
        if (flags == 0)
        {
            this.data = new byte[0];
            this.extra = new byte[0];
        }
        else
        {
            this.data = data;
            this.extra = encode(defaultKey.getKey());
        }

        this.payload = Serializer.encodeToBytes(value, defaultKey, classResolver, this.data);

        encrypt(codec);
    }

    public StoredMelVariable(String name, short code, long timestamp, byte[] body)
    {
        this.name = name;
        this.code = code;
        this.timestamp = timestamp;
        this.body = body;
    }

    public StoredMelVariable(DataInput in) throws IOException
    {
        readFrom(in);
    }

    public StoredMelVariable(app.model.Variable source)
    {
        this(source.getName(), source.getOrder(), source.getTimestamp(), source.getRawValue());
    }
}
