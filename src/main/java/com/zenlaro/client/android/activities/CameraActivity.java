/*
 * Runs a full-screen camera screen that shows a live preview between two button bars, lets the
 * user change flash, focus, zoom, brightness, resolution and aspect ratio through a temporary
 * slider panel, and returns the captured image's ID to the calling activity. onCreate reads text
 * labels from intent extras, builds the preview, sizes the bars from the screen and a 4:3 preview
 * size, and starts the orientation sensor. Option clicks open a panel and schedule a timer that
 * posts back to the handler to hide it. A capture click requests autofocus or a picture, and the
 * handler receives the results as messages, then finishes with RESULT_OK or rebuilds the bars.
 * onPause and onResume close and reopen the camera driver, with cameraReleased recording which one
 * ran last.
 */
package com.zenlaro.client.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.bitmap2.BitmapUtils;
import app.camera.ui.CameraOptionSeekbarView;
import app.camera.ui.CameraPreview;
import app.sensor.OrientationCallback;
import app.sensor.OrientationListener;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.Size2;

import camera2.CameraManager2;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.multimedia.camera.CameraSurfaceBorder;

import timer.HandlerTimerTask;

import java.util.Timer;

/**
 * Manage the camera.
 */
public class CameraActivity extends Activity
                                  implements View.OnClickListener, View.OnTouchListener, OrientationCallback {

    /**
     * Milliseconds an options panel stays visible before the timer posts camera_options_timeout,
     * which the handler turns into hideOptions.
     */
    private static final int HIDE_OPTIONS_DELAY = 2000;

    /**
     * The preview is added at child index 0, so the views declared in the layout draw on top of
     * it.
     */
    private FrameLayout previewContainer;

    private CameraPreview cameraPreview;
    /**
     * Assigned only after the preview reports it is initialized, so it stays null when onCreate
     * finishes early on that error.
     */
    private CameraManager2 camera;

    /**
     * Capture mode is switched off while an options panel is open and back on when it closes; the
     * capturing flag mirrors the capturing field.
     */
    private CameraSurfaceBorder viewfinder;

    /**
     * Holds the left bar, the spacer and the right bar in that order; it is emptied and refilled
     * after a failed capture.
     */
    private LinearLayout buttonsView;
    private LinearLayout leftButtonBar;
    private LinearLayout spacerView;
    private LinearLayout rightButtonBar;
    /**
     * Square container for the current options panel; hideOptions empties it, and clicks on it
     * close the panel.
     */
    private LinearLayout optionsView;

    /**
     * Panel currently shown, or null when none is open; the orientation callbacks forward to it.
     */
    private CameraOptionSeekbarView optionsPanel;

    /**
     * A button field becomes null when the camera lacks that feature and its view is removed, so
     * v.equals(field) never matches it in onClick or onTouch. The capture and resolution buttons
     * are always kept.
     */
    private LinearLayout captureButton;
    private ImageView captureImage;
    private LinearLayout flashButton;
    private ImageView flashImage;
    private LinearLayout autoFocusButton;
    private ImageView autoFocusImage;
    private LinearLayout resolutionButton;
    private ImageView resolutionImage;
    private LinearLayout zoomButton;
    private ImageView zoomImage;
    private LinearLayout brightnessButton;
    private ImageView brightnessImage;
    private LinearLayout switchRatioButton;
    private ImageView switchRatioImage;

    private OrientationListener orientationSensor;

    /**
     * The three Size2 fields below are written by computeLayoutSizes and must be set before
     * addButtonBars reads them.
     */
    private DisplayMetrics displayMetrics;
    private Size2 leftBarSize;
    private Size2 rightBarSize;
    private Size2 spacerSize;

    private String flashText;
    private String autoFocusText;
    private String zoomText;
    private String brightnessText;
    private String resolutionText;
    /**
     * Index order matters because both arrays go straight to CameraPreview: flash off, auto, on,
     * torch, red-eye; focus on, off.
     */
    private String[] flashOptionLabels;
    private String[] autoFocusOptionLabels;

    /**
     * True from the capture click until the image_data message arrives; it blocks a second capture
     * from a click or the space key.
     */
    private boolean capturing = false;
    /**
     * Set in onPause after the driver is closed, so onResume reopens the camera only after a pause
     * and not on the first start.
     */
    private boolean cameraReleased = false;

    private Size2 screenSize;
    private Camera.Size previewSize;

    /**
     * Replaced on every startHideTimer call, so cancelTimers reaches only the latest timer and
     * task.
     */
    private Timer timer;
    private HandlerTimerTask hideOptionsTask;

    /**
     * Side length of the square options area: 4/5 of the screen height.
     */
    private int optionsWidth;

    /**
     * ID of the image data obtained when capturing and saving.
     */
    private String imageDataId = null;
    /**
     * Set when the image arrives: true if the device was then in portrait.
     */
    private boolean rotate = false;
    private String imageFileName = null;

    /**
     * Records whether the sensor was started, so onDestroy stops it only in that case.
     */
    private boolean sensorEnabled = false;

    /**
     * Starts from the display rotation in onCreate and is updated by onLandscape and onPortrait;
     * new panels and the rotate result read it.
     */
    private OrientationListener.Orientation orientation = OrientationListener.Orientation.LANDSCAPE;

    /**
     * True when the display is landscape at its natural rotation; it is passed to the orientation
     * sensor.
     */
    private boolean naturalLandscape = false;

    /**
     * Height of the flash icon, used as the least width of each button bar. highlightColor is
     * light gray at alpha 64 of 255 and marks the bars while the camera is in wide format.
     */
    private int minMargin;
    private int highlightColor;

    /**
     * Splits the screen width into two equal bars around the preview scaled to full screen height.
     * For a 1280x720 screen and a scaled preview 960 wide, each bar is (1280-960)/2 = 160 and the
     * spacer 960. If the bars come out narrower than minMargin, they are widened to minMargin and
     * the spacer shrinks by the difference.
     */
    private void computeLayoutSizes(Size2 screenSize, Camera.Size previewSize) {
        int buttonBarWidth;

        /* compute ratio of screen height to camera preview height */
        float ratio = screenSize.getHeight() / (float)previewSize.height;
        /* scale the camera preview size by that ratio */
        Size2 scaledPreview = DisplayUtils.getScaledSize(previewSize.width, previewSize.height, ratio);

        // Integer division drops an odd pixel: a preview 955 wide gives 325/2 = 162 per bar and a
        // spacer of 956.
        buttonBarWidth = (screenSize.getWidth() - scaledPreview.getWidth()) / 2;
        if (buttonBarWidth < minMargin) {
            buttonBarWidth = minMargin;
        }

        leftBarSize = new Size2(buttonBarWidth, screenSize.getHeight());
        rightBarSize = new Size2(buttonBarWidth, screenSize.getHeight());
        spacerSize = new Size2(screenSize.getWidth() - 2 * buttonBarWidth, screenSize.getHeight());
    }

    /**
     * Load bitmap from resource and set on given ImageView.
     */
    private void setImageFromResource(final ImageView iView, final int resource) {
        // Decodes a fresh bitmap on each call, so every touch down and up decodes its drawable
        // again.
        Bitmap bm =
                BitmapFactory.decodeResource(this.getResources(), resource);
        iView.setImageBitmap(bm);
    }

    /** Fills the button row: the left bar, the spacer and the right bar. */
    private void addButtonBars() {
        // The create methods set the button and image fields and read camera and the bar sizes, so
        // this must run after computeLayoutSizes and after camera is assigned.
        createLeftButtonBar();
        buttonsView.addView(leftButtonBar);
        createSpacer();
        buttonsView.addView(spacerView);
        createRightButtonBar();
        buttonsView.addView(rightButtonBar);
    }

    private void createSpacer() {
        spacerView = new LinearLayout(this);
        // Transparent so the preview shows through the middle of the button row.
        spacerView.setLayoutParams(new LinearLayout.LayoutParams(spacerSize.getWidth(), spacerSize.getHeight()));
        spacerView.setBackgroundResource(R.color.transparent);
    }

    private void createLeftButtonBar() {
        // Inflated without a parent, so the layout params are set explicitly from leftBarSize.
        LinearLayout l = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.camera_view_left_button_bar, null);

        l.setLayoutParams(new LinearLayout.LayoutParams(leftBarSize.getWidth(), leftBarSize.getHeight()));
        l.setGravity(Gravity.LEFT);
        l.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
        // The background shows the current ratio; the switchRatio branch of onClick keeps it in
        // step after a switch.
        if (camera.isWideFormat()) {
            l.setBackgroundColor(highlightColor);
        } else {
            l.setBackgroundColor(Color.BLACK);
        }

        // Each optional control follows the same pattern: if the camera supports it, the bar wires
        // its click and touch listeners; if not, the view is removed and the field set to null.
        flashButton = (LinearLayout) l.findViewById(R.id.flashButton);
        flashImage = (ImageView) l.findViewById(R.id.flashButtonImage);
        if (camera.isFlashSupported()) {
            flashButton.setOnClickListener(this);
            flashButton.setOnTouchListener(this);
        } else {
            l.removeView(flashButton);
            flashButton = null;
        }
        autoFocusButton = (LinearLayout) l.findViewById(R.id.autoFocusButton);
        autoFocusImage = (ImageView) l.findViewById(R.id.autoFocusButtonImage);
        if (camera.isFocusSupported()) {
            autoFocusButton.setOnClickListener(this);
            autoFocusButton.setOnTouchListener(this);
        } else {
            l.removeView(autoFocusButton);
            autoFocusButton = null;
        }
        zoomButton = (LinearLayout) l.findViewById(R.id.zoomButton);
        zoomImage = (ImageView) l.findViewById(R.id.zoomButtonImage);
        if (camera.isZoomSupported()) {
            zoomButton.setOnClickListener(this);
            zoomButton.setOnTouchListener(this);
        } else {
            l.removeView(zoomButton);
            zoomButton = null;
        }
        brightnessButton = (LinearLayout) l.findViewById(R.id.brightnessButton);
        brightnessImage = (ImageView) l.findViewById(R.id.brightnessButtonImage);
        if (camera.isBrightnessSupported()) {
            brightnessButton.setOnClickListener(this);
            brightnessButton.setOnTouchListener(this);
        } else {
            l.removeView(brightnessButton);
            brightnessButton = null;
        }
        resolutionButton = (LinearLayout) l.findViewById(R.id.resolutionButton);
        resolutionImage = (ImageView) l.findViewById(R.id.resolutionButtonImage);
        // Resolution has no support check, so this button is always present.
        resolutionButton.setOnClickListener(this);
        resolutionButton.setOnTouchListener(this);
        switchRatioButton = (LinearLayout) l.findViewById(R.id.switchRatioButton);
        switchRatioImage = (ImageView) l.findViewById(R.id.switchRatioButtonImage);
        // The ratio switch is offered only when the camera has wide sizes.
        if (camera.hasWideSizes()) {
            switchRatioButton.setOnClickListener(this);
            switchRatioButton.setOnTouchListener(this);
        } else {
            l.removeView(switchRatioButton);
            switchRatioButton = null;
        }

        leftButtonBar = l;
    }


    private void createRightButtonBar() {
        LinearLayout r = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.camera_view_right_button_bar, null);
        r.setLayoutParams(new LinearLayout.LayoutParams(rightBarSize.getWidth(), rightBarSize.getHeight()));
        r.setGravity(Gravity.RIGHT);
        r.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
        if (camera.isWideFormat()) {
            r.setBackgroundColor(highlightColor);
        } else {
            r.setBackgroundColor(Color.BLACK);
        }

        // The capture button is always present; it is the only control on the right bar.
        captureButton = (LinearLayout) r.findViewById(R.id.captureButton);
        captureImage = (ImageView) r.findViewById(R.id.captureButtonImage);
        captureButton.setOnClickListener(this);
        captureButton.setOnTouchListener(this);

        rightButtonBar = r;
    }

    /**
     * Register orientation change.
     */
    @Override
    public void onLandscape() {
        // The guard skips repeated callbacks for an unchanged orientation, so the icons rotate
        // only once per change.
        if (! orientation.equals(OrientationListener.Orientation.LANDSCAPE)) {
            animateButtons(OrientationListener.Orientation.LANDSCAPE);
            orientation = OrientationListener.Orientation.LANDSCAPE;
            if (optionsPanel != null) {
                optionsPanel.setLandscape();
            }
        }
    }

    /**
     * Register orientation change.
     */
    @Override
    public void onPortrait() {
        // Same pattern as onLandscape, with the rotate_buttons animation and the panel switched to
        // portrait.
        if (! orientation.equals(OrientationListener.Orientation.PORTRAIT)) {
            animateButtons(OrientationListener.Orientation.PORTRAIT);
            orientation = OrientationListener.Orientation.PORTRAIT;
            if (optionsPanel != null) {
                optionsPanel.setPortrait();
            }
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, which is why startHideTimer creates a new
     * Timer each time.
     */
    public void cancelTimers() {
        if (timer != null) {
            timer.cancel();
        }
        if (hideOptionsTask != null) {
            hideOptionsTask.cancel();
        }
    }

    /**
     * Handle button clicks and initiate capturing.
     */
    @Override
    public void onClick(View v) {
        // Every click first cancels a pending hide, so an older timer cannot close a panel opened
        // by this click.
        cancelTimers();
        if (v.equals(captureButton)) {
            // A capture already in progress ignores further clicks until the handler clears the
            // flag.
            if (capturing) {
                return;
            } else {
                hideOptions();
                capturing = true;
                viewfinder.setCapturing(true);
                viewfinder.setCaptureMode(true);
                viewfinder.invalidate();
                // Removing all buttons stops settings from changing during capture; they are
                // rebuilt only when the capture fails.
                leftButtonBar.removeAllViews();
                rightButtonBar.removeAllViews();
                leftButtonBar.invalidate();
                rightButtonBar.invalidate();
                // With autofocus on, the handler calls takePicture when the auto_focus message
                // arrives, so the picture follows the focus request rather than running beside it.
                if (camera.isAutoFocus()) {
                    camera.requestAutoFocus(handler, R.id.auto_focus);
                } else {
                    camera.takePicture(handler, R.id.image_data);
                }
            }
        } else if (v.equals(switchRatioButton)) {
            hideOptions();
            // The preview is stopped before the ratio switch and restarted on the same surface
            // holder; forceLayout asks the preview to lay itself out again for the new size.
            camera.stopPreview();
            camera.switchRatio();
            if (camera.isWideFormat()) {
                leftButtonBar.setBackgroundColor(highlightColor);
                rightButtonBar.setBackgroundColor(highlightColor);
            } else {
                leftButtonBar.setBackgroundColor(Color.BLACK);
                rightButtonBar.setBackgroundColor(Color.BLACK);
            }
            viewfinder.invalidate();
            camera.startPreview(cameraPreview.getHolder());
            cameraPreview.forceLayout();
        } else if (v.equals(optionsView)) {
            hideOptions();
        } else if (v.equals(flashButton)) {
            hideOptions();
            // The slider range is zero to the last list index, so five flash modes give 0..4.
            int val = camera.getFlashIndex();
            int maxVal = camera.getFlashModes().size() - 1;
            // The option type tells the panel which setting it controls: 0 flash, 1 focus, 2 zoom,
            // 3 brightness, 4 resolution.
            int optionType = 0;
            optionsPanel = new CameraOptionSeekbarView(this, flashText,
                    maxVal, val, optionType, orientation);
            // -1 is MATCH_PARENT for both width and height.
            optionsPanel.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            optionsPanel.setOrientation(LinearLayout.VERTICAL);
            optionsPanel.setGravity(Gravity.CENTER);
            optionsView.removeAllViews();
            optionsView.addView(optionsPanel);
            optionsView.invalidate();
            startHideTimer();
        } else if (v.equals(autoFocusButton)) {
            hideOptions();
            // inverse focus mode
            camera.setAutoFocus(! camera.isAutoFocus());
            int val = camera.getAutoFocusMode();
            int maxVal = 0;
            int optionType = 1;
            optionsPanel = new CameraOptionSeekbarView(this, autoFocusText,
                    maxVal, val, optionType, orientation);
            optionsPanel.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            optionsPanel.setOrientation(LinearLayout.VERTICAL);
            optionsPanel.setGravity(Gravity.CENTER);
            optionsView.removeAllViews();
            optionsView.addView(optionsPanel);
            optionsView.invalidate();
            startHideTimer();
        } else if (v.equals(zoomButton)) {
            hideOptions();
            int val = camera.getZoom();
            // getMaxZoom is used directly as the top value, unlike flash and resolution, which
            // subtract one from a list size.
            int maxVal = camera.getMaxZoom();
            int optionType = 2;
            optionsPanel = new CameraOptionSeekbarView(this, zoomText,
                    maxVal, val, optionType, orientation);
            optionsPanel.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            optionsPanel.setOrientation(LinearLayout.VERTICAL);
            optionsPanel.setGravity(Gravity.CENTER);
            optionsView.removeAllViews();
            optionsView.addView(optionsPanel);
            optionsView.invalidate();
            startHideTimer();
        } else if (v.equals(brightnessButton)) {
            hideOptions();
            int val = camera.getBrightness();
            int maxVal = camera.getBrightnessMax();
            int optionType = 3;
            optionsPanel = new CameraOptionSeekbarView(this, brightnessText,
                    maxVal, val, optionType, orientation);
            optionsPanel.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            optionsPanel.setOrientation(LinearLayout.VERTICAL);
            optionsPanel.setGravity(Gravity.CENTER);
            optionsView.removeAllViews();
            optionsView.addView(optionsPanel);
            optionsView.invalidate();
            startHideTimer();
        } else if (v.equals(resolutionButton)) {
            hideOptions();
            // The slider position is the index of the current picture size in getPictureSizes.
            int val = camera.getPictureSizeIndex();
            int maxVal = camera.getPictureSizes().size() - 1;
            int optionType = 4;
            optionsPanel = new CameraOptionSeekbarView(this, resolutionText,
                    maxVal, val, optionType, orientation);
            optionsPanel.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            optionsPanel.setOrientation(LinearLayout.VERTICAL);
            optionsPanel.setGravity(Gravity.CENTER);
            optionsView.removeAllViews();
            optionsView.addView(optionsPanel);
            optionsView.invalidate();
            startHideTimer();
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window w = getWindow();
        // requestWindowFeature has to come before setContentView; the flags keep the screen on and
        // hide the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.camera_activity);

        /* getting  of display for screen size */
        displayMetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        // Rotation plus the current metrics give the natural orientation. A tablet showing
        // 1280x800 at ROTATION_0 yields LANDSCAPE and naturalLandscape true. A phone showing
        // 1280x720 at ROTATION_90 yields LANDSCAPE with naturalLandscape false.
        int rotation = display.getRotation();

        minMargin = BitmapUtils.readResourceSize(getBaseContext(), R.drawable.co_flash).getHeight();

        highlightColor = Color.argb(64,
                Color.red(Color.LTGRAY), Color.green(Color.LTGRAY), Color.blue(Color.LTGRAY));

        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
                    this.orientation = OrientationListener.Orientation.LANDSCAPE;
                    naturalLandscape = true;
                } else {
                    this.orientation = OrientationListener.Orientation.PORTRAIT;
                }
                break;

            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
                    this.orientation = OrientationListener.Orientation.PORTRAIT;
                    naturalLandscape = true;
                } else {
                    this.orientation = OrientationListener.Orientation.LANDSCAPE;
                }
                break;
        }

        this.previewContainer = (FrameLayout) findViewById(R.id.CameraActivityMainFrameLayout);
        // Touches are discarded while another window covers this view.
        this.previewContainer.setFilterTouchesWhenObscured(true);

        this.viewfinder = (CameraSurfaceBorder) findViewById(R.id.CameraActivityViewfinderView);

        // The labels are read before CameraPreview is built because its constructor takes them.
        flashOptionLabels = new String[5];
        flashOptionLabels[0] = getIntent().getStringExtra("cameraOptionsFlashOffText");
        flashOptionLabels[1] = getIntent().getStringExtra("cameraOptionsFlashAutoText");
        flashOptionLabels[2] = getIntent().getStringExtra("cameraOptionsFlashOnText");
        flashOptionLabels[3] = getIntent().getStringExtra("cameraOptionsFlashTorchText");
        flashOptionLabels[4] = getIntent().getStringExtra("cameraOptionsFlashRedEyeText");

        autoFocusOptionLabels = new String[2];
        autoFocusOptionLabels[0] = getIntent().getStringExtra("cameraOptionsAutoFocusOnText");
        autoFocusOptionLabels[1] = getIntent().getStringExtra("cameraOptionsAutoFocusOffText");

        this.cameraPreview = new CameraPreview(this, flashOptionLabels, autoFocusOptionLabels);
        // On failure the result carries error true with RESULT_CANCELED, and the return skips the
        // rest of setup, so camera and the bars stay unset.
        if (! cameraPreview.isInitialized()) {
            // something went terribly wrong, finish
            Intent result = new Intent();
            result.putExtra("error" , true);
            setResult(Activity.RESULT_CANCELED, result);
            finish();
            return;
        }

        this.camera = CameraManager2.getInstance();
        this.previewContainer.addView(this.cameraPreview, 0);

        screenSize = camera.getScreenResolution();
        previewSize = camera.getPreviewSize();
        new StringBuilder()
                .append("CAMERA PREVIEW SIZE ")
                .append(previewSize.width)
                .append("x")
                .append(previewSize.height);

        this.buttonsView = (LinearLayout) findViewById(R.id.CameraActivityButtonsView);
        // The bars are sized from the 4:3 preview size, not from previewSize, so their width does
        // not follow the current ratio.
        computeLayoutSizes(screenSize, camera.getPreviewSize4to3());
        addButtonBars();

        this.timer = new Timer();

        this.optionsView = (LinearLayout) findViewById(R.id.CameraActivityOptionsViewContent);
        // Both sides are 4/5 of the screen height: a 720 pixel high screen gives a 576x576 options
        // area.
        optionsWidth = screenSize.getHeight() * 4 / 5;
        optionsView.setLayoutParams(new LinearLayout.LayoutParams(optionsWidth, optionsWidth));

        this.orientationSensor = new OrientationListener(this);
        // The assignment inside the condition records availability for onDestroy.
        if (sensorEnabled = orientationSensor.isAvailable()) {
            orientationSensor.start(this, naturalLandscape);
        }

        // Panel titles are only used when an option button is clicked, so reading them after the
        // bars are built is fine.
        flashText = getIntent().getStringExtra("cameraOptionsFlashText");
        autoFocusText = getIntent().getStringExtra("cameraOptionsAutoFocusText");
        zoomText = getIntent().getStringExtra("cameraOptionsZoomText");
        brightnessText = getIntent().getStringExtra("cameraOptionsBrightnessText");
        resolutionText = getIntent().getStringExtra("cameraOptionsResolutionText");

        // The icon shows the ratio a tap would switch to: wide format shows the standard icon.
        if (camera.isWideFormat()) {
            setImageFromResource(switchRatioImage, R.drawable.co_ratio_standard);
        } else {
            setImageFromResource(switchRatioImage, R.drawable.co_ratio_wide);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops any pending hide message from reaching the handler after the activity is
        // destroyed.
        cancelTimers();

        if (sensorEnabled) {
            orientationSensor.stop();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back finishes with error false, which tells the caller the user cancelled, unlike the
        // error true results set on failures.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("Screeen" , "onKeyUp KEYCODE_BACK called");
            Intent result = new Intent();
            result.putExtra("error" , false);
            setResult(Activity.RESULT_CANCELED, result);
            finish();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_SPACE) {
            // Space acts as a capture click and goes through the same capturing guard.
            onClick(captureButton);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The camera is released here and opened again in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The preview is stopped before the driver is closed, and the flag tells onResume to
        // reopen it.
        camera.stopPreview();
        camera.closeDriver();
        cameraReleased= true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraReleased) {
            try {
                // Reopens on the preview's existing surface holder; any exception finishes with
                // error true, and the flag is cleared only on success.
                camera.openDriver(getBaseContext(), cameraPreview.getHolder(), false, null, null);
            } catch (Exception e) {
                Intent result = new Intent();
                result.putExtra("error" , true);
                setResult(Activity.RESULT_CANCELED, result);
                finish();
                return;
            }
            cameraReleased = false;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each button swaps between its normal and _neg icon on down and up; other actions, such
        // as move or cancel, leave the current icon as it is. Returning false lets the click
        // listener still run.
        if (v.equals(captureButton)) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_UP:
                    setImageFromResource(captureImage, R.drawable.co_capture);
                    break;

                case MotionEvent.ACTION_DOWN:
                    setImageFromResource(captureImage, R.drawable.co_capture_neg);
                    break;
            }
            captureImage.invalidate();
        } else if (v.equals(flashButton)) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_UP:
                    setImageFromResource(flashImage, R.drawable.co_flash);
                    break;

                case MotionEvent.ACTION_DOWN:
                    setImageFromResource(flashImage, R.drawable.co_flash_neg);
                    break;
            }
            flashImage.invalidate();
        } else if (v.equals(autoFocusButton)) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_UP:
                    setImageFromResource(autoFocusImage, R.drawable.co_focus);
                    break;

                case MotionEvent.ACTION_DOWN:
                    setImageFromResource(autoFocusImage, R.drawable.co_focus_neg);
                    break;
            }
            autoFocusImage.invalidate();
        } else if (v.equals(resolutionButton)) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_UP:
                    setImageFromResource(resolutionImage, R.drawable.co_resolution);
                    break;

                case MotionEvent.ACTION_DOWN:
                    setImageFromResource(resolutionImage, R.drawable.co_resolution_neg);
                    break;
            }
            resolutionImage.invalidate();
        } else if (v.equals(zoomButton)) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_UP:
                    setImageFromResource(zoomImage, R.drawable.co_zoom);
                    break;

                case MotionEvent.ACTION_DOWN:
                    setImageFromResource(zoomImage, R.drawable.co_zoom_neg);
                    break;
            }
            zoomImage.invalidate();
        } else if (v.equals(brightnessButton)) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_UP:
                    setImageFromResource(brightnessImage, R.drawable.co_brightness);
                    break;

                case MotionEvent.ACTION_DOWN:
                    setImageFromResource(brightnessImage, R.drawable.co_brightness_neg);
                    break;
            }
            brightnessImage.invalidate();
        } else if (v.equals(switchRatioButton)) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // ACTION_UP comes before the click that switches the ratio, so while wide it
                    // shows the wide icon, which matches the format after the pending switch.
                    if (camera.isWideFormat()) {
                        setImageFromResource(switchRatioImage, R.drawable.co_ratio_wide);
                    } else {
                        setImageFromResource(switchRatioImage, R.drawable.co_ratio_standard);
                    }
                    break;

                case MotionEvent.ACTION_DOWN:
                    Log.i("mytag", "onTouch called");
                    if (camera.isWideFormat()) {
                        setImageFromResource(switchRatioImage, R.drawable.co_ratio_standard_neg);
                    } else {
                        setImageFromResource(switchRatioImage, R.drawable.co_ratio_wide_neg);
                    }
                    break;
            }
            switchRatioImage.invalidate();
        }

        return false;
    }

    public void hideOptions() {
        // Safe to call with no panel open; it relies on optionsView, which onCreate sets.
        if (optionsPanel != null) {
            optionsPanel.setVisibility(View.GONE);
            optionsPanel = null;
        }
        optionsView.removeAllViews();
        // Turning capture mode back on undoes startHideTimer's change.
        viewfinder.setCaptureMode(true);
    }

    public void animateButtons(OrientationListener.Orientation orientation) {
        if (orientation.equals(OrientationListener.Orientation.PORTRAIT)) {
            // supply the desired animation and interpolator
            Animation rotationAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_buttons);
            if (rotationAnimation == null) {
                return;
            }
            rotationAnimation.setInterpolator(new LinearInterpolator());
            rotationAnimation.setDuration(250);

            // animate the buttons
            if (captureImage != null) {
                // Image fields stay set even when their button was removed, since only the button
                // field is nulled.
                captureImage.startAnimation(rotationAnimation);
            }
            if (flashImage != null) {
                flashImage.startAnimation(rotationAnimation);
            }
            if (autoFocusImage != null) {
                autoFocusImage.startAnimation(rotationAnimation);
            }
            if (zoomImage != null) {
                zoomImage.startAnimation(rotationAnimation);
            }
            if (brightnessImage != null) {
                brightnessImage.startAnimation(rotationAnimation);
            }
            if (resolutionImage != null) {
                resolutionImage.startAnimation(rotationAnimation);
            }
            if (switchRatioImage != null) {
                switchRatioImage.startAnimation(rotationAnimation);
            }
        } else if (orientation.equals(OrientationListener.Orientation.LANDSCAPE)) {
            // supply the desired animation and interpolator (has to be rotated back)
            Animation rotationAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_buttons_back);
            if (rotationAnimation == null) {
                return;
            }
            rotationAnimation.setInterpolator(new LinearInterpolator());
            rotationAnimation.setDuration(250);

            // animate the buttons
            if (captureImage != null) {
                captureImage.startAnimation(rotationAnimation);
            }
            if (flashImage != null) {
                flashImage.startAnimation(rotationAnimation);
            }
            if (autoFocusImage != null) {
                autoFocusImage.startAnimation(rotationAnimation);
            }
            if (zoomImage != null) {
                zoomImage.startAnimation(rotationAnimation);
            }
            if (brightnessImage != null) {
                brightnessImage.startAnimation(rotationAnimation);
            }
            if (resolutionImage != null) {
                resolutionImage.startAnimation(rotationAnimation);
            }
            if (switchRatioImage != null) {
                switchRatioImage.startAnimation(rotationAnimation);
            }
        }
    }

    public void startHideTimer() {
        // Capture mode stays off while the panel is open and returns on hide.
        viewfinder.setCaptureMode(false);
        // The task carries the handler and the timeout message id that handleMessage maps to
        // hideOptions.
        this.hideOptionsTask = new HandlerTimerTask(handler, R.id.camera_options_timeout);
        // A fresh Timer is needed because cancelTimers may have cancelled the previous one.
        timer = new Timer();
        timer.schedule(hideOptionsTask, HIDE_OPTIONS_DELAY);
    }

    /**
     * Created without a looper while the activity is built, so messages run on the main thread
     * where view changes are allowed.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == R.id.camera_options_timeout) {
                hideOptions();
            } else if (message.what == R.id.auto_focus) {
                // The picture is taken once the auto_focus message arrives; its contents are not
                // inspected.
                camera.takePicture(handler, R.id.image_data);
            } else if (message.what == R.id.image_data) {
                // The bundle carries the image ID, file name and an error flag that defaults to
                // false.
                Bundle b = message.getData();
                imageDataId = b.getString("ImageDataID");
                rotate = orientation.equals(OrientationListener.Orientation.PORTRAIT);
                imageFileName = b.getString("ImageDataFileName");
                capturing = false;
                viewfinder.setCapturing(capturing);
                viewfinder.setCaptureMode(false);
                viewfinder.invalidate();
                boolean error = b.getBoolean("ImageDataError", false);
                // Success needs both no error flag and a non-null ID; the caller gets the ID, the
                // rotate flag, the file name and a rotate degree of 1 or 0 mirroring that flag.
                if (! error && imageDataId != null) {
                    Intent result = new Intent();
                    result.putExtra("imageData" , imageDataId);
                    result.putExtra("rotate", rotate);
                    result.putExtra("rotate degree", rotate ? 1 : 0);
                    result.putExtra("imageFileName", imageFileName);
                    setResult(Activity.RESULT_OK, result);
                    finish();
                } else {
                    // The capture click emptied both bars, so a failed capture rebuilds them with
                    // the sizes from onCreate, and the freshly inflated ratio icon is set again.
                    buttonsView.removeAllViews();
                    addButtonBars();
                    if (camera.isWideFormat()) {
                        setImageFromResource(switchRatioImage, R.drawable.co_ratio_standard);
                    } else {
                        setImageFromResource(switchRatioImage, R.drawable.co_ratio_wide);
                    }
                }
            }
        }
    };

}
