/*
 * Declares event delivery by id and payload; only dispatch declares exceptions.
 */
package app.store3;

public interface EventSink {
    void dispatch(int eventId, Object data) throws Exception;

    void onEvent(int eventId, Object data);
}
