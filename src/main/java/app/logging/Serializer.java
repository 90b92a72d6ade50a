/*
 * Converts values to and from a compact binary form over DataOutput and DataInput, with byte-array
 * wrappers that run the same code over in-memory streams and rethrow IOException as
 * RuntimeException. Integers and longs use a signed base-128 var-int; byte arrays and UTF-8
 * strings carry a var-int length where -1 means null. writeObject and readTaggedObject form a pair
 * that puts a one-byte type tag before each value and recurses into Hashtable and Vector.
 * writeEncoded and readValue pair up the same way, but keys, byte arrays and other leaf values
 * pass through a Cipher, with a two-byte counter threaded through the writes. Readers must mirror
 * their writers' call order.
 */
package app.logging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.util.DataUtils;
import codec.Encoder;
import app.crypto.Cipher;

/**
 * Binary serialization helpers: var-int encoded numbers, length-prefixed byte arrays and UTF-8 strings,
 * and type-tagged objects (Hashtable, Vector, Boolean, numbers, byte arrays, long arrays and strings).
 * <p>
 * Tagged objects can also be written through a {@link Cipher} and an {@link Encoder}, in which case
 * keys, strings and byte arrays are stored encrypted.
 * </p>
 */
public class Serializer {
    /**
     * Shared zero-length result for null input in serialize, encodeToBytes and stringToBytes, and
     * the substitute for a null array in readByteArrayOrEmpty; deserialize, bytesToString and
     * decodeValue map an empty input back to null.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Identity sentinel standing for a null element: both writers compare it by reference and emit
     * only TYPE_TAG_NULL, and both readers return this same instance for that tag, so callers test
     * for it with ==.
     */
    public static final Object NULL_MARKER =  new Object();

    /**
     * Fixed four-byte big-endian form, e.g. 258 gives {0, 0, 1, 2}; readInt and readIntAt reverse
     * it.
     */
    public static byte[] intToBytes(int v){
        return new byte[]{(byte)(v >>24),(byte)(v >>16),(byte)(v >> 8),(byte)(v >> 0)};
    }

    /**
     * The leading boolean is true for null, so it marks absence rather than presence; a present
     * value follows as a var-int, and readNullableInteger reads the same layout.
     */
    public static void writeNullableInteger(Integer value, DataOutput outs) throws IOException {
        if (value == null) {
            outs.writeBoolean(true);
        } else {
            outs.writeBoolean(false);
            writeVarInt(value, outs);
        }
    }

    /**
     * The catch rethrows with only the exception text, so the original cause is not attached to
     * the RuntimeException.
     */
    public static byte[] vectorToBytes(Vector vec){
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Serializer.writeVector(vec, new DataOutputStream(baos));
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
    /**
     * Same like vectorToBytes
     */
    public static byte[] intArrayToBytes(int [] vec){
        // Produces the layout read back by bytesToIntArray: a var-int count, then one var-int per
        // element.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Serializer.writeIntArray(vec, new DataOutputStream(baos));
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
    /**
     * Elements must be Integer instances or the cast throws ClassCastException; a null vector is
     * written as count 0, so it reads back as an empty array rather than null.
     */
    public static void writeVector(Vector vec, DataOutput outs) throws IOException {
        int size = vec!=null ? vec.size() : 0;
        // Counts above 65535 are rejected before anything is written, so the output is left
        // untouched on this failure.
        if (size > 65535) throw new IllegalArgumentException();
        writeVarInt(size, outs);
        for (int i = 0; i < size; i++) {
            writeVarInt((int) ((Integer) vec.elementAt(i)), outs);
        }

    }
    /**
     * Same layout as writeVector; a null array is written as count 0 and reads back as empty.
     */
    public static void writeIntArray(int[] arr, DataOutput outs) throws IOException {
        int size = arr!=null ? arr.length : 0;
        if (size > 65535) throw new IllegalArgumentException();
        writeVarInt(size, outs);
        for (int i = 0; i < size; i++) {
            writeVarInt((int) ((Integer) arr[i]), outs);
        }

    }

    /**
     * Serializes a nullable Long.
     */
    public static byte[] longObjectToBytes(Long theint){
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Serializer.writeNullableLong(theint, new DataOutputStream(baos));
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }


    /**
     * Emits seven bits per byte, lowest group first, with 0x80 marking that more bytes follow. The
     * split shift (6, then 1) checks whether everything above bit 6 of this group is pure sign; if
     * so, bit 6 itself carries the sign for readVarLong to extend. Example: 63 gives 0x3F; 64
     * gives 0xC0 0x00 because a lone 0x40 would read as negative; -64 gives the single byte 0x40.
     */
    public static void writeVarLong(long value, DataOutput outs) throws IOException {
        boolean more;
        do {
            byte low = (byte) (value & 0x7f);
            value = value >> 6;
            // stop once the remaining bits are only sign bits
            more = (value != 0 && value != -1);
            value = value >> 1;
            if (more) low|=0x80;
            outs.writeByte(low);
        } while (more);
    }
    /**
     * Unlike the tagged Long path, the value is stored as a fixed eight-byte writeLong after the
     * null flag; readNullableLong reads it back.
     */
    public static void writeNullableLong(Long value, DataOutput outs) throws IOException {
        if (value == null) {
            outs.writeBoolean(true);
        } else {
            outs.writeBoolean(false);
            long val = value;
            outs.writeLong(val);
        }
    }
    /**
     * Elements are var-longs after a var-int count; readLongArray returns null only for a negative
     * count, so a null array written here reads back as an empty array.
     */
    public static void writeLongArray(long[] arr, DataOutput outs) throws IOException {
        int size = arr!=null ? arr.length : 0;
        if (size > 65535) throw new IllegalArgumentException();
        writeVarInt(size, outs);
        for (int i = 0; i < size; i++) {
            writeVarLong((long)( (Long)arr[i]), outs);
        }

    }
    /**
     * Serializes an object as a type-tagged value; null gives an empty array.
     */
    public static byte[] serialize(Object ob){
        try {
            // A null object yields an empty array rather than a tagged null; deserialize turns an
            // empty array back into null, while NULL_MARKER produces the one-byte TYPE_TAG_NULL
            // form.
            if(ob==null) return EMPTY_BYTES;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Serializer.writeObject(ob, new DataOutputStream(baos));
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
    public static void writeEncoded(Object obj,DataOutput outs,Cipher c,Encoder b64,byte[] iv) throws IOException {

        // The counter starts as two zero bytes on every top-level call, and this same array is
        // handed down through all recursive writes.
        writeObjectWith(obj,outs,c,b64,iv,new byte[2]);
    }
    public static byte[] encodeToBytes(Object obj,Cipher c,Encoder b64,byte[] iv){
        try{
            // Null gives an empty array, which decodeValue maps back to null.
            if(obj==null) return EMPTY_BYTES;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Serializer.writeEncoded(obj,new DataOutputStream(baos),c,b64,iv);
            return baos.toByteArray();
        }catch(IOException e){
            throw new RuntimeException(e.toString());
        }

    }
    /**
     * Writes a type tag followed by the value. Types without their own tag are written as their
     * {@link Object#toString()}.
     * @see #readTaggedObject(DataInput)
     */

    public static void writeObject(Object obj,DataOutput outs) throws IOException{
        // Keys are written as plain strings from toString with no tag, so readTaggedObject returns
        // every key as a String whatever its original type.
        if(obj instanceof Hashtable){
            Hashtable tbl = (Hashtable)obj;
            writeTypeTag(TYPE_TAG_HASH_TABLE,outs);

            writeVarInt(tbl.size(),outs);
            for(Enumeration i=tbl.keys();i.hasMoreElements();){
                Object key=i.nextElement();
                Object value= tbl.get(key);
                writeString(key.toString(),outs);
                writeObject(value,outs);

            }
        }else if (obj instanceof Vector){
            Vector vec = (Vector)obj;
            writeTypeTag(TYPE_TAG_VECTOR,outs);
            writeVarInt(vec.size(),outs);
            for(int i=0;i<vec.size();i++){
                writeObject(vec.elementAt(i),outs);
            }

        }else if(obj instanceof Boolean){
            Boolean bool = (Boolean)obj;
            writeTypeTag(TYPE_TAG_BOOLEAN,outs);
            writeBool(bool.booleanValue(),outs);
        }else if(obj instanceof Long){
            Long theint = (Long)obj;
            writeTypeTag(TYPE_TAG_LONG,outs);
            writeVarLong(theint,outs);
        }else if(obj instanceof Integer){
            Integer theint = (Integer)obj;
            writeTypeTag(TYPE_TAG_INTEGER,outs);
            writeVarInt(theint,outs);
        }else if(obj instanceof Short){
            Short theint = (Short)obj;
            writeTypeTag(TYPE_TAG_INTEGER,outs);
            writeVarInt(theint.intValue(),outs);
        }else if(obj instanceof Byte){
            Byte theint = (Byte)obj;
            writeTypeTag(TYPE_TAG_INTEGER,outs);
            writeVarInt(theint.intValue(),outs);
        }else if(obj instanceof Double){
            Double thedbl = (Double)obj;
            writeTypeTag(TYPE_TAG_DOUBLE,outs);
            writeDouble(thedbl,outs);
        }else if(obj instanceof Float){
            // Float is widened and written under TYPE_TAG_DOUBLE, so it reads back as a Double
            // holding the widened value.
            Float thedbl = (Float)obj;
            writeTypeTag(TYPE_TAG_DOUBLE,outs);
            writeDouble(thedbl.doubleValue(),outs);
        }else if(obj instanceof byte[]){
            byte[] bytes = (byte[])obj;
            writeTypeTag(TYPE_TAG_BYTES,outs);
            writeByteArray(bytes,outs);
        }else if(obj instanceof long[]){
            writeTypeTag(TYPE_TAG_LONG_ARRAY,outs);
            writeLongArray((long[])obj,outs);
        }else if(obj==NULL_MARKER){
            writeTypeTag(TYPE_TAG_NULL,outs);
        }else{
            // Any other type, such as Character or a custom object, is stored as its toString text
            // and reads back as a String.
            writeTypeTag(TYPE_TAG_STRING,outs);
            writeString(obj.toString(),outs);
        }
    }


    /**
     * Writes a short as a var-int.
     */
    public static void writeShort(short l, DataOutput outs) throws IOException {

        // Read back by readShort, which casts the var-int to short; values from -64 to 63 take one
        // byte.
        writeVarInt(l,outs);

    }
    /**
     * Writes a null flag followed by date.getTime() as a long.
     */
    public static void writeDate(Date date, DataOutput outs) throws IOException {

        // Same layout as writeNullableLong: true means null, then the epoch milliseconds as a
        // fixed eight-byte long, read by readNullableDate.
        if (date == null) {
            outs.writeBoolean(true);
        } else {
            outs.writeBoolean(false);
            long val = date.getTime();
            outs.writeLong(val);
        }

    }
    /**
     * Serializes a string as length-prefixed UTF-8; null gives an empty array.
     * @see #bytesToString(byte[])
     */
    public static byte[] stringToBytes(String whatStr){

        try {
            // Null gives zero bytes while an empty string gives the single length byte 0x00, so
            // bytesToString can tell the two apart.
            if(whatStr==null) return EMPTY_BYTES;
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            Serializer.writeString(whatStr, new DataOutputStream(bas));
            return bas.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }

    }
    public static void writeString(String str,DataOutput outs) throws IOException {
        // Null becomes length -1 via writeByteArray; otherwise the UTF-8 bytes follow their
        // var-int length, so the prefix counts bytes, not characters.
        writeByteArray(str==null ? null :str.getBytes("UTF-8"), outs);

    }

    public static byte readByte( DataInput ins) throws IOException {
        return  ins.readByte();
    }


    public static Byte readNullableByte(DataInput ins) throws IOException
    {
        // The writer stores 0 for null and value + 129 otherwise, mapping -128..127 onto 1..256;
        // e.g. a stored 1 gives 1 - 128 - 1 = -128, and 256 gives 127.
        int valp1 = Serializer.readVarInt(ins);
        if (valp1 > 0) {
            valp1 -= 128;
            return (byte)(valp1 - 1);
        } else {
            return null;
        }
    }

    public static int readUnsignedByte(DataInput ins) throws IOException {
        return ins.readUnsignedByte();
    }

    public static byte[] readByteArray(DataInput ins )throws   IOException {
        // A negative length is the marker writeByteArray uses for null.
        int size=   readVarInt(ins);
        if(size<0) return null;
        byte[] buffer=null;
        try{
            // Lengths above 1 << 28 (268435456) are refused before allocation; this refusal, like
            // any allocation or read failure including end of stream, surfaces as an IOException
            // naming the length.
            if (  size>1<<28)throw new IllegalArgumentException();
            buffer=new byte[size];
            ins.readFully(buffer);

        }catch(Throwable e){
            throw new IOException("Error reading "+ size +"b", e);
        }

        return buffer;
    }

    /**
     * Reads exactly size bytes with no length prefix, so the caller must know the size; the
     * supplied buffer is reused only when its length equals size, otherwise a new array is
     * returned, so callers must use the return value.
     */
    public static byte[] readByteArrayInto(DataInput ins,byte[] toSizeNBuf, int size)throws   IOException {

        try{

            byte[] buffer= toSizeNBuf==null || toSizeNBuf.length!=size ? new byte[size] : toSizeNBuf;

            ins.readFully(buffer);

            return buffer;

        }catch(Throwable e){




                throw new IOException("Error reading "+ size +"b", e);

        }
    }

    /**
     * Saves callers a null check; the empty result is the shared EMPTY_BYTES instance.
     */
    public static byte[] readByteArrayOrEmpty(DataInput ins) throws IOException {
        byte[] buffer = readByteArray(ins);
        return buffer == null ? EMPTY_BYTES:buffer;
    }
    /**
     * Masks the signed byte into 0..255, e.g. 0xFF read as -1 returns 255.
     */
    public static int readUnsignedByteValue (DataInput ins) throws IOException
    {
        byte b = ins.readByte();
        return b&0xFF;
    }

    public static  double readDouble(DataInput ins) throws IOException {
        return ins.readDouble();
    }

    /**
     * Each tag is the first byte of a tagged value and both readers switch on it, so changing a
     * value makes earlier bytes decode as another type; 9 is not assigned.
     */
    static final   byte TYPE_TAG_STRING=0; // also the fallback for other types
    static final   byte TYPE_TAG_HASH_TABLE=1;
    static final   byte TYPE_TAG_LONG=2;
    static final   byte TYPE_TAG_DOUBLE=3;
    static final byte TYPE_TAG_BYTES=4;
    static final byte TYPE_TAG_BOOLEAN=5;
    static final byte TYPE_TAG_VECTOR=6;
    static final byte TYPE_TAG_ENCODED_BYTES=7; // encrypted string value
    static final byte TYPE_TAG_LONG_ARRAY = 8;
    static final byte TYPE_TAG_INTEGER = 10;
    static final byte TYPE_TAG_NULL = 11;


    /**
     * Reads a value written by {@link #writeEncoded(Object, DataOutput, Cipher, Encoder, byte[])}.
     * Nested values are read through {@link #readValue(DataInput, Cipher, Encoder, byte[])}.
     */
    private static Object readObject(DataInput ins,Cipher cip,Encoder b64, byte[] iv,int reason) throws IOException {

        // The tag is one raw byte, not a var-int.
        byte tag = readByte(ins);

        switch (tag) {
            // Keys were encoded, then encrypted and written without their own tag, so each is
            // decrypted and decoded directly before its tagged value is read.
            case TYPE_TAG_HASH_TABLE:
                int size =    readSize(ins);
                Hashtable tbl = new Hashtable();

                for (int i = 0; i < size; i++) {
                    Object key = b64.decode(cip.decrypt(readByteArray(ins),iv,reason));
                    Object val = readValue(ins,cip,b64,iv);
                    tbl.put(key, val);
                }
                return tbl;
            case TYPE_TAG_VECTOR:
                 size =    readSize(ins);
                Vector vector = new Vector();

                for (int i = 0; i < size; i++) {
                    vector.addElement(readValue(ins,cip,b64,iv));
                }
                return vector;

            // Byte arrays were encrypted without encoding, so only decryption applies here, while
            // tag 7 values also pass through b64.decode.
            case TYPE_TAG_BYTES:

               return cip.decrypt(  readByteArray(ins),iv,reason);
            case TYPE_TAG_ENCODED_BYTES:
              return b64.decode(cip.decrypt( readByteArray(ins),iv,reason) );

            case TYPE_TAG_NULL:
                return NULL_MARKER;
        }
        // Tags the encrypted writer never emits, such as plain string, long or boolean tags, end
        // here with IllegalStateException.
        throw new IllegalStateException();
    }


    /**
     * A true flag means null; otherwise a fixed four-byte float follows, mirroring
     * writeNullableFloat.
     */
    public static Float readNullableFloat(DataInput ins)  throws IOException {
        boolean nullVal = Serializer.readBool(ins);
        return nullVal ? (Float) null:Float.valueOf(ins.readFloat());
    }


/**
 * Each encryption receives the current counter half, and DataUtils.incrementBytes is applied to it
 * right after, so the encrypted items see the shared counter in write order across the whole
 * nested structure.
 */
private static void writeObjectWith(Object obj, DataOutput outs, Cipher cip, Encoder b64,
                                    byte[] iv, byte[] half) throws IOException {
    // Numbers and booleans have no branch here and fall to the last branch, so they are stored as
    // their toString text under tag 7.
    if(obj instanceof Hashtable){
        Hashtable tbl = (Hashtable)obj;
        writeTypeTag(TYPE_TAG_HASH_TABLE,outs);

        writeVarInt(tbl.size(),outs);
        for(Enumeration i=tbl.keys();i.hasMoreElements();){
            Object key=i.nextElement();
            Object value= tbl.get(key);
            // The key is encrypted with the counter before the update, and the value's own
            // encryptions see it only afterwards.
            writeByteArray(cip.encrypt(b64.encode(key.toString()), iv, half),outs);
            DataUtils.incrementBytes(half);
            writeObjectWith(value,outs,cip,b64,iv,half);

        }
    }else if (obj instanceof Vector){
        Vector vec = (Vector)obj;
        writeTypeTag(TYPE_TAG_VECTOR,outs);
        writeVarInt(vec.size(),outs);
        for(int i=0;i<vec.size();i++){
            writeObjectWith(vec.elementAt(i),outs,cip,b64,iv,half);
        }
    }else if(obj instanceof byte[]){
        byte[] ary = (byte[])obj;
        byte[] bytes = cip.encrypt( ary,iv, half);
        writeTypeTag(TYPE_TAG_BYTES,outs);
        writeByteArray(bytes,outs);
        DataUtils.incrementBytes(half);
    }else if(obj==NULL_MARKER){
        writeTypeTag(TYPE_TAG_NULL,outs);
    }else{
        writeTypeTag(TYPE_TAG_ENCODED_BYTES,outs);
        writeByteArray(cip.encrypt(b64.encode(obj.toString()),iv, half),outs);

        DataUtils.incrementBytes(half);


    }


}

    /**
     * Reads a var-int count, then pairs of a var-int key and a var-long value, boxing them into
     * Integer and Long; any failure while reading the pairs is rethrown as IOException naming the
     * count.
     */
    public static Hashtable readIntLongTable(DataInput ins) throws IOException {
        int size = Serializer.readVarInt(ins);
        try {
            Hashtable tbl = new Hashtable();
            for (int i = 0; i < size; i++) {
                int key = Serializer.readVarInt(ins);
 long val = Serializer.readVarLong(ins);
                tbl.put(new Integer(key), new Long(val));
            }
            return tbl;
        } catch (Exception e) {
            throw new IOException("Error reading " + size + "b", e);
        }
    }



     public static void writeTypeTag(final byte tag,  final DataOutput outs) throws IOException {
         outs.writeByte(tag);
     }

    /**
     * Used for container counts by both tagged readers, where -1 has no meaning, so a negative
     * count is reported as invalid input.
     */
    private static int readSize(DataInput ins) throws IOException {
        int size = readVarInt(ins);
        if (size < 0) throw new IOException("Invalid size " + size);
        return size;
    }


    /**
     * Reverses writeVarInt: each byte adds its low seven bits at 7 * shift, and the loop runs
     * while 0x80 is set. If bit 6 of the final byte is set the value is negative, so the bits
     * above those read are filled with ones; e.g. 0x40 gives 64 | 0xFFFFFF80 = -64.
     */
    public static int readVarInt(DataInput ins) throws IOException {
        int result = 0;
        int shift = 0;
        byte cur;
        do {
            cur = ins.readByte();
            result = result | ((cur & 0x7f) << shift * 7);
            ++shift;
        } while ((cur & 0x80) != 0);
        // Limited to four bytes or fewer because a fifth group already reaches bit 31, and a shift
        // of 35 would wrap to 3 under int shift masking.
        if (((cur & 0x40) != 0) && (shift <= 4)) {
            result = result | (0xffffffff << shift * 7); //sign-extend
        }

        return result;
    }
    public static void writeNullableByte(Byte value, DataOutput outs) throws IOException
    {
        // Null maps to 0 and -128..127 to 1..256, so a value takes one or two var-int bytes; e.g.
        // 0 stores 129 as 0x81 0x01.
        int valp1 = value != null ? (int)(short) value + 1 + 128 : 0;
        writeVarInt(valp1, outs);
    }

    public static Integer readNullableInteger(DataInput ins) throws IOException
    {
        boolean nullVal = Serializer.readBool(ins);
        return nullVal ? (Integer) null:Integer.valueOf(Serializer.readVarInt(ins));
    }
    /**
     * Writes a var-int length followed by the bytes; null is written as length -1.
     */
    public static void writeByteArray(byte[] buf,DataOutput outs) throws IOException {
        // Null becomes the single byte 0x7F (length -1), which readByteArray returns as null.
        if (buf != null) {
            int size = buf.length;
            writeVarInt(size, outs);
            outs.write(buf);
        } else {
            int size = -1;
            writeVarInt(size, outs);
        }

    }
    /**
     * Counterpart of writeIntArray and writeVector; counts above 1048576 and any read failure
     * become an IOException naming the count.
     */
    public static int[] readIntArray(DataInput ins) throws IOException {
        int size = readVarInt(ins);
        if(size < 0) return null;
        int[] arr=null;
        try{

            if(size > 1024 * 1024)throw new IllegalArgumentException();
            arr=new int[size];
            for (int i = 0; i < size; i++) {
                arr[i] = readVarInt(ins);
            }
        }catch(Throwable e){
            throw new IOException("Error reading "+ size +"b", e);
        }
        return arr;

    }
    /**
     * reverse of {@link #hashtableToBytes(Hashtable)}
     */
    public static Hashtable deserializeIntLongTable(byte[] bytes){
        // Input must follow the writeHashtable layout; truncated data surfaces as a
        // RuntimeException carrying the IOException text.
        try {
            ByteArrayInputStream bas = new ByteArrayInputStream(bytes);
            return Serializer.readIntLongTable(new DataInputStream(bas));
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
    /**
     * Long version of readVarInt; sign extension is skipped once ten groups are read, since a
     * shift of 70 would wrap to 6 under long shift masking.
     */
    public static long readVarLong(DataInput ins)throws IOException {
        long result = 0;
        int shift = 0;
        byte cur;
        do {
            cur = ins.readByte();
            result = result | ((cur & 0x7fL) << shift * 7);
            ++shift;
        } while ((cur & 0x80) != 0);
        if (((cur & 0x40) != 0) && (shift <= 9)) {
            result = result | (0xffffffffffffffffL << shift * 7); //sign-extend
        }
        return result;
    }
    public static int readInt(byte[] ary){
        return readIntAt(ary,0);
    }
   /**
    * A true flag means null; otherwise a fixed eight-byte long follows, as written by
    * writeNullableLong.
    */
   public static Long readNullableLong(DataInput ins) throws IOException {

       boolean nulle = readBool(ins);
       return !nulle? new Long(ins.readLong()):null;

    }

    /**
     * Big-endian four bytes from offset o, so the array must reach index o + 3; each byte is
     * masked with 0xFF so a negative byte does not spread sign bits into the higher bytes.
     */
    public static int readIntAt(byte[]ary,int o){

        return
                ((ary[o+0] & 0xFF) << 24) |
                        ((ary[o+1] & 0xFF) << 16) |

                        ((ary[o+2] & 0xFF) << 8)  |
                        ((ary[o+3] & 0xFF) << 0)
                ;
    }
    /**
     * Counterpart of writeLongArray, with the same 1048576 cap as readIntArray; a negative count
     * returns null.
     */
    public static long[] readLongArray(DataInput ins) throws IOException {
        int size = readVarInt(ins);
        if(size < 0) return null;
        long[] arr=null;
        try{

            if(size > 1024 * 1024)throw new IllegalArgumentException();
            arr=new long[size];
            for (int i = 0; i < size; i++) {
                arr[i] = readVarLong(ins);
            }
        }catch(Exception e){
            throw new IOException("Error reading "+ size +"b", e);
        }
        return arr;

    }
    /**
     * the reverse of {@link #intArrayToBytes(int[])}
     */
    public static int[] bytesToIntArray(byte[] bytes){
        // Truncated or oversized data surfaces as a RuntimeException carrying the IOException
        // text.
        try {
            ByteArrayInputStream bas = new ByteArrayInputStream(bytes);
            return Serializer.readIntArray(new DataInputStream(bas));
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
    /**
     * Counterpart of writeObject, recursing for hashtable values and vector elements. Integer and
     * Long come back boxed as written, Short and Byte as Integer, Float and Double as Double, and
     * strings and fallback types as String.
     */
    public static Object readTaggedObject(DataInput ins  ) throws IOException {
        byte tag = readByte(ins);

        switch (tag) {
            case TYPE_TAG_HASH_TABLE:
                int size =    readSize(ins);
                Hashtable tbl = new Hashtable();

                for (int i = 0; i < size; i++) {
                    // Keys are untagged strings, matching writeObject's
                    // writeString(key.toString()).
                    Object key = Serializer.readString(ins);
                    Object val = Serializer.readTaggedObject(ins);
                    tbl.put((String)key, val);
                }
                return tbl;

            case TYPE_TAG_STRING:
              return Serializer.readString(ins);

            case TYPE_TAG_BYTES:
                return Serializer.readByteArray(ins);
            case TYPE_TAG_BOOLEAN:
                return Serializer.readBool(ins);
            case TYPE_TAG_DOUBLE:
                // The primitive double is boxed to Double by the Object return.
                return readDouble(ins);
            case TYPE_TAG_VECTOR:
                size =    readSize(ins);
                Vector vector = new Vector();

                for (int i = 0; i < size; i++) {
                    vector.addElement(Serializer.readTaggedObject(ins));
                }
                return vector;
            case TYPE_TAG_LONG:
                return readVarLong(ins);
            case TYPE_TAG_INTEGER:
                return   new Integer(readVarInt(ins));
            case TYPE_TAG_LONG_ARRAY:
                return   (readLongArray(ins));
            case TYPE_TAG_NULL:
                return NULL_MARKER;
        }
        // Tag 7 and any unassigned value reach here, so bytes from writeEncoded do not decode
        // through this method.
        throw new IllegalStateException();

    }
    public static long readLong(byte[] ary){

        return readLongAt(ary,0);
    }
    /**
     * Read as {@link #readVarInt(DataInput)} , casting to short
     */
    public static short readShort(DataInput ins) throws IOException {
        // Values outside the short range keep only their low 16 bits.
        return (short) readVarInt(ins);
    }

    /**
     * Big-endian eight bytes from offset o, reversing longToBytes; each byte is widened to long
     * before shifting, so shifts of 32 and more stay within 64-bit width.
     */
    public static long readLongAt(byte[] ary,int o){
            return
                    ((long)(ary[o+0] & 0xFF) << 56) |
                            ((long)(ary[o+1] & 0xFF) << 48) |
                            ((long)(ary[o+2] & 0xFF) << 40) |
                            ((long)(ary[o+3] & 0xFF) << 32) |
                            ((long)(ary[o+4] & 0xFF) << 24) |
                            ((long)(ary[o+5] & 0xFF) << 16) |
                            ((long)(ary[o+6] & 0xFF) << 8)  |
                            ((long)(ary[o+7] & 0xFF) << 0);

    }
    public static Date readNullableDate(DataInput ins) throws IOException {
        boolean nulle = readBool(ins);

        // A true flag means null; otherwise epoch milliseconds follow as a fixed eight-byte long.
        return nulle?  null:new Date(ins.readLong());
    }
    public static Long bytesToNullableLong(byte[] bytes){
        try {
            ByteArrayInputStream bas = new ByteArrayInputStream(bytes);
            return Serializer.readNullableLong(new DataInputStream(bas));
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }

    }

   public static String readString(DataInput ins) throws IOException {
        byte[] shortstr=null;
        shortstr=   readByteArray(ins);
        // Decodes as UTF-8; the null array produced by length -1 becomes a null string.
        return  shortstr==null?null:new String(shortstr,"UTF-8");
    }

    public static Object deserialize(byte[] bytes){
        try {
            // Empty input means null here, matching serialize(null), while a NULL_MARKER value
            // comes back as the sentinel itself.
            if(DataUtils.isEmptyBytes(bytes)) return null;
            ByteArrayInputStream bas = new ByteArrayInputStream(bytes);
            return Serializer.readTaggedObject(new DataInputStream(bas));
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static String readStringOrEmpty(DataInput ins) throws IOException {
      String  shortstr=   readString(ins);
        return  shortstr==null?"":shortstr;
    }
    public static short bytesToShort(byte[] ary){

        return readShortAt(ary,0);
    }

    public static boolean readBool(DataInput ins) throws IOException {
        return    ins.readBoolean();
    }

    /** Same as {@link #readBool(DataInput)}. */
    public static boolean readFlag(DataInput ins) throws IOException {
        return readBool(ins);
    }

    /** A var-int, as {@link #readVarInt(DataInput)}. */
    public static int readInt(DataInput ins) throws IOException {
        return readVarInt(ins);
    }

    /** Same as {@link #writeDate(Date, DataOutput)}; read back by readNullableDate. */
    public static void writeNullableDate(Date date, DataOutput outs) throws IOException {
        writeDate(date, outs);
    }

    /**
     * Combines two big-endian bytes; e.g. {0x01, 0x02} gives 258, and {0xFF, 0xFF} gives 65535,
     * which the final cast turns into -1.
     */
    public static short readShortAt(byte[]ary,int o){

        return (short)
                (((short)(ary[o+0] & 0xFF) << 8) |
                        ((short)(ary[o+1] & 0xFF) << 0))
                ;
    }
    public static byte[] booleanToBytes(boolean bool){
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            writeBool(bool,new DataOutputStream(baos));
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Empty input gives null, matching stringToBytes(null), while the one-byte 0x00 form gives an
     * empty string.
     */
    public static String bytesToString(byte[] bytes){
        try {
            if(DataUtils.isEmptyBytes(bytes)) return null;
            ByteArrayInputStream bas = new ByteArrayInputStream(bytes);
            return Serializer.readString(new DataInputStream(bas));
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static void writeBool(boolean bool,DataOutput outs) throws IOException {
        outs.writeBoolean(bool);
    }

    /**
     * Any nonzero first byte reads as true, per DataInput.readBoolean; an empty array hits end of
     * stream and is rethrown as RuntimeException.
     */
    public static boolean bytesToBoolean(byte[] bytes){
        try {

            ByteArrayInputStream bas = new ByteArrayInputStream(bytes);
            return Serializer.readBool(new DataInputStream(bas));
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static void writeUnsignedByte(final int value, DataOutput outs) throws IOException
    {
        // Keeps the low eight bits, e.g. 300 is written as 44.
        outs.writeByte(value&0xff);
    }

    public static void writeDouble(final double value, DataOutput outs) throws IOException
    {
        outs.writeDouble(value);
    }

    public static Object readValue(DataInput ins, Cipher cip,Encoder b64,byte[] iv) throws IOException {
        // Passes 2 as readObject's reason argument; readObject's container branches call back
        // here, so nested values receive the same 2.
        return readObject(ins,cip,b64,iv,2);
    }
    public static Object decodeValue(byte[] valueBytes, Cipher cip,Encoder b64,byte[] iv){
        // Input that DataUtils.isEmptyBytes reports as empty gives null, matching the empty array
        // from encodeToBytes(null).
        if(DataUtils.isEmptyBytes(valueBytes)) return null;


        try {
            ByteArrayInputStream bas = new ByteArrayInputStream(valueBytes);
            return Serializer.readValue(new DataInputStream(bas),cip,b64,iv);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }


    public static void writeNullableFloat(Float value, DataOutput outs) throws IOException {
        if (value == null) {
            outs.writeBoolean(true);
        } else {
            outs.writeBoolean(false);
            float val = value.floatValue();
            outs.writeFloat(val);
        }
    }
    /**
     * Wrapper for writeHashtable; deserializeIntLongTable reads the result back.
     */
    public static byte[] hashtableToBytes(Hashtable tbl){
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            writeHashtable(tbl,new DataOutputStream(baos));
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**Write a simple mapping of int keys to long values to a readable {@link #readIntLongTable(DataInput)} counterpart*/
    public static void writeHashtable(Hashtable tbl, DataOutput outs) throws IOException {
        // A null table is written as count 0 and reads back as an empty table.
        int size = tbl!=null ? tbl.size() : 0;
        if (size > 65535) throw new IllegalArgumentException();
        writeVarInt(size, outs);
        if(tbl!=null){

        	Enumeration keysv = tbl.keys();
            // Takes exactly size keys from the enumeration; keys must be Integer and values Long
            // or the casts throw. Both are var-encoded, e.g. key 5 with value 300 gives 0x05 then
            // 0xAC 0x02.
            for(int i=0;i<size;i++){

                Integer key = ((Integer)(keysv.nextElement()));
                Long value = ((Long) tbl.get(key));
                writeVarInt(key,outs);

                writeVarLong(value,outs);

            }

        }
    }
    /**
     * Same encoding as writeVarLong on 32 bits, read back by readVarInt; e.g. -1 is the single
     * byte 0x7F, while Integer.MIN_VALUE needs five bytes.
     */
    public static void writeVarInt(int value, DataOutput outs) throws IOException {
        boolean more;
        do {
            byte low = (byte) (value & 0x7f);
            value = value >> 6;
            // stop once the remaining bits are only sign bits
            more = (value != 0 && value != -1);
            value = value >> 1;
            if (more) low|=0x80;
            outs.writeByte(low);
        } while (more);
    }
    /**
     * Fixed eight-byte big-endian form; signed shifts would give the same bytes, since each cast
     * keeps only the low eight bits. readLong and readLongAt reverse it.
     */
    public static byte[] longToBytes(long l) {

        return new byte[] {
                (byte) (l >>> 56), (byte) (l >>> 48), (byte) (l >>> 40), (byte) (l >>> 32), (byte) (l >>> 24), (byte) (l >>> 16), (byte) (l >>> 8), (byte) (l >>> 0)
        };
    }


}
