package model;

import app.index.Sortable;

/**
 * Immutable pair of offsets stored as given. compareTo treats every span as equal.
 */
public class Span implements Sortable {

    /** Start offset. */
    private final int start;

    /** End offset. */
    private final int end;

    public Span(int startVal, int endVal) {
        this.start = startVal;
        this.end = endVal;
    }

    /** Get end offset. */
    public int getEnd() {
        return this.end;
    }

    /** Get start offset. */
    public int getStart() {
        return this.start;
    }

    /** Spans are not ordered; always returns 0. */
    @Override
    public int compareTo(Object other) {
        return 0;
    }
}
