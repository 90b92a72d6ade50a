/*
 * Reads byte records by short id, lists ids and writes records with flags;
 * AbstractStore.getAdapter returns this type, not the remote.RecordStore it implements.
 */
package storage;

public interface RecordStore {
    byte[] readRecord(short id) throws Exception;

    short[] listIds() throws Exception;

    void writeRecord(byte[] data, short flags) throws Exception;
}
