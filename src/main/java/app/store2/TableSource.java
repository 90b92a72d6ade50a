package app.store2;

import java.util.Hashtable;

/**
 * Supplies two Hashtables and a test of a (start, type, end) triple.
 */
public interface TableSource {
    Hashtable getPrimaryTable();

    boolean matches(long start, int type, long end);

    Hashtable getSecondaryTable();
}
