package app.selection;

import app.form4.FormViewOptions;
import event.EventInfo;

/**
 * A page of several questions: its question models as leaves, grouped into rows of buckets.
 */
public interface Selection2 extends EventInfo {
    boolean isRoot();

    boolean hasChildren();

    /** True when the page may be submitted (the OK button is enabled). */
    boolean hasErrors();

    FormViewOptions[] getLeaves();

    FormViewOptions[][] getLeafGroups();

    Bucket[] getChildren2();

    Bucket[] getChildAt(int index);

    int getDepth3();

    int[] getIndexes(int width);
}
