/*
 * Builds the byte payload a client sends for one sync request, once, in the constructor.
 * Afterwards release removes the local data that the payload carried. buildPayload writes, in
 * order: a header; client info for some sync types; delete and receive acknowledgements;
 * master-data acknowledgements; an annex. After those come, by syncType, either error records,
 * pool chunks, data items and uploads, or cached tables and subscriptions. Requested ids and end
 * byte 255 close the payload. Each writer returns an estimate of what it used, and that estimate
 * is subtracted from a 512 KB budget. A writer that reaches the budget or the shared 250-item
 * sentCount cap returns 524288, which drives the budget to zero or below and sets complete.
 * release works from lastSentId and pendingEntries, both recorded while the payload was built.
 */
package sync;

import app.data.DataAccessManager;
import app.error.ProtocolException;
import app.events3.EventOptions;
import app.events3.StartupHooks;
import app.index.Sorter;
import app.logging.Serializer;
import app.manager.AppSettings;
import app.manager.ManagerFactory;
import app.model3.StringPair;
import app.synevel.MasterdataPool;
import app.synevel.ErrorRecord;
import app.synevel.Reply;
import app.synevel.ReplySet;
import app.synevel.SessionRecord;
import app.synevel.StoredMelVariable;
import app.store.EntryTable;
import app.store4.CachedRecordStore;
import app.store4.ConnectionStore;
import app.store4.Database;
import app.store4.FileStore;
import app.util.StringUtil;
import services.ServiceLocator;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SyncPayloadBuilder {

    // ------------------------------------------------------------
    // CONSTANTS
    // ------------------------------------------------------------
    private static final int MINTIMESTAMP = 0;

    /**
     * Built once in the constructor; getPayload hands out this same array.
     */
    private final byte[] payload;

    private final boolean debugMode;
    private final ManagerFactory appContext;
    private final ProgressListener listener;
    private final EventOptions clientEnv;

    private final AppSettings settings;
    private final ServiceLocator serviceLocator;
    private final CachedRecordStore dataStore;
    private final Database masterDataManager;
    private final DataAccessManager dataMan;

    private final byte syncType;
    private final boolean isFullSync;
    private final int[] requestedIds;
    private final Hashtable receivedAcks;
    private final Vector deleteAcks;
    private final EntryTable annex;
    private final int syncGroup;
    private final int timeoutSeconds;

    /**
     * Shared by writeDataRecords, writeDataChunks, writeDataItems and writeUploads, and checked in
     * isLimitReached, so the 250-item cap counts all of them together. Tables and subscriptions do
     * not add to it.
     */
    private int sentCount;
    /**
     * Time of the last error record written. release deletes stored errors before this value.
     */
    private long lastSentId;
    /**
     * Set by writeMasterDataList and consumed, then cleared, by release.
     */
    private SessionRecord[] pendingEntries;

    private boolean complete;

    public SyncPayloadBuilder(EventOptions clientEnv, ManagerFactory appContext,
            ProgressListener listener,
            DataAccessManager dataMan, byte syncType, boolean isFullSync, int[] requestedIds, Vector deleteAcks,
            Hashtable receivedAcks, EntryTable annex, int syncGroup, int timeoutMs) {
        this.pendingEntries = null;
        this.complete = false;
        this.sentCount = 0;
        this.lastSentId = 0;

        this.clientEnv = clientEnv;
        clientEnv.getClient();
        // Fixed to false here, so none of the debug branches below are taken.
        this.debugMode = false;
        this.appContext = appContext;
        this.settings = appContext.getOptionStore();
        this.serviceLocator = appContext.getPlatform();
        this.dataStore = this.serviceLocator.getRecordStore();
        this.masterDataManager = this.dataStore.getSequences();
        this.annex = annex;

        this.isFullSync = isFullSync;
        // A full sync always uses type 33, whatever syncType was passed.
        this.syncType = isFullSync ? (byte) 33 : syncType;
        this.requestedIds = requestedIds;
        this.receivedAcks = receivedAcks;
        this.deleteAcks = deleteAcks;
        this.listener = listener;
        this.dataMan = dataMan;

        this.syncGroup = syncGroup;
        // Integer division truncates: 2500 ms gives 2 seconds, and anything under 1000 ms gives 0.
        this.timeoutSeconds = timeoutMs / 1000;

        // Built last, because every writer reads the fields assigned above.
        this.payload = buildPayload();
    }

    // This method is only used by constructor
    private final byte[] buildPayload() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
            DataOutputStream payloadDos = new DataOutputStream(baos);

            try {
                writeHeader(payloadDos);

                // ------------------------------------------------------------
                // SEND SYSTEM INFORMATION AND STATISTIC
                // ------------------------------------------------------------
                if (this.syncType == 1 ||
                        this.syncType == 2 ||
                        this.syncType == 17 ||
                        this.syncType == 18 ||
                        this.syncType == 33) {
                    // Client info is sent only for sync group 0 or 1, or a negative group.
                    if (this.syncGroup <= 1) {
                        writeClientInfo(payloadDos);
                    }
                }

                // ------------------------------------------------------------
                // SEND QUEUES FROM LOCAL STORE
                // ------------------------------------------------------------
                int payloadSize = 524288; // 512KB
                // Acknowledgements, master data and the annex are always written; only their
                // estimates reduce the budget. For example, 100 delete acks give 1600, leaving
                // 522688 for the writers below.
                payloadSize -= writeDeleteAcks(payloadDos);
                payloadSize -= writeReceivedAcks(payloadDos);

                payloadSize -= writeMasterDataList(payloadDos);
                payloadSize -= writeAnnex(payloadDos);

                if (this.syncType == 1 ||
                        this.syncType == 2 || this.syncType == 17
                        || this.syncType == 18
                        || this.syncType == 33) {
                    // Each writer gets the budget still left. A writer that stops early returns
                    // 524288, which pushes payloadSize to zero or below and skips every later
                    // writer; 522688 - 524288 gives -1600.
                    if (payloadSize > 0) {
                        payloadSize -= writeDataRecords(payloadDos, payloadSize);
                    }
                    if (payloadSize > 0) {
                        payloadSize -= writeDataChunks(payloadDos, payloadSize);
                    }

                    // priorities from highest (1) to lowest (-1)
                    for (int i = 1; i >= -1; i--) {
                        if (payloadSize > 0) {
                            payloadSize -= writeDataItems(payloadDos, i, payloadSize);
                        }
                        if (payloadSize > 0) {
                            payloadSize -= writeUploads(payloadDos, i, payloadSize);
                        }
                    }

                } else if (this.syncType == 49) {
                    // Both writers return 0, so type 49 never uses up the budget and never sets
                    // complete.
                    payloadSize -= writeCachedTables(payloadDos, payloadSize);
                    payloadSize -= writeKeyedStrings(payloadDos, payloadSize);
                } // other sync types only send the receipt
                // Requested ids are written in every sync type, after the budgeted sections and
                // before the end byte.
                writeRequestedIds(payloadDos);
                if (payloadSize <= 0) {
                    // complete means the budget was used up. toString prints this flag under the
                    // label needsResync.
                    this.complete = true;
                }
                // 255 ends the whole payload.
                Serializer.writeUnsignedByte(255, payloadDos);
            } finally { // Prevent resource leak
                payloadDos.close();
            }

            return baos.toByteArray();
        } catch (Exception e) {
            // Any failure while building, including one from a writer, is rethrown with code 130
            // and this builder as context.
            throw new ProtocolException(
                    (short) 130,
                    this, e, (byte) 3);
        }
    }

    private void writeHeader(DataOutput payload) throws IOException {

        if (this.debugMode) {
            // debug output path ends in a NullPointerException
            new StringBuffer().append("  version: ").append(Integer.toString(16));
            throw null;
        }
        // The fields are written in a fixed order, and a reader must take them in the same order.
        // Byte 16 comes first.
        Serializer.writeUnsignedByte(16, payload); // protocol version
        Serializer.writeVarLong(this.settings.getMuid(), payload);
        Serializer.writeVarLong(this.settings.getMessageCount(), payload);
        Serializer.writeVarInt(this.settings.getTotalStorage(), payload);
        Serializer.writeVarInt(this.settings.getFreeStorage(), payload);
        Serializer.writeVarInt(this.settings.getAvailableStorage(), payload);
        Serializer.writeTypeTag(this.clientEnv.getPriority(), payload);

        int syncFlags = this.syncType;
        // Bit 128 is set when a quiz listener exists. Every sync type set here is below 128, so
        // the bit never collides: type 33 with a listener is sent as 161.
        syncFlags |= (this.serviceLocator.getQuizListener() != null ? 128 : 0);
        Serializer.writeUnsignedByte(syncFlags, payload); // sync type with locator flag
        Serializer.writeUnsignedByte(this.serviceLocator.getImageConverter().getSupportedFormats(), payload);
        Serializer.writeUnsignedByte(appContext.getLanguageId(), payload);

        Serializer.writeString(this.settings.getRegistrationId(), payload);

        Serializer.writeVarInt(this.syncGroup, payload);
        Serializer.writeVarInt(this.timeoutSeconds, payload);

        Vector serviceIds = appContext.getServiceIds();
        Serializer.writeVector(serviceIds, payload);
    }

    private final void writeClientInfo(DataOutput payload) throws IOException {
        try {
            long clientSequence = MINTIMESTAMP;
            long maxMem = 0;
            long remMem = 0;
            int TOT = 0;
            int MIN = 0;
            int MAX = 0;

            // When isTimed is set, all metrics stay 0, the sequence stays at MINTIMESTAMP, and a
            // fixed name replaces the version string.
            if (!this.clientEnv.isTimed()) {
                clientSequence = this.clientEnv.nextSequence();

                // Max and free memory
                Runtime rt = Runtime.getRuntime();
                maxMem = rt.totalMemory();
                remMem = rt.freeMemory();

                this.dataStore.unlock();
                // The three record-store counts are read only after the store is unlocked.
                TOT = this.dataStore.getRecordCount();
                MIN = this.dataStore.getFreeCount();
                MAX = this.dataStore.getNodeCount();

            }

            Serializer.writeUnsignedByte(12, payload); // SCMD_CLINFO

            // memory values are capped to the int range
            Serializer.writeVarInt((int) Math.min(maxMem, Integer.MAX_VALUE), payload);
            Serializer.writeVarInt((int) Math.min(remMem, Integer.MAX_VALUE), payload);

            Serializer.writeVarInt(TOT, payload);
            Serializer.writeVarInt(MIN, payload);
            Serializer.writeVarInt(MAX, payload);
            Serializer.writeVarLong(clientSequence, payload);

            StartupHooks hooks = this.appContext.getStartupHooks();

            // The name has the form 2.6.128/Version/Build, with both values taken from the startup
            // hooks.
            String name = this.clientEnv.isTimed() ? "2.6TestNoRandom"
                    : "2.6.128/" + hooks.lookupValue("Version", null) + "/"
                            + hooks.lookupValue("Build", null);
            Serializer.writeString(name, payload); // AppVersion

            // The device version string and then the build string follow the app name, and byte 13
            // closes the client info.
            writeDeviceVersion(payload);
            writeDeviceBuild(payload);
            Serializer.writeUnsignedByte(13, payload); // ECMD_CLINFO

            if (this.debugMode) {
                new StringBuffer(512).append("cmd=").append(12)
                        .append("(SCMD_CLINFO);")
                        .append(" MTOT=").append(maxMem).append(';')
                        .append(" MFRE=").append(remMem).append(';')
                        .append(" STOT=").append(TOT).append(';')
                        .append(" SMIN=").append(MIN).append(';')
                        .append(" SMAX=").append(MAX).append(';')
                        .append(" TIME=").append(clientSequence).append(';');
                throw null;
            }
        } catch (Exception re) {
            // Failures are rethrown with code 132 and the output stream as context.
            throw new ProtocolException(
                    (short) 132,
                    payload, re, (byte) 3);
        }
    }

    private final int writeReceivedAcks(DataOutput payload) throws IOException {
        try {
            int written = 0;
            // An empty table is still framed with 6 and 7. Only a null table is skipped, whereas
            // delete acks also need at least one entry.
            if (this.receivedAcks != null) {
                Serializer.writeUnsignedByte(6, payload);
                Serializer.writeHashtable(this.receivedAcks, payload);
                Serializer.writeUnsignedByte(7, payload);
                // An estimate of 16 per entry rather than the bytes written: 10 entries give 160.
                written = this.receivedAcks.size() * 16;
            }
            return written;
        } catch (Exception e) {
            throw new ProtocolException(
                    (short) 133,
                    this, e, (byte) 3);
        }
    }

    private final int writeDeleteAcks(DataOutput payload) {
        try {
            int written = 0;
            // Framed by 40 and 41, and only when the vector holds at least one id.
            if ((this.deleteAcks != null) && (this.deleteAcks.size() > 0)) {
                Serializer.writeUnsignedByte(
                        40, payload);
                Serializer.writeVector(this.deleteAcks, payload);
                Serializer.writeUnsignedByte(
                        41, payload);
                written = this.deleteAcks.size() * 16;
            }
            return written;
        } catch (Exception e) {
            throw new ProtocolException(
                    (short) 134,
                    this, e, (byte) 3);
        }
    }

    private final int writeMasterDataList(DataOutput payload) throws IOException {
        try {

            int written = 0;
            if (this.masterDataManager != null) {
                this.pendingEntries = this.masterDataManager
                        .listAcks(!this.isFullSync);
                int size = pendingEntries.length;

                // A full sync always sends the 66/67 frame, with a count of 0 when the list is
                // empty; otherwise an empty list sends nothing.
                if (size > 0 || this.isFullSync) {
                    Serializer.writeUnsignedByte(66, payload);
                    Serializer.writeVarInt(size, payload);
                    for (int i = 0; i < size; i++) {
                        pendingEntries[i].writeTo(payload);
                    }
                    Serializer.writeUnsignedByte(67, payload);
                }

                // 50 is counted per entry: 4 entries give 200.
                written = size * 50;
            }

            return written;
        } catch (Exception e) {
            throw new ProtocolException(
                    (short) 136,
                    this, e, (byte) 3);
        }
    }

    private final int writeDataChunks(DataOutput payload, int maxLength) throws IOException {
        try {
            int written = 0;
            if (this.masterDataManager != null) {
                // The ten latest pools are read, but only when a master-data manager exists.
                MasterdataPool[] chunks = this.dataStore.getIndexes().listLatest(10);

                for (int i = 0; i < chunks.length; i++) {
                    // The check comes before each write, so the chunk that crosses maxLength is
                    // still written and the next one stops the loop.
                    if (isLimitReached(written, maxLength)) {
                        return 524288; // output for oversize elements
                    }
                    MasterdataPool item = chunks[i];
                    Serializer.writeUnsignedByte(84, payload);
                    item.writeTo(payload);
                    Serializer.writeUnsignedByte(85, payload);
                    // Counts the encrypted data length plus 32 for framing and header.
                    written += item.getEncryptedData().length + 32;
                    this.listener.onIoError();
                    sentCount++;
                }
            }
            return written;
        } catch (Exception e) {
            throw new ProtocolException(
                    (short) 136,
                    this, e, (byte) 3);
        }
    }

    @SuppressWarnings("unused")
    private final int writeDataRecords(DataOutput payload, int maxLength) {
        int written = 0;
        ErrorRecord item;
        try {
            // Up to 500 error records are read. Each one is serialized into its own buffer first,
            // so its exact length is added to written.
            ErrorRecord[] records = this.dataStore.getTrees().readRecentErrors(500);

            for (int i = 0, s = records.length; i < s; i++) {
                item = records[i];

                // Records with the same time as the last one sent are still written past the
                // limit. This keeps all records of one time value in the same payload, in line
                // with release's delete by time.
                if (isLimitReached(written, maxLength) && this.lastSentId != item.getTime()) {
                    return 524288; // output for oversize elements
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                DataOutputStream errDos = new DataOutputStream(baos);
                item.writeTo(errDos);

                byte[] errData = baos.toByteArray();
                written += errData.length;
                payload.write(errData);
                this.lastSentId = item.getTime();
                this.listener.onIgnored();
                sentCount++;

                errDos.close();
            }
        } catch (Exception e1) {
            // On failure, a substitute record with code 135 and the next client sequence is
            // written in place of the remaining records, and its size is not counted. A failure
            // while writing that record is dropped, so the builder carries on.
            if (this.debugMode)
                throw null;
            try {
                // send a record describing the failure instead
                ErrorRecord errorRecord = new ErrorRecord();
                errorRecord.setTime(this.clientEnv.nextSequence());
                errorRecord.setClassName(e1.toString());
                errorRecord.setCode((short) 135);
                errorRecord.setMessage(e1.getMessage());
                errorRecord.setSeverity((byte) 3);
                errorRecord.writeTo(payload);
                this.listener.onIgnored();
                sentCount++;
            } catch (Exception x) {
                if (this.debugMode)
                    throw null;
            }
        }

        return written;
    }

    private final int writeDataItems(DataOutput payload, int priority, int maxLength) {
        try {
            StoredMelVariable melVariableEncr;
            int written = 0;
            Object[] entries = this.dataStore.readRecords(priority);

            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    if (isLimitReached(written, maxLength))
                        return 524288; // output for oversize elements

                    // The pair's second string chooses the file store, and its first string names
                    // the entry opened there. Pairs with no store or no entry are skipped.
                    StringPair entry = (StringPair) entries[i];
                    FileStore uploadStore = this.dataStore.getFile(entry.getSecond());

                    if (uploadStore != null) {
                        try {
                            if ((melVariableEncr = uploadStore.open(entry.getFirst())) != null) {
                                Serializer.writeUnsignedByte(46,
                                        payload);
                                Serializer.writeString(entry.getSecond(), payload);
                                // Only the bytes reported by the entry's writeTo are counted, not
                                // the 46/47 frame or the file name.
                                written += melVariableEncr.writeTo(payload);
                                Serializer.writeUnsignedByte(47, payload);
                                this.listener.onCancel();
                                sentCount++;
                            }
                        } finally {
                            // Flushed in finally, whether or not the entry opened or was written.
                            uploadStore.flush(); // safe close
                        }
                    }
                }
            }
            return written;
        } catch (Exception e) {
            throw new ProtocolException(
                    (short) 137,
                    payload, e, (byte) 3);
        }
    }

    private final int writeUploads(DataOutput payload, int priority, int maxLength) throws IOException {
        try {
            int written = 0;
            Object[] store = this.dataStore.readOptions(priority);

            if (store != null) {
                ReplySet replySet;
                DataAccessManager itemToSend;
                for (int i = 0, s = store.length; i < s; i++) {
                    if (isLimitReached(written, maxLength)) {
                        return 524288;
                    }

                    // Each option is resolved to a stored record and wrapped in a
                    // DataAccessManager, which is closed in finally even when writing fails.
                    ConnectionStore indexWorkstack = this.dataStore.findRecord(store[i]);

                    itemToSend = new DataAccessManager(this.appContext, indexWorkstack);

                    replySet = null;
                    try {
                        replySet = itemToSend.getStoredHeader();

                        if (this.debugMode) {
                            (new StringBuffer()).append("cmd=4(SCMD_UPLOAD); MUID=").append(replySet.getMuid())
                                    .append("; MCNT=")
                                    .append(replySet.getMessageCount()).append(";");
                            throw null;
                        }
                        Serializer.writeUnsignedByte(
                                4, payload);
                        // Byte 4 opens the upload, followed by its header. Replies follow in 32/33
                        // frames, and byte 5 closes the upload.
                        written += replySet.writeTo(payload);

                        for (Reply replyNext : itemToSend.orderReplies()) {
                            // Invalid replies are left out, but the upload is still closed with 5
                            // and counted.
                            if (replyNext.isValid()) {
                                Serializer.writeUnsignedByte(32,
                                        payload);
                                written += replyNext.writeTo(payload);
                                Serializer.writeUnsignedByte(33, payload);
                            }
                        }

                        Serializer.writeUnsignedByte(5, payload);
                        this.listener.onSuccess();
                        sentCount++;
                    } catch (Exception e) {
                        // The inner failure is rethrown with code 139 and a description of the
                        // record, manager and reply set. The outer catch wraps it again with the
                        // same code.
                        throw new ProtocolException(
                                (short) 139,
                                (new StringBuffer()).append(indexWorkstack).append('/').append(itemToSend)
                                        .append('/')
                                        .append(replySet).toString(),
                                e, (byte) 3);
                    } finally {
                        itemToSend.close();
                    }
                }
            }
            return written;
        } catch (Exception e) {
            throw new ProtocolException(
                    (short) 139,
                    payload, e, (byte) 3);
        }
    }

    private final int writeKeyedStrings(DataOutput payload, int maxLength) {
        try {
            // Every string under every key is sent as its own 74/75 frame with the key. maxLength
            // is not checked and 0 is returned, so subscriptions never count against the budget.
            Hashtable kvp = this.dataMan.getSubscriptions();
            Long itemKey;
            for (Enumeration e1 = kvp.keys(); e1.hasMoreElements();) {
                itemKey = (Long) e1.nextElement();
                Vector items = (Vector) kvp.get(itemKey);
                String value;
                for (Enumeration e2 = items.elements(); e2.hasMoreElements();) {
                    value = (String) e2.nextElement();
                    Serializer.writeUnsignedByte(74,
                            payload);
                    Serializer.writeVarLong(itemKey.longValue(), payload);
                    Serializer.writeString(value, payload);
                    Serializer.writeUnsignedByte(75,
                            payload);
                    this.listener.onFailure();
                }
            }
            return 0;
        } catch (Exception e) {
            throw new ProtocolException(
                    (short) 141,
                    this.dataMan, e, (byte) 3);
        }
    }

    private final int writeCachedTables(DataOutput payload, int maxLength) {
        try {
            StoredMelVariable item;
            Hashtable ht = this.dataMan.getLocalItems();
            int size = ht.size();
            // The table's values are copied into an array and sorted, so the send order does not
            // depend on the order of the hashtable.
            StoredMelVariable[] items = new StoredMelVariable[size];
            Enumeration elements = ht.elements();
            for (int i = 0; i < size; i++) {
                items[i] = (StoredMelVariable) elements.nextElement();
            }

            // ## Sort ##
            Sorter.sortArray(items);
            for (int i = 0; i < size; i++) {
                item = items[i];
                Serializer.writeUnsignedByte(50,
                        payload);
                item.writeTo(payload);
                Serializer.writeUnsignedByte(51,
                        payload);
                // Tables are framed by 50 and 51. They do not add to sentCount, and the method
                // returns 0 whatever it wrote.
                this.listener.onCancel();
            }

            return 0;
        } catch (Exception e) {
            throw new ProtocolException(
                    (short) 138,
                    this.dataMan, e, (byte) 3);
        }
    }

    private final void writeRequestedIds(DataOutput payload) {
        try {
            int size = 0;
            if (this.requestedIds != null) {
                size = this.requestedIds.length;
                // Framed by 42 and 43. Null or empty arrays write nothing.
                if (size > 0) {
                    Serializer.writeUnsignedByte(42, payload);
                    Serializer.writeIntArray(this.requestedIds, payload);
                    Serializer.writeUnsignedByte(43, payload);
                }
            }
        } catch (Exception e) {
            throw new ProtocolException(
                    (short) 131,
                    payload, e, (byte) 3);
        }
    }

    private final int writeAnnex(DataOutput payload) throws IOException {
        try {
            int written = 0;
            if (this.annex != null) {
                this.annex.writeEntries(payload, this.isFullSync);
                // A flat estimate of 50, however many entries writeEntries actually wrote.
                written = 50;
            }
            return written;
        } catch (Exception e) {
            throw new ProtocolException(
                    (short) 140,
                    this, e, (byte) 3);
        }
    }

    private boolean isLimitReached(int payloadSize, int maxLength) {
        // True once 250 items have been sent across all writers, or once this writer's bytes
        // exceed its share. With maxLength 1000, written 1200 stops the writer.
        return sentCount >= 250 || payloadSize > maxLength;
    }

    /**
     * Writes the device version parameters to the data output stream.
     *
     * @param output the DataOutput argument
     * @throws java.io.IOException
     * @see Serializer
     */
    private void writeDeviceVersion(DataOutput output) throws IOException {
        StringBuffer strBuffer = new StringBuffer();
        String deviceName = this.serviceLocator.getDeviceInfo().getPlatformName();
        String deviceModel = this.serviceLocator.getDeviceInfo().getDeviceModel();
        String deviceVersion = this.serviceLocator.getDeviceInfo().getOsVersion();

        // A blank part becomes "-": name X, blank model and version 4 give "X -/4".
        deviceName = (StringUtil.isBlank(deviceName)) ? "-" : deviceName;
        deviceModel = (StringUtil.isBlank(deviceModel)) ? "-" : deviceModel;
        deviceVersion = (StringUtil.isBlank(deviceVersion)) ? "-"
                : deviceVersion;

        strBuffer.append(deviceName).append(" ").append(deviceModel); // Contains whitespace
        strBuffer.append("/").append(deviceVersion); // Contains slash

        Serializer.writeString(strBuffer.toString(), output);
    }

    /**
     * Writes the device build parameters to the data output stream.
     *
     * @param output the DataOutput argument to which this method writes the device
     *               build parameters.
     * @throws java.io.IOException
     * @see Serializer
     */
    private void writeDeviceBuild(DataOutput output) throws IOException {
        StringBuffer strBuffer = new StringBuffer();
        String locModel = this.serviceLocator.getDeviceInfo().getBuildDisplay();
        String version = this.serviceLocator.getDeviceInfo().getCpuArchitecture();

        // The same blank rule applies here; for example, display D with a blank architecture gives
        // "D/-".
        locModel = (StringUtil.isBlank(locModel)) ? "-" : locModel;
        version = (StringUtil.isBlank(version)) ? "-" : version;

        strBuffer.append(locModel);
        strBuffer.append("/").append(version); // Contains slash

        Serializer.writeString(strBuffer.toString(), output);
    }

    public void release() throws Exception {
        // acknowledge the error records sent up to lastSentId
        if (this.lastSentId > 0)
            this.dataStore.getTrees().deleteErrorsBefore(this.lastSentId);

        if ((this.masterDataManager != null) && (this.pendingEntries != null)) {
            SessionRecord timeStamp = null;
            for (int i = 0, s = pendingEntries.length; i < s; i++) {
                timeStamp = this.pendingEntries[i];
                // An acknowledgement with an end time is rewritten with both times set to that end
                // time and the flag false; end time 500 gives (500, 500, false). An
                // acknowledgement with no end time is deleted.
                if (timeStamp.getEndTime() != MINTIMESTAMP) {
                    timeStamp = new SessionRecord(timeStamp, timeStamp
                            .getEndTime(), timeStamp.getEndTime(), false);
                    masterDataManager.updateAck(timeStamp);
                } else {
                    masterDataManager.deleteAck(timeStamp.getSessionId(), timeStamp.getLabel()); // delete
                }
            }

            // Cleared, so a second release does not process the same acknowledgements again.
            this.pendingEntries = null;
        }

        // One annex entry is evicted on each release.
        if (this.annex != null)
            this.annex.evictOne();

        Integer id;
        // Every id in deleteAcks is treated as an Integer event id and deleted from the record
        // lists.
        for (int i = 0, s = this.deleteAcks.size(); i < s; i++) {
            id = (Integer) this.deleteAcks.get(i);
            this.dataStore.getRecordLists().deleteEvent(id);
        }
    }

    public boolean isComplete() {
        return complete;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        // This text is the context object for several ProtocolExceptions above. It prints complete
        // under the label needsResync.
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        buffer.append("datSPI").append("=").append(this.dataStore).append(",");
        buffer.append("datMan").append("=").append(this.dataMan).append(",");
        buffer.append("syncType").append("=").append(this.syncType).append(",");
        buffer.append("isFullSync").append("=").append(this.isFullSync)
                .append(",");
        buffer.append("req").append("=")
                .append(StringUtil.nullToEmpty(this.requestedIds))
                .append(",");
        buffer.append("delAck").append("=")
                .append(StringUtil.vectorToString(this.deleteAcks)).append(",");
        buffer.append("rcvAck").append("=")
                .append(StringUtil.nullToEmpty(this.receivedAcks)).append(",");
        buffer.append("needsResync").append("=")
                .append(this.complete).append("]");
        return buffer.toString();
    }

}
