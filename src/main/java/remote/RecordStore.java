/*
 * Declares reading a record by id and closing; EMPTY_BYTES is a shared constant empty array.
 */
package remote;

public interface RecordStore {

    byte[] EMPTY_BYTES = new byte[0];

    Object readRecord(String id) throws Exception;

    void close() throws Exception;
}
