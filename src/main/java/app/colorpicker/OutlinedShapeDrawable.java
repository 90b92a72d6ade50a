/*
 * Draws a shape first with the drawable's own paint as the fill, then with a second paint as an
 * outline of the given colour and width, so the outline lies on top of the fill.
 */
package app.colorpicker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class OutlinedShapeDrawable extends ShapeDrawable {
    Paint fillPaint, strokePaint;

    public OutlinedShapeDrawable(Shape s, int strokeColor, float strokeWidth) {
        super(s);
        fillPaint = this.getPaint();  // the inherited one
        // The stroke paint copies the fill paint's settings at construction and then changes on
        // its own, so later setFillColor calls leave the outline colour as it is.
        strokePaint = new Paint(fillPaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
    }

    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
        shape.draw(canvas, paint);
        shape.draw(canvas, strokePaint);
    }
}
