package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeflateCompressionCodecTest {

    @Test
    public void compressedBodyInflatesBackToTheOriginal() {
        DeflateCompressionCodec codec = new DeflateCompressionCodec();
        byte[] plain = "question text ".repeat(500).getBytes(StandardCharsets.UTF_8);
        byte[] packed = codec.decode(plain);
        assertTrue(packed.length < plain.length / 10);
        assertArrayEquals(plain, codec.encode(packed));
    }
}
