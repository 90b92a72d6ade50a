package app.record;

import app.model.VariableRecord;

/**
 * Adds nothing to VariableRecord; name and value pass straight through.
 */
public class NamedBlob extends VariableRecord {

    public NamedBlob(final String name, final byte[] value) {
        super(name, value);
    }

}
