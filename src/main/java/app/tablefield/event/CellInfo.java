package app.tablefield.event;

/**
 * Holds the row, the column and the label of a table cell.
 */
public class CellInfo {

    private final int column;

    private final int row;

    private final String label;

    /**
     * Arguments come row first, then column, unlike the field order.
     */
    public CellInfo(final int row, final int column, final String label) {
        this.row = row;
        this.column = column;
        this.label = label;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public String getLabel() {
        return label;
    }
}
