package app.store3;

/**
 * getName, getType and getValue take a position; getArgs, getLabel and isNull take an id.
 */
public interface FieldTable extends EventSink {
    String getName(int index);

    int indexOf(String name);

    int getType(int index);

    Object getValue(int index);

    int[] getKeys();

    Object getArgs(int id);

    String getLabel(int id);

    boolean isNull(int id);
}
