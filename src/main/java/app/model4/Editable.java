package app.model4;

public interface Editable {
    boolean isEditable(int index);
    boolean isReadOnly(int index);
}
