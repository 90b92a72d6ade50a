package app.codec;

import app.form.Reply;
import app.logging.Serializer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reply whose signatures are read from a serialized block.
 */
public class Payload extends Reply {
    
    /**
     * Create the reply and read its signatures.
     * 
     * @param n
     *            question number
     * @param quest
     *            question count
     * @param i
     *            number of items and of signatures to read
     * @param b
     *            page ids copied into pageIds
     * @param bytes
     *            serialized signatures, one byte array each
     * @param id
     *            value returned by getInvalid
     * @param inputs1
     *            raw bytes
     */
    public Payload(short n, short quest, int i, byte[][] b,
            byte[] bytes, Long id, byte[] inputs1) throws IOException {
        this.questionNumber = n;
        this.questionCount = quest;
        this.itemCount = i;
        // pageIds must already exist with at least b.length slots, or arraycopy throws. Only the
        // row references are copied, so the rows stay shared with b.
        System.arraycopy(b, 0, pageIds, 0, b.length);
        // A negative itemCount throws here. The loop below reads that many signatures in sequence
        // from bytes, and any trailing bytes are ignored.
        signatures = new byte[itemCount][];
        final ByteArrayInputStream bs = new ByteArrayInputStream(
                bytes);
        final DataInputStream di = new DataInputStream(bs);
        for (int j = 0; j < itemCount; j++) {
            signatures[j] = Serializer
                    .readByteArray(di);
        }
        // May be null; getInvalid returns it as is.
        this.invalid = id;
        this.raw = inputs1;
    }

    @Override
    public Long getInvalid() {
        return invalid;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }
}
