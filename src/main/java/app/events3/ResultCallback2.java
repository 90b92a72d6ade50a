package app.events3;

/**
 * Told by a screen when it has handled a request that the controller dispatched to it.
 */
public interface ResultCallback2 {

    void clearBusy();
}
