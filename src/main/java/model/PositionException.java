package model;

/**
 * Checked exception carrying a line and a column. No message is set.
 */
public class PositionException extends Exception {

    /** Column reported by the exception. */
    private final int column;

    /** Line reported by the exception. */
    private final int line;

    public PositionException(int lineValue, int columnValue) {
        this.line = lineValue;
        this.column = columnValue;
    }

    public String describePosition() {
        return line + ":" + column;
    }
}
