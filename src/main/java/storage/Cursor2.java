/*
 * Cursor over Reply items, as returned by AbstractStore.openHandle and listHandles.
 */
package storage;

import app.model.Reply;
import app.model.ReplySet;

public interface Cursor2 {
    Reply[] listItems() throws Exception;

    ReplySet getCurrent() throws Exception;

    Reply replaceItem(Reply replacement) throws Exception;
}
