package app.codec;

import android.util.Base64;

/**
 * Base64 (standard alphabet, no line breaks) over android.util.Base64.
 */
public class Base64Codec {
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
