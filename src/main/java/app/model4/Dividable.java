package app.model4;

public interface Dividable {
    byte getGroupColumns(byte code);
    byte getLabelPosition();
    int[] getNumberOfColumns(int index);
    byte getNumberOfRows(int index);
    byte getPosition(int index);
}
