/*
 * Fills an ExtendedSynevelRecord from constructor arguments, each stored as is in an inherited
 * field; version goes to extraMode, tagged to done and compile to compact.
 */
package app.record;

import app.model.ExtendedSynevelRecord;

public class FlaggedRecord extends ExtendedSynevelRecord {

    public FlaggedRecord(int id, byte version, boolean initialized, boolean active, boolean tagged, boolean compile, byte[] encoded) {
        this.moduleId = id;
        this.extraMode = version;
        this.ready = initialized;
        this.active = active;
        this.done = tagged;
        this.compact = compile;
        this.encoded = encoded;
    }
}
