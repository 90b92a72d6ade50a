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

    public Long getTag() {
        return invalid;
    }

    public int getCount() {
        return itemCount;
    }

    /**
     * Rows are written back to back with no count; the count is held separately in itemCount.
     */
    public byte[] serializeRows() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < signatures.length; ++i) {
            Serializer.writeByteArray(signatures[i], out);
        }
        return bytes.toByteArray();
    }

    /**
     * status sets itemCount, which decides how many rows are read from key. key must use the same
     * format serializeRows writes.
     */
    public ChunkedRecord(final short id, final short version, final int status, final byte[][] items, final byte[] key, final Long timestamp, final byte[] result) throws IOException {
        this.questionNumber = id;
        this.questionCount = version;
        this.itemCount = status;
        // This.pageIds must already exist and be at least items.length long. The copy is shallow, so
        // the inner arrays stay shared with the caller.
        System.arraycopy(items, 0, this.pageIds, 0, items.length);
        signatures = new byte[itemCount][];
        ByteArrayInputStream bytes = new ByteArrayInputStream(key);
        DataInputStream in = new DataInputStream(bytes);
        for (int i = 0; i < itemCount; ++i) {
            signatures[i] = Serializer.readByteArray(in);
        }
        invalid = timestamp;
        this.raw = result;
    }
}
