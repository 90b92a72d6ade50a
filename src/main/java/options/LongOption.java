package options;

/**
 * A number option, with optional bounds.
 */
public class LongOption extends Option {

    private final long value;
    private final long min;
    private final long max;

    public LongOption(int id, String name, long value) {
        this(id, name, value, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public LongOption(int id, String name, long value, long min, long max) {
        super(id, name);
        this.value = value;
        this.min = min;
        this.max = max;
    }

    public long getValue() {
        return value;
    }

    public boolean accepts(long candidate) {
        return candidate >= min && candidate <= max;
    }

    @Override
    public String label() {
        return Long.toString(value);
    }
}
