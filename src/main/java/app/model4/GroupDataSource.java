package app.model4;

import app.model2.Border;

public interface GroupDataSource {
    byte getGroupId(int index);
    Border getMargins(int index);
    /** Spacing codes as {top, right, bottom, left}. */
    byte[] getPadding(int index);
    boolean isGroupHeader(int index);
    boolean isGroupMember(int index);
}
