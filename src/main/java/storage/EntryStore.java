/*
 * Lists and writes ErrorRecord entries; AbstractStore.getRoot returns one.
 */
package storage;

import app.model.ErrorRecord;

public interface EntryStore {
    ErrorRecord[] listEntries() throws Exception;

    void writeEntry(ErrorRecord entry) throws Exception;
}
