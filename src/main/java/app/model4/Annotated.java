package app.model4;

public interface Annotated {
    byte getSuggestMode(int index);
    byte getUnitType(int index);
    boolean isSuggestEnabled(int index);
}
