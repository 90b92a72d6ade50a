package app.model4;

public interface Ordered {
    int getFieldCount(int index);
    String getFieldName(int index);
    byte getFieldType(int index);
}
