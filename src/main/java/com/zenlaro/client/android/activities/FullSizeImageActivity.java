/*
 * Shows a stored image full screen and lets the user pan it with one finger, pinch-zoom it with
 * two and close it with a quick double tap or the back or enter key. onCreate reads the image
 * bytes from the app file, decodes a downsampled bitmap and centers it through drawMatrix. onTouch
 * rebuilds drawMatrix from savedMatrix, which is copied at the start of each gesture, so each move
 * replaces the last transform instead of adding to it. tapPending, tapTimer and tapHandler
 * together hold the double-tap state: the first release arms a timeout, and a second release
 * before it runs out finishes the activity.
 */
package com.zenlaro.client.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenlaro.client.android.app.demo.R;

import app.util.ImageInfo;
import app.util.ImageInfoParser;

import java.util.Timer;

import app.core2.BaseActivity;
import app.core2.ZenlaroClientProxy;

import app.bitmap2.BitmapCodec;

import app.storage2.AppDirs;

import timer.HandlerTimerTask;

public class FullSizeImageActivity extends BaseActivity implements View.OnTouchListener {

    /**
     * Time after a first release during which a second release counts as a double tap; it is the
     * delay passed to tapTimer.schedule.
     */
    private final long tapTimeoutMillis = 200;
    /**
     * Name of the file that onCreate reads through AppDirs.readFile when the intent extra
     * fullSizeImageStored is true.
     */
    public static String tempImageFileName = "FullSizeImageTemp.jpg";
    private final int MODE_IDLE = 0;
    private final int MODE_DRAG = 1;
    private final int MODE_ZOOM = 2;
    /**
     * Limit on the longest source side in pixels; above it onCreate passes a scale factor greater
     * than 1 to the decoder.
     */
    private final int maxDecodeSize = 1000;

    private Timer tapTimer;
    private HandlerTimerTask tapTimeoutTask;
    /**
     * True from a first tap release until tapHandler receives the timeout message, or until a zoom
     * release clears it.
     */
    private boolean tapPending = false;
    /**
     * drawMatrix is what the ImageView shows; savedMatrix is its copy taken at ACTION_DOWN or at a
     * pinch start, and every move is applied on top of that copy.
     */
    private final Matrix drawMatrix = new Matrix();
    private final Matrix savedMatrix = new Matrix();

    private ImageView imageView;
    private LinearLayout imageLayout;
    private int touchMode = MODE_IDLE;
    private Bitmap bitmap = null;
    private final PointF startPoint = new PointF();
    private final PointF midPoint = new PointF();
    /**
     * Finger distance at the start of a pinch, used as the divisor for the zoom ratio; it is only
     * used after it has passed the 10 px check.
     */
    private float oldSpacing = 1f;

    public FullSizeImageActivity() {
    }

    /**
     * Averages the first two pointers; the event must carry at least two pointers, because getX(1)
     * fails otherwise.
     */
    private void computeMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private void showLoadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Image could not be loaded!");
        builder.setMessage("Press OK to return.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        builder.show();
    }

    /**
     * Euclidean distance between the first two pointers, for example points (0,0) and (30,40) give
     * 50.
     */
    private float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.synevel_image_screen_fullsize_imageview);
        imageView = (ImageView) findViewById(R.id.FullSizeImageView);
        imageLayout = (LinearLayout) findViewById(R.id.FullSizeImageViewLayout);

        // Touches are dropped while another window covers this layout.
        imageLayout.setFilterTouchesWhenObscured(true);
        // The starting intent must carry extras, because getExtras() returns null when there are
        // none.
        boolean fullSizeImageStored = getIntent().getExtras().getBoolean("fullSizeImageStored");
        byte[] imageBuffer = null;
        if (fullSizeImageStored) {
            imageBuffer = AppDirs.readFile(getBaseContext(), FullSizeImageActivity.tempImageFileName);
        }
        // A null buffer means either the flag was false or the file could not be read; both cases
        // show the error dialog.
        if (imageBuffer != null) {
            try {

                final ImageInfo info = ImageInfoParser.getImageInfo(imageBuffer);
                final int dim = (info.getWidth() > info.getHeight()) ? info.getWidth() : info.getHeight();
                // Integer quotient, so a 3000 px longest side gives scale 3, while 1999 px gives
                // 1, the same as anything up to 1000.
                final int scale = (dim > maxDecodeSize) ? (dim / maxDecodeSize) : 1;
                bitmap = BitmapCodec.decodeRgb565(imageBuffer, scale);

                imageView.setImageBitmap(bitmap);
                imageView.setOnTouchListener(this);
                // Both matrices are still identity here, so this resets drawMatrix before the
                // centering translation.
                drawMatrix.set(savedMatrix);

                //center image
                final int width = bitmap.getWidth();
                final int height = bitmap.getHeight();
                final int screenWidth = getResources().getDisplayMetrics().widthPixels;
                final int screenHeight = getResources().getDisplayMetrics().heightPixels;
                // For a 1080 px wide screen and a 600 px wide bitmap, posX is 240; a bitmap wider
                // than the screen gives a negative offset, so its center still lines up.
                final int posX = (screenWidth - width) / 2;
                final int posY = (screenHeight - height) / 2;
                drawMatrix.postTranslate(posX, posY);
                imageView.setImageMatrix(drawMatrix);
            } catch (OutOfMemoryError e) {
                ZenlaroClientProxy.showOutOfMemoryDialog("Image data too large.", this);
                System.gc();
            } catch (Exception ex) {
                showLoadError();
            }
        } else {
            showLoadError();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the Timer ends its background thread, so a pending timeout cannot fire after
        // the activity is gone.
        if (tapTimer != null) {
            tapTimer.cancel();
            tapTimer = null;
        }
        // Views are detached and the bitmap is recycled here because the activity can also end
        // without going through onKeyUp or the double tap.
        imageLayout.removeAllViewsInLayout();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back and enter both close the screen; any other key returns false so the default
        // handling still runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
            imageLayout.removeAllViewsInLayout();
            imageLayout.invalidate();
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            finish();
            result = true;
        }
        return result;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_MASK removes the pointer index bits, so POINTER_DOWN and POINTER_UP match
        // whichever finger caused them.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(drawMatrix);
                startPoint.set(event.getX(), event.getY());
                // Every touch starts as a drag; only a second finger spread more than 10 px apart
                // turns it into a zoom.
                touchMode = MODE_DRAG;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:

                // This is a second release inside the tap window. It closes the screen if the
                // gesture was a drag or idle; after a pinch it only cancels the pending tap.
                if (tapPending) {
                    if ((touchMode != MODE_IDLE) && (touchMode != MODE_DRAG)) {
                        if (touchMode == MODE_ZOOM) {
                            tapPending = false;
                        }
                    } else {
                        imageLayout.removeAllViewsInLayout();
                        imageLayout.invalidate();
                        if (bitmap != null) {
                            bitmap.recycle();
                            bitmap = null;
                        }
                        finish();
                    }
                } else {
                    // A first release arms the window unless it ends a pinch. A new task is made
                    // each time, because a TimerTask cannot be scheduled twice, and the Timer is
                    // created lazily and reused.
                    if (touchMode != MODE_ZOOM) {
                        tapTimeoutTask = new HandlerTimerTask(tapHandler, R.id.double_tap_timeout);
                        if (tapTimer == null) {
                            tapTimer = new Timer();
                        }
                        tapTimer.schedule(tapTimeoutTask, tapTimeoutMillis);
                        tapPending = true;
                    } else {
                        tapPending = false;
                    }
                }
                // Any release, including one finger of a pinch, ends the gesture; moves of a
                // remaining finger are ignored until the next ACTION_DOWN.
                touchMode = MODE_IDLE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldSpacing = getFingerSpacing(event);
                // Fingers closer than 10 px are ignored, which keeps oldSpacing from being tiny
                // and the zoom ratio from blowing up.
                if (oldSpacing > 10f) {
                    savedMatrix.set(drawMatrix);
                    computeMidPoint(midPoint, event);
                    touchMode = MODE_ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == MODE_DRAG) {
                    drawMatrix.set(savedMatrix);
                    // The offset is measured from the ACTION_DOWN point and applied to the saved
                    // matrix, so it is the total drag, not a per-event delta.
                    drawMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                } else if (touchMode == MODE_ZOOM) {
                    float newSpacing = getFingerSpacing(event);
                    if (newSpacing > 10f) {
                        drawMatrix.set(savedMatrix);
                        // Fingers that start 100 px apart and are now 150 px apart give a scale of
                        // 1.5, centered on the midpoint from the pinch start.
                        float scale = newSpacing / oldSpacing;
                        drawMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                break;
        }
        // The matrix is applied after every event and true is returned, so this view consumes the
        // whole gesture.
        imageView.setImageMatrix(drawMatrix);
        return true;

    }

    /**
     * Created together with the activity, so it runs on that thread. A message whose what is
     * R.id.double_tap_timeout, the id the tap task is built with, ends the double-tap window.
     */
    private final Handler tapHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == R.id.double_tap_timeout) {
                tapPending = false;
            }
        }
    };
}
