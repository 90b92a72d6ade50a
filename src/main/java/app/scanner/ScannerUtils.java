/*
 * Static helpers for scanner feedback and drawing: a beep from the raw resource named hsm_beep, a
 * 200 ms vibration, an aimer cross drawn on a canvas, and mapping of preview coordinates to view
 * coordinates. The MediaPlayer and the default aimer Paint are created on first use and then
 * reused. getDisplayRotation turns the window rotation into degrees and passes them to
 * CameraManager2 to get the display orientation that transformPoint takes.
 */
package app.scanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Surface;
import android.view.WindowManager;

import app.camera.CameraManager2;
import app.log.DebugLog;

public class ScannerUtils {

    public static void playBeep(Context context) {

        try {

            if (beepPlayer == null) {

                // The resource is looked up by name at run time, and the player is kept for every
                // later beep.
                beepPlayer = MediaPlayer.create(context, context.getResources().getIdentifier("hsm_beep", "raw", context.getPackageName()));

                beepPlayer.setLooping(false);
            }

            // A beep still playing is rewound, so a new scan restarts the sound from the start
            // instead of being dropped.
            if (beepPlayer.isPlaying()) {

                beepPlayer.pause();

                beepPlayer.seekTo(0);
            }

            beepPlayer.start();

        } catch (Exception e) {

            DebugLog.logException(e);
        }
    }

    /**
     * Scales a point from preview pixels to view pixels while rotating it by displayOrientation
     * degrees. Example at 90 with a 640x480 preview and a 1080x1440 view: point (160, 240) gives x
     * = 240/480*1080 = 540 and y = (640-160)/640*1440 = 1080. Any orientation other than 0, 90,
     * 180 or 270 leaves the result at (0, 0).
     */
    public static Point transformPoint(Point point, int previewSizeX, int previewSizeY, int viewSizeX, int viewSizeY, int displayOrientation) {

        Point result = new Point();

        if (displayOrientation == 0) {

            result.x = (int) (((float) point.x / (float) previewSizeX) * viewSizeX);

            result.y = (int) (((float) point.y / (float) previewSizeY) * viewSizeY);

        } else if (displayOrientation == 90) {

            result.x = (int) (((float) point.y / (float) previewSizeY) * viewSizeX);

            result.y = (int) ((((float) previewSizeX - point.x) / (float) previewSizeX) * viewSizeY);

        } else if (displayOrientation == 180) {

            result.x = (int) ((((float) previewSizeX - point.x) / (float) previewSizeX) * viewSizeX);

            result.y = (int) ((((float) previewSizeY - point.y) / (float) previewSizeY) * viewSizeY);

        } else if (displayOrientation == 270) {

            result.x = (int) ((((float) previewSizeY - point.y) / (float) previewSizeY) * viewSizeX);

            result.y = (int) (((float) point.x / (float) previewSizeX) * viewSizeY);
        }

        return result;
    }

    public static void drawAimer(Canvas canvas, int centerX, int centerY, int aimerSize) {

        Paint aimerPaint;

        // Built once and shared by all drawAimer calls; the SOLID blur adds a glow around the red
        // lines.
        if (defaultAimerPaint == null) {

            defaultAimerPaint = new Paint();

            defaultAimerPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            defaultAimerPaint.setColor(Color.RED);

            defaultAimerPaint.setStrokeWidth(5f);

            defaultAimerPaint.setMaskFilter(new BlurMaskFilter(7f, BlurMaskFilter.Blur.SOLID));
        }

        aimerPaint = defaultAimerPaint;

        drawCross(canvas, centerX, centerY, aimerSize, aimerPaint);
    }

    public static void drawCross(Canvas canvas, int centerX, int centerY, int aimerSize, Paint aimerPaint) {

        // Each line reaches aimerSize pixels on both sides of the centre, so the cross is
        // 2*aimerSize across.
        canvas.drawLine(centerX - aimerSize, centerY, centerX + aimerSize, centerY, aimerPaint);

        // Draw the vertical aimer
        canvas.drawLine(centerX, centerY - aimerSize, centerX, centerY + aimerSize, aimerPaint);
    }

    @SuppressLint("NewApi")
    public static int getDisplayRotation(Context context) {

        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRotation();

        int degrees = 0;

        // A rotation value not listed here leaves degrees at 0.
        switch (rotation) {

            case Surface.ROTATION_0:

                degrees = 0;
                break;

            case Surface.ROTATION_90:

                degrees = 90;
                break;

            case Surface.ROTATION_180:

                degrees = 180;
                break;

            case Surface.ROTATION_270:

                degrees = 270;
                break;
        }

        return CameraManager2.getInstance(context).getDisplayOrientation(degrees);
    }

    public static void vibrate(Context context) {

        // Get instance of Vibrator from current Context

        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        try {

            // VibrationEffect exists only from API 26 (O); older devices use the duration-only
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));

            } else {

                v.vibrate(200);
            }

        } catch (Exception e) {

        }

    }

    private static MediaPlayer beepPlayer;

    private static Paint defaultAimerPaint;
}
