package app.codec;

import app.form.Question;
import app.logging.Serializer;
import app.util.DataHolder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Question whose answer entries are read from a serialized block.
 */
public class EntryList extends Question {
    /**
     * Create the question and read its answer entries.
     *
     * @param n
     *            question number.
     * @param t
     *            number of answer entries to read.
     * @param ts
     *            serialized entries, one byte array each.
     * @param bytes
     *            encrypted block.
     */
    public EntryList(short n, int t, byte[] ts, byte[] bytes) throws IOException {
        this.questionNumber = n;
        this.answerCount = t;
        // A negative t makes this allocation throw NegativeArraySizeException.
        entries = new DataHolder[answerCount];
        final ByteArrayInputStream bs = new ByteArrayInputStream(ts);
        final DataInputStream di = new DataInputStream(bs);
        // Reads t byte arrays one after another from ts; any bytes after the t-th are left unread.
        for (int i = 0; i < answerCount; i++) {
            entries[i] = new DataHolder(Serializer
                    .readByteArray(di));
        }
        // Kept as the given reference, not copied.
        this.encryptedBlock = bytes;
    }

    @Override
    public int getAnswerCount() {
        return answerCount;
    }
}
