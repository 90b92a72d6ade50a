package app.wire;

import app.synevel.CodeLabel;

/**
 * A code label read from the master-data store (row of MasterdataInfo).
 */
public class Segment extends CodeLabel {
    public Segment(int code, String label) {
        super(code, label);
    }
}
