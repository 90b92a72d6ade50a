package model;

import app.index.Sortable;
import app.reply.PreparedReply;

/**
 * Entry with a title, a description, position values and an optional label key. compareTo treats
 * all entries as equal.
 */
public class Entry2 implements Sortable {

    /** Title text. */
    private String title;

    /** Index value. */
    private int index;

    /** Count value, -1 when unset. */
    private int count;

    /** Offset value. */
    private int offset;

    /** Type part of the label key, -1 when there is no label. */
    private short labelType;

    /** Description */
    private String description;

    /** Argument part of the label key. */
    private String labelArg;

    /** Creates an unset entry. */
    public Entry2() {
        // A labelType of -1 means no label, and a count of -1 means unset. Both stay so until
        // setAll stores other values.
        this.labelType = -1;
        this.labelArg = null;
        this.count = -1;
    }

    /** Gets count. */
    public int getCount() {
        return count;
    }

    /** Gets offset. */
    public int getOffset() {
        return offset;
    }

    /** Gets label, or null when no label type is set. */
    public String getLabel() {
        // The key is built only when a type is set. labelArg may still be null at this point.
        if (this.labelType == -1) {
            return null;
        }
        return PreparedReply.makeKey(this.labelType, this.labelArg);
    }

    /** Gets index. */
    public int getIndex() {
        return index;
    }

    /** Gets title. */
    public String getTitle() {
        return this.title;
    }

    /** Gets description. */
    public String getDescription() {
        return this.description;
    }

    /** Updates all fields. */
    public void setAll(int countVal, int offVal, int strlenVal, short contextVal, String detailVal,
            String titleVal, String descVal) {
        // Parameters map by position, not by name: countVal goes to index and strlenVal to count.
        // contextVal and detailVal together form the label key.
        this.index = countVal;
        this.offset = offVal;
        this.labelType = contextVal;
        this.labelArg = detailVal;
        this.count = strlenVal;
        this.title = titleVal;
        this.description = descVal;
    }

    /** True if the count is -1. */
    public boolean isUnset() {
        // Passing -1 as strlenVal to setAll keeps the entry unset.
        return count == -1;
    }

    /** Set title property. */
    public void setTitle(String titleVal) {
        this.title = titleVal;
    }

    /** Set description property. */
    public void setDescription(String descriptionVal) {
        this.description = descriptionVal;
    }

    /** Entries are not ordered; always returns 0. */
    @Override
    public int compareTo(Object rtree) {
        return 0;
    }

}
