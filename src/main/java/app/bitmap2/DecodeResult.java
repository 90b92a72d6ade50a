package app.bitmap2;

import android.graphics.Bitmap;

public class DecodeResult {
    private final Bitmap bitmap;
    // 0 success, 1 content too long, 2 image area too big, 3 image info unreadable,
    // 4 empty content, 5 decoding failed, 6 out of memory
    private final int status;

    /**
     * In the shown decoders the bitmap is non-null exactly when status is 0. Every failure status
     * carries a null bitmap.
     */
    public DecodeResult(Bitmap bitmap, int status) {
        this.bitmap = bitmap;
        this.status = status;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public int getStatus() {
        return this.status;
    }
}
