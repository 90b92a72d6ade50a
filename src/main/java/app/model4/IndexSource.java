package app.model4;

/**
 * Row-keyed accessors that ValueCellModel and MultiTextCellModel inherit through extension.
 */
public interface IndexSource {
    int getCount(int row);
    int getIndex(int row);
    byte getKind(int row);
}
