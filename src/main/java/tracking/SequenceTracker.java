package tracking;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks the sequence numbers of events from other apps: a source is expected once it has been
 * acknowledged, an event is in progress from record until commit, and a committed (or done) one
 * is a duplicate if it comes again.
 */
public class SequenceTracker {

    private final Set<Long> expected = new HashSet<>();
    private final Set<Long> inProgress = new HashSet<>();
    private final Set<Long> done = new HashSet<>();

    public synchronized void reset() {
        expected.clear();
        inProgress.clear();
        done.clear();
    }

    public synchronized void acknowledge(long sequence) {
        expected.add(sequence);
        done.remove(sequence);
    }

    public synchronized void markDone(long sequence) {
        expected.remove(sequence);
        done.add(sequence);
    }

    public synchronized boolean isExpected(long sequence) {
        return expected.contains(sequence);
    }

    public synchronized boolean isDuplicate(long sequence) {
        return inProgress.contains(sequence) || done.contains(sequence);
    }

    public synchronized void record(long sequence) {
        inProgress.add(sequence);
    }

    public synchronized void commit(long sequence) {
        inProgress.remove(sequence);
        done.add(sequence);
    }
}
