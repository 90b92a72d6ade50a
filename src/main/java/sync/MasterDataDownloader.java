/*
 * Reads one master-data download block from a DataInput and applies each command to the database
 * until end byte 59 arrives, then records the pool's sync acknowledgement and commits. download
 * reads one command byte at a time and hands it to processCommand. processCommand reads that
 * command's fields, passes its closing byte to checkEnd, and then inserts a record, deletes one
 * key or deletes a whole group. The two methods share the dataMissing flag: processCommand sets it
 * when a record has no cipher, and download then leaves the acknowledgement untouched. With a null
 * masterDataMan the whole block is still read, but nothing is stored or committed.
 */
package sync;

import app.crypto.Cipher;
import app.error.ProtocolException;
import app.logging.Serializer;
import app.synevel.MasterdataCBO;
import app.synevel.SessionRecord;
import app.store4.Database;

import java.io.DataInput;
import java.io.IOException;

public class MasterDataDownloader {
    private final DownloadSession context;
    private boolean dataMissing; // set when a downloaded record has no cipher to decrypt it

    MasterDataDownloader(DownloadSession context) {
        this.context = context;
    }

    public void download(DataInput payload, Database masterDataMan, long timeStamp, String sessionId, long syncTime)
            throws IOException, Exception {
        // Reset on every call, so a record that lacked a cipher in an earlier block does not block
        // this block's acknowledgement.
        this.dataMissing = false;
        if (context.debug) {
            System.out.println(new StringBuilder().append("cmd=58(MASTERDATA_DOWNLOAD); poolId=").append(timeStamp)
                    .append(", poolGroup=").append(sessionId).append(", lastTimestamp=").append(syncTime)
                    .append(";"));
        }
        // The loop ends only on byte 59. Any other unknown byte reaches the default branch in
        // processCommand and ends the download with a ProtocolException.
        while (true) {
            int command = Serializer.readUnsignedByteValue(payload);
            if (command == 59) // end of the download block
                break;
            processCommand(context, payload, masterDataMan, timeStamp, sessionId,
                    command);
        }

        // A missing acknowledgement is created with 0 and syncTime. An existing one keeps its
        // start time and gets syncTime in place of its old value.
        if (masterDataMan != null && !this.dataMissing) {
            SessionRecord syncStatus = masterDataMan.getAck(timeStamp, sessionId);
            if (syncStatus == null) {
                syncStatus = new SessionRecord(timeStamp, sessionId, 0L, syncTime,
                        true);
                masterDataMan.insertAck(syncStatus);
            } else {
                syncStatus = new SessionRecord(syncStatus, syncStatus.getStartTime(),
                        syncTime, true);
                masterDataMan.updateAck(syncStatus);
            }

        }
        if (this.dataMissing) // masterdata could not be decrypted, so a resync is not marked as done
            context.needsResync = Boolean.FALSE;
        // Commit runs even when dataMissing is set, so inserts and deletes already applied from
        // this block are kept.
        if (masterDataMan != null)
            masterDataMan.commit();
    }

    public void processCommand(DownloadSession context, DataInput payload, Database masterDataMan,
            long timeStamp, String sessionId,
            int command) {
        // Every failure, including an unexpected command, is rethrown as a ProtocolException with
        // code 109 that carries the command byte.
        try {
            switch (command) {

                case 60: { // MASTERDATA_DOWNLOAD_UPDATE
                    // The record is tied to timeStamp, which the debug line prints as poolId.
                    MasterdataCBO md = new MasterdataCBO(timeStamp);
                    md.readFrom(payload);
                    // The byte after the record is checked against the command's own code, so the
                    // record must be read completely before the next command byte is taken.
                    context.checkEnd(Serializer.readUnsignedByteValue(payload), 60);
                    if (context.debug) {
                        System.out.println(new StringBuilder().append("cmd=60(MASTERDATA_DOWNLOAD_UPDATE); md=").append(md)
                                .append(";"));
                    }
                    if (masterDataMan != null) {
                        context.notifier.onAttemptError();
                        Cipher md_cph = context.session.cipherFor(md);
                        // Without a cipher the record is reported and not stored. Reading still
                        // goes on with the next command of the block.
                        if (md_cph == null) {
                            context.reportMissingPassword("Masterdata: " + timeStamp + "/" +
                                    md.getPoolGroup());
                            context.notifier.onError(new ProtocolException(
                                    (short) 323, "Masterdata:" + md, null,
                                    (byte) 3, null, new Long(timeStamp), null),
                                    null);
                            this.dataMissing = true;
                        } else {
                            // Fields are decrypted before the insert, so the database receives the
                            // decrypted record.
                            md.decryptFields(md_cph, true);
                            masterDataMan.insertMasterdata(md);
                            context.journal.fireNamedEvent(timeStamp, sessionId, md.getKey(), command);
                        }
                    }
                    break;
                }

                case 62: { // MASTERDATA_DOWNLOAD_DELETE_KEY
                    // A key deletion carries only the key string before its closing byte.
                    String propertyKey = Serializer.readString(payload);
                    context.checkEnd(Serializer.readUnsignedByteValue(payload), 62);
                    if (context.debug) {
                        System.out.println(new StringBuilder().append("cmd=62(MASTERDATA_DOWNLOAD_DELETE_KEY); key=")
                                .append(propertyKey).append(";"));
                    }
                    if (masterDataMan != null) {
                        context.notifier.onAttemptError();
                        masterDataMan.deleteMasterdata(timeStamp, propertyKey);
                        context.journal.fireNamedEvent(timeStamp, sessionId, propertyKey,
                                command);
                    }
                    break;
                }

                case 64: { // deletes the whole pool
                    // A group deletion has no body. It removes everything stored under timeStamp
                    // and sessionId, and its journal event has a null key.
                    context.checkEnd(Serializer.readUnsignedByteValue(payload), 64);
                    if (context.debug)
                        System.out.println("cmd=64(MASTERDATA_DOWNLOAD_DELETE_GROUP);");
                    if (masterDataMan != null) {
                        context.notifier.onAttemptError();
                        masterDataMan.deleteMasterdataGroup(timeStamp, sessionId);
                        context.journal.fireNamedEvent(timeStamp, sessionId, null, command);
                    }
                    break;
                }

                default:
                    // 58 is passed as the enclosing block's command when the error is built.
                    throw context.unexpectedCommand(command, 58);
            }
        } catch (Exception e) {
            throw new ProtocolException(
                    (short) 109, command, e,
                    (byte) 3);
        }
    }

}
