package app.model4;

public interface GroupDataSource {
    byte getGroupId(int index);
    Object getMargins(int index);
    Object getPadding(int index);
    boolean isGroupHeader(int index);
    boolean isGroupMember(int index);
}
