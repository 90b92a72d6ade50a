package app.wire;

import app.logging.Serializer;
import app.synevel.Question;
import app.util.DataHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A question as stored in table Question: its answer groups are kept as one block of
 * length-prefixed byte arrays next to the encoded question data.
 */
public class ChunkList extends Question {
    public ChunkList(Question question) {
        super(question);
    }

    public ChunkList(short questionNumber, int groupCount, byte[] groupsBlock, byte[] data) throws IOException {
        this.questionNumber = questionNumber;
        this.groupCount = groupCount;
        this.groups = new DataHolder[groupCount];
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(groupsBlock));
        for (int i = 0; i < groupCount; i++) {
            this.groups[i] = new DataHolder(Serializer.readByteArray(in));
        }
        this.data = data;
    }

    public int getCount() {
        return groupCount;
    }

    public byte[] getCompressedData() {
        return data;
    }

    /** The answer groups as one block, read back by the second constructor. */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < groupCount; i++) {
            Serializer.writeByteArray(groups[i].getData(), out);
        }
        return bytes.toByteArray();
    }
}
