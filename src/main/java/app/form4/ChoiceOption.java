/*
 * A choice option holds a value, a label, an order number and display flags. compareTo orders
 * options by value or by label, depending on this option's sortByValue flag. getDisplayText picks
 * either the label or the alternate label. longestLabel scans an array for the longest label,
 * which HorizontalGroupItem measures as a value width.
 */
package app.form4;

import app.index.Sortable;
import app.util.StringUtil;

public class ChoiceOption implements Sortable {

    private final String value;

    private final String label;

    private boolean sortByValue;

    private final int order;

    private final String altLabel;

    private boolean primary;

    private final boolean useLabel;

    /**
     * Arguments map by position: label becomes value, epsilon becomes label, pCount the order,
     * last the primary flag, skip sortByValue, layout the alternate label and popup useLabel.
     */
    public ChoiceOption(String label, String epsilon, int pCount, boolean last, boolean skip, String layout, boolean popup) {

        this.value = label;

        this.label = epsilon;

        this.order = pCount;

        this.primary = last;

        this.sortByValue = skip;

        this.altLabel = layout;

        this.useLabel = popup;
    }

    public int getOrder() {

        return this.order;
    }

    public String getValue() {

        return this.value;
    }

    @Override
    public int compareTo(Object o) {

        ChoiceOption other;

        // Only this option's sortByValue is consulted, so two options with different flags may
        // order inconsistently; null or foreign objects compare as 0.
        if (o != null && (o instanceof ChoiceOption)) {

            other = (ChoiceOption) o;

            if (this.sortByValue) {

                return StringUtil.compareStrings(this.value, other.value);
            }
            else {

                return StringUtil.compareStrings(this.label, other.label);
            }

        }
        return 0;
    }

    public String getLabel() {

        return this.label;
    }

    public String getDisplayText() {

        // With useLabel false the alternate label is returned, which both shorter constructors
        // leave null.
        return this.useLabel ? this.label : this.altLabel;
    }

    public boolean isPrimary() {

        return this.primary;
    }

    public boolean isUseLabel() {

        return this.useLabel;
    }

    /**
     * Null or empty input gives "", null labels are skipped and ties keep the earlier one, e.g.
     * "ab", "cd" gives "ab"; array elements must be non-null.
     */
    public static String longestLabel(ChoiceOption[] text) {

        String step;

        step = "";

        if (text == null || text.length <= 0) {

            return step;
        }

        for (int i = 0; i < text.length; i++) {

            String candidate = text[i].getLabel();

            if (candidate != null && candidate.length() > step.length()) {

                step = candidate;
            }
        }

        return step;
    }

    public ChoiceOption(String label, String epsilon, int pCount) {
        this(label, epsilon, pCount, false, false, null, false);
    }

    public ChoiceOption(String label, String epsilon, int pCount, boolean last) {
        this(label, epsilon, pCount, last, false, null, false);
    }

}
