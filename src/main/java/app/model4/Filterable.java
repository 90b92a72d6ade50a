package app.model4;

public interface Filterable {
    boolean getSearchSettings();
    String getSearchText();
    boolean isInFilteredGroup(int index, int[] indices);
}
