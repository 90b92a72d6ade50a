/*
 * Builds a SynevelRecord either by copying one through the superclass or by setting inherited
 * fields directly, with version in count, text in header, clones in encoded and img in offset.
 */
package app.record;

import app.model.SynevelRecord;

public class IndexedRecord extends SynevelRecord {

    public IndexedRecord(final SynevelRecord rec) {
        super(rec);
    }

    public IndexedRecord(final int moduleId, final int version, final byte[] text, final byte flags, final byte[] clones, final long img) {
        this.moduleId = moduleId;
        this.count = version;
        this.header = text;
        this.flags = flags;
        this.encoded = clones;
        this.offset = img;
    }
}
