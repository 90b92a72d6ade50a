package tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.model2.Color2;
import app.ui.helpers.ViewStyleHelper;
import app.util.StringUtil;

/**
 * Draws the value text of a tile (with its unit) onto a canvas, sized so that a sample text of
 * the widest expected value fits the given width.
 */
public final class TextRenderer {

    private TextRenderer() {
    }

    /**
     * @param size       width in pixels the sample text must fit
     * @param mode       precision or trend mode of the caller; the text arrives formatted
     * @param sample     widest expected value, e.g. "XX.X"
     * @param sampleUnit widest expected unit, or null
     * @param inset      pixels kept free on each side of the width
     * @param alignMode  the app's alignment codes (ViewStyleHelper): 1 right, 2 centred, else left
     * @param signMode   sign mode of the caller; the sign is part of the formatted text
     * @param showUnit   draw the unit after the value (ArcGauge its "%", the detail cell unless it
     *                   is half-high)
     * @param fitWidth   true: the width is the canvas width; false: a box of size centred on the canvas
     * @param showSign   prefix positive numbers with "+" (the model's sign flag, as RangeGauge takes it)
     */
    public static void drawValue(Context context, Canvas canvas, String text, String unit, Color2 style, int size, byte mode,
                                 int color, String sample, String sampleUnit, int inset, byte alignMode, byte signMode,
                                 boolean showUnit, boolean fitWidth, boolean showSign) {
        String shownUnit = showUnit ? unit : null;
        String value = ValueFormatter.format(text, shownUnit, showSign);
        String widest = ValueFormatter.format(sample, showUnit ? sampleUnit : null, false);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        if (style != null) {
            paint.setTypeface(ViewStyleHelper.getStyledTypeface(style));
        }
        float width = Math.max(1, size - 2 * inset);
        paint.setTextSize(100f);
        float sampleWidth = Math.max(paint.measureText(widest), paint.measureText(value));
        paint.setTextSize(sampleWidth > 0 ? 100f * width / sampleWidth : 100f);

        float boxLeft = fitWidth ? inset : (canvas.getWidth() - size) / 2f + inset;
        float textWidth = paint.measureText(value);
        float x;
        if (alignMode == 1) {
            x = boxLeft + width - textWidth;
        } else if (alignMode == 2) {
            x = boxLeft + (width - textWidth) / 2f;
        } else {
            x = boxLeft;
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        float y = canvas.getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
        if (!StringUtil.isBlank(value)) {
            canvas.drawText(value, x, y, paint);
        }
    }
}
