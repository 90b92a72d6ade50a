package app.events2;

/**
 * The new value of the option with the given id on the options screen.
 */
public class IndexedValue {
    private final int index;
    private final Object value;

    public IndexedValue(int index, Object value) {
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public Object getValue() {
        return value;
    }
}
