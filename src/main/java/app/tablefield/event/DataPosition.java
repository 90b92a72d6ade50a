package app.tablefield.event;

/**
 * A data index together with a position.
 */
public class DataPosition {

    private final int dataIndex;

    private final int position;

    /**
     * rowIndex is stored as position.
     */
    public DataPosition(int dataIndex, int rowIndex) {
        this.dataIndex = dataIndex;
        this.position = rowIndex;
    }

    /**
     * @return the data index
     */
    public int getDataIndex() {
        return dataIndex;
    }

    public int getRowIndex() {
        return position;
    }

    @Override
    public String toString() {
        // For example, "DataIdx:3 Position:1".
        return "DataIdx:" + dataIndex + " Position:" + position;
    }
}
