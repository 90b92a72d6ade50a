package app.events3;

/**
 * Wraps any non-event value, including null, so it can travel as a ControllerEvent.
 */
public class ObjectHolder implements ControllerEvent {

    /** The encapsulated value. */
    private final Object value;

    /**
     * Creates a new holder for the specified value. The value must not be another
     * {@link ControllerEvent} instance to prevent accidental nesting.
     *
     * @param value the value to wrap
     * @throws IllegalArgumentException if {@code value} is already a controller event
     */
    public ObjectHolder(Object value) {
        // Rejects nesting, so getValue() never yields another ControllerEvent.
        if (value instanceof ControllerEvent) {
            throw new IllegalArgumentException("Illegal type: " + value);
        }
        this.value = value;
    }

    /**
     * Returns the wrapped value.
     *
     * @return the contained value
     */
    @Override
    public Object getValue() {
        return value;
    }

    /**
     * Returns the string representation of the wrapped value.
     *
     * @return the string form of the value, or {@code "null"} when the value is {@code null}
     */
    @Override
    public String toString() {
        Object inner = value;
        // A null value prints as the text null instead of throwing.
        if (inner == null) {
            return "null";
        } else {
            return inner.toString();
        }
    }
}
