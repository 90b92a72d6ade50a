/*
 * Holds dispatch settings that are fixed at construction and supplies sequence numbers and dates
 * to its callers. When timed is set, nextSequence, currentSequence and nextDate share one counter
 * starting at 0 instead of reading the system clock, so their values are deterministic; otherwise
 * they return wall-clock milliseconds. The shorter constructor delegates to the full one with
 * fixed values, and accepts checks a byte against the configured allowed list.
 */
package app.events3;

import app.error.Connection;
import java.util.Date;

/**
 * Holds configuration flags that influence how events are dispatched or processed.
 */
public class EventOptions {

    private final byte protocol;

    // Runs the tasks scheduled by the state machine.
    private final ActionCallback callback;

    // When set, a counter replaces the system clock for sequences and dates.
    private final boolean timed;

    private final boolean verbose;

    private final boolean encrypted;

    // Push synchronization mode (0, 1 or 2).
    private final int pushSyncMode;

    private final boolean retry;

    private final boolean exclusive;

    private final boolean async;

    private final boolean shared;

    private final boolean hasCamera;

    private final boolean strict;

    private final boolean spiTestsEnabled;

    // Returned by getClient().
    private Connection client;

    private final byte priority;

    private final boolean batched;

    private final boolean minimizeEnabled;

    // Byte values accepted by accepts(byte).
    private final byte[] allowedTypes;

    // Counter used in place of the clock when timed is set.
    private volatile long sequence;

    /**
     * Stores every argument as given, then rejects a pushSyncMode outside 0 to 2; allowedTypes is
     * kept as the same array that was passed in.
     */
    public EventOptions(
            Connection client,
            byte protocol,
            ActionCallback callback,
            boolean timed,
            boolean verbose,
            boolean encrypted,
            int pushSyncMode,
            boolean retry,
            boolean spiTestsEnabled,
            boolean batched,
            boolean minimizeEnabled,
            boolean exclusive,
            boolean async,
            boolean shared,
            byte priority,
            byte[] allowedTypes,
            boolean hasCamera,
            boolean strict) {

        this.client = client;
        this.protocol = protocol;
        this.callback = callback;
        this.timed = timed;
        this.verbose = verbose;
        this.encrypted = encrypted;
        this.pushSyncMode = pushSyncMode;
        this.retry = retry;
        this.spiTestsEnabled = spiTestsEnabled;
        this.batched = batched;
        this.minimizeEnabled = minimizeEnabled;
        this.exclusive = exclusive;
        this.async = async;
        this.shared = shared;
        this.hasCamera = hasCamera;
        this.strict = strict;
        this.priority = priority;
        this.allowedTypes = allowedTypes;
        // Validation runs after the fields are assigned, so an out-of-range mode such as 3 or -1
        // aborts construction with IllegalArgumentException and no instance is returned.
        if (pushSyncMode > 2 || pushSyncMode < 0) {
            throw new IllegalArgumentException("Illegal includePushSync");
        }
        // Starts the counter at zero, so the first timed call to nextSequence or nextDate yields
        // 0.
        if (timed) {
            sequence = 0L;
        }
    }

    /**
     * Fixes protocol to 1 and passes false for spiTestsEnabled and batched, whatever values are
     * given here.
     */
    public EventOptions(
            Connection client,
            ActionCallback callback,
            boolean timed,
            boolean verbose,
            boolean encrypted,
            int pushSyncMode,
            boolean retry,
            boolean spiTestsEnabled,
            boolean batched,
            boolean minimizeEnabled,
            boolean exclusive,
            boolean async,
            boolean shared,
            byte priority,
            byte[] allowedTypes,
            boolean hasCamera,
            boolean strict) {

        this(
                client,
                (byte) 1,
                callback,
                timed,
                verbose,
                encrypted,
                pushSyncMode,
                retry,
                false,
                false,
                minimizeEnabled,
                exclusive,
                async,
                shared,
                priority,
                allowedTypes,
                hasCamera,
                strict);
    }

    public boolean hasCamera() {
        return this.hasCamera;
    }

    /**
     * In timed mode this post-increments the shared counter, so successive calls return 0, 1, 2;
     * otherwise each call reads the current time in milliseconds.
     */
    public long nextSequence() {
        if (this.timed) {
            return this.sequence++;
        }
        return System.currentTimeMillis();
    }

    /**
     * Reads the counter without advancing it, so after nextSequence has returned 4 this returns 5;
     * when not timed it returns the clock, like nextSequence.
     */
    public long currentSequence() {
        if (this.timed) {
            return this.sequence;
        }
        return System.currentTimeMillis();
    }

    public boolean isVerbose() {
        return verbose;
    }

    public boolean isShared() {
        return shared;
    }

    public boolean isTimed() {
        return this.timed;
    }

    /**
     * The client field is the only one not declared final, but nothing in this class reassigns it
     * after construction.
     */
    public Connection getClient() {
        return this.client;
    }

    public byte getPriority() {
        return this.priority;
    }

    public ActionCallback getCallback() {
        return this.callback;
    }

    public boolean isEncrypted() {
        return this.encrypted;
    }

    public boolean isMinimizeEnabled() {
        return this.minimizeEnabled;
    }

    public boolean isRetry() {
        return this.retry;
    }

    public boolean isAsync() {
        return this.async;
    }

    /**
     * The value is always within 0 to 2, because the constructor rejects anything else.
     */
    public int getPushSyncMode() {
        return this.pushSyncMode;
    }

    public boolean isExclusive() {
        return this.exclusive;
    }

    public boolean isSpiTestsEnabled() {
        return this.spiTestsEnabled;
    }

    /**
     * Scans allowedTypes for an exact byte match; with allowedTypes {2, 5}, accepts(5) is true and
     * accepts(3) is false, and an empty array accepts nothing.
     */
    public boolean accepts(byte quality) {
        int length = this.allowedTypes.length;
        for (int index = 0; index < length; index++) {
            if (this.allowedTypes[index] == quality) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws from the same counter as nextSequence, so in timed mode a nextSequence call returning
     * 0 followed by nextDate gives a Date at epoch millisecond 1.
     */
    public Date nextDate() {
        if (this.timed) {
            return new Date(this.sequence++);
        }
        return new Date();
    }

    public boolean isBatched() {
        return this.batched;
    }

    public boolean isStrict() {
        return this.strict;
    }

    /** Debug output of the client (verbose). */
    public boolean isDebug() {
        return this.verbose;
    }

    /**
     * Returns the shared flag, the same value that isShared reports.
     */
    public boolean isLowLatency() {
        return this.shared;
    }

    /**
     * Called by the users of the options before they read them; the options are fixed when they
     * are built, so there is nothing to prepare.
     */
    public void initialize() {
    }
}
