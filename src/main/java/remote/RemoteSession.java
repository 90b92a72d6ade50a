/*
 * Declares the operations a remote session offers: status and server URL reads, value reads,
 * writes and renames keyed by question id and key, record creation, saving, deletion and upload,
 * attachment fetches as name and timestamp pairs, and release. Every method except the two getters
 * may throw any Exception.
 */
package remote;

import app.model3.NameTimestamp;
import app.store.EntryTable;

public interface RemoteSession {

    int getStatus();

    long findId(long questionId, String key) throws Exception;

    void saveRecord(EntryTable entry) throws Exception;

    void disconnect() throws Exception;

    String readValue(long questionId, String key) throws Exception;

    String getServerUrl();

    EntryTable currentRecord() throws Exception;

    Object createRecord(long questionId, String key, String value, boolean includePoint, Long dateTime) throws Exception;

    void writeValue(long questionId, String key) throws Exception;

    boolean renameEntry(long questionId, String oldKey, String newKey) throws Exception;

    void deleteRecord(long questionId) throws Exception;

    void upload(Object record, long questionId, byte[] recordStore) throws Exception;

    NameTimestamp[] fetchAttachments(long questionId) throws Exception;

    void release(Object value) throws Exception;
}
