/*
 * Provides a touch signature pad: a background page is rendered on each size change, and finger
 * strokes build up in one Path drawn on top of it. onSizeChanged stores the size and calls
 * renderPage, which fills the background, places the decoded image at the bottom-right corner and
 * wraps the text lines from the top-left inset; the result is kept in pageBitmap and pages.
 * onTouchEvent routes down, move and up events to startStroke, extendStroke and endStroke, which
 * extend signaturePath and widen a min/max bounding box. The query methods read that path and box
 * to report emptiness, covered-area percentage, path length and a PNG export.
 */
package app.signature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.zenlaro.client.android.app.demo.R;

import app.bitmap2.BitmapUtils;

import app.bitmap2.DecodeResult;

import app.bitmap2.RecyclableBitmap;

import app.core.SplashScreenPrefs;

import app.core2.ViewUtils;

import app.model2.Canvas2;

import app.model2.Color2;

import app.ui.helpers.DisplayUtils;

import app.ui.helpers.Size2;

import app.ui.helpers.TextDrawer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SignatureView extends View {
    private static final String TAG = SignatureView.class.getSimpleName();
    /**
     * Text entries drawn on the page; each entry is wrapped to the inner width on its own.
     */
    private final String[] lines;
    private final int unsetX = -1;
    private final int unsetY = -1;
    private final OnStrokeListener listener;
    private final Paint strokePaint = new Paint();
    private final Paint penPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint backgroundPaint = new Paint();
    private final Paint textPaint = new Paint();
    private final Color2 style;
    private final DisplayMetrics metrics;
    private final Path signaturePath = new Path();
    /**
     * Margin of 6 dp converted to pixels, so at a density of 2 it is 12 px; the text is laid out
     * inside this inset on every side.
     */
    private final float borderInset;
    /**
     * Bitmaps this view allocated in renderPage; each render recycles the previous set before
     * drawing a new one.
     */
    private final List<RecyclableBitmap> pages = new ArrayList<>();
    private final long delayMillis = 500;
    private Size2 canvasSize;
    /**
     * Encoded image bytes decoded to the canvas size on every renderPage call.
     */
    private byte[] data = null;
    private int strokeScale;
    /**
     * When false, touch events are consumed but do not change the path.
     */
    private boolean enabled = true;
    private float lastX;
    private float lastY;
    private float downX, downY;
    /**
     * Set by any touch event and reset by clear; getSignatureImageAsPNG returns null while it is
     * false.
     */
    private boolean hasSignature = false;
    private Bitmap pageBitmap = null;
    /**
     * The bounds start inverted, with the minimums at Integer.MAX_VALUE and the maximums at 0, so
     * the first point sets both; getCroppedSignatureAreaSize treats max < min as no stroke.
     */
    private float minX = Integer.MAX_VALUE;
    private float minY = Integer.MAX_VALUE;
    private float maxX = 0;
    private float maxY = 0;

    public SignatureView(Context context, byte[] data, String[] textLines, DisplayMetrics metrics, Canvas2 model, OnStrokeListener listener, int strokeScale, int borderColor, Color2 style, int strokeColor) {
        super(context);
        this.strokeScale = strokeScale;

        this.data = data;
        this.lines = textLines;
        this.listener = listener;
        this.metrics = metrics;

        borderInset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);

        strokePaint.setAntiAlias(true);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // Width scales with scaledDensity and strokeScale; for example, 2 × 2.0 × 1 gives 4 px.
        strokePaint.setStrokeWidth(2f * metrics.scaledDensity * this.strokeScale);

        penPaint.setAntiAlias(true);
        penPaint.setColor(ViewUtils.getColor(context, R.color.signature_drawing));
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setStrokeWidth(4f * metrics.scaledDensity * this.strokeScale);

        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * metrics.scaledDensity);
        // Dashes and gaps are each 3 scaled pixels long, giving 6 px each at a scaledDensity of 2.
        borderPaint.setPathEffect(new DashPathEffect(new float[]{3 * metrics.scaledDensity, 3 * metrics.scaledDensity}, 0));

        backgroundPaint.setColor(ViewUtils.getColor(context, R.color.signature_background));
        backgroundPaint.setStyle(Paint.Style.FILL);

        this.style = style;
        textPaint.setColor(style.getColor());
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize((int) DisplayUtils.dpToPx(SplashScreenPrefs.getBaseTextSize(style.getFontSize())));

        // Font style codes 1, 2 and 3 map to bold, italic and bold-italic; any other value keeps
        // the paint's default typeface.
        switch (style.getFontStyle()) {
            case 1:
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                break;
            case 2:
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                break;
            case 3:
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
                break;
        }

        Log.i("movii", " DASH_PATH_DISTANCE * this._displayMetrics.scaledDensity = " + 3 * metrics.scaledDensity + "  BORDER_STROKE_WIDTH * this._displayMetrics.scaledDensity = " + 2 * metrics.scaledDensity);
    }

    /**
     * Requires canvasSize to be set first; builds a fresh ARGB_4444 page and publishes it to
     * onDraw only after every step succeeds.
     */
    private void renderPage() throws Exception {
        int width = canvasSize.getWidth();
        int height = canvasSize.getHeight();
        recyclePages();
        // recyclePages has just recycled the old page, so this reference is cleared at once; if a
        // later step throws, onDraw then skips the bitmap instead of drawing a recycled one.
        this.pageBitmap = null;
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(page);

        // Inner text width: for a 600 px view with a 12 px inset this gives 600 − 24 = 576.
        int actualWidth = width - (int) (borderInset * 2);

        // background
        canvas.drawRect(new Rect(0, 0, width, height), this.backgroundPaint);

        // decode image
        DecodeResult decodeResult = BitmapUtils.decodeToTarget(this.data, canvasSize);
        // The image is drawn only when the decode status is 0, and it is anchored bottom-right: a
        // 200×100 bitmap on a 600×400 page lands at (400, 300). It is also tracked for recycling.
        if (decodeResult.getStatus() == 0) {
            Bitmap bitmap = decodeResult.getBitmap();
            canvas.drawBitmap(bitmap, width - bitmap.getWidth(), height - bitmap.getHeight(), null);
            this.pages.add(new RecyclableBitmap(bitmap));
        }

        // title text
        Paint.FontMetrics fontMetrics = this.textPaint.getFontMetrics();
        // The ascent is negative, so the line height is its magnitude plus the descent, and the
        // first baseline sits so that the text top meets the inset.
        float lineHeight = -fontMetrics.ascent + fontMetrics.descent;
        float y = borderInset - fontMetrics.ascent;
        float availableHeight = height - 2 * borderInset;

        // Lines wrapped from the same entry advance by 1.1 line heights, and the last line of an
        // entry advances by 1.3, which leaves a gap between entries. Once less than 1.3 line
        // heights of space remain, an ellipsis is drawn in place of each further line.
        for (int i = 0; i < lines.length; i++) {
            List<String> lines = TextDrawer.wrapLines(canvas, this.lines[i], actualWidth, this.textPaint);
            for (int j = 0; j < lines.size(); j++) {
                float lineHeightWithMargin = 1.3f * lineHeight;
                if (availableHeight < lineHeightWithMargin) {
                    TextDrawer.draw(canvas, "...", borderInset, y, actualWidth, this.textPaint);
                } else {
                    TextDrawer.draw(canvas, lines.get(j), borderInset, y, actualWidth, this.textPaint);
                }
                if (j == lines.size() - 1) {
                    y += lineHeightWithMargin;
                    availableHeight -= lineHeightWithMargin;
                } else {
                    y += 1.1f * lineHeight;
                    availableHeight -= 1.1f * lineHeight;
                }

            }
        }

        // The page is registered in pages so that the next render recycles it.
        this.pages.add(new RecyclableBitmap(page));
        this.pageBitmap = page;
    }

    /**
     * Points are clamped into the view before the box is widened, so a finger dragged to x = −15
     * counts as x = 0 and the box never exceeds the view.
     */
    private void updateBounds(float x, float y) {
        if (y < 0) {
            y = 0;
        } else if (y > getHeight()) {
            y = getHeight();
        }
        if (x < 0) {
            x = 0;
        } else if (x > getWidth()) {
            x = getWidth();
        }
        if (x < minX) {
            minX = x;
        }
        if (x > maxX) {
            maxX = x;
        }
        if (y < minY) {
            minY = y;
        }
        if (y > maxY) {
            maxY = y;
        }
    }

    /**
     * Moves under 4 px on both axes are skipped and leave no trace in the path or the bounds. Each
     * accepted point adds a quadratic curve that uses the previous point as its control and the
     * midpoint as its end: from (10,10) to (20,14) the curve ends at (15,12).
     */
    private void extendStroke(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= 4 || dy >= 4) {
            signaturePath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
            updateBounds(x, y);
        }
    }

    /**
     * The listener is called on every touch-down, not only the first, and moveTo opens a new
     * contour for each stroke; the down point is kept for the dot test in endStroke.
     */
    private void startStroke(float x, float y) {
        if (listener != null) {
            listener.onDrawingStarted();
        }
        signaturePath.moveTo(x, y);
        lastX = x;
        lastY = y;
        downX = x;
        downY = y;
        updateBounds(x, y);
    }

    private float getCroppedSignatureAreaSize() {
        // calculate rectangle around the signature
        if (maxX < minX || maxY < minY) {
            return 0;
        }
        float deltaX = maxX - minX;
        float deltaY = maxY - minY;
        return deltaX * deltaY;
    }

    private void endStroke(float x, float y) {
        // Closes the gap between the last curve midpoint and the last accepted point; the lift-off
        // point itself is not added to the bounding box.
        signaturePath.lineTo(lastX, lastY);
        // if user does not move the stroke, make a small dot
        float dx = Math.abs(x - downX);
        float dy = Math.abs(y - downY);
        // A dot segment is added when neither axis moved more than 4 px from the touch-down
        // point.
        if (dx <= 4 && dy <= 4) {
            signaturePath.lineTo(x + 1, y + 1);
        }
        lastX = x;
        lastY = y;
    }

    /**
     * The bounds are restored to their inverted start values; the rendered page is left untouched.
     */
    public void clear() {
        signaturePath.reset();
        hasSignature = false;
        invalidate();
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = 0;
        maxY = 0;
    }

    /**
     * Null entries are skipped; the list is emptied afterwards, so a second call does nothing.
     */
    public void recyclePages() {
        for (RecyclableBitmap recyclableBitmap : this.pages) {
            if (recyclableBitmap != null) {
                recyclableBitmap.recycle();
            }
        }
        this.pages.clear();
    }

    public boolean isSignatureEmpty() {
        return signaturePath.isEmpty();
    }

    /**
     * Returns the bounding-box area as a percentage of the view area: a 150×40 box in a 600×200
     * view gives 6000 × 100 / 120000 = 5.0.
     */
    public float getSignatureDrawingAreaRatio() {
        float croppedSignatureAreaSize = getCroppedSignatureAreaSize();
        return croppedSignatureAreaSize * 100 / (getWidth() * getHeight());
    }

    @SuppressLint("WrongCall")
    public byte[] getSignatureImageAsPNG() {
        if (!hasSignature) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
        onDraw(new Canvas(bitmap));
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, byteArrayOutputStream);
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException ignored) {
            }
        }
        bitmap.recycle();
        // A ByteArrayOutputStream still returns its bytes after close.
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * PathMeasure starts on the first contour, so the do-while measures it before moving on. Each
     * contour's length is divided by √2: contours of 100 and 41.42 give 70.71 + 29.29 = 100.
     */
    public float getSignaturePixelCount() {
        float pathLength = 0f;
        PathMeasure pm = new PathMeasure(signaturePath, false);

        // there can be more than 1 path in signaturePath
        do {
            pathLength = (float) (pathLength + pm.getLength() / 1.4142135);
        } while (pm.nextContour());

        return pathLength;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing order puts the page first, then the dashed border, then the strokes on top.
        if (this.pageBitmap != null) {
            canvas.drawBitmap(pageBitmap, 0, 0, null);
        }
        canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), borderPaint);
        canvas.drawPath(signaturePath, strokePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        new StringBuilder().append("onSizeChanged(w=").append(w).append(", h=").append(h).append(", oldw=").append(oldw).append(", oldh=").append(oldh);
        // The size must be stored before renderPage reads it. If rendering fails, the error is
        // logged and pageBitmap stays null, so only the border and strokes are drawn.
        this.canvasSize = new Size2(w, h);
        try {
            renderPage();
        } catch (Exception e) {
            Log.e(TAG, "Failed to render page for size " + w + "x" + h, e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true even when disabled keeps the touch sequence in this view. Actions other
        // than down, move and up change nothing but still trigger a redraw.
        if (!enabled) {
            return true;
        }
        hasSignature = true;
        float eventX = event.getX();
        float eventY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(eventX, eventY);
                break;
            case MotionEvent.ACTION_MOVE:
                extendStroke(eventX, eventY);
                break;
            case MotionEvent.ACTION_UP:
                endStroke(eventX, eventY);
                break;
        }
        invalidate();
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;
        // Only backgroundPaint changes here; an already rendered page keeps its old background
        // until renderPage runs again.
        int color = enabled ? R.color.signature_background : R.color.signature_background_disabled;
        backgroundPaint.setColor(ViewUtils.getColor(getContext(), color));
    }


}
