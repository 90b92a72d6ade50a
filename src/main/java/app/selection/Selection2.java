package app.selection;

import app.form4.FormViewOptions;
import app.form4.ItemPartition;
import app.layout.Slice;
import app.menu.model.ItemKey;
import app.menu.model.PreparedMenuHierarchy;
import app.model2.Color2;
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

    Bucket[] getBuckets();

    Bucket[] getChildAt(int index);

    int getQuestionCount();

    int[] getIndexes(int width);

    /** The page's header (type 1) and footer (type 2) action menus, or null. */
    ItemPartition getPrimaryPartition();

    ItemPartition getSecondaryPartition();

    /** Whether one of the page's questions has this hotkey value. */
    boolean hasValue(String value);

    boolean isEnabled();

    boolean isAvailable();

    boolean isMarked();

    boolean isModified();

    boolean hasEffect();

    boolean getFlag();

    boolean acceptsTextInput();

    boolean isOkTextStyled();

    Slice getStartBorder();

    Slice getBorder();

    Color2 getHeaderTextBrush();

    Color2 getMarkerBrush();

    Color2 getCounterBrush();

    Color2 getSeparatorBrush();

    Color2 getAccentColor();

    Color2 getRootScreen();

    ItemKey[] getChildren();

    PreparedMenuHierarchy getNavigator();
}
