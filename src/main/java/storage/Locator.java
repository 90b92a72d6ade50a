/*
 * Looks up a SequencedRecord by id, version and timestamp, and lists ItemRecord codes; returned by
 * AbstractStore.getContext.
 */
package storage;

import app.model.SequencedRecord;
import app.model3.ItemRecord;

public interface Locator {
    SequencedRecord openVersioned(long id, String version, long timestamp) throws Exception;

    ItemRecord[] listCodes() throws Exception;
}
