/*
 * Receives named share results as text, raw bytes, a coded value or a bitmap, plus completion with
 * a success flag.
 */
package app.callback;

import android.graphics.Bitmap;

public interface ShareListener {
    void onTextResult(String name, String value, boolean flag);

    void onDataResult(byte[] data, String name);

    void onCodeResult(String name, String value, int code);

    void onImageResult(Bitmap image, String name);

    void onCompleted(boolean success);
}
