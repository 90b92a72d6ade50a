/*
 * Reads and writes an ErrorRecord's fields through Serializer in one fixed order: time, moduleId,
 * code, message, errorClass, severity, then the two trace arrays.
 */
package app.record;

import app.logging.Serializer;
import app.model.ErrorRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class SerialRecord extends ErrorRecord {

    private final boolean valid;

    public SerialRecord() {
        super();
        valid = true;
    }

    /**
     * Must read fields in the same order writeFields writes them. A change to one method needs the
     * same change to the other.
     */
    public void readFields(final DataInput input) throws IOException {
        time = Serializer.readVarLong(input);
        moduleId = Serializer.readVarInt(input);
        code = Serializer.readShort(input);
        message = Serializer.readString(input);
        errorClass = Serializer.readString(input);
        severity = Serializer.readByte(input);
        // The trace lengths are not read from the input. The existing arrays are filled in place,
        // so they must already have the sizes the writer used.
        int n = innerTrace.length;
        for (int i = 0; i < n; ++i) {
            innerTrace[i] = Serializer.readString(input);
        }
        n = errorTrace.length;
        for (int i = 0; i < n; ++i) {
            errorTrace[i] = Serializer.readString(input);
        }
    }

    public void writeFields(final DataOutput output) throws IOException {
        Serializer.writeVarLong(time, output);
        Serializer.writeVarInt(moduleId, output);
        Serializer.writeShort(code, output);
        Serializer.writeString(message, output);
        Serializer.writeString(errorClass, output);
        Serializer.writeTypeTag(severity, output);
        // Writes only the strings of each trace, with no length, matching how readFields relies on
        // array sizes it already holds.
        int n = innerTrace.length;
        for (int i = 0; i < n; ++i)
            Serializer.writeString(innerTrace[i], output);
        n = errorTrace.length;
        for (int i = 0; i < n; ++i) {
            Serializer.writeString(errorTrace[i], output);
        }
    }

    /**
     * Sets valid before copyFrom, so the flag is already set while the fields are taken from
     * record.
     */
    public SerialRecord(ErrorRecord record) {
        super();
        this.valid = true;
        copyFrom(record);
    }
}
