package app.events2;

/**
 * A row of a table screen was selected.
 */
public class RowSelectedData extends StateChangeData {
    private final int row;

    public RowSelectedData(int index, int row) {
        super(index);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
