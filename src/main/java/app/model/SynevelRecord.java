/*
 * A record is built either from a SyneVel, copying its getters and then running encode(Codec) to
 * set encoded, or from another record, which shares only the unserialized fields. decode(Codec)
 * reads the fields back from encoded in exactly the order encode(Codec) wrote them, so any field
 * added, removed or reordered must change both methods the same way. As an app.store.Codec it
 * exposes typeCode, blockB and blockC, and encode(byte[]) digests blockB, entries and head.
 */
package app.model;

import app.codec2.Codec;
import app.error.ProtocolException;
import app.form.SyneVel;
import app.logging.Serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Holds a synevel both as separate fields and as one serialized, codec-processed byte array.
 * Decode fills the fields back from that array once.
 */
public class SynevelRecord implements app.store.Codec {


    /**
     * Codec output over the serialized fields. decode reads nothing else, and while this is null
     * decode does nothing.
     */
    protected byte[] encoded;
    protected byte[] pool;
    /**
     * Set true only at the end of a successful decode, which turns later decode calls into no-ops.
     * The constructors and copyFrom leave it false.
     */
    protected boolean loaded = false;

    /**
     * The fields from here to compact, together with pool, are not part of the serialized form.
     * Only copyFrom and the SyneVel constructor carry them.
     */
    protected int moduleId;
    protected long offset;
    protected int count;
    protected byte[] header;
    protected byte flags;
    protected boolean compact;
    protected short version;
    protected boolean strict;
    protected long timestamp;
    protected short fieldCount;
    protected byte kind;
    protected byte[] extra;
    protected byte[] slotKinds;
    protected byte[][] slotKeys;
    protected byte[] slotFlags;
    protected byte[] slotSizes;
    protected byte[][] slotValues;
    protected byte[] head;
    protected byte[] tail;
    protected byte[][] entries;
    protected byte[][] entryMeta;
    protected byte mode;
    protected byte subMode;
    protected byte[] blockA;
    protected byte typeCode;
    protected byte[] blockB;
    protected byte[] blockC;
    protected boolean hasBlock;
    protected boolean hasAux;
    protected String name;
    protected byte[] nameBytes;
    protected byte[] blockD;
    protected byte[] blockE;
    protected byte[] blockF;
    protected byte[] blockG;
    protected byte[] blockH;
    protected byte[] blockI;
    protected byte[] blockJ;
    protected short maxCount;
    protected byte[] blockK;
    protected long[] stamps;
    protected String[] names;
    protected byte[] blockL;
    protected long[] offsets;
    protected boolean hasExtra;
    protected String extraName;
    protected boolean extraFlag;
    protected boolean extraFlag2;
    protected byte extraA;
    protected byte extraB;
    protected byte extraC;
    protected byte extraD;
    protected boolean extraE;
    protected byte extraF;
    protected boolean extraG;
    protected byte extraH;
    protected String[] keys;
    protected byte[][] keyA;
    protected byte[][] keyB;

    public SynevelRecord() {
    }

    public byte[] getEncoded() {
        return encoded;
    }

    /**
     * Returns header, which is not serialized. getHeader returns blockC instead.
     */
    public byte[] getHeader2() {
        return header;
    }

    public byte getFlags() {
        return flags;
    }

    public byte[] getExtra() {
        return extra;
    }

    public byte getKind() {
        return kind;
    }

    public byte[] getBlockE() {
        return blockE;
    }

    public short getVersion() {
        return version;
    }

    public byte getExtraD() {
        return extraD;
    }

    public boolean getExtraE() {
        return extraE;
    }

    public int getCount() {
        return count;
    }

    public byte[] getBlockJ() {
        return blockJ;
    }

    public int getModuleId() {
        return moduleId;
    }

    public byte[] getHead() {
        return head;
    }

    public byte[] getNameBytes() {
        return nameBytes;
    }

    public String getName() {
        return name;
    }

    public long[] getOffsets() {
        return offsets;
    }

    public byte[] getBlockL() {
        return blockL;
    }

    public String[] getNames() {
        return names;
    }

    public long[] getStamps() {
        return stamps;
    }

    public byte[] getBlockK() {
        return blockK;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public byte[] getBlockG() {
        return blockG;
    }

    public byte getSubMode() {
        return subMode;
    }

    public byte[] getBlockA() {
        return blockA;
    }

    public byte getMode() {
        return mode;
    }

    public short getFieldCount() {
        return fieldCount;
    }

    /**
     * getType, getData and getHeader answer the app.store.Codec interface with typeCode, blockB
     * and blockC.
     */
    @Override
    public byte getType() {
        return typeCode;
    }

    public byte[] getTail() {
        return tail;
    }

    @Override
    public byte[] getData() {
        return blockB;
    }

    public byte[] getBlockD() {
        return blockD;
    }

    @Override
    public byte[] getHeader() {
        return blockC;
    }

    public byte[] getBlockH() {
        return blockH;
    }

    // Digests the body, every entry and the head, seeded with the given bytes.
    @Override
    public byte[] encode(byte[] bytes) {
        hmac.Mac h = new hmac.DefaultHmac();
        h.init(bytes);
        // Feed order is fixed: data first, then each entry by index, then head. Changing that
        // order changes the digest.
        h.wipe(getData());
        // Throws NullPointerException while entries is unset, which is before decode or the
        // SyneVel constructor has run.
        for (int i = 0; i < getEntries().length; i++) {
            h.wipe(getEntries()[i]);
        }
        h.wipe(getHead());
        return h.finish();
    }

    public byte[] getPool() {
        return pool;
    }

    // Serializes all fields and keeps the codec's output as the encoded data.
    public void encode(Codec codec) throws Exception {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(b);
        Serializer.writeShort(version, d);
        Serializer.writeBool(strict, d);
        Serializer.writeVarLong(timestamp, d);
        Serializer.writeShort(fieldCount, d);
        Serializer.writeByteArray(head, d);
        Serializer.writeByteArray(tail, d);
        // The entry count is written as a short. Each entry writes seven values taken at the same
        // index from seven parallel arrays, so entryMeta and the slot arrays must be at least as
        // long as entries, or ArrayIndexOutOfBoundsException is thrown.
        int i = entries.length;
        Serializer.writeShort((short) (i), d);
        for (int j = 0; j < i; j++) {
            Serializer.writeByteArray(entries[j], d);
            Serializer.writeByteArray(entryMeta[j], d);
            Serializer.writeTypeTag(slotKinds[j], d);
            Serializer.writeByteArray(slotKeys[j], d);
            Serializer.writeTypeTag(slotFlags[j], d);
            Serializer.writeTypeTag(slotSizes[j], d);
            Serializer.writeByteArray(slotValues[j], d);
        }
        Serializer.writeTypeTag(mode, d);
        Serializer.writeTypeTag(subMode, d);
        Serializer.writeByteArray(blockA, d);
        Serializer.writeTypeTag(typeCode, d);
        Serializer.writeByteArray(blockB, d);
        Serializer.writeByteArray(blockC, d);
        Serializer.writeBool(hasBlock, d);
        Serializer.writeTypeTag(kind, d);
        Serializer.writeByteArray(extra, d);
        Serializer.writeBool(hasAux, d);
        Serializer.writeString(name, d);
        Serializer.writeByteArray(nameBytes, d);
        Serializer.writeByteArray(blockD, d);
        Serializer.writeByteArray(blockE, d);
        Serializer.writeByteArray(blockF, d);
        Serializer.writeByteArray(blockG, d);
        Serializer.writeByteArray(blockH, d);
        Serializer.writeByteArray(blockI, d);
        Serializer.writeByteArray(blockJ, d);
        Serializer.writeShort(maxCount, d);
        Serializer.writeByteArray(blockK, d);
        i = stamps.length;
        // The count is cast to byte, so only 0 to 127 stay positive. For example, 200 stamps give
        // -56, and decode cannot allocate arrays of that size. The offsets and keys counts below
        // follow the same rule, and names must be at least as long as stamps.
        Serializer.writeTypeTag((byte) (i), d);
        for (int j = 0; j < i; j++) {
            Serializer.writeVarLong(stamps[j], d);
            Serializer.writeString(names[j], d);
        }
        Serializer.writeByteArray(blockL, d);
        i = offsets.length;
        Serializer.writeTypeTag((byte) (i), d);
        for (int j = 0; j < i; j++) {
            Serializer.writeVarLong(offsets[j], d);
        }
        // The eleven extra values are written only when hasExtra is true. decode checks the same
        // flag and skips them, so on a fresh record they keep their Java defaults.
        Serializer.writeBool(hasExtra, d);
        if (hasExtra) {
            Serializer.writeString(extraName, d);
            Serializer.writeBool(extraFlag, d);
            Serializer.writeBool(extraFlag2, d);
            Serializer.writeTypeTag(extraA, d);
            Serializer.writeTypeTag(extraB, d);
            Serializer.writeTypeTag(extraC, d);
            Serializer.writeTypeTag(extraD, d);
            Serializer.writeBool(extraE, d);
            Serializer.writeTypeTag(extraF, d);
            Serializer.writeBool(extraG, d);
            Serializer.writeTypeTag(extraH, d);
        }
        i = keys.length;
        Serializer.writeTypeTag((byte) (i), d);
        for (int j = 0; j < i; j++) {
            Serializer.writeString(keys[j], d);
            Serializer.writeByteArray(keyA[j], d);
            Serializer.writeByteArray(keyB[j], d);
        }
        // Stores what codec.decode returns for the serialized bytes. decode passes encoded through
        // codec.encode before reading, so a round trip needs codec.encode to undo codec.decode.
        encoded = codec.decode(b.toByteArray());
    }


    public byte getExtraF() {
        return extraF;
    }

    /**
     * Copies only the unserialized fields plus encoded and pool, by reference, so both records
     * share those arrays. The decoded fields and loaded are not copied, so the copy has to call
     * decode before its other getters return data.
     */
    public void copyFrom(SynevelRecord r) {
        this.moduleId = r.moduleId;
        this.offset = r.offset;
        this.count = r.count;
        this.header = r.header;

        this.compact = r.compact;

        this.pool = r.pool;
        this.encoded = r.encoded;

        this.flags = r.flags;

    }

    public boolean getExtraG() {
        return extraG;
    }

    public long getOffset() {
        return offset;
    }

    public boolean getHasBlock() {
        return hasBlock;
    }

    /**
     * Returns maxCount unless flags equals 1. For example, flags 0 with maxCount 40 gives 40, and
     * flags 1 gives 0.
     */
    public short getSize() {
        if (getFlags() != 1) {
            return maxCount;
        }
        return 0;
    }

    public byte[] getBlockF() {
        return blockF;
    }

    public byte[][] getSlotKeys() {
        return slotKeys;
    }

    public boolean hasExtra() {
        return hasExtra;
    }

    public byte[] getSlotKinds() {
        return slotKinds;
    }

    // Restores the fields from the encoded data; runs only once.
    public void decode(Codec codec) throws ProtocolException {

        try {
            // A second call, or a record with no encoded data, returns without touching any field.
            // A failed pass leaves loaded false with fields partly overwritten, so a retry starts
            // again from the beginning of encoded.
            if (!loaded && encoded != null) {
                DataInputStream d = new DataInputStream(new ByteArrayInputStream(codec.encode(encoded)));
                version = Serializer.readShort(d);
                strict = Serializer.readFlag(d);
                timestamp = Serializer.readVarLong(d);
                fieldCount = Serializer.readShort(d);
                head = Serializer.readByteArray(d);
                tail = Serializer.readByteArray(d);
                // All seven parallel arrays are sized from this one count. A negative count makes
                // the allocation throw NegativeArraySizeException, which the catch below rethrows
                // as ProtocolException.
                short i = Serializer.readShort(d);
                entries = new byte[i][];
                entryMeta = new byte[i][];
                slotKinds = new byte[i];
                slotKeys = new byte[i][];
                slotFlags = new byte[i];
                slotSizes = new byte[i];
                slotValues = new byte[i][];
                for (int j = 0; j < i; j++) {
                    entries[j] = Serializer.readByteArray(d);
                    entryMeta[j] = Serializer.readByteArray(d);
                    slotKinds[j] = Serializer.readByte(d);
                    slotKeys[j] = Serializer.readByteArray(d);
                    slotFlags[j] = Serializer.readByte(d);
                    slotSizes[j] = Serializer.readByte(d);
                    slotValues[j] = Serializer.readByteArray(d);
                }
                mode = Serializer.readByte(d);
                subMode = Serializer.readByte(d);
                blockA = Serializer.readByteArray(d);
                typeCode = Serializer.readByte(d);
                blockB = Serializer.readByteArray(d);
                blockC = Serializer.readByteArray(d);
                hasBlock = Serializer.readFlag(d);
                kind = Serializer.readByte(d);
                extra = Serializer.readByteArray(d);
                hasAux = Serializer.readFlag(d);
                name = Serializer.readString(d);
                nameBytes = Serializer.readByteArray(d);
                blockD = Serializer.readByteArray(d);
                blockE = Serializer.readByteArray(d);
                blockF = Serializer.readByteArray(d);
                blockG = Serializer.readByteArray(d);
                blockH = Serializer.readByteArray(d);
                blockI = Serializer.readByteArray(d);
                blockJ = Serializer.readByteArray(d);
                maxCount = Serializer.readShort(d);
                blockK = Serializer.readByteArray(d);
                // u is a byte, so a count stored as 200 reads back negative and the allocation
                // below throws.
                byte u = Serializer.readByte(d);
                stamps = new long[u];
                names = new String[u];
                for (int j = 0; j < u; j++) {
                    stamps[j] = Serializer.readVarLong(d);
                    names[j] = Serializer.readString(d);
                }
                blockL = Serializer.readByteArray(d);
                u = Serializer.readByte(d);
                offsets = new long[u];
                for (int j = 0; j < u; j++) {
                    offsets[j] = Serializer.readVarLong(d);
                }
                hasExtra = Serializer.readFlag(d);
                if (hasExtra) {
                    extraName = Serializer.readString(d);
                    extraFlag = Serializer.readFlag(d);
                    extraFlag2 = Serializer.readFlag(d);
                    extraA = Serializer.readByte(d);
                    extraB = Serializer.readByte(d);
                    extraC = Serializer.readByte(d);
                    extraD = Serializer.readByte(d);
                    extraE = Serializer.readFlag(d);
                    extraF = Serializer.readByte(d);
                    extraG = Serializer.readFlag(d);
                    extraH = Serializer.readByte(d);
                }
                u = Serializer.readByte(d);
                keys = new String[u];
                keyA = new byte[u][];
                keyB = new byte[u][];
                for (int j = 0; j < u; j++) {
                    keys[j] = Serializer.readString(d);
                    keyA[j] = Serializer.readByteArray(d);
                    keyB[j] = Serializer.readByteArray(d);
                }
                loaded = true;
            }
        } catch (Exception e) {
            // Any exception from the codec or from the reads is rethrown as ProtocolException
            // carrying the codec and the cause. loaded stays false.
            throw new ProtocolException((short) 12, codec, e, (byte) 3);
        }
    }

    public byte[][] getEntries() {
        return entries;
    }

    public boolean getCompact() {
        return compact;
    }

    public byte[] getSlotSizes() {
        return slotSizes;
    }

    public boolean getStrict() {
        return strict;
    }

    public byte[][] getSlotValues() {
        return slotValues;
    }

    public boolean getHasAux() {
        return hasAux;
    }

    public byte[] getSlotFlags() {
        return slotFlags;
    }

    public byte[][] getEntryMeta() {
        return entryMeta;
    }

    public byte[] getBlockI() {
        return blockI;
    }

    public byte getExtraH() {
        return extraH;
    }

    public String getExtraName() {
        return extraName;
    }

    public String[] getKeys() {
        return keys;
    }

    public boolean getExtraFlag() {
        return extraFlag;
    }

    public byte getExtraA() {
        return extraA;
    }

    public boolean getExtraFlag2() {
        return extraFlag2;
    }

    public byte getExtraB() {
        return extraB;
    }

    public byte[][] getKeyB() {
        return keyB;
    }

    public byte[][] getKeyA() {
        return keyA;
    }

    public byte getExtraC() {
        return extraC;
    }

    public SynevelRecord(SynevelRecord k) {
        this.copyFrom(k);
    }

    /**
     * Copies the SyneVel's values into the fields through a fixed getter mapping, then serializes
     * them with the codec at the end.
     */
    public SynevelRecord(SyneVel k, Codec codec) throws Exception {
        int i = 0;
        if ((k.getKeyBlocks().length) > 0) {
            for (int j = 0; j < k.getKeyBlocks().length; j++) {
                int v = k.getKeyBlocks()[j].length;
                if (v > i) {
                    i = v;
                }
            }
        }
        // entryMeta gets one zero-filled row per key block, each as long as the longest block. For
        // example, blocks of lengths 3 and 5 give a 2×5 array of zeros, and no blocks give a 0×0
        // array.
        byte[][] m = new byte[k.getKeyBlocks().length][i];
        this.moduleId = k.getModuleUid();
        this.offset = 0;
        this.count = k.getMatchCount();
        this.header = k.getPayload();
        this.flags = k.getFlag();
        this.compact = k.isLoaded();
        this.version = k.getFormatVersion();
        this.strict = k.isLegacyFlag();
        this.timestamp = k.getColumnCount();
        this.fieldCount = k.getRowCount();
        this.kind = k.getGroupMode();
        this.extra = k.getExtraBytes();
        this.slotKinds = k.getTypeCodes();
        this.slotKeys = k.getValueBlocks();
        this.slotFlags = k.getFlagsPerEntry();
        this.slotSizes = k.getSizesPerEntry();
        this.slotValues = k.getLabelBlocks();
        this.head = k.getTitleBytes();
        // tail, blockD and extraH are set to null or 0 here rather than read from k, and encode
        // writes them in that state.
        this.tail = null;
        this.entries = k.getKeyBlocks();
        this.entryMeta = m;
        this.mode = k.getMode();
        this.subMode = k.getLevel();
        this.blockA = k.getTailData();
        this.typeCode = k.getType();
        this.blockB = k.getData();
        this.blockC = k.getHeader();
        this.hasBlock = k.isSearchEnabled();
        this.hasAux = k.hasFooter();
        this.name = k.getCaption();
        this.nameBytes = k.getIconBytes();
        this.blockD = null;
        this.blockE = k.getInfoBytes();
        this.blockF = k.getListBytes();
        this.blockG = k.getTextBytes();
        this.blockH = k.getRawFlags();
        this.blockI = k.getMeta();
        this.blockJ = k.getSizeBytes();
        this.maxCount = k.getMaxCount();
        this.blockK = k.getChecksum();
        this.stamps = k.getIds();
        this.names = k.getNames();
        this.blockL = k.getSelector();
        this.offsets = k.getHashes();
        this.hasExtra = k.hasExtras();
        this.extraName = k.getExtraName();
        this.extraFlag = k.isExtraEnabled();
        this.extraFlag2 = k.isExtraFlagB();
        this.extraA = k.getExtraCode();
        this.extraB = k.getExtraLevel();
        this.extraC = k.getExtraKind();
        this.extraD = k.getExtraSize();
        this.extraE = k.hasRange();
        this.extraF = k.getRangeCode();
        this.extraG = k.isRangeFlag();
        this.extraH = 0;
        this.keys = k.getLabels();
        this.keyA = k.getLabelData();
        this.keyB = k.getLabelExtras();
        // encode runs last so that encoded holds every field assigned above. loaded stays false,
        // so a later decode reparses encoded and replaces the fields with the round-tripped
        // values.
        encode(codec);
    }


    /**
     * Prints only module id, flags, count and whether encoded data exists; DATA=false means encode
     * hasn't run or failed.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(512);
        sb.append("synevel").append('=').append('[');
        sb.append(' ').append("MUID").append('=').append(moduleId);
        sb.append(';');
        sb.append(' ').append("FLAG").append('=').append(flags);
        sb.append(';');
        sb.append(' ').append("MCNT").append('=').append(count);
        sb.append(';');
        sb.append(' ').append("DATA").append('=').append(encoded != null);
        sb.append(']');
        return sb.toString();
    }
}
