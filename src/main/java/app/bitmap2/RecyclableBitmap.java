/*
 * Wraps one bitmap, recycles it at most once, then drops the reference.
 */
package app.bitmap2;

import android.graphics.Bitmap;

public class RecyclableBitmap {
    private Bitmap bitmap;

    public RecyclableBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void recycle() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
