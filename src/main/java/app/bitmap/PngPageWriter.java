/*
 * Renders one page into an in-memory bitmap and writes it as PNG to the given stream. setStyle
 * must run first: it creates the bitmap at the page size for the style's rotation, fills it white
 * and turns the canvas to that rotation. drawText and drawRect then paint onto it, with all
 * coordinates converted by Units.toRoundedUnits using scale. finishPage compresses the bitmap and
 * closes the stream.
 */
package app.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.draw.DrawContext;
import app.draw.UpdateRequest;
import app.draw.StyleHolder;

import app.config.Units;

import java.io.IOException;
import java.io.OutputStream;

public class PngPageWriter extends StyleHolder {

    private final OutputStream output;
    private final String fileName;
    private final int scale;
    private final boolean flag;
    /**
     * Shared black fill-and-stroke paint for rectangles; text uses a fresh paint on each call.
     */
    private final Paint paint;
    private final Context context;
    private final int styleId;
    private Canvas canvas;
    private Bitmap bitmap;

    public PngPageWriter(OutputStream output, String fileName, int scale, boolean flag, int styleId, Context context) {
        super(styleId);
        this.styleId = styleId;
        this.output = output;
        this.fileName = fileName;
        this.scale = scale;
        this.flag = flag;
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.context = context;
    }

    @Override
    public void drawText(String text, double left0, double right0, double top0, String fontName, double fontSize, UpdateRequest alignment) {
        int left = Units.toRoundedUnits(left0, scale);
        int right = Units.toRoundedUnits(right0, scale);
        int top = Units.toRoundedUnits(top0, scale);

        Paint textPaint = new Paint();
        // Paint aligns the text left and it is positioned by hand below. top is passed to
        // Canvas.drawText, which treats it as the baseline y.
        textPaint.setTextSize(Units.toRoundedUnits(fontSize, scale));
        textPaint.setTextAlign(Paint.Align.LEFT);

        // Free space in the box. Example: left 10, right 110 and a text 40 wide give 60, so RIGHT
        // starts at 70, CENTER and JUSTIFY at 40, and any other alignment at 10. A negative value
        // shifts the text left of the box.
        float adjustWidth = (right-left) - textPaint.measureText(text);
        // Shift the start of the text by the free space according to the alignment
        if (alignment == UpdateRequest.JUSTIFY) {
            text.length();
            adjustWidth /= 2;
        } else if (alignment == UpdateRequest.CENTER) {
            adjustWidth /= 2;
        } else if (alignment != UpdateRequest.RIGHT) {
            adjustWidth = 0;
        }

        this.canvas.drawText(text, left + adjustWidth, top, textPaint);
    }

    @Override
    public void drawRect(double left0, double top0, double width0, double height0) {
        int left = Units.toRoundedUnits(left0, scale);
        int top = Units.toRoundedUnits(top0, scale);
        int width = Units.toRoundedUnits(width0, scale);
        int height = Units.toRoundedUnits(height0, scale);

        // Width and height are converted separately from left and top, so the right edge is left
        // plus the rounded width.
        this.canvas.drawRect(left, top, left+width, top+height, this.paint);
    }

    @Override
    public void setStyle(DrawContext painter) {
        super.setStyle(painter);
        int rotation = DrawContext.rotationOf(getStyleId());
        double wV = (Units.toRoundedUnits(painter.pageWidth(rotation), scale));
        double hV = (Units.toRoundedUnits(painter.pageHeight(rotation), scale));
        int pageWidth = Units.toRoundedUnits(painter.pageWidth(rotation), scale);
        int pageHeight = Units.toRoundedUnits(painter.pageHeight(rotation), scale);

        // A fresh bitmap and canvas are made on each call, so anything drawn for an earlier style
        // is dropped. RGB_565 keeps no alpha.
        bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565);
        this.canvas = new Canvas(bitmap);
        this.canvas.drawColor(Color.WHITE);

        // Turn the canvas to the page rotation
        switch (rotation) {
            // Each case rotates counter-clockwise by the page rotation, then translates by the
            // page height or width so the rotated drawing lands inside the bitmap. A rotation of 0
            // or any other value leaves the canvas as is.
            case 90:
                this.canvas.rotate(-90f);
                this.canvas.translate((float)-hV, 0);
                break;
            case 180:
                this.canvas.rotate(-180f);
                this.canvas.translate((float)-wV, (float)-hV);
                break;
            case 270:
                this.canvas.rotate(-270f);
                this.canvas.translate(0, (float)-wV);
                break;
        }

    }

    public void finishPage() {
        // PNG is lossless, so the quality value 80 has no effect. The stream is closed afterwards,
        // which limits a writer to one page. An IOException from flush or close is rethrown as an
        // unchecked exception.
        this.bitmap.compress(Bitmap.CompressFormat.PNG, 80, output);
        try {
            output.flush();
            output.close();
        } catch (IOException e) {
            throw new RuntimeException("Could not write page " + fileName, e);
        }
    }
}
