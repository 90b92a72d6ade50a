/*
 * Declares per-index value formatting with a fallback string and a ChoiceOption array lookup.
 */
package app.model4;

import app.form4.ChoiceOption;

public interface OptionSource {
    String formatValue(int index, String fallback);
    ChoiceOption[] getOptions(int index);
}
