package app.model4;

public interface Grouped {
    byte getGroupId(int index);
    int[] getGroupItemIndices(byte code);
    boolean getGroupStyle(byte code);
    byte getParentGroup(byte code);
    boolean isGroupExpanded(byte code);
    boolean isGroupHeader(int index);
    boolean isGroupItem(int index);
    boolean isGrouped(int index);
    boolean isHorizontalGroup(byte code);
    boolean isInHorizontalGroup(int index);
}
