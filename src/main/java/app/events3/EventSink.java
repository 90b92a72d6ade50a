/*
 * Callback surface through which tasks and callers hand events, acknowledgements and delayed
 * actions to a coordinator identified by a numeric state id.
 */
package app.events3;

public interface EventSink {

    void acknowledge(long sequence);

    void enqueue(int eventId, int actionCode, ControllerEvent payload, int delayMs);

    void markDone(long sequence);

    boolean isWaiting();

    void deliverNext(int eventId, int actionCode);

    int handleEvent(int eventId, int actionCode, ControllerEvent payload);

    void deliver(int eventId, int actionCode, ControllerEvent payload);

    int getStateId();
}
