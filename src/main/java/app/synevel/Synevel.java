/*
 * Holds one record in two forms: a small header (muid, key, moveCount, nameBytes, ready,
 * extraBytes, flag) with an opaque data byte array, and a large set of fields parsed out of that
 * array. readSynevel and readBody load the header and raw data from a stream and mark the object
 * unparsed. decodeData then runs data through the codec and reads the parsed fields in a fixed
 * order, while encode writes those same fields in the same order and stores the codec's output
 * back in data. Several byte-array fields are ciphertext that the decode* methods turn into
 * strings with a nonce built from mixKey plus a one-byte tag or an entry name. sign computes a MAC
 * over mixKey, the subKeys and label.
 */
package app.synevel;

import app.model.SynevelRecord;
import app.crypto.Cipher;
import app.codec2.Codec;
import app.error.ProtocolException;
import app.logging.Serializer;
import app.signing.Signable;
import app.util.DataUtils;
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

/**
 * Fields are protected, and the getters return the stored arrays themselves, so callers and
 * subclasses can change this object's state through what they get back.
 */
public class Synevel
        implements Signable {

    /**
     * Serialized body as stored by encode after codec.decode; decodeData passes it through
     * codec.encode before reading, and sets it to null when clearData is true.
     */
    protected byte[] data;
    /**
     * True once decodeData has read the current data into the fields. decodeData skips parsing
     * while it is true, and readBody and copyFrom clear it so that newly loaded data gets parsed
     * again.
     */
    protected boolean parsed = false;
    protected int muid;
    /**
     * Read by readSynevel as a variable-length long, but writeCompact doesn't write it, so it is
     * not carried through the compact layout.
     */
    protected long key;
    protected int moveCount;
    protected byte[] nameBytes;
    /**
     * Written as one byte by writeCompact; readSynevel resets it to 0 because its layout has no
     * flag.
     */
    protected byte flag;
    protected byte[] extraBytes;
    protected short revision;
    protected long timeStamp;
    protected short size;
    protected boolean compact;
    protected byte[] label;
    protected byte[] text;
    protected byte category;
    protected byte[] displayName;
    /**
     * subKeys through subEnabled are parallel arrays indexed by entry. decodeData sizes all nine
     * from one count, and encode walks them using subKeys.length, so each must hold at least that
     * many entries.
     */
    protected byte[][] subKeys;
    protected byte[][] subValues;
    protected byte[] subTypes;
    protected byte[][] subTargets;
    protected byte[] subFlags;
    protected byte[] subLevels;
    protected byte[][] subParams;
    protected String[] subNames;
    protected boolean[] subEnabled;
    protected byte priority;
    protected byte power;
    protected byte[] summary;
    protected byte typeId;
    /**
     * Prefix of the nonce in every decode* method and the first input fed to the Mac in sign.
     */
    protected byte[] mixKey;
    protected byte[] signature;
    protected boolean hasEffect;
    protected String shortName;
    protected byte[] extraD;
    protected byte[] extraE;
    protected byte[] extraF;
    protected byte[] extraA;
    protected byte[] extraB;
    protected byte[] extraC;
    protected byte[] extraG;
    protected byte[] extraH;
    protected boolean ready;
    protected byte[] tail;
    /**
     * keys and names pair up by index; encode takes the pair count from keys.length alone.
     */
    protected long[] keys;
    protected String[] names;
    protected byte[] rawTail;
    protected long[] timeStamps;
    /**
     * Gates the block from extendedName through levelK: those fields are read and written only
     * when it is true, and otherwise decodeData leaves their earlier values in place.
     */
    protected boolean extended;
    /**
     * subMoveNames, subMoveData and subMoveExtra are parallel by index, counted by
     * subMoveNames.length in encode; each name also becomes the nonce suffix for its data entry in
     * decodeSubMoveData.
     */
    protected String[] subMoveNames;
    protected byte[][] subMoveData;
    protected byte[][] subMoveExtra;
    protected String extraName;
    protected byte[] trailer;
    protected boolean trailerFlag;
    protected boolean special;
    protected short recordLength;
    protected String extendedName;
    protected boolean flagB;
    protected boolean flagC;
    protected byte levelD;
    protected byte levelE;
    protected byte levelF;
    protected byte levelG;
    protected boolean flagH;
    protected byte levelI;
    protected boolean flagJ;
    protected byte levelK;

    /**
     * Leaves data null, so decodeData does nothing until readSynevel, readBody, readCompact,
     * copyFrom or encode supplies data.
     */
    public Synevel () {
    }

    public String[] getSubMoveNames () {
        return subMoveNames;
    }

    /**
     * Parses at most once per load: if parsed is already true or data is null the read is skipped,
     * but clearData still drops data. Any exception is wrapped in a ProtocolException. Because the
     * exception skips the clearing step, data stays in place even when clearData is true. Fields
     * read before the failure keep their new values.
     */
    public void decodeData (Codec codec, boolean clearData)
    throws ProtocolException {
        try {
            if ((parsed == false) && (data != null)) {
                // data goes through codec.encode here, the opposite codec call to the one encode
                // uses when it stores data.
                DataInputStream in = new DataInputStream (new ByteArrayInputStream (
                                                              codec.encode (data)));
                revision = Serializer.readShort (in);
                compact = Serializer.readFlag (in);
                timeStamp = Serializer.readVarLong (in);
                size = Serializer.readShort (in);
                label = Serializer.readByteArray (in);
                text = Serializer.readByteArray (in);
                // Read as a signed short. A count of 0 gives empty arrays and skips the loop. A
                // negative count makes the allocation below throw NegativeArraySizeException,
                // which surfaces as a ProtocolException.
                short subMoveCount = Serializer.readShort (in);
                subKeys = new byte[subMoveCount][];
                subValues = new byte[subMoveCount][];
                subTypes = new byte[subMoveCount];
                subTargets = new byte[subMoveCount][];
                subFlags = new byte[subMoveCount];
                subLevels = new byte[subMoveCount];
                subParams = new byte[subMoveCount][];
                subNames = new String[subMoveCount];
                subEnabled = new boolean[subMoveCount];
                // The nine fields of one entry are read together, so the layout is entry by entry,
                // not one array after another.
                for (int i = 0; i < subMoveCount; i++) {
                    subKeys[i] = Serializer.readByteArray (in);
                    subValues[i] = Serializer.readByteArray (in);
                    subTypes[i] = Serializer.readByte (in);
                    subTargets[i] = Serializer.readByteArray (in);
                    subFlags[i] = Serializer.readByte (in);
                    subLevels[i] = Serializer.readByte (in);
                    subParams[i] = Serializer.readByteArray (in);
                    subNames[i] = Serializer.readString (in);
                    subEnabled[i] = Serializer.readFlag (in);
                }
                priority = Serializer.readByte (in);
                power = Serializer.readByte (in);
                summary = Serializer.readByteArray (in);
                typeId = Serializer.readByte (in);
                mixKey = Serializer.readByteArray (in);
                signature = Serializer.readByteArray (in);
                hasEffect = Serializer.readFlag (in);
                category = Serializer.readByte (in);
                displayName = Serializer.readByteArray (in);
                special = Serializer.readFlag (in);
                shortName = Serializer.readString (in);
                extraA = Serializer.readByteArray (in);
                extraB = Serializer.readByteArray (in);
                extraC = Serializer.readByteArray (in);
                extraD = Serializer.readByteArray (in);
                extraE = Serializer.readByteArray (in);
                extraF = Serializer.readByteArray (in);
                extraG = Serializer.readByteArray (in);
                extraH = Serializer.readByteArray (in);
                recordLength = Serializer.readShort (in);
                tail = Serializer.readByteArray (in);
                // Held in a Java byte, so at most 127 key/name pairs can be counted; a negative
                // value fails allocation just as a negative entry count does.
                byte namesLen = Serializer.readByte (in);
                keys = new long[namesLen];
                names = new String[namesLen];
                for (int i = 0; i < namesLen; i++) {
                    keys[i] = Serializer.readVarLong (in);
                    names[i] = Serializer.readString (in);
                }
                rawTail = Serializer.readByteArray (in);
                byte timeStampsLen = Serializer.readByte (in);
                timeStamps = new long[timeStampsLen];
                for (int i = 0; i < timeStampsLen; i++) {
                    timeStamps[i] = Serializer.readVarLong (in);
                }
                extended = Serializer.readFlag (in);
                // The block below exists in the stream only when extended is true; this condition
                // must stay in step with the one in encode.
                if (extended) {
                    extendedName = Serializer.readString (in);
                    flagB = Serializer.readFlag (in);
                    flagC = Serializer.readFlag (in);
                    levelD = Serializer.readByte (in);
                    levelE = Serializer.readByte (in);
                    levelF = Serializer.readByte (in);
                    levelG = Serializer.readByte (in);
                    flagH = Serializer.readFlag (in);
                    levelI = Serializer.readByte (in);
                    flagJ = Serializer.readFlag (in);
                    levelK = Serializer.readByte (in);
                }
                // One count sizes all three sub-move arrays, and each entry's name, data and extra
                // are read together.
                byte subMoveNamesLen = Serializer.readByte (in);
                subMoveNames = new String[subMoveNamesLen];
                subMoveData = new byte[subMoveNamesLen][];
                subMoveExtra = new byte[subMoveNamesLen][];
                for (int i = 0; i < subMoveNamesLen; i++) {
                    subMoveNames[i] = Serializer.readString (in);
                    subMoveData[i] = Serializer.readByteArray (in);
                    subMoveExtra[i] = Serializer.readByteArray (in);
                }
                extraName = Serializer.readString (in);
                trailer = Serializer.readByteArray (in);
                trailerFlag = Serializer.readFlag (in);
                // Set only after the last field is read, so a failed parse leaves parsed false and
                // the next call tries the whole read again.
                parsed = true;
            }
            if (clearData) {
                data = null;
            }
        }
        catch (Exception e) {
            throw new ProtocolException ((short) 12, codec, e, (byte) 3);
        }
    }

    public boolean isFlagB () {
        return flagB;
    }

    public boolean isReady () {
        return ready;
    }

    public byte getLevelD () {
        return levelD;
    }

    public boolean isCompact () {
        return compact;
    }

    public boolean isFlagC () {
        return flagC;
    }

    public boolean isSpecial () {
        return special;
    }

    public byte getLevelE () {
        return levelE;
    }

    public void clearExtraBytes () {
        this.extraBytes = null;
    }

    public byte[][] getSubMoveExtra () {
        return subMoveExtra;
    }

    public void setKey (long key) {
        this.key = key;
    }

    /**
     * Decrypts each subMoveData entry with a nonce of mixKey followed by the UTF-8 bytes of the
     * name at the same index, so every entry gets its own nonce. Returns an empty array when
     * subMoveData is null, and needs subMoveNames to be at least as long as subMoveData.
     */
    public String[] decodeSubMoveData (Cipher cipher) {
        String[] plain = new String[subMoveData == null ? 0 : subMoveData.length];
        for (int i = 0; i < plain.length; i++) {
            byte[] nonce = DataUtils.concat (mixKey,
                                             StringUtil.getUtf8Bytes (subMoveNames[i]));
            plain[i] = cipher.decrypt (subMoveData[i], nonce);
        }
        return plain;
    }

    public void setNameBytes (byte[] nameBytes) {
        this.nameBytes = nameBytes;
    }

    public byte[][] getSubMoveData () {
        return subMoveData;
    }

    public void setFlag (byte flag) {
        this.flag = flag;
    }

    public byte getLevelF () {
        return levelF;
    }

    /**
     * Reads muid as an int, key as a variable-length long and moveCount as an int, then hands the
     * rest to readBody. flag is not in this layout, so it is reset to 0 afterwards.
     */
    public void readSynevel (DataInput buffer)
    throws IOException {
        muid = Serializer.readInt (buffer);
        key = Serializer.readVarLong (buffer);
        moveCount = Serializer.readInt (buffer);
        readBody (buffer);
        flag = 0;
    }

    public byte[] getData () {
        return data;
    }

    /**
     * Reads nameBytes, ready, extraBytes and the raw data in that order and clears parsed. The
     * next decodeData re-parses the new bytes; until then the parsed fields still hold values from
     * the old data.
     */
    public void readBody (DataInput buffer)
    throws IOException {
        nameBytes = Serializer.readByteArray (buffer);
        ready = Serializer.readFlag (buffer);
        extraBytes = Serializer.readByteArray (buffer);
        data = Serializer.readByteArray (buffer);
        parsed = false;
    }

    public byte[] getNameBytes () {
        return nameBytes;
    }

    public byte getFlag () {
        return flag;
    }

    /**
     * Each single-field decoder appends its own one-byte tag to mixKey to form the nonce: label 0,
     * subKeys 1, summary 3, displayName 4, subParams 5, subTargets 6, text 7, subValues 8.
     * Changing a tag makes that field decrypt under a different nonce.
     */
    public String decodeDisplayName (Cipher cipher) {
        String plain = null;
        byte[] nonce = DataUtils.concat (mixKey, new byte[] {
                    4
                });
        plain = cipher.decrypt (displayName, nonce);
        return plain;
    }

    public byte[] getDisplayName () {
        return displayName;
    }

    public byte getCategory () {
        return category;
    }

    public byte[] getExtraC () {
        return extraC;
    }

    public short getRevision () {
        return revision;
    }

    public byte getLevelG () {
        return levelG;
    }

    public boolean isFlagH () {
        return flagH;
    }

    public int getMoveCount () {
        return moveCount;
    }

    public byte[] getExtraH () {
        return extraH;
    }

    public int getMuid () {
        return muid;
    }

    /**
     * Uses mixKey and label as last set by decodeData or a constructor, so the fields must be
     * parsed or set before calling.
     */
    public String decodeLabel (Cipher cipher) {
        String plain = null;
        byte[] nonce = DataUtils.concat (mixKey, new byte[] {
                    0
                });
        plain = cipher.decrypt (label, nonce);
        return plain;
    }

    public byte[] getLabel () {
        return label;
    }

    public byte[] getExtraA () {
        return extraA;
    }

    public String getShortName () {
        return shortName;
    }

    @Override
    public byte getTypeId () {
        return typeId;
    }

    public long[] getTimeStamps () {
        return timeStamps;
    }

    @Override
    public byte[] getMixKey () {
        return mixKey;
    }

    public byte[] getRawTail () {
        return rawTail;
    }

    @Override
    public byte[] getSignature () {
        return signature;
    }

    public String[] getNames () {
        return names;
    }

    /**
     * Keys the Mac with pass, then passes it mixKey, each subKeys entry in index order, and label.
     * No other field enters the result. subKeys must be non-null, so the fields must be parsed or
     * set first.
     */
    @Override
    public byte[] sign (byte[] pass) {
        Mac mac = new DefaultHmac ();
        mac.init (pass);
        mac.wipe (getMixKey ());
        for (int i = 0; i < getSubKeys ().length; i++) {
            mac.wipe (getSubKeys ()[i]);
        }
        mac.wipe (getLabel ());
        return mac.finish ();
    }

    public long[] getKeys () {
        return keys;
    }

    /**
     * Shorter layout than readSynevel: muid and moveCount as plain ints, flag as one byte, then
     * nameBytes and data. key, ready and extraBytes are not part of it and keep their current
     * values.
     */
    protected void readCompact (DataInput buffer)
    throws IOException {
        muid = buffer.readInt ();
        moveCount = buffer.readInt ();
        flag = buffer.readByte ();
        nameBytes = Serializer.readByteArray (buffer);
        data = Serializer.readByteArray (buffer);
    }

    public byte[] getTail () {
        return tail;
    }

    /**
     * Writes exactly the fields readCompact reads, in the same order. data goes out as stored,
     * without running the codec.
     */
    protected void writeCompact (DataOutput buffer)
    throws IOException {
        buffer.writeInt (muid);
        buffer.writeInt (moveCount);
        buffer.writeByte (flag);
        Serializer.writeByteArray (nameBytes, buffer);
        Serializer.writeByteArray (data, buffer);
    }

    public long getTimeStamp () {
        return timeStamp;
    }

    /**
     * Writes the parsed fields in the order decodeData reads them and stores codec.decode of the
     * bytes as the new data; parsed is not changed. subKeys, keys, timeStamps and subMoveNames
     * must be non-null, and their parallel arrays at least as long. Otherwise a
     * NullPointerException or ArrayIndexOutOfBoundsException leaves the method and data keeps its
     * old value.
     */
    public void encode (Codec codec)
    throws Exception {
        ByteArrayOutputStream bStream = new ByteArrayOutputStream ();
        DataOutputStream buffer = new DataOutputStream (bStream);
        Serializer.writeShort (revision, buffer);
        Serializer.writeBool (compact, buffer);
        Serializer.writeVarLong (timeStamp, buffer);
        Serializer.writeShort (size, buffer);
        Serializer.writeByteArray (label, buffer);
        Serializer.writeByteArray (text, buffer);
        int subMoveCount = subKeys.length;
        // The cast keeps only the low 16 bits, so a count above 32767 would be written as a
        // negative number.
        Serializer.writeShort ((short) subMoveCount, buffer);
        for (int i = 0; i < subMoveCount; i++) {
            Serializer.writeByteArray (subKeys[i], buffer);
            Serializer.writeByteArray (subValues[i], buffer);
            Serializer.writeTypeTag (subTypes[i],
                                     buffer);
            Serializer.writeByteArray (subTargets[i], buffer);
            Serializer.writeTypeTag (subFlags[i],
                                     buffer);
            Serializer.writeTypeTag (subLevels[i],
                                     buffer);
            Serializer.writeByteArray (subParams[i], buffer);
            Serializer.writeString (subNames[i], buffer);
            Serializer.writeBool (subEnabled[i], buffer);
        }
        Serializer.writeTypeTag (priority, buffer);
        Serializer.writeTypeTag (power, buffer);
        Serializer.writeByteArray (summary, buffer);
        Serializer.writeTypeTag (typeId, buffer);
        Serializer.writeByteArray (mixKey, buffer);
        Serializer.writeByteArray (signature, buffer);
        Serializer.writeBool (hasEffect, buffer);
        Serializer.writeTypeTag (category, buffer);
        Serializer.writeByteArray (displayName, buffer);
        Serializer.writeBool (special, buffer);
        Serializer.writeString (shortName, buffer);
        Serializer.writeByteArray (extraA, buffer);
        Serializer.writeByteArray (extraB, buffer);
        Serializer.writeByteArray (extraC, buffer);
        Serializer.writeByteArray (extraD, buffer);
        Serializer.writeByteArray (extraE, buffer);
        Serializer.writeByteArray (extraF, buffer);
        Serializer.writeByteArray (extraG, buffer);
        Serializer.writeByteArray (extraH, buffer);
        Serializer.writeShort (recordLength, buffer);
        Serializer.writeByteArray (tail, buffer);
        int namesLen = keys.length;
        // The cast keeps only the low 8 bits, so a length of 200 is written as -56, and decodeData
        // holds this count in a Java byte. This list, like the timestamp and sub-move lists below,
        // round-trips only with 0 to 127 entries.
        Serializer.writeTypeTag ((byte) namesLen, buffer);
        for (int i = 0; i < namesLen; i++) {
            Serializer.writeVarLong (keys[i], buffer);
            Serializer.writeString (names[i], buffer);
        }
        Serializer.writeByteArray (rawTail, buffer);
        int timeStampsLen = timeStamps.length;
        Serializer.writeTypeTag ((byte) timeStampsLen, buffer);
        for (int i = 0; i < timeStampsLen; i++) {
            Serializer.writeVarLong (timeStamps[i], buffer);
        }
        Serializer.writeBool (extended, buffer);
        // The extended block is written only behind the flag just written, matching the condition
        // decodeData checks before reading it.
        if (extended) {
            Serializer.writeString (extendedName, buffer);
            Serializer.writeBool (flagB, buffer);
            Serializer.writeBool (flagC, buffer);
            Serializer.writeTypeTag (levelD, buffer);
            Serializer.writeTypeTag (levelE, buffer);
            Serializer.writeTypeTag (levelF, buffer);
            Serializer.writeTypeTag (levelG, buffer);
            Serializer.writeBool (flagH, buffer);
            Serializer.writeTypeTag (levelI, buffer);
            Serializer.writeBool (flagJ, buffer);
            Serializer.writeTypeTag (levelK, buffer);
        }
        int subMoveNamesLen = subMoveNames.length;
        Serializer.writeTypeTag ((byte) subMoveNamesLen, buffer);
        for (int i = 0; i < subMoveNamesLen; i++) {
            Serializer.writeString (subMoveNames[i], buffer);
            Serializer.writeByteArray (subMoveData[i],
                                       buffer);
            Serializer.writeByteArray (subMoveExtra[i],
                                       buffer);
        }
        Serializer.writeString (extraName, buffer);
        Serializer.writeByteArray (trailer, buffer);
        Serializer.writeBool (trailerFlag, buffer);
        // Replaces data with the new bytes; the parsed fields are left as they were, not re-read
        // from the result.
        this.data = codec.decode (bStream.toByteArray ());
    }

    public byte[] getExtraE () {
        return extraE;
    }

    /**
     * Copies only the header and raw data, sharing the same array objects rather than copying
     * them. Parsed fields are not touched and parsed is cleared, so the target must call decodeData
     * on the new data itself.
     */
    public void copyFrom (Synevel synevel) {
        muid = synevel.muid;
        key = synevel.key;
        moveCount = synevel.moveCount;
        nameBytes = synevel.nameBytes;
        ready = synevel.ready;
        extraBytes = synevel.extraBytes;
        flag = synevel.flag;
        data = synevel.data;
        parsed = false;
    }

    public byte getPower () {
        return power;
    }

    public long getKey () {
        return key;
    }

    /**
     * Tag 3; summary is null until decodeData or a constructor sets it.
     */
    public String decodeSummary (Cipher cipher) {
        String plain = null;
        byte[] nonce = DataUtils.concat (mixKey, new byte[] {
                    3
                });
        plain = cipher.decrypt (summary, nonce);
        return plain;
    }

    public short getRecordLength () {
        // Reports 0 whenever flag is 1, regardless of the stored value; readSynevel resets flag to
        // 0, so a freshly read synevel reports the stored length.
        return ((getFlag () != 1) ? recordLength : 0);
    }

    public byte[] getSummary () {
        return summary;
    }

    /**
     * Every entry shares one nonce, mixKey plus tag 6, unlike decodeSubMoveData, which varies the
     * nonce per entry. A null subTargets throws NullPointerException at the length check.
     */
    public String[] decodeSubTargets (Cipher cipher) {
        String[] plain = null;
        byte[] nonce = DataUtils.concat (mixKey, new byte[] {
                    6
                });
        plain = new String[subTargets.length];
        for (int i = 0; i < subTargets.length; i++) {
            plain[i] = cipher.decrypt (subTargets[i], nonce);
        }
        return plain;
    }

    public byte getPriority () {
        return priority;
    }

    public byte[][] getSubTargets () {
        return subTargets;
    }

    public short getSize () {
        return size;
    }

    public byte[] getSubTypes () {
        return subTypes;
    }

    /**
     * Tag 7, the same scheme as decodeLabel.
     */
    public String decodeText (Cipher cipher) {
        String plain = null;
        byte[] nonce = DataUtils.concat (mixKey, new byte[] {
                    7
                });
        plain = cipher.decrypt (text, nonce);
        return plain;
    }

    /**
     * Tag 1, shared by every entry; the result has one string per subKeys entry, in the same
     * order.
     */
    public String[] decodeSubKeys (Cipher cipher) {
        String[] plain = null;
        byte[] nonce = DataUtils.concat (mixKey, new byte[] {
                    1
                });
        plain = new String[subKeys.length];
        for (int i = 0; i < subKeys.length; i++) {
            plain[i] = cipher.decrypt (subKeys[i], nonce);
        }
        return plain;
    }

    public byte[] getText () {
        return text;
    }

    public byte[][] getSubKeys () {
        return subKeys;
    }

    public byte[] getExtraB () {
        return extraB;
    }

    public byte[] getSubLevels () {
        return subLevels;
    }

    public byte[] getExtraF () {
        return extraF;
    }

    /**
     * Tag 5, shared by every subParams entry.
     */
    public String[] decodeSubParams (Cipher cipher) {
        String[] plain = null;
        byte[] nonce = DataUtils.concat (mixKey, new byte[] {
                    5
                });
        plain = new String[subParams.length];
        for (int i = 0; i < subParams.length; i++) {
            plain[i] = cipher.decrypt (subParams[i], nonce);
        }
        return plain;
    }

    public byte[] getExtraBytes () {
        return extraBytes;
    }

    public byte[][] getSubParams () {
        return subParams;
    }

    public boolean isTrailerFlag () {
        return trailerFlag;
    }

    public byte[] getSubFlags () {
        return subFlags;
    }

    public byte getLevelI () {
        return levelI;
    }

    /**
     * Tag 8, shared by every subValues entry.
     */
    public String[] decodeSubValues (Cipher cipher) {
        String[] plain = null;
        byte[] nonce = DataUtils.concat (mixKey, new byte[] {
                    8
                });
        plain = new String[subValues.length];
        for (int i = 0; i < subValues.length; i++) {
            plain[i] = cipher.decrypt (subValues[i], nonce);
        }
        return plain;
    }

    public boolean isFlagJ () {
        return flagJ;
    }

    /**
     * Shows only header values and whether data is present, never its bytes or any parsed field.
     */
    @Override
    public String toString () {
        StringBuffer buf = new StringBuffer (512);
        return buf.append ("synevel=[ ").append ("MUID=").append (muid).append ("; ").append (
                   "FLAG=").append (flag).append ("; ").append ("MCNT=").append (
                   moveCount).append (
                       "; ").append ("DATA=").append (data != null).append (']').toString ();
    }

    public byte[][] getSubValues () {
        return subValues;
    }

    public boolean hasEffect () {
        return hasEffect;
    }

    public boolean[] getSubEnabled () {
        return subEnabled;
    }

    public byte[] getExtraD () {
        return extraD;
    }

    public String[] getSubNames () {
        return subNames;
    }

    public String getExtraName () {
        return extraName;
    }

    public byte[] getExtraG () {
        return extraG;
    }

    public byte[] getTrailer () {
        return trailer;
    }

    public byte getLevelK () {
        return levelK;
    }

    public boolean isExtended () {
        return extended;
    }

    public String getExtendedName () {
        return extendedName;
    }

    /**
     * Pre-increments and returns the new count; at Integer.MAX_VALUE it wraps to
     * Integer.MIN_VALUE.
     */
    public int incrementMoveCount () {
        return ++moveCount;
    }

    /**
     * Takes every parsed field and header value directly and shares the arrays passed in. special,
     * recordLength and the extended block from extendedName through levelK are not parameters, so
     * they stay at their defaults. data stays null until encode is called.
     */
    public Synevel (
        int muid,
        long key,
        short revision,
        int moveCount,
        long timeStamp,
        short size,
        byte flag,
        boolean compact,
        byte[] label,
        byte[] text,
        byte[] extraA,
        byte[] extraB,
        byte category,
        byte[] displayName,
        byte[] extraC,
        byte[][] subKeys,
        byte[][] subValues,
        byte[] subTypes,
        byte[][] subTargets,
        byte[] subFlags,
        byte[] subLevels,
        byte[][] subParams,
        String[] subNames,
        boolean[] subEnabled,
        byte priority,
        byte power,
        byte[] summary,
        byte[] nameBytes,
        byte typeId,
        byte[] mixKey,
        byte[] signature,
        boolean hasEffect,
        String shortName,
        byte[] extraD,
        byte[] extraE,
        byte[] extraBytes,
        byte[] extraF,
        byte[] extraG,
        byte[] extraH,
        boolean ready,
        byte[] tail,
        long[] keys,
        String[] names,
        byte[] rawTail,
        long[] timeStamps,
        boolean extended,
        String[] subMoveNames,
        byte[][] subMoveData,
        byte[][] subMoveExtra,
        String extraName,
        byte[] trailer,
        boolean trailerFlag
    ) {
        this.muid = muid;
        this.key = key;
        this.moveCount = moveCount;
        this.nameBytes = nameBytes;
        this.flag = flag;
        this.extraBytes = extraBytes;
        this.revision = revision;
        this.timeStamp = timeStamp;
        this.size = size;
        this.compact = compact;
        this.label = label;
        this.text = text;
        this.category = category;
        this.displayName = displayName;
        this.subKeys = subKeys;
        this.subValues = subValues;
        this.subTypes = subTypes;
        this.subTargets = subTargets;
        this.subFlags = subFlags;
        this.subLevels = subLevels;
        this.subParams = subParams;
        this.subNames = subNames;
        this.subEnabled = subEnabled;
        this.priority = priority;
        this.power = power;
        this.summary = summary;
        this.typeId = typeId;
        this.mixKey = mixKey;
        this.signature = signature;
        this.hasEffect = hasEffect;
        this.shortName = shortName;
        this.extraD = extraD;
        this.extraE = extraE;
        this.extraF = extraF;
        this.extraA = extraA;
        this.extraB = extraB;
        this.extraC = extraC;
        this.extraG = extraG;
        this.extraH = extraH;
        this.ready = ready;
        this.tail = tail;
        this.keys = keys;
        this.names = names;
        this.rawTail = rawTail;
        this.timeStamps = timeStamps;
        this.extended = extended;
        this.subMoveNames = subMoveNames;
        this.subMoveData = subMoveData;
        this.subMoveExtra = subMoveExtra;
        this.extraName = extraName;
        this.trailer = trailer;
        this.trailerFlag = trailerFlag;
    }

    public Synevel (Synevel synevel) {
        copyFrom (synevel);
    }

    /**
     * Fills the parsed fields from a SynevelRecord, then calls encode so data holds the serialized
     * form. parsed stays false, so a later decodeData reads that data back into the same fields.
     * Any failure in encode propagates out of the constructor.
     */
    public Synevel (SynevelRecord record, Codec codec)
    throws Exception {
        // longest entry length; computed but not used further
        if (record.getEntries ().length > 0) {
            int maxLen = 0;
            for (int i = 0; i < record.getEntries ().length; i++) {
                int length = record.getEntries ()[i].length;
                if (length > maxLen) {
                    maxLen = length;
                }
            }
        }
        // The record gives no source for subNames and subEnabled, so they are filled with null and
        // false. They are sized from getEntries so that they line up with subKeys, which is also
        // taken from getEntries, in encode's loop.
        String[] retStr = new String[record.getEntries ().length];
        int length = record.getEntries ().length;
        boolean[] retBool = new boolean[length];
        for (int i = 0; i < length; i++) {
            retStr[i] = null;
            retBool[i] = false;
        }
        this.muid = record.getModuleId ();
        this.key = record.getOffset ();
        this.moveCount = record.getCount ();
        this.nameBytes = record.getHeader2 ();
        this.flag = record.getFlags ();
        // The record's compact value goes to ready, and its strict value goes to compact.
        this.ready = record.getCompact ();
        this.revision = record.getVersion ();
        this.compact = record.getStrict ();
        this.timeStamp = record.getTimestamp ();
        this.size = record.getFieldCount ();
        this.category = record.getKind ();
        this.displayName = record.getExtra ();
        this.subTypes = record.getSlotKinds ();
        this.subTargets = record.getSlotKeys ();
        this.subFlags = record.getSlotFlags ();
        this.subLevels = record.getSlotSizes ();
        this.subParams = record.getSlotValues ();
        this.label = record.getHead ();
        this.text = record.getTail ();
        this.subKeys = record.getEntries ();
        this.subValues = record.getEntryMeta ();
        this.subNames = retStr;
        this.subEnabled = retBool;
        this.priority = record.getMode ();
        this.power = record.getSubMode ();
        this.summary = record.getBlockA ();
        this.typeId = record.getType ();
        this.mixKey = record.getData ();
        this.signature = record.getHeader ();
        this.hasEffect = record.getHasBlock ();
        this.special = record.getHasAux ();
        this.shortName = record.getName ();
        this.extraA = record.getNameBytes ();
        this.extraB = record.getBlockD ();
        this.extraC = record.getBlockE ();
        // The two records write their fields in the same order: each field takes the record's
        // field at the same place (the scripts extraA to extraH the name bytes and blocks D to J).
        this.extraD = record.getBlockF ();
        this.extraE = record.getBlockG ();
        this.extraF = record.getBlockH ();
        this.extraG = record.getBlockI ();
        this.extraH = record.getBlockJ ();
        this.recordLength = record.getSize ();
        this.tail = record.getBlockK ();
        this.keys = record.getStamps ();
        this.names = record.getNames ();
        this.rawTail = record.getBlockL ();
        this.timeStamps = record.getOffsets ();
        this.extended = record.hasExtra ();
        this.extendedName = record.getExtraName ();
        this.flagB = record.getExtraFlag ();
        this.flagC = record.getExtraFlag2 ();
        this.levelD = record.getExtraA ();
        this.levelE = record.getExtraB ();
        this.levelF = record.getExtraC ();
        this.levelG = record.getExtraD ();
        this.flagH = record.getExtraE ();
        this.levelI = record.getExtraF ();
        this.flagJ = record.getExtraG ();
        this.levelK = record.getExtraH ();
        this.subMoveNames = record.getKeys ();
        this.subMoveData = record.getKeyA ();
        this.subMoveExtra = record.getKeyB ();
        // The record carries no extraName or trailer, so fixed values are used: a null name, an
        // empty trailer and a false flag.
        this.extraName = null;
        this.trailer = new byte[0];
        this.trailerFlag = false;
        // Must run last, after every field that encode writes has been set.
        encode (codec);
    }
}
