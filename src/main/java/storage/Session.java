package storage;

import app.model.SynevelRecord;
import app.model.Question;

/**
 * Gives the SynevelRecord header and reads or writes Question entries.
 */
public interface Session {
    SynevelRecord getHeader() throws Exception;

    Question readEntry(short version) throws Exception;

    short[] readIds(int offset) throws Exception;

    void writeEntry(Question question) throws Exception;
}
