/*
 * Gives a Question a byte form of its options. serializeBlocks writes each option's data back to
 * back, and the byte-array constructor reads them back into DataHolder objects.
 */
package app.record;

import app.logging.Serializer;
import app.model.Question;
import app.util.DataHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ItemList extends Question {

    public ItemList(Question question) {
        super(question);
    }

    public byte[] serializeBlocks() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // No count is written before the entries, so a reader must learn how many there are from
        // elsewhere, as the constructor does from resourceType.
        for (int i = 0; i < options.length; ++i) {
            Serializer.writeByteArray(options[i].getData(), out);
        }
        return bytes.toByteArray();
    }

    @Override
    public int getAnswerCount() {
        return answerCount;
    }

    /**
     * resourceType becomes answerCount, which sizes options and sets how many entries are read
     * from stringData. With zero, options is empty and stringData is not read.
     */
    public ItemList(short resourceId, int resourceType, byte[] stringData, byte[] otherData) throws IOException {
        this.questionNumber = resourceId;
        this.answerCount = resourceType;
        options = new DataHolder[answerCount];
        ByteArrayInputStream bytes = new ByteArrayInputStream(stringData);
        DataInputStream in = new DataInputStream(bytes);
        for (int i = 0; i < answerCount; ++i) {
            options[i] = new DataHolder(Serializer.readByteArray(in));
        }
        data = otherData;
    }

}
