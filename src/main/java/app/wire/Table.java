package app.wire;

import app.logging.Serializer;
import app.synevel.Reply;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A reply as stored in table ReplyQuestion: its values (extras) are kept as one block of
 * length-prefixed byte arrays, next to the key values, the invalidation stamp and the encoded body.
 */
public class Table extends Reply {
    public Table(Reply reply) {
        super(reply);
    }

    public Table(short questionNum, short questionCtn, int count, byte[][] keyValues, byte[] extrasBlock,
            Long invalidAt, byte[] signature) throws IOException {
        this.questionNum = questionNum;
        this.questionCtn = questionCtn;
        this.count = count;
        System.arraycopy(keyValues, 0, this.keyValues, 0, keyValues.length);
        this.extras = new byte[count][];
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(extrasBlock));
        for (int i = 0; i < count; i++) {
            this.extras[i] = Serializer.readByteArray(in);
        }
        this.invalidAt = invalidAt;
        this.signature = signature;
    }

    public int getCount() {
        return count;
    }

    public Long getStamp() {
        return invalidAt;
    }

    /** The values as one block, read back by the second constructor. */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < count; i++) {
            Serializer.writeByteArray(extras[i], out);
        }
        return bytes.toByteArray();
    }
}
