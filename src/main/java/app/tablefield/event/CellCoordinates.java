/*
 * Row and column pair compared by value, so two instances for the same cell are equal and hash
 * alike.
 */
package app.tablefield.event;

public class CellCoordinates {

    private int column;

    private int row;

    /**
     * Takes the row first and then the column, the same order toString prints.
     */
    public CellCoordinates(int row, int column) {
        this.column = column;
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CellCoordinates)) {
            return false;
        }
        final CellCoordinates other = (CellCoordinates) o;
        return other.getRow() == row && other.getColumn() == column;
    }

    @Override
    public int hashCode() {
        // Agrees with equals, but different cells can share a hash: (1, 2) and (0, 33) both give
        // 33.
        return 31 * row + column;
    }

    @Override
    public String toString() {
        return "[" + row + ", " + column + "]";
    }
}
