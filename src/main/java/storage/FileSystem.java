/*
 * Opens, lists by filter and closes Variable files; returned by AbstractStore.openRecord and
 * openNamedRecord.
 */
package storage;

import app.model.Variable;

public interface FileSystem {
    Variable openFile(String name) throws Exception;

    String[] listFiles(String filter) throws Exception;

    void closeFile(Variable file) throws Exception;
}
