package app.store3;

/**
 * getName, getType and getValue take a position; getItem, getLabel and isNull take an id.
 */
public interface FieldTable extends EventSink {
    String getName(int index);

    int indexOf(String name);

    int getType(int index);

    Object getValue(int index);

    int[] getKeys();

    Object getItem(int id);

    String getLabel(int id);

    boolean isNull(int id);
}
