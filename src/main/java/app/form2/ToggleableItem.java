/*
 * Answers the FormView interface with fixed values on top of ButtonScreen: one column, both
 * partitions null, hasEffect and hasErrors true, getFlag false.
 */
package app.form2;

import app.form4.FormView;
import app.form4.ItemPartition;

public class ToggleableItem extends ButtonScreen implements FormView {

    public int getColumnCount()
    {
        return 1;
    }

    public boolean hasEffect()
    {
        return true;
    }

    public ItemPartition getSecondaryPartition()
    {
        return null;
    }

    public boolean hasErrors()
    {
        return true;
    }

    public boolean getFlag()
    {
        return false;
    }

    public ItemPartition getPrimaryPartition()
    {
        return null;
    }
}
