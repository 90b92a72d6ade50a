package app.events2;

/**
 * A table screen asks to be sorted by the clicked column.
 */
public class SortRequest extends StateChangeData {
    private final int column;

    public SortRequest(int index, int column) {
        super(index);
        this.column = column;
    }

    public int getColumn() {
        return column;
    }
}
