/*
 * Draws a five-pointed star outline centred in the view, shifted down by an offset that also goes
 * to TextRenderer, and draws the text inside it. setData stores the colour, style, text and trend
 * mode, then invalidates; onDraw builds the path on each draw from the current width and height.
 */
package ui.gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

import app.model2.Color2;

import tiles.TextRenderer;

public class DialGauge extends View {

    private Paint paint;

    private int color;
    private String text = "";
    private byte trendMode;
    private int textColor;
    private Color2 style;


    public DialGauge(final Context context) {
        super(context);
        setWillNotDraw(false);

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setData(int color, Color2 style, String text, byte trendMode, int textColor) {
        this.color = color;
        this.style = style;
        this.text = text;
        this.trendMode = trendMode;
        this.textColor = textColor;
        invalidate();
    }



    @Override
    public void onDraw(final Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2.0f);

        Point center = new Point(w / 2, h / 2);
        // The outer radius is half the height and the inner radius is half of that: h=200 gives
        // 100 and 50.
        int radOut = (int) (h / 2.f);
        int radIn = (int) (radOut / 2.f);

        Path path = new Path();
        // The path starts at the centre, so its first segment is a line from the centre to the top
        // point.
        path.moveTo(center.x, center.y);

      // find space at bottom for text
        int outerShrink = (h - (int) (center.y + radOut * Math.sin(Math.toRadians(144)))) / 2;
        // With h=200, center.y + 100*sin(144°) is about 158, so outerShrink = (200-158)/2 = 21 and
        // shrink = 10. Every point is moved down by this amount.
        int shrink = outerShrink/2;

        int step = 0; // calculate points
        // Points are spaced 36° apart, starting at twelve o'clock because of the -90 offset. Even
        // steps go on the outer radius and odd steps on the inner radius, which gives five outer
        // tips. Steps 10 and 11 (360° and 396°) go back over the top tip and the first inner
        // point, which closes the outline.
        for (int i = 0; i <= 11; i++) {
            step = i * 36;
            if (i % 2 == 0) {
                path.lineTo((int) (center.x + radOut * Math.cos(Math.toRadians(step - 90))), (int) (center.y+shrink + radOut * Math.sin(Math.toRadians(step - 90))));
            } else {
                path.lineTo((int) (center.x + radIn * Math.cos(Math.toRadians(step - 90))), (int) (center.y+shrink + radIn * Math.sin(Math.toRadians(step - 90))));
            }
        }

        canvas.drawPath(path, paint);
        // Text size is 80% of the outer radius: 100 gives 80.
        final int textRadius = radOut * 8/10;

        // draw text
        TextRenderer.drawValue(getContext(),
                                         canvas,
                                         text, "",
                                         style,
                                         textRadius, trendMode, textColor,
                                         "X.X", null,
                                         shrink,
                                         (byte) 2,
                                         (byte) 0, true, false, false);
    }

}
