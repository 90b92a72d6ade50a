package messaging;

/**
 * An external event for the screens of a question page: the key it is addressed to and its data.
 * The first screen that takes it consumes it.
 */
public class EventMessage {
    private final String key;
    private final Object data;
    private boolean consumed;

    public EventMessage(String key, Object data) {
        this.key = key;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public Object getData() {
        return data;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void consume() {
        consumed = true;
    }
}
