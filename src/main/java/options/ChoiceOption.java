package options;

/**
 * An option with a list of possible values, picked in a selection dialog. Without labels the
 * values themselves are shown, followed by the unit when there is one.
 */
public class ChoiceOption extends Option {

    private final Object[] values;
    private final String[] labels;
    private final Object value;
    private final String unit;

    public ChoiceOption(int id, String name, Object[] values, String[] labels, Object value, String unit) {
        super(id, name);
        this.values = values != null ? values : new Object[0];
        this.labels = labels;
        this.value = value;
        this.unit = unit;
    }

    public String[] getDisplayValues() {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = displayValue(i);
        }
        return result;
    }

    private String displayValue(int index) {
        if (labels != null && index < labels.length) {
            return labels[index];
        }
        String text = String.valueOf(values[index]);
        return unit != null ? text + " " + unit : text;
    }

    public boolean isSelected(int index) {
        return value != null && value.equals(values[index]);
    }

    public Object getPossibleValue(int index) {
        return values[index];
    }

    @Override
    public String label() {
        for (int i = 0; i < values.length; i++) {
            if (isSelected(i)) {
                return displayValue(i);
            }
        }
        return value != null ? String.valueOf(value) : "";
    }
}
