package imagecodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.util.ImageInfo;

public class ImageCropperTest {

    /** An RGB image, all white except the given black pixels. */
    private static byte[] image(int width, int height, int[][] black) {
        byte[] px = new byte[width * height * 3];
        java.util.Arrays.fill(px, (byte) 255);
        for (int[] p : black) {
            int i = (p[1] * width + p[0]) * 3;
            px[i] = px[i + 1] = px[i + 2] = 0;
        }
        return px;
    }

    @Test
    public void signatureIsCroppedToItsStrokesAndABlankPadStaysBlank() throws Exception {
        ImageCropper signature = new ImageCropper(new ImageInfo(20, 10, 0), image(20, 10, new int[][] {{3, 2}, {12, 7}}));
        signature.crop();
        assertTrue(signature.hasContent());
        assertEquals(10, signature.getWidth());
        assertEquals(6, signature.getHeight());
        assertEquals(10 * 6 * 3, signature.getPixels().length);

        ImageCropper blank = new ImageCropper(new ImageInfo(20, 10, 0), image(20, 10, new int[0][]));
        blank.crop();
        assertFalse(blank.hasContent());
        assertEquals(20, blank.getWidth());
        assertEquals(10, blank.getHeight());
    }

    @Test
    public void pcxHoldsEachRowOnce() throws Exception {
        byte[] pcx = ImageEncoder.encodePcx(image(8, 2, new int[][] {{0, 1}, {1, 1}, {2, 1}, {3, 1}, {4, 1}, {5, 1}, {6, 1}, {7, 1}}), 8, 2);
        // after the 128-byte header: a white row (a run of one 0xFF) and a black row (a bare 0x00)
        assertArrayEquals(new byte[] {(byte) 0xC1, (byte) 0xFF, 0x00}, java.util.Arrays.copyOfRange(pcx, 128, pcx.length));
    }
}
