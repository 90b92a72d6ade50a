/*
 * A single form item holding an index, group position, text, label, sort key, icon, colour and
 * flags. As a Sortable it orders items by sort key, then text and label. As a CellSource it
 * describes one cell whose colour, text, icon, alignment and width come from the item for any
 * column asked. As a ProgressDataSource it supplies title, icon, colour and alignment the same
 * way. The second constructor yields a selected item with explicit alignment and width, which
 * ItemPartition keeps out of its visible list.
 */
package app.form4;

import app.model2.Border;
import app.model2.Color2;
import app.index.Sortable;
import app.model4.CellSource;
import app.model4.ProgressDataSource;
import app.util.StringUtil;

import java.util.Vector;

public class FormItem implements Sortable, CellSource, ProgressDataSource {

    /**
     * Constant 0, reported both as cell mode and as marker type.
     */
    private final byte mode = 0;

    /**
     * Every column reports a span of 3.
     */
    private final byte spanCount = 3;

    private final Border startAlign = Border.NONE;

    private final Border endAlign = Border.MEDIUM;

    private boolean selected = false;

    /**
     * Stays -1 for items made by the first constructor; only the second one sets it.
     */
    private byte align = -1;

    /**
     * Cell width; -1 unless the second constructor supplies paddingVal.
     */
    private int layoutWidth = -1;

    private final int index;

    private final short groupPos;

    private final String text;

    private final boolean textFirst;

    private final short sortGroup;

    private final int height;

    private final byte style;

    private Object icon;

    private final String label;

    private final Color2 source;

    private final String hint;

    private final boolean hidden;

    /**
     * Arguments map by position: columnCount is stored as height, rowCount as style,
     * backgroundColor as the colour source and eventTypeInfo as the hint; these items start
     * unselected.
     */
    public FormItem(int index, short groupIndex, String text, boolean textFirst, short sortKey, int columnCount, byte rowCount, Object icon, String label, Color2 backgroundColor, String eventTypeInfo, boolean hidden) {

        this.index = index;

        this.groupPos = groupIndex;

        this.text = text;

        this.textFirst = textFirst;

        this.sortGroup = sortKey;

        this.height = columnCount;

        this.style = rowCount;

        this.icon = icon;

        this.label = label;

        this.source = backgroundColor;

        this.hint = eventTypeInfo;

        this.hidden = hidden;
    }

    private short getSortGroup() {

        return this.sortGroup;
    }

    /**
     * The Vector must hold only FormItem instances, or the cast throws ClassCastException; null or
     * empty input yields a zero-length array, never null.
     */
    public static FormItem[] toItemArray(Vector vector) {

        if (vector != null && vector.size() != 0) {

            FormItem[] AnswerItems;

            int i = 0;

            AnswerItems = new FormItem[vector.size()];

            for (i = 0; i < AnswerItems.length; i++) {

                AnswerItems[i] = (FormItem) vector.get(i);

            }

            return AnswerItems;
        }
        return new FormItem[0];
    }

    /**
     * All cell getters ignore columnIndex, so one item looks the same in every column.
     */
    @Override
    public Color2 getCellColor(int columnIndex) {

        return this.source;
    }

    @Override
    public byte getCellSpan(int columnIndex) {

        return this.spanCount;
    }

    @Override
    public byte getCellMode(int columnIndex) {

        return this.mode;
    }

    @Override
    public byte getCellAlignment(int columnIndex) {

        return this.align;
    }

    @Override
    public int getCellOffset(int columnIndex) {

        return 0;
    }

    @Override
    public String getCellText(int columnIndex) {

        return this.label;
    }

    @Override
    public int getCellWidth(int columnIndex) {

        return this.layoutWidth;
    }

    /* As a ButtonView row of a button dialog: the label with icon and colour, aligned as the item. */

    @Override
    public byte getMarkerType(int index) {
        return this.mode;
    }

    @Override
    public byte getIconAlign(int index) {
        return this.align;
    }

    @Override
    public byte getItemAlign(int index) {
        return this.align;
    }

    /**
     * A missing colour reports 0 instead of dereferencing null.
     */
    @Override
    public int getBackgroundColor(int index) {
        return this.source != null ? this.source.getColor() : 0;
    }

    @Override
    public String getTitle(int index) {
        return this.label;
    }

    @Override
    public Object getIcon(int index) {
        return this.icon;
    }

    @Override
    public Color2 getTitleColor(int index) {
        return this.source;
    }

    public short getGroupPos() {

        return this.groupPos;
    }

    public String getText() {

        return this.text;
    }

    @Override
    public int compareTo(Object object) {

        FormItem item;

        byte i;

        if (object != null && (object instanceof FormItem)) {

            item = (FormItem) object;

            // Sort key decides first, e.g. keys 2 and 5 give 2 - 5 = -3, so this item sorts
            // earlier; short differences cannot overflow int.
            if (item.getSortGroup() != this.getSortGroup()) {

                return this.getSortGroup() - item.getSortGroup();
            }

            // Two passes: with textFirst true, pass 0 compares text and pass 1 label; with it
            // false the order flips. The first non-zero result is returned, and only this item's
            // textFirst is used.
            for (i = 0; i < 2; i++) {

                String otherText;
                String ownText;

                if (this.textFirst == (i == 0)) {

                    otherText = item.getText();

                    ownText = this.getText();
                }
                else {

                    otherText = item.getLabel();

                    ownText = this.getLabel();
                }

                int j = StringUtil.compareStrings(ownText, otherText);

                if (j != 0) {

                    return j;
                }
            }
        }
        // Null or non-FormItem arguments, and items equal on all keys, give 0.
        return 0;
    }

    public int getIndex() {

        return this.index;
    }

    public int getHeight() {

        return this.height;
    }

    public Color2 getSource() {

        return this.source;
    }

    public Object getIcon() {

        return this.icon;
    }

    public byte getStyle() {

        return this.style;
    }

    public String getLabel() {

        return this.label;
    }

    public String getHint() {

        return this.hint;
    }

    public boolean isSelected() {

        return this.selected;
    }

    public void setIcon(Object icon) {

        this.icon = icon;
    }

    public boolean isHidden() {

        return this.hidden;
    }

    /**
     * Sets alignment and width, marks the item selected, and forces hint null and hidden false;
     * ItemPartition drops such an item when it has an icon and a free visible slot.
     */
    public FormItem(int index, short groupIndex, String text, boolean textFirst, short sortKey, int columnCount, byte rowCount, Object icon, String label, Color2 backgroundColor, byte alignIndex, int paddingVal) {

        this.index = index;

        this.groupPos = groupIndex;

        this.text = text;

        this.textFirst = textFirst;

        this.sortGroup = sortKey;

        this.height = columnCount;

        this.style = rowCount;

        this.icon = icon;

        this.label = label;

        this.source = backgroundColor;

        this.align = alignIndex;

        this.layoutWidth = paddingVal;

        this.selected = true;

        this.hint = null;

        this.hidden = false;
    }

    /**
     * Start and end borders are fixed at NONE and MEDIUM for every column.
     */
    @Override
    public Border getCellStartBorder(int columnIndex) {
        return startAlign;
    }

    @Override
    public Border getCellEndBorder(int columnIndex) {
        return endAlign;
    }

    @Override
    public Object getCellIcon(int columnIndex) {
        return icon;
    }
}
