package app.model4;

/**
 * Two float and two text values per index; MultiTextCellModel inherits these.
 */
public interface FloatTextSource {
    float getScale(int index);

    float getRatio(int index);

    String getHint(int index);

    String getDescription(int index);
}
