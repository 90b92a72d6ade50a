/*
 * Abstract overlay that draws a centred aimer cross and a hint line near the bottom, and holds
 * settings shared by scanner views: beep, vibration, auto torch, adaptive text colour and swipe
 * side. updateSizes runs on each size change and each draw, so the aimer size, text size and
 * centre follow the current width and orientation. onStart fetches the ScannerManager and may turn
 * the torch on, and onStop turns it off. Preview frames are read only to choose black or white
 * text when adaptiveText is set, and flings near the right edge set swipeLeft.
 */
package app.scanner;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.log.DebugLog;
import scanner.DecodeResult;
import scanner.ScannerManager;

public abstract class ViewfinderView extends OverlayBase implements GestureDetector.OnGestureListener {

    private Paint aimerPaint;

    private Paint aimerStrokePaint;

    protected boolean autoTorch;

    private int centerX;

    private int centerY;

    protected boolean inverted;

    private Paint largeTextPaint;

    private int aimerSize;

    /**
     * Set in onStart; it stays null until then, which onStop checks.
     */
    private ScannerManager cameraController;

    private Context context = null;

    private Paint textPaint;

    private Paint shadowPaint;

    protected boolean swipeLeft;

    protected String text;

    protected boolean hideAimer;

    protected boolean hideText;

    protected boolean aimerVisible;

    protected boolean beepEnabled;

    protected boolean vibrateEnabled;

    protected boolean adaptiveText;

    public ViewfinderView(Context context) {

        super(context);

        try {

            this.context = context;

            this.aimerPaint = new Paint();

            this.aimerPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            this.aimerPaint.setColor(Color.argb(255, 238, 49, 36));

            this.aimerPaint.setStrokeWidth(2f);

            this.aimerStrokePaint = new Paint();

            this.aimerStrokePaint.setStyle(Paint.Style.STROKE);

            this.aimerStrokePaint.setColor(Color.argb(185, 40, 40, 40));

            this.aimerStrokePaint.setStrokeWidth(6f);

            this.largeTextPaint = new Paint();

            this.largeTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            this.largeTextPaint.setColor(Color.WHITE);

            this.largeTextPaint.setStrokeWidth(1f);

            this.largeTextPaint.setTextSize(45);

            this.largeTextPaint.setShadowLayer(2, 2, 2, Color.BLACK);

            this.textPaint = new Paint();

            this.textPaint.setStyle(Paint.Style.FILL);

            this.textPaint.setColor(Color.WHITE);

            this.textPaint.setStrokeWidth(2f);

            this.textPaint.setTextSize(35);

            this.textPaint.setShadowLayer(2, 2, 2, Color.BLACK);

            this.shadowPaint = new Paint();

            this.shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            this.shadowPaint.setColor(Color.GRAY);

            this.shadowPaint.setAlpha(75);

            this.shadowPaint.setShadowLayer(6, -6, 0, Color.BLACK);

            // vibrateEnabled is not set here, so it keeps the Java default of false.
            aimerVisible = true;

            beepEnabled = true;

            autoTorch = false;

            adaptiveText = false;

            inverted = false;

            swipeLeft = false;

            // Default hint drawn by onDraw; setText replaces it, and an empty string hides it.
            this.text = "Place barcode completely inside viewfinder";

            hideAimer = false;

            hideText = false;

        } catch (Exception e) {

            DebugLog.logException(e);
        }
    }

    private void updateSizes(int width, int height) {

        try {

            // Example: a portrait view 1080 wide gets aimerSize 72, text size min(43, 43) = 43 and
            // large text size 25; a landscape view 1920 wide gets aimerSize 101 and text size 43
            // from the cap.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

                this.aimerSize = width / 15;

            } else {

                this.aimerSize = width / 19;
            }

            this.textPaint.setTextSize(Math.min(width / 25, 43));

            this.largeTextPaint.setTextSize(width / 42);

            centerX = width / 2;

            centerY = height / 2;

        } catch (Exception e) {

            DebugLog.logException(e);
        }

    }

    @Override
    protected void onResults(DecodeResult[] results) {

        super.onResults(results);
    }

    @Override
    protected void onPreviewFrame(byte[] frame, int viewWidth, int viewHeight) {

        try {

            super.onPreviewFrame(frame, viewWidth, viewHeight);

            // Picks white or black text from the average luminance of the frame's bottom band.
            if (adaptiveText) {

                int brightness = 0;

                // pos is the first byte of a bottom band as tall as the text size; for a 640x480
                // frame with text size 35 it is 640*445 = 284800, so the band is the last 22400
                // luminance bytes.
                int pos = (int) (viewWidth * (viewHeight - textPaint.getTextSize()));

                // The luminance plane ends at viewWidth * viewHeight; the chroma bytes after it
                // are not summed.
                for (int i = pos; i < viewWidth * viewHeight; i++) {

                    // Java bytes are signed (-128..127), so each is masked to its luminance 0..255.
                    brightness += frame[i] & 0xFF;
                }

                // The band's average luminance, 0..255, is compared with the 127 threshold.
                brightness = brightness / (viewWidth * viewHeight - pos);

                float tr = 127f;

                if (brightness > tr) {

                    textPaint.setColor(Color.BLACK);

                } else {

                    textPaint.setColor(Color.WHITE);
                }
            }

        } catch (Exception e) {

            DebugLog.logException(e);
        }

    }

    @Override
    protected void onStart() {

        try {

            super.onStart();

            // The manager is fetched on each start, before the torch is switched on when autoTorch
            // is set.
            cameraController = ScannerManager.getInstance(context);

            if (autoTorch) {

                cameraController.setTorch(true);
            }

        } catch (Exception e) {

            DebugLog.logException(e);
        }
    }

    @Override
    protected void onStop() {

        try {

            super.onStop();

            // The torch is switched off only when the device has one.
            if (cameraController != null && cameraController.isTorchSupported()) {

                cameraController.setTorch(false);
            }
        } catch (Exception e) {

            DebugLog.logException(e);
        }
    }

    /**
     * Sounds only while beepEnabled is true, which is the default.
     */
    protected void beep() {

        if (isBeepEnabled()) {

            ScannerUtils.playBeep(context);
        }
    }

    public void setAimerVisible(boolean aimerVisible) {

        this.aimerVisible = aimerVisible;
    }

    public void setAutoTorch(boolean autoTorch) {

        this.autoTorch = autoTorch;
    }

    /**
     * Indicates if reader is allowed to call device to beep on scan
     */
    public void setBeepEnabled(boolean beep) {

        this.beepEnabled = beep;
    }

    /**
     * Indicates if reader will beep on scan
     */
    public boolean isBeepEnabled() {

        return beepEnabled;
    }

    public void setAccentColor(int accentColor) {

    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        try {

            // Sizes are recomputed on each draw as well as in onSizeChanged, so they match the
            // current width and configuration.
            updateSizes(getWidth(), getHeight());

            if (aimerVisible && !hideAimer) {

                ScannerUtils.drawCross(canvas, centerX, centerY, aimerSize, aimerPaint);
            }

            // A null text throws here; the exception is logged and the hint is skipped.
            if (text.length() > 0 && !hideText) {

                int pos = (int) textPaint.measureText(text);

                // Centred by subtracting half the measured width, with the baseline one text
                // height above the bottom; a 500-pixel text in a 1080-wide view starts at x = 540
                // - 250 = 290.
                canvas.drawText(text, centerX - (pos / 2), getHeight() - textPaint.getTextSize(), textPaint);
            }

        } catch (Exception e) {

            DebugLog.logException(e);
        }

        // Called after each draw, outside the try, so the view redraws continuously and setter
        // changes show on the next frame.
        invalidate();
    }

    @Override
    public boolean onDown(MotionEvent e) {

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        try {

            float startX = e1.getRawX();

            float endX = e2.getRawX();

            // centerX * 2 is the width from the last size update. A fling ending in the rightmost
            // 100 pixels clears swipeLeft, and one starting there and moving left sets it; at
            // width 1080, a fling from x 1000 to 300 starts beyond 980 and sets it.
            if (startX < endX && endX >= (centerX * 2) - 100) {

                swipeLeft = false;
            }

            if (startX > endX && startX >= (centerX * 2) - 100) {

                swipeLeft = true;
            }
        } catch (Exception e) {

            DebugLog.logException(e);
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        updateSizes(w, h);
    }

    /**
     * Indicates if reader is allowed to call device to vibrate on scan
     */
    public boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    /**
     * Call the device to vibrate
     */
    protected void vibrate() {

        // vibrateEnabled is protected with no public setter in this class, so vibration happens
        // only if a subclass enables it.
        if (isVibrateEnabled()) {

            ScannerUtils.vibrate(context);
        }
    }

    public void setAimerColor(int color) {

        aimerPaint.setColor(color);
    }

    public void setHideAimer(boolean hideAimer) {

        this.hideAimer = hideAimer;
    }

    public void setText(String text) {

        this.text = text;
    }

    public void setTextColor(int color) {

        this.textPaint.setColor(color);
    }
}
