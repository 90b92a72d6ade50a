package app.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Positions given in permille of an image, turned into pixels, and the frame drawn around a
 * selected image.
 */
public final class ImageBorders {

    private ImageBorders() {
    }

    /**
     * The pixel offset at which an item of itemSize pixels is drawn so that its centre lies at
     * permille/1000 of baseSize.
     */
    public static int permilleCentered(int permille, int baseSize, int itemSize) {
        return (int) ((long) permille * baseSize / 1000) - itemSize / 2;
    }

    /**
     * A copy of icon enlarged by width pixels on each side, framed in color. Border style 1 draws
     * only the outline; every other style fills the frame area behind the icon, as
     * ViewStyleHelper.createRectDrawable does.
     */
    public static Bitmap addBorder(Bitmap icon, boolean filter, int color, int width, byte style) {
        int border = Math.max(width, 0);
        Bitmap framed = Bitmap.createBitmap(icon.getWidth() + 2 * border, icon.getHeight() + 2 * border,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(framed);
        Paint framePaint = new Paint();
        framePaint.setColor(color);
        if (style != 1) {
            canvas.drawColor(color);
        } else if (border > 0) {
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(border);
            float inset = border / 2f;
            canvas.drawRect(inset, inset, framed.getWidth() - inset, framed.getHeight() - inset, framePaint);
        }
        Paint iconPaint = new Paint();
        iconPaint.setFilterBitmap(filter);
        canvas.drawBitmap(icon, border, border, iconPaint);
        return framed;
    }
}
