package tiles;

import app.util.StringUtil;

/**
 * Formats tile values.
 */
public final class ValueFormatter {

    private ValueFormatter() {
    }

    /**
     * The value with a "+" before positive numbers when showSign is set and the unit after it,
     * separated by a space; a blank unit is left out.
     */
    public static String format(String text, String unit, boolean showSign) {
        String value = text != null ? text : "";
        if (showSign && !value.startsWith("+") && !value.startsWith("-")) {
            try {
                if (Double.parseDouble(value) > 0) {
                    value = "+" + value;
                }
            } catch (NumberFormatException e) {
                // not a number: shown as it is
            }
        }
        return StringUtil.isBlank(unit) ? value : value + " " + unit;
    }
}
