package storage;

import app.model.ExtendedSynevelRecord;

/**
 * Lists ExtendedSynevelRecord folders; any failure is thrown to the caller.
 */
public interface Index {
    ExtendedSynevelRecord[] listFolders() throws Exception;
}
