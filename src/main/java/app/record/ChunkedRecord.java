package app.record;

import app.logging.Serializer;
import app.model.Reply;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChunkedRecord extends Reply {

    public ChunkedRecord(final Reply reply) {
        super(reply);
    }

    @Override
    public Long getTag() {
        return tag;
    }

    @Override
    public int getCount() {
        return count;
    }

    /**
     * Rows are written back to back with no count; the count is held separately in count.
     */
    public byte[] serializeRows() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < rows.length; ++i) {
            Serializer.writeByteArray(rows[i], out);
        }
        return bytes.toByteArray();
    }

    /**
     * status sets count, which decides how many rows are read from key. key must use the same
     * format serializeRows writes.
     */
    public ChunkedRecord(final short id, final short version, final int status, final byte[][] items, final byte[] key, final Long timestamp, final byte[] result) throws IOException {
        this.id = id;
        this.version = version;
        this.count = status;
        // This.items must already exist and be at least items.length long. The copy is shallow, so
        // the inner arrays stay shared with the caller.
        System.arraycopy(items, 0, this.items, 0, items.length);
        rows = new byte[count][];
        ByteArrayInputStream bytes = new ByteArrayInputStream(key);
        DataInputStream in = new DataInputStream(bytes);
        for (int i = 0; i < count; ++i) {
            rows[i] = Serializer.readByteArray(in);
        }
        tag = timestamp;
        this.result = result;
    }
}
