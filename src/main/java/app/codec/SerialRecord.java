/*
 * Loads an ErrorRecord's fields from a DataInput via Serializer in a fixed order: time, module
 * uid, code, message, class name, severity, then the info and error traces.
 */
package app.codec;

import app.form.ErrorRecord;
import app.logging.Serializer;

import java.io.DataInput;
import java.io.IOException;

/**
 * Error record whose fields are read from a DataInput.
 */
public final class SerialRecord extends ErrorRecord {
    /**
     * Create a record whose fields are filled by readFields.
     */
    public SerialRecord() {
        super();
    }

    public void readFields(DataInput di) throws IOException {
        time = Serializer.readVarLong(di);
        moduleUid = Serializer.readVarInt(di);
        code = Serializer.readShort(di);
        message = Serializer.readString(di);
        className = Serializer.readString(di);
        this.severity = Serializer.readByte(di);
        // How many trace strings are read comes from each array's current length, not from the
        // stream, so the writer must emit exactly that many.
        final int itraceLength = infoTrace.length;
        for (int i = 0; i < itraceLength; i++) {
            infoTrace[i] = Serializer.readString(di);
        }
        final int etraceLength = errorTrace.length;
        for (int i = 0; i < etraceLength; i++) {
            errorTrace[i] = Serializer.readString(di);
        }
    }

    private final boolean initialized = true;

}
