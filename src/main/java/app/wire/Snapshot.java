package app.wire;

import app.logging.Serializer;
import app.synevel.ErrorRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An error record in the form stored in table Error (column errData): every field, counts and
 * both traces included.
 */
public class Snapshot extends ErrorRecord {
    public Snapshot() {
        super();
    }

    public Snapshot(ErrorRecord record) {
        copyFrom(record);
    }

    public void readFrom(DataInput in) throws IOException {
        time = Serializer.readVarLong(in);
        code = Serializer.readShort(in);
        message = Serializer.readString(in);
        className = Serializer.readString(in);
        severity = Serializer.readByte(in);
        moduleId = Serializer.readVarInt(in);
        moduleDataId = Serializer.readVarLong(in);
        documentId = Serializer.readVarLong(in);
        infoCount = Serializer.readVarInt(in);
        eventCount = Serializer.readVarInt(in);
        for (int i = 0; i < 16; i++) informationTrace[i] = Serializer.readString(in);
        for (int i = 0; i < 16; i++) eventTrace[i] = Serializer.readString(in);
    }

    public void writeStoredTo(DataOutput out) throws IOException {
        Serializer.writeVarLong(time, out);
        Serializer.writeShort(code, out);
        Serializer.writeString(message, out);
        Serializer.writeString(className, out);
        Serializer.writeTypeTag(severity, out);
        Serializer.writeVarInt(moduleId, out);
        Serializer.writeVarLong(moduleDataId, out);
        Serializer.writeVarLong(documentId, out);
        Serializer.writeVarInt(infoCount, out);
        Serializer.writeVarInt(eventCount, out);
        for (int i = 0; i < 16; i++) Serializer.writeString(informationTrace[i], out);
        for (int i = 0; i < 16; i++) Serializer.writeString(eventTrace[i], out);
    }
}
