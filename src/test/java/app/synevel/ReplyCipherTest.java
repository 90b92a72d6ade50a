package app.synevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import app.crypto.Cipher;
import app.logging.Serializer;
import reflection.ClassResolver;

public class ReplyCipherTest {
    private static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8};

    private static ReplyItem storeAndLoad(Cipher cipher, byte[] stored) throws Exception {
        ReplyItem written = new ReplyItem(null, "Köln", "answer text", new byte[] {9, 8, 7}, cipher, KEY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        written.writeFields(new DataOutputStream(out));
        byte[] bytes = out.toByteArray();
        System.arraycopy(bytes, 0, stored, 0, Math.min(bytes.length, stored.length));
        ReplyItem read = new ReplyItem();
        read.readFields(new DataInputStream(new ByteArrayInputStream(bytes)));
        read.setValueBytes(written.getValueBytes());
        return read;
    }

    private static boolean contains(byte[] hay, byte[] needle) {
        return new String(hay, StandardCharsets.ISO_8859_1).contains(new String(needle, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void replyFieldsRoundTripWithAndWithoutEncryption() throws Exception {
        byte[] plain = "answer text".getBytes(StandardCharsets.UTF_8);
        for (int type = 0; type <= 1; type++) {
            Cipher cipher = new Cipher(type, KEY);
            byte[] stored = new byte[64];
            ReplyItem read = storeAndLoad(cipher, stored);
            assertEquals("Köln", read.decryptContent(cipher, KEY));
            assertEquals("answer text", read.decryptReplyText(cipher, KEY));
            assertArrayEquals(new byte[] {9, 8, 7}, read.decodeValue(cipher, KEY));
            // type 0 is no encryption: the text is stored as it is; any other type hides it
            assertEquals(type == 0, contains(stored, plain));
        }
        ReplyItem read = storeAndLoad(new Cipher(1, KEY), new byte[0]);
        assertFalse("answer text".equals(read.decryptReplyText(new Cipher(1, new byte[] {7}), KEY)));
    }

    @Test
    public void serializedVariableTreeReadsBackUnderTheIv() {
        Vector list = new Vector();
        list.addElement("first");
        list.addElement(new byte[] {1, 2, 3});
        Hashtable tree = new Hashtable();
        tree.put("names", list);
        byte[] iv = {4, 4, 4};
        Cipher cipher = new Cipher(1, KEY);

        byte[] encoded = Serializer.encodeToBytes(tree, cipher, new ClassResolver(), iv);
        assertFalse(contains(encoded, "first".getBytes(StandardCharsets.UTF_8)));

        Hashtable back = (Hashtable) Serializer.decodeValue(encoded, cipher, new ClassResolver(), iv);
        Vector readList = (Vector) back.get("names");
        assertEquals("first", readList.elementAt(0));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) readList.elementAt(1));
        assertTrue(back.size() == 1);
    }
}
