/*
 * Pairs a timestamp, label, sequence number and byte payload, and sorts records by sequence number
 * through Sortable. Only the payload is mutable state; the other three are final.
 */
package app.model;

import app.index.Sortable;

public class SequencedRecord implements Sortable {

    protected boolean flag = false;
    private final long timestamp;
    private final String label;
    private final long sequence;
    private byte[] data;

    public SequencedRecord(
            final long timestamp,
            final String label,
            final long sequence,
            final byte[] data
    ) {
        this.timestamp = timestamp;
        this.label = label;
        this.sequence = sequence;
        // Stores the caller's array itself, so later writes to it show through getData.
        this.data = data;
    }

    public long getSequence() {
        return sequence;
    }

    public byte[] getData() {
        return data;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Orders by sequence, ascending, and ignores the timestamp: sequence 3 against 7 gives -1, and
     * equal sequences give 0. Null or any non-SequencedRecord also gives 0.
     */
    @Override
    public int compareTo(Object o) {
        if ((o == null) || !(o instanceof SequencedRecord)) {
            return 0;
        } else {
            long s = ((SequencedRecord) o).sequence;
            if (sequence > s) {

                return 1;
            } else if (sequence < s) {

                return -1;
            } else {
                return 0;
            }
        }
    }

    public long getTimestamp() {
        return timestamp;
    }
}
