package app.model4;

/**
 * Range minimum and maximum, as numbers and as text, per index; MultiTextCellModel inherits these.
 */
public interface FloatTextSource {
    float getMinValue(int index);

    float getMaxValue(int index);

    String formatMin(int index);

    String formatMax(int index);
}
