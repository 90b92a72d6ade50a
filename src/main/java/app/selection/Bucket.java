package app.selection;

import java.util.Vector;

import app.form4.FormViewOptions;

/**
 * One group of questions of a multi-question page row: the items shown side by side in one
 * wrapping layout. Its total is the sum of the item sizes and weights the group in the row.
 */
public class Bucket {
    private final int index;
    private final boolean last;
    private final Vector<FormViewOptions> items = new Vector<FormViewOptions>();
    private int total;
    private boolean numericOnly = true;

    /**
     * @param index the group's serial number in the page
     * @param last  true when the group was started by a ready item; no further item joins it
     */
    public Bucket(int index, boolean last) {
        this.index = index;
        this.last = last;
    }

    public void add(FormViewOptions item, byte size, boolean numeric) {
        items.addElement(item);
        total += size;
        numericOnly &= numeric;
    }

    public int getIndex() {
        return index;
    }

    public FormViewOptions[] getItems() {
        FormViewOptions[] result = new FormViewOptions[items.size()];
        items.copyInto(result);
        return result;
    }

    public int getTotal() {
        return total;
    }

    public boolean isLast() {
        return last;
    }

    public boolean isExpandable() {
        return !last;
    }

    /**
     * True when every item of the group shows only a number, so the group takes the width it
     * needs instead of sharing the row by weight.
     */
    public boolean isSingleMarker() {
        return items.size() > 0 && numericOnly;
    }
}
