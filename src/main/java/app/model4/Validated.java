package app.model4;

public interface Validated {
    byte getConstraint(int index);
}
