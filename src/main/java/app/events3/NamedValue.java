package app.events3;

/**
 * Pairs a name with a value; ControllerEvent exposes only the value, and neither field is checked
 * for null.
 */
public class NamedValue implements ControllerEvent {

    /** Descriptor naming the wrapped value. */
    private final String name;

    /** Value associated with the descriptor. */
    private final Object value;

    /**
     * Creates a new named value holder.
     *
     * @param name the name identifying the value
     * @param value the contained value (may be {@code null})
     */
    public NamedValue(String name, Object value) {
        this.value = value;
        this.name = name;
    }

    /** @return the contained value (may be {@code null}) */
    @Override
    public Object getValue() {
        return value;
    }

    /** @return the descriptor used to identify the value */
    public String getName() {
        return name;
    }
}
