/*
 * Single-method callback interface that receives one Bitmap through onBitmap.
 */
package scanner;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmap(Bitmap image);
}
