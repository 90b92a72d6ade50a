package app.synevel;

import app.codec2.Codec;
import app.error.ProtocolException;
import app.model.ExtendedSynevelRecord;
import app.record.FlaggedRecord;
import app.store4.ObjectStore;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A Synevel that carries an extra version byte and three flags
 * (compressed, encrypted, deleted) in front of the superclass data.
 * <p>
 * A runtime-only modified flag is kept as well; it is not serialized.
 */
public class ExtendedRecord extends Synevel {

    /**
     * Indicates whether this entry has been modified.
     * <p>
     * This flag is not serialized.
     */
    protected boolean modified = false;

    /**
     * The version byte of this entry, written first in the compact format.
     * <p>
     * This value is taken from the extraMode field of the extended record.
     */
    protected byte version;

    /**
     * Indicates whether the entry is marked as compressed.
     */
    protected boolean compressed;

    /**
     * Indicates whether the entry is marked as encrypted.
     */
    protected boolean encrypted;

    /**
     * Indicates whether the entry is marked as deleted.
     */
    protected boolean deleted;

    /**
     * Default constructor
     */
    public ExtendedRecord() { super(); }

    /**
     * Create an array of nulls
     * @param count the length of the array
     * @return the null array
     */
    private static String[] newNullStringArray(int count) {
        // The length follows msg.getEntries().length, so there is one name slot per entry. For
        // example, 3 entries give {null, null, null}. A count of zero gives an empty array.
        String[] out = new String[count];
        for (int i = 0; i < count; i++) { out[i] = null; }
        return out;
    }

    /**
     * Create an array of false values
     * @param count the length of the array
     * @return the false array
     */
    private static boolean[] newFalseBooleanArray(int count) {
        // This array is sized like the name array, one slot per entry. For example, 3 entries give
        // {false, false, false}.
        boolean[] out = new boolean[count];
        for (int i = 0; i < count; i++) { out[i] = false; }
        return out;
    }

    /**
     * Attempt to recover an entry from an extended format.
     * <p>
     * If the store does not hold the entry's id, the exception is re-thrown.
     * Otherwise the stored entry is replaced by the recovered one.
     *
     * @param record the record to recover
     * @param codec the codec instance
     * @param store the data store
     * @param ex Exception preventing regular deserialization
     * @return ExtendedRecord the recovered entry
     * @throws Exception the given exception, or if the record cannot be rebuilt
     */
    public static ExtendedRecord recoverEntry(ExtendedRecord record, Codec codec, ObjectStore store, Exception ex) throws Exception {
        // Recovery is tried only for ids the store already holds. Otherwise the caller's original
        // exception is rethrown unchanged.
        int moduleCode = record.getMuid();
        if (!store.eventExists(moduleCode)) throw ex;
        // The rebuilt record keeps the same muid, so the new entry takes the place of the old one
        // under the same id.
        ExtendedSynevelRecord data = new FlaggedRecord(record.getMuid(),
                record.getVersion(),
                record.getCompressed(),
                record.getEncrypted(),
                record.getDeleted(),
                record.isReady(),
                record.getData());
        // Fields are decoded before construction because the main constructor encodes them again
        // with the same codec.
        data.decodeFields(codec);
        ExtendedRecord record2 = new ExtendedRecord(data, codec);
        // The old entry is removed only after decoding and construction have succeeded, so an
        // exception there leaves the store unchanged.
        store.deleteEvent(moduleCode);
        store.saveEvent(record2);
        return record2;
    }

    /**
     * Reads the object from a data stream in compact format.
     *
     * @param in The data stream to read from.
     * @throws IOException If an IO error occurs.
     * @see writeEntry
     */
    public void readEntry(DataInput in) throws IOException {
        // This goes through the overridden readCompact, so the version byte and flags are read
        // before the superclass data.
        this.readCompact(in);
    }

    /**
     * Get the version byte of this entry.
     *
     * @return the version byte.
     */
    public byte getVersion() { return this.version; }

    /**
     * Decode data using the specified codec.
     *
     * @param codec The codec to use for decoding.
     * @param strict flag passed on to the superclass
     * @throws ProtocolException if the codec throws it
     */
    public void bindTo(Codec codec, boolean strict) throws ProtocolException {
        // Decoding is done entirely by the superclass, and strict is passed through unchanged.
        super.decodeData(codec, strict);
    }

    /**
     * Get the <code>Compressed</code> property for this entry.
     *
     * @return the property value.
     */
    public boolean getCompressed() { return this.compressed; }

    /**
     * Get the <code>Modified</code> property for this entry.
     *
     * @return the property value.
     */
    public boolean getModified() { return this.modified; }

    /**
     * Get the <code>Encrypted</code> property for this entry.
     *
     * @return the property value.
     */
    public boolean getEncrypted() { return this.encrypted; }

    /**
     * Writes the object to a data stream in compact format.
     *
     * @param os The data stream to write to.
     * @throws IOException If an IO error occurs.
     * @see readEntry
     */
    public void writeEntry(DataOutput os) throws IOException {
        // This goes through the overridden writeCompact, so the output can be read back by
        // readEntry.
        this.writeCompact(os);
    }

    /**
     * Sets the modified flag indicating that this entry has been changed.
     * <p>
     * This flag is not serialized.
     *
     * @param modified true if the entry has been modified; false otherwise.
     */
    public void setModified (boolean modified) {
        // Only memory is changed. writeCompact never writes this flag, and readCompact leaves it
        // as it was.
        this.modified = modified;
    }

    /**
     * Returns whether the entry is marked as deleted.
     *
     * @return true if the entry is marked as deleted; false otherwise.
     */
    public boolean getDeleted() {
        return deleted;
    }

    /**
     * Read contents of this entry from an input stream in compact format.
     * <p>
     * This method reads the version byte and flags first, then delegates
     * the rest of the parsing to the superclass's {@code readCompact} method.
     * <p>
     * Modified flag is not defined by this method.
     *
     * @param br the input stream to read from.
     * @throws IOException if the stream cannot be read.
     */
    @Override
    protected void readCompact(DataInput br) throws IOException {
        // The order here must match writeCompact exactly: one version byte, then compressed,
        // encrypted and deleted as one byte each, then the superclass data. Changing the order or
        // adding a field breaks reading of data already written.
        this.version = br.readByte();
        this.compressed = br.readBoolean();
        this.encrypted = br.readBoolean();
        this.deleted = br.readBoolean();
        super.readCompact(br);
    }

    /**
     * Write contents of this entry to an output stream in compact format.
     * <p>
     * This method writes the version byte and flags first, then delegates
     * the rest to the superclass's {@code writeCompact} method.
     * <p>
     * The modified flag is not saved.
     *
     * @param bw the output stream to write to.
     * @throws IOException if the stream cannot be written.
     */
    @Override
    protected void writeCompact(DataOutput bw) throws IOException {
        // These four bytes come before the superclass data and must stay in step with readCompact.
        // For example, version 2 with only encrypted set starts the stream with 02 00 01 00.
        bw.writeByte(this.version);
        bw.writeBoolean(this.compressed);
        bw.writeBoolean(this.encrypted);
        bw.writeBoolean(this.deleted);
        super.writeCompact(bw);
    }

    public ExtendedRecord(byte version,
                          boolean compressed,
                          boolean encrypted,
                          boolean deleted,
                          boolean modified,
                          Synevel synevel) {
        // Every Synevel value is passed on, but the main constructor replaces key, revision, move
        // count, time stamp, size, flag, compact, keys, names, time stamps and several byte blocks
        // with defaults. A copy made this way does not keep them. The header byte and flags come
        // from the arguments, not from the synevel.
        this(version, compressed, encrypted, deleted,
                synevel.getMuid(),
                synevel.getKey(),
                synevel.getRevision(),
                synevel.getMoveCount(),

                synevel.getTimeStamp(),
                synevel.getSize(),
                synevel.getFlag(),
                synevel.isCompact(),

                synevel.getLabel(),
                synevel.getText(),

                synevel.getExtraA(),
                synevel.getExtraB(),

                synevel.getCategory(),
                synevel.getDisplayName(),
                synevel.getExtraC(),

                synevel.getSubKeys(),
                synevel.getSubValues(),
                synevel.getSubTypes(),
                synevel.getSubTargets(),
                synevel.getSubFlags(),
                synevel.getSubLevels(),
                synevel.getSubParams(),
                synevel.getSubNames(),
                synevel.getSubEnabled(),

                synevel.getPriority(),
                synevel.getPower(),
                synevel.getSummary(),
                synevel.getNameBytes(),

                synevel.getTypeId(),
                synevel.getMixKey(),

                synevel.getSignature(),
                synevel.hasEffect(),

                synevel.getShortName(),
                synevel.getExtraD(),
                synevel.getExtraE(),
                synevel.getExtraBytes(),

                synevel.getExtraF(),
                synevel.getExtraG(),
                synevel.getExtraH(),
                modified,

                synevel.getTail(),
                synevel.getKeys(),
                synevel.getNames(),
                synevel.getRawTail(),
                synevel.getTimeStamps(),
                synevel.isExtended(),
                synevel.getSubMoveNames(),
                synevel.getSubMoveData(),
                synevel.getSubMoveExtra(),
                synevel.getExtraName(),
                synevel.getTrailer(),
                synevel.isTrailerFlag()
        );
    }


    public ExtendedRecord(byte extended,
                          boolean compressed,
                          boolean encrypted,
                          boolean eliminated,

                          int muid,
                          long key,
                          short revision,
                          int mc,

                          long timeStamp,
                          short size,
                          byte flag,
                          boolean compact,

                          byte[] label2,
                          byte[] labelBytes,
                          byte[] extraA,
                          byte[] extraB,

                          byte category,
                          byte[] color,
                          byte[] extraC,

                          byte[][] subKeys,
                          byte[][] subValues,
                          byte[] subTypes,
                          byte[][] subTargets,
                          byte[] font,
                          byte[] subLevels,
                          byte[][] subParams,
                          String[] subNames,
                          boolean[] subEnabled,

                          byte priority,
                          byte power,
                          byte[] summary,
                          byte[] nameBytes,

                          byte type,
                          byte[] data,
                          byte[] header,
                          boolean effect,

                          String shortName,
                          byte[] extraD,
                          byte[] extraE,
                          byte[] extraBytes,
                          byte[] extraF,
                          byte[] extraG,
                          byte[] auxData,

                          boolean modified,
                          byte[] tail,
                          long[] keys,
                          String[] names,
                          byte[] rawTail,
                          long[] timeStamps,
                          boolean isExtended,

                          String[] style,
                          byte[][] subMoveData,
                          byte[][] subMoveExtra,
                          String extraName,
                          byte[] trailer,
                          boolean trailerFlag
                            ) {
        // Only part of the values reach the superclass; the others are replaced by defaults.
        super (
                muid,
                0,
                (short)0,
                0,
                0,
                (short)0,

                (byte)0,
                false,

                label2,
                labelBytes,
                null,
                null,
                category,
                color,
                null,

                subKeys,
                subValues,
                subTypes,
                subTargets,
                font,
                subLevels,
                subParams,

                subNames,
                subEnabled,
                priority,
                power,
                summary,
                null,

                type,
                data,
                header,
                true,

                null,
                null,
                null,
                null,
                null,
                null,
                null,

                modified,
                null,
                new long[0],
                new String[0],
                null,
                new long[0],
                isExtended,

                style,
                subMoveData,
                subMoveExtra,
                extraName,
                null,
                trailerFlag
        );
        // The version and the three flags are kept only in this class and are never passed to the
        // superclass. The eliminated argument becomes the deleted flag.
        this.version = extended;
        this.compressed = compressed;
        this.encrypted = encrypted;
        this.deleted = eliminated;
    }

    /**
     * Main constructor
     *
     * @param msg the extended record containing item properties
     * @param codec the codec used to encode the entry
     * @throws Exception if the entry cannot be encoded
     * @see Codec
     */
    public ExtendedRecord(ExtendedSynevelRecord msg, Codec codec) throws Exception {
        // Arguments match by position, not by name. getExtraMode becomes the version, and
        // getReady, getActive and getDone become compressed, encrypted and deleted. The modified
        // position receives getCompact, which reaches only the superclass.
        this (msg.getExtraMode(),
                msg.getReady(),
                msg.getActive(),
                msg.getDone(),
                msg.getModuleId(),
                msg.getOffset(),
                msg.getVersion(),
                msg.getCount(),

                msg.getTimestamp(),
                msg.getFieldCount(),
                msg.getFlags(),
                msg.getStrict(),

                msg.getHead(),
                msg.getTail(),
                msg.getNameBytes(),

                msg.getBlockD(),
                msg.getKind(),

                msg.getExtra(),
                msg.getBlockE(),

                msg.getEntries(),
                msg.getEntryMeta(),
                msg.getSlotKinds(),
                msg.getSlotKeys(),
                msg.getSlotFlags(),

                msg.getSlotSizes(),
                msg.getSlotValues(),
                newNullStringArray(msg.getEntries().length),
                newFalseBooleanArray(msg.getEntries().length),

                msg.getMode(),
                msg.getSubMode(),
                msg.getBlockA(),
                msg.getHeader2(),

                msg.getType(),
                msg.getData(),
                msg.getHeader(),
                msg.getHasBlock(),

                msg.getName(),
                msg.getBlockF(),
                msg.getBlockG(),
                null,

                msg.getBlockH(),
                msg.getBlockI(),
                msg.getBlockJ(),
                msg.getCompact(),

                msg.getBlockK(),
                msg.getStamps(),
                msg.getNames(),
                msg.getBlockL(),
                msg.getOffsets(),

                msg.hasExtra(),
                msg.getKeys(),
                msg.getKeyA(),
                msg.getKeyB(),
                null,
                null,
                false
        );
        // These assignments give the header fields the same values the delegated constructor
        // already set.
        this.version = msg.getExtraMode();
        this.compressed = msg.getReady();
        this.encrypted = msg.getActive();
        this.deleted = msg.getDone();
        // This class's modified field holds getEnabled(), not the getCompact() value passed
        // through the delegated constructor.
        this.modified = msg.getEnabled();
        // Encoding runs last so that all fields are set first. Any exception from the codec
        // escapes the constructor and no entry is produced.
        super.encode(codec);
    }
}
