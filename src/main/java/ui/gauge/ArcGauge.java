/*
 * Draws a ring-shaped progress gauge. A full circle is drawn in the track colour, and a coloured
 * arc over it grows from twelve o'clock in proportion to the progress. The value text is centred
 * inside through TextRenderer. setData stores every drawing input and invalidates the view, so
 * onDraw reads only fields and can be repeated at any time.
 */
package ui.gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import app.model2.Color2;

import app.util.StringUtil;

import tiles.TextRenderer;

public class ArcGauge extends View {

    private float progress = 0;
    private float maxValue = 100;
    private float minValue = 0;

    private int color;
    private int trackColor;
    private int strokeWidth;

    private String valueText = "";
    private String unitText = "";

    private int textColor;

    private Color2 style;

    private byte trendMode;

    public ArcGauge(final Context context) {
        super(context);
        // Makes sure onDraw runs for this view.
        setWillNotDraw(false);
    }

    public void setData(float progress, int color, int trackColor, int strokeWidth, String valueText, String unitText, Color2 style, byte trendMode, int textColor) {
        this.progress = progress;
        this.color = color;
        this.trackColor = trackColor;
        this.strokeWidth = strokeWidth;
        this.valueText = valueText;
        this.unitText = unitText;
        this.style = style;
        this.trendMode = trendMode;

        System.out.println("Trend: " + trendMode);

        this.textColor = textColor;

        invalidate();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        // The ring diameter is the height minus three stroke widths, which leaves room for the
        // stroke: h=200 and strokeWidth=10 give size=170.
        int size = h - 3 * strokeWidth;

        // Progress is divided by the width of the range and scaled to degrees, then truncated:
        // with the 0..100 defaults, progress 25 gives sweep 90.
        int sweep = (int) (progress / (maxValue - minValue) * 360);

        Paint myPaint = new Paint();
        myPaint.setAntiAlias(true);
        myPaint.setStrokeWidth(strokeWidth);
        myPaint.setStrokeCap(Paint.Cap.BUTT);
        myPaint.setStyle(Paint.Style.STROKE);

        myPaint.setColor(trackColor);

        // The left edge simplifies to (w - size) / 2, which centres the circle horizontally; the
        // top is pushed down by 1.5 strokes. With w=300, h=200 and stroke 10, the oval is left 65,
        // top 15, right 235, bottom 185.
        RectF oval = new RectF((w - strokeWidth - size) / 2f + strokeWidth / 2f, 0 + strokeWidth * 3 / 2f, (w - strokeWidth - size) / 2f + strokeWidth / 2f + size, 0 + size + strokeWidth * 3 / 2f);
        // The full circle is drawn first. The arc from -90 (twelve o'clock) is drawn clockwise
        // over it in color.
        canvas.drawArc(oval, 0, 360, false, myPaint);

        myPaint.setColor(color);
        canvas.drawArc(oval, -90, sweep, false, myPaint);

        // draw text
        if ( !StringUtil.isBlank(valueText)) {
            // Skipped for blank text; the size argument is 80% of the oval width, so 170 gives
            // 136.
            TextRenderer.drawValue(getContext(),
                    canvas,
                    valueText, unitText,
                    style,
                    (int) (oval.right - oval.left) * 8 / 10, trendMode, textColor,
                    "XX.X", "%",
                    0,
                    (byte) 2,
                    (byte) 0, true, false, false);
        }

    }
}
