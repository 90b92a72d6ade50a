package app.store2;

import java.util.Hashtable;

/**
 * The GPS tracking buffer as scripts use it: start recording, read the recorded fixes, or stop
 * and read them.
 */
public interface TableSource {
    Hashtable stopAndCollect();

    boolean start(long minTimeMs, int minDistanceM, long maxAgeMs);

    Hashtable collect();
}
