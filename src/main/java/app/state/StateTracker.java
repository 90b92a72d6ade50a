package app.state;

/**
 * Where a question screen is in its life: shown, leaving through a back or OK event while the
 * leave scripts run, or left. The transitions signal 9/10 around the back scripts and 14/30
 * around the OK scripts.
 */
public class StateTracker {
    public static final byte LEAVE_BACK = 9;
    public static final byte LEFT_BACK = 10;
    public static final byte LEAVE_OK = 14;
    public static final byte LEFT_OK = 30;

    private byte last = -1;
    private boolean active = true;

    public void signal(byte code) {
        last = code;
        if (code == LEFT_BACK || code == LEFT_OK) {
            active = false;
        }
    }

    /** Shown again: back to the active state. */
    public void reset() {
        last = -1;
        active = true;
    }

    /** Shown and not left: answer changes are reported to the view. */
    public boolean isActive() {
        return active;
    }

    /** Leave scripts are running. */
    public boolean isLeaving() {
        return last == LEAVE_BACK || last == LEAVE_OK;
    }

    /** The screen was left. */
    public boolean isPostLeave() {
        return last == LEFT_BACK || last == LEFT_OK;
    }

    /** Changes are tracked for the view only while the screen is shown and not leaving. */
    public boolean isTracking() {
        return active && !isLeaving();
    }

    /** While leave scripts run the screen takes no external events. */
    public boolean isSuspended() {
        return isLeaving();
    }

    public boolean isBackEvent() {
        return last == LEAVE_BACK || last == LEFT_BACK;
    }

    public boolean isOkEvent() {
        return last == LEAVE_OK || last == LEFT_OK;
    }
}
