/*
 * Draws a stroked arrow centred in the view, with its direction chosen by trendMode. onDraw passes
 * the stored color and mode to drawTrend. drawTrend sizes the path from the smaller canvas side,
 * rotates it about the origin and moves its bounds to the canvas centre.
 */
package com.zenlaro.client.android.ui.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class TrendView extends View {

    private Paint strokePaint;
    private int color = Color.BLACK;
    private byte trendMode = 0;

    public TrendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    // upward arrow: a chevron with a vertical shaft from its tip down
    private Path buildTrendPath(int size, Paint paint) {
        Path path = new Path();
        // Stroke width is an eighth of the size. Example with size 80: stroke 10, chevron from
        // (10,45) to (45,10) to (80,45), shaft from (45,10) to (45,80).
        float lineStart = size / 8f;
        paint.setStrokeWidth(lineStart);
        float[] start = new float[]{lineStart, (int) (size - lineStart) / 2f + lineStart};
        float[] top = new float[]{start[1], lineStart};
        float[] strut = new float[]{(int) (size - lineStart) + lineStart, start[1]};
        float[] end = new float[]{start[1], strut[0]};

        path.moveTo(start[0], start[1]);
        path.lineTo(top[0], top[1]);
        path.lineTo(strut[0], strut[1]);
        path.moveTo(top[0], top[1]);
        path.lineTo(end[0], end[1]);
        return path;
    }

    private void initPaint() {
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    public void drawTrend(Canvas canvas, int color, Paint paint, byte trendMode) {
        // Mode 0 draws nothing.
        if (trendMode == 0) {
            return;
        }
        paint.setColor(color);
        int rotation = 0;
        // Mode 1 and unlisted nonzero values keep rotation 0, an upward arrow. Each mode from 2 to
        // 5 turns it 45° clockwise on screen, so 3 points right and 5 points down.
        switch (trendMode) {
            case 2:
                rotation = 45;
                break;
            case 3:
                rotation = 90;
                break;
            case 4:
                rotation = 135;
                break;
            case 5:
                rotation = 180;
                break;
        }
        RectF bounds = new RectF();
        float canvasWidth = canvas.getWidth();
        float canvasHeight = canvas.getHeight();

        float projectionSize = (canvasWidth < canvasHeight) ? canvasWidth : canvasHeight;
        Path trend = buildTrendPath((int) projectionSize, paint);

        Matrix transformation = new Matrix();
        // Rotating about the origin can push the path off-canvas; the bounds computed next drive
        // the recentring.
        transformation.postRotate(rotation, 0, 0);
        trend.transform(transformation);
        trend.computeBounds(bounds, true);

        //then: move the path to its final location
        float boundsWidth = bounds.width();
        float boundsHeight = bounds.height();
        // Example: bounds spanning 10..80 on a canvas 100 wide shift by 50 − 35 − 10 = 5, putting
        // their centre at 50.
        trend.offset(canvasWidth / 2f - boundsWidth / 2f - bounds.left, canvasHeight / 2f - boundsHeight / 2f - bounds.top);

        canvas.drawPath(trend, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawTrend(canvas, color, strokePaint, trendMode);
        super.onDraw(canvas);
    }

    public void setColor(int color) {
        // Takes effect on the next onDraw; neither setter requests a redraw.
        this.color = color;
    }

    public void setTrendMode(byte trendMode) {
        this.trendMode = trendMode;
    }

}
