/*
 * Wraps the legacy android.hardware.Camera in a lazily created singleton. It opens the device,
 * reads what the device supports, picks preview and picture sizes for either a 4:3 mode or a mode
 * matching the screen's own ratio ("wide"), and keeps user settings in the "cameraParametersPref"
 * shared preferences. openDriver must run first: it stores the context, opens the camera, then
 * runs loadParameters and initFromPreferences, and the other setters and getters rely on the state
 * these two fill in. startPreview must come before requestAutoFocus and takePicture, which return
 * their results as Messages to Handlers the caller passes in. closeDriver saves the settings and
 * releases the camera.
 */
package camera2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.zenlaro.client.android.app.demo.R;

import app.util.StringUtil;

import app.ui.helpers.DisplayUtils;
import app.ui.helpers.Size2;

import app.bitmap2.BitmapUtils;

import app.storage2.AppDirs;

import app.files.FileNameUtils;

/**
 * Camera manager with two modes for the camera: 4:3 and WIDE.
 */
public final class CameraManager2 {

    /**
     * Created on the first getInstance call; every caller then shares one camera handle and all
     * the state below.
     */
    private static CameraManager2 instance;
    /**
     * Rounds ratios to two decimals so sizes can be compared with exact equality, e.g. 640x480
     * gives 1.33 and 1920x1080 gives 1.78.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.00");

    private Context context;
    /**
     * Raw platform flash mode string; getFlashMode maps it to a display string.
     */
    private String flashMode;
    /**
     * Index into flashModes; 0 until a saved value is restored, with -1 meaning flash off.
     */
    private int flashIndex;
    private boolean focusSupported;
    private boolean brightnessSupported = false;
    private boolean flashSupported = false;
    /**
     * Null when the device reports no flash modes, which also clears flashSupported.
     */
    private List<String> flashModes;
    private List<Camera.Size> supportedPreviewSizes;
    private List<Camera.Size> supportedPictureSizes;
    /**
     * Both picture lists are built by filterSizes, so they hold only sizes from 320x240 to
     * 2048x1536, sorted by ascending pixel area.
     */
    private List<Camera.Size> pictureSizes4to3;
    private List<Camera.Size> pictureSizesWide;
    /**
     * Preview sizes whose rounded ratio is exactly 1.33, or exactly the screen ratio; a size lands
     * in at most one of these lists.
     */
    private List<Camera.Size> previewSizes4to3;
    private List<Camera.Size> previewSizesOther;
    private Camera.Size previewSize;
    private Camera.Size pictureSize;
    private Camera.Size defaultPictureSize4to3;
    private Camera.Size defaultPictureSizeWide;
    /**
     * Preview size chosen for each mode by findClosestPreviewSize; either may be null when no
     * candidate fits.
     */
    private Camera.Size previewSize4to3;
    private Camera.Size previewSizeWide;
    /**
     * Position of pictureSize in the list of the current mode; -1 means no match, or use the
     * default when restored from preferences.
     */
    private int pictureSizeIndex;
    private int jpegQuality = 85;
    private boolean jpegQualitySupported = false;
    private Size2 screenResolution;
    private Rect framingRect;

    /**
     * Screen width divided by height, rounded like every other ratio here; it defines what "wide"
     * means on this device.
     */
    private double aspectRatio;
    /**
     * Null until initFromPreferences runs. isWideFormat treats null as false, but
     * setPictureSizeByIndex, switchRatio, getPictureSizes and closeDriver unbox it directly, so
     * they need openDriver to have run.
     */
    private Boolean wideFormat = null;
    private int autoFocusMessageWhat;
    /**
     * Display strings returned by getAutoFocusValue; openDriver may replace them with localized
     * ones.
     */
    private String autoFocusOffValue = "off";
    private String autoFocusOnValue = "on";
    private boolean autoFocusEnabled = true;
    private boolean zoomSupported = false;
    /**
     * Zoom values stay -1 unless the camera reports zoom support.
     */
    private int zoom = -1;
    private int zoomMin = -1;
    private int maxZoom = -1;
    /**
     * Display strings for the five flash modes, returned by getFlashMode and replaceable in
     * openDriver.
     */
    private String flashOffValue = "off";
    private String flashAutoValue = "auto";
    private String flashOnValue = "on";
    private String flashTorchValue = "torch";
    private String flashRedEyeValue = "red-eye";
    /**
     * Brightness values stay -1 until read from the camera parameters.
     */
    private int brightness = -1;
    private int brightnessMax = -1;
    private int brightnessMin = -1;
    private int pictureMessageWhat;

    private Camera camera;
    private boolean cameraOpened;
    private boolean previewing;
    /**
     * Fixed at construction from the platform API level; stopPreview consults it.
     */
    private final boolean previewCallbackSupported;

    /**
     * Created on the thread that first calls getInstance, so that thread needs a Looper;
     * setFlashModeByIndex posts its parameter changes to it.
     */
    private Handler handler;
    /**
     * Set by requestAutoFocus and cleared after one message, so each request reports at most once.
     */
    private Handler autoFocusHandler;
    /**
     * Set by takePicture and cleared after one message or by stopPreview, so a JPEG arriving after
     * stopPreview is dropped.
     */
    private Handler pictureHandler;

    /**
     * Sends the focus result as a Boolean message object under the caller's message code, then
     * forgets the handler.
     */
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (autoFocusHandler != null) {
                Message message = autoFocusHandler.obtainMessage(autoFocusMessageWhat, Boolean.valueOf(success));
                message.sendToTarget();
                autoFocusHandler = null;
            }
        }
    };

    private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    private final Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };

    /**
     * Saves the JPEG bytes under a fixed temp name and sends one message whose bundle gives that
     * name, a new file name from FileNameUtils and an error flag.
     */
    private final Camera.PictureCallback jpegPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (pictureHandler != null) {
                Message message = pictureHandler.obtainMessage(pictureMessageWhat);

                // A null return from writeFile marks the capture as failed; the message is still
                // sent so the caller always hears back.
                boolean error = AppDirs.writeFile(context, data, "CaptureTempImage.jpg") == null;

                Bundle bundle = new Bundle();
                bundle.putString("ImageDataID", "CaptureTempImage.jpg");
                bundle.putString("ImageDataFileName", FileNameUtils.createImageFileName());
                bundle.putBoolean("ImageDataError", error);

                message.setData(bundle);
                message.sendToTarget();
                pictureHandler = null;
            }
        }
    };

    private CameraManager2() {
        this.camera = null;
        this.cameraOpened = false;
        this.previewing = false;
        this.handler = new Handler();
        // SDK is a string field, so it is parsed; true on API level 4 and later, and stopPreview
        // clears the preview callback only when this is false.
        this.previewCallbackSupported = Integer.parseInt(Build.VERSION.SDK) > 3;
    }

    public static CameraManager2 getInstance() {
        if (instance == null) {
            instance = new CameraManager2();
        }
        return instance;
    }

    /**
     * Reads the device's capabilities into fields: focus, preview and picture size lists, JPEG
     * quality, zoom, flash and brightness. It must run before initFromPreferences, which uses
     * these lists and flags; getParameters failures propagate as RuntimeException.
     */
    private void loadParameters(boolean isCamera2) throws RuntimeException {
        Camera.Parameters parameters= camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        this.focusSupported= focusModes != null && focusModes.size() > 0;
        previewSize= parameters.getPreviewSize();
        // Either size list may come back null from the platform; initFromPreferences iterates
        // supportedPreviewSizes without a null check.
        if ((supportedPreviewSizes= parameters.getSupportedPreviewSizes()) != null) {
            for(int i= 0; i < supportedPreviewSizes.size(); i++) {
                new StringBuilder().append("allSupportedPreviewSizes ").append(supportedPreviewSizes.get(i).width).append("x").append(supportedPreviewSizes.get(i).height);
            }
        }
        if ((supportedPictureSizes= parameters.getSupportedPictureSizes()) != null) {
            for(int i= 0; i < supportedPictureSizes.size(); i++) {
                new StringBuilder().append("allSupportedPictureSizes ").append(supportedPictureSizes.get(i).width).append("x").append(supportedPictureSizes.get(i).height);
            }
        }

        // Any exception here leaves jpegQualitySupported false, so initFromPreferences will not
        // write a JPEG quality.
        try {
            this.jpegQuality= parameters.getJpegQuality();
            this.jpegQualitySupported= true;
        } catch(Exception e) {
            this.jpegQualitySupported= false;
            Log.e("CameraManager", "Exception in getJpegQuality()");
        }

        // Zoom is read through raw parameter keys; parseBoolean is true only for "true" in any
        // case.
        String isZoomSupported= parameters.get("zoom-supported");
        zoomSupported= isZoomSupported != null && Boolean.parseBoolean(isZoomSupported) ? true: false;

        if (zoomSupported) {
            zoom= parameters.getInt("zoom");
            zoomMin= 0;
            // Without a "max-zoom" key maxZoom stays -1, which setZoom uses as its upper bound.
            if (parameters.get("max-zoom") != null) {
                maxZoom= parameters.getInt("max-zoom");
            }
        }

        this.flashModes= parameters.getSupportedFlashModes();
        this.flashSupported= this.flashModes != null ? true : false;

        try {
            // Brightness counts as supported only when both "brightness" and "brightness-max" were
            // found, i.e. neither field is still -1.
            if (parameters.get("brightness") != null) {
                brightness= parameters.getInt("brightness");
                brightnessMin= 0;
                if (parameters.get("brightness-max") != null) {
                    brightnessMax= parameters.getInt("brightness-max");
                }
            }
            brightnessSupported= (brightness == -1 || brightnessMax == -1) ? false : true;

        } catch(Exception e) {
            Log.e("CameraManager", "Exception in checking the brightness value");
        }
    }

    /**
     * Keeps sizes within 320x240 and 2048x1536 inclusive whose rounded ratio equals the one asked
     * for, sorted by ascending area. A null input gives an empty list; e.g. for 1.33, 2048x1536 is
     * kept and 2592x1944 is dropped.
     */
    private List<Camera.Size> filterSizes(List<Camera.Size> previewSizes, double desiredAspectRatio) {
        List<Camera.Size> availableSizes= new ArrayList<Camera.Size>();

        if (previewSizes != null) {
            for (Camera.Size size : previewSizes) {
                if (size.width <= 2048 && size.height <= 1536 && size.width >= 320 && size.height >= 240) {
                    if (matchesAspectRatio(size, desiredAspectRatio)) {
                        availableSizes.add(size);
                    }
                }
            }
        }

        Collections.sort(availableSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                return o1.width * o1.height - o2.width * o2.height;
            }
        });

        return availableSizes;
    }

    /**
     * Returns the last index whose width and height equal pictureSize, or -1 for a null list, a
     * null pictureSize or no match; pictureSize must be assigned before calling.
     */
    private int indexOfPictureSize(List<Camera.Size> availablePictureSizes) {
        if (availablePictureSizes == null) {
            return -1;
        }

        int result= -1;
        for (int i = 0; i < availablePictureSizes.size(); i++) {
            Camera.Size availableSize= availablePictureSizes.get(i);

            if (pictureSize != null && pictureSize.width == availableSize.width && pictureSize.height == availableSize.height) {
                result= i;
            }
        }
        return result;
    }

    /**
     * E.g. 1280x720 formats to "1.78" and parses to 1.78; the comma replacement handles locales
     * that format decimals with a comma.
     */
    private double formatRatio(int width, int height) {
        return Double.valueOf(decimalFormat.format((double) width / (double) height).replace(",", "."));
    }

    /**
     * Sorts preview sizes into 4:3 and screen-ratio lists, picks a preview and a default picture
     * size for each mode, restores saved settings, then writes preview size, picture size and JPEG
     * quality in one setParameters call at the end.
     */
    private void initFromPreferences() throws RuntimeException {
        Camera.Parameters parameters= camera.getParameters();

        getScreenResolution();
        aspectRatio= formatRatio(screenResolution.getWidth(), screenResolution.getHeight());
        // Matches what formatRatio gives for 4:3, so the exact comparisons in matchesAspectRatio
        // succeed.
        double ratio4to3= 1.33;

        previewSizes4to3= new ArrayList<Camera.Size>();
        previewSizesOther= new ArrayList<Camera.Size>();
        // The 4:3 test comes first, so on a screen that is itself 1.33 previewSizesOther stays
        // empty, previewSizeWide is null and hasWideSizes is false.
        for (int i = 0; i < supportedPreviewSizes.size(); i++) {
            Camera.Size size= supportedPreviewSizes.get(i);
            if (matchesAspectRatio(size, ratio4to3)) {
                previewSizes4to3.add(size);
            } else if (matchesAspectRatio(size, aspectRatio)) {
                previewSizesOther.add(size);
            }
        }

        previewSize4to3= findClosestPreviewSize(previewSizes4to3, ratio4to3);
        previewSizeWide= findClosestPreviewSize(previewSizesOther, aspectRatio);

        pictureSizes4to3= filterSizes(supportedPictureSizes, ratio4to3);
        pictureSizesWide= filterSizes(supportedPictureSizes, aspectRatio);

        for (Camera.Size s : pictureSizes4to3) {
            new StringBuilder().append("(F) availablePictureSize: ").append(s.width).append("x").append(s.height);
        }

        SharedPreferences prefs= context.getSharedPreferences("cameraParametersPref", 0);

        // Each restored value falls back to the current field when its key is missing.
        if (focusSupported) {
            setAutoFocus(prefs.getBoolean("key_auto_focus", autoFocusEnabled));
        }

        if (brightnessSupported) {
            // setBrightness changes the camera directly, but this parameters object was read
            // before that; writing the field here keeps the final setParameters from restoring the
            // old value.
            setBrightness(prefs.getInt("key_brightness_value", brightness));
            parameters.set("brightness", brightness);
        }

        if (flashSupported) {
            flashIndex= prefs.getInt("key_flash_index", flashIndex);
            if (flashIndex != -1) {
                // The flash change is posted to the handler, so it takes effect after this
                // method's own setParameters call.
                setFlashModeByIndex(flashIndex);
            } else {
                parameters.setFlashMode("off");
                flashMode= "off";
            }
        }

        wideFormat= prefs.getBoolean("key_isWideFormat", false);
        pictureSizeIndex= prefs.getInt("key_pictureSize_index", -1);
        // Default picture size per mode: among pictures close to that mode's preview ratio, the
        // width nearest 2048.
        defaultPictureSizeWide= findClosestSize(previewSizeWide, pictureSizesWide, 2048);
        defaultPictureSize4to3= findClosestSize(previewSize4to3, pictureSizes4to3, 2048);

        // Wide mode is used only if the device has wide sizes; otherwise 4:3 is used even when
        // wide was saved. A saved index is read straight from the chosen mode's list.
        if (hasWideSizes() && wideFormat) {
            previewSize= previewSizeWide;
            if (pictureSizeIndex == -1) {
                pictureSize = defaultPictureSizeWide;
                pictureSizeIndex = indexOfPictureSize(pictureSizesWide);
            } else {
                pictureSize = pictureSizesWide.get(pictureSizeIndex);
            }
        } else {
            previewSize= previewSize4to3;
            if (pictureSizeIndex == -1) {
                pictureSize = defaultPictureSize4to3;
                pictureSizeIndex = indexOfPictureSize(pictureSizes4to3);
            } else {
                pictureSize = pictureSizes4to3.get(pictureSizeIndex);
            }
        }

        // Either size may be null when no candidate qualified, so it is only applied when present.
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }

        // The quality read in loadParameters is overwritten with a fixed 85.
        if (jpegQualitySupported) {
            parameters.set("jpeg-quality", 85);
            jpegQuality= 85;
        }

        camera.setParameters(parameters);
    }

    /**
     * Compares ratios after rounding to two decimals, e.g. 1280x720 gives 1.78 and matches a
     * 1920x1080 screen, while 800x480 gives 1.67 and does not; any formatting or parsing failure
     * counts as no match.
     */
    private boolean matchesAspectRatio(Camera.Size size, double desiredAspectRatio) {

        boolean result= false;
        try {
            double aspectRatio= Double.valueOf(decimalFormat.format((double)size.width / (double)size.height).replace(",", "."));
            new StringBuilder().append("Size: ").append(size.toString()).append(" aspectRatio: ").append(aspectRatio).append(" desiredAspectRatio: ").append(desiredAspectRatio);

            if (aspectRatio == desiredAspectRatio) {
                result= true;
            }
        } catch(Exception e) {
            new StringBuilder().append("(CameraManager) matchesAspectRatio Exception: ").append(e.getMessage());
            result= false;
        }
        return result;
    }

    /**
     * Acts only when the current mode is torch and flash is supported, and commits "off" to the
     * camera at once using the given parameters object.
     */
    private void disableTorch(Camera.Parameters parameters) {
        if (this.flashMode != null && this.flashMode.equals("torch")) {
            if (this.flashSupported) {
                parameters.setFlashMode("off");
                camera.setParameters(parameters);
            }
        }
    }
    
    // Public methods getters and setters

    public String getFlashMode() {
        // A mode outside the five known ones maps to an empty string.
        if (this.flashMode.equals("off")) {
            return flashOffValue;
        } else if (this.flashMode.equals("auto")) {
            return this.flashAutoValue;
        } else if (this.flashMode.equals("on")) {
            return this.flashOnValue;
        } else if (this.flashMode.equals("torch")) {
            return this.flashTorchValue;
        } else if (this.flashMode.equals("red-eye")) {
            return this.flashRedEyeValue;
        }
        return "";
    }

    public int getJpegQuality() {
        return jpegQuality;
    }

    public Camera.Size getPictureSize() {
        return pictureSize;
    }

    public int getPictureSizeIndex() {
        return pictureSizeIndex;
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public int getZoom() {
        return zoom;
    }

    /**
     * Computed once from the default display and cached; needs the context set by openDriver.
     */
    public Size2 getScreenResolution() {
        if (screenResolution == null) {
            Display display= ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            screenResolution = new Size2(display.getWidth(), display.getHeight());
        }
        return screenResolution;
    }

    /**
     * Returns the whole screen when preview and screen ratios match. Otherwise it scales the
     * preview to the screen height and centres it, with a side margin at least as wide as the
     * co_flash drawable. E.g. screen 1920x1080, preview 640x480, scaled width 1440: margin
     * (1920-1440)/2 = 240; a drawable narrower than 240 gives Rect(240, 0, 1680, 1080).
     */
    public Rect getFramingRect() {
        if (isScreenRatioMatch()) {
            framingRect= new Rect(0, 0, screenResolution.getWidth(), screenResolution.getHeight());
            return framingRect;
        }

        int flashLogoResourceSize = BitmapUtils.readResourceSize(context, R.drawable.co_flash).getWidth();
        int horizontalOffset = flashLogoResourceSize;

        float screenResolutionRatio = (float)screenResolution.getHeight();
        int previewSizeHeight = previewSize.height;
        float cameraPreviewRatio = (float)previewSizeHeight;
        // The scale factor passed is screen height divided by preview height, e.g. 1080/480 =
        // 2.25.
        Size2 scaledPreviewSize = DisplayUtils.getScaledSize(previewSize.width, previewSizeHeight, screenResolutionRatio / cameraPreviewRatio);

        if ((screenResolution.getWidth() - scaledPreviewSize.getWidth()) / 2 < flashLogoResourceSize) {
            // Rect takes left, top, right and bottom, so the third value is the right edge, not a
            // width.
            framingRect = new Rect(horizontalOffset, 0, screenResolution.getWidth() - horizontalOffset, screenResolution.getHeight());
            new StringBuilder().append("Calculated framing rect (x, y, width, height): ").append(horizontalOffset).append(", ").append(0).append(", ").append(screenResolution.getWidth() - horizontalOffset).append(", ").append(screenResolution.getHeight());
        } else {
            int offsetX = (screenResolution.getWidth() - scaledPreviewSize.getWidth()) / 2;
            framingRect = new Rect(offsetX, 0, screenResolution.getWidth() - offsetX, screenResolution.getHeight());
            new StringBuilder().append("Calculated framing rect (x, y, width, height): ").append(offsetX).append(", ").append(0).append(", ").append(screenResolution.getWidth() - offsetX).append(", ").append(screenResolution.getHeight());
        }

        return framingRect;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    /**
     * Prefers candidates whose ratio is within 0.1 of desiredSize's, falling back to all
     * candidates. It picks the width nearest requiredWidth among widths 320 to 2048; ties keep the
     * earlier, smaller entry, and with no width in range index 0 is returned. Null desiredSize or
     * no candidates give null.
     */
    public Camera.Size findClosestSize(Camera.Size desiredSize, List<Camera.Size> candidates, int requiredWidth) {
        if (desiredSize == null) {
            return null;
        }

        double desiredAspectRatio = (double)desiredSize.width / (double)desiredSize.height;
        List<Camera.Size> aspectRatioMatchingCandidates;
        double aspectRatioTolerance = 0.1;

        if (candidates == null || candidates.size() == 0) {
            return null;
        }

        List<Camera.Size> sizesCopy = new ArrayList<Camera.Size>();
        for (Camera.Size size : candidates) {
            double candidateAspectRatio = size.width / (double)size.height;

            if (Math.abs(candidateAspectRatio - desiredAspectRatio) <= aspectRatioTolerance) {
                sizesCopy.add(size);
            }
        }

        if (!sizesCopy.isEmpty()) {
            aspectRatioMatchingCandidates = sizesCopy;
        } else {
            aspectRatioMatchingCandidates = candidates;
        }

        int closestWidthDifference= Integer.MAX_VALUE;
        int indexWithShortestWidthDifference = 0;
        for (int i = 0; i < aspectRatioMatchingCandidates.size(); i++) {
            Camera.Size candidate = aspectRatioMatchingCandidates.get(i);
            int widthDifference = Math.abs(candidate.width - requiredWidth);
            if (widthDifference < closestWidthDifference) {
                if (candidate.width >= 320 && candidate.width <= 2048) {
                    closestWidthDifference = Math.abs(candidate.width - requiredWidth);
                    indexWithShortestWidthDifference = i;
                }
            }
        }

        return aspectRatioMatchingCandidates.get(indexWithShortestWidthDifference);
    }

    /**
     * Among candidates within 0.1 of the desired ratio, picks the height nearest the screen
     * height; minDiffAspectRatio holds that height difference. Only for 1.33 does it then retry
     * ignoring ratio, otherwise it returns null. It reads screenResolution, so getScreenResolution
     * must have run.
     */
    public Camera.Size findClosestPreviewSize(List<Camera.Size> candidates, double desiredAspectRatio) {
        if (candidates == null) {
            return null;
        }

        Camera.Size optimalSize= null;
        double minDiffAspectRatio= Double.MAX_VALUE;
        double minDiffHeight = Double.MAX_VALUE;
        double toleranceAspectRatio = 0.1;

        int targetHeight= screenResolution.getHeight();
        for (Camera.Size size : candidates) {
            double aspectRatio= (double)size.width / (double)size.height;
            if (Math.abs(aspectRatio - desiredAspectRatio) > toleranceAspectRatio) {
                continue;
            }

            if (Math.abs(size.height - targetHeight) < minDiffAspectRatio) {
                minDiffAspectRatio= Math.abs(size.height - targetHeight);
                optimalSize= size;
            }
        }

        if (optimalSize == null) {
            if (desiredAspectRatio != 1.33) {
                return null;
            }

            for (Camera.Size size : candidates) {
                if (Math.abs(size.height - targetHeight) < minDiffHeight) {
                    optimalSize= size;
                    minDiffHeight= Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }

    public Camera.Size getPreviewSize4to3() {
        return previewSize4to3;
    }

    public boolean isFocusSupported() {
        return focusSupported;
    }

    public boolean isBrightnessSupported() {
        return brightnessSupported;
    }

    public boolean isFlashSupported() {
        return flashSupported;
    }

    /**
     * Needs previewSize and screenResolution to be non-null; both sides use the same two-decimal
     * rounding.
     */
    public boolean isScreenRatioMatch() {
        return formatRatio(previewSize.width, previewSize.height) == formatRatio(screenResolution.getWidth(), screenResolution.getHeight());
    }

    public boolean isWideFormat() {
        if (wideFormat == null || !wideFormat) {
            return false;
        }
        return true;
    }

    /**
     * Wide mode needs both a picture size list and a chosen preview size for the screen ratio.
     */
    public boolean hasWideSizes() {
        return pictureSizesWide != null && pictureSizesWide.size() > 0 && previewSizeWide != null;
    }

    public boolean isZoomSupported() {
        return zoomSupported;
    }

    /**
     * Replaces display strings only when the arrays have exactly 5 and 2 entries, keeping the
     * default for each blank entry. It then opens the camera and loads parameters and preferences.
     * Returns false if a camera is already held or open returned null; Camera.open throws if the
     * camera is unavailable.
     */
    public boolean openDriver(Context context, SurfaceHolder holder, boolean isCamera2, String[] localizedFlashValues, String[] localizedAutoFocusValues) throws IOException, RuntimeException {
        this.context= context;

        if (localizedFlashValues != null && localizedFlashValues.length == 5) {
            if (!StringUtil.isBlank(localizedFlashValues[0])) {
                flashOffValue= localizedFlashValues[0];
            }
            if (!StringUtil.isBlank(localizedFlashValues[1])) {
                flashAutoValue= localizedFlashValues[1];
            }
            if (!StringUtil.isBlank(localizedFlashValues[2])) {
                flashOnValue= localizedFlashValues[2];
            }
            if (!StringUtil.isBlank(localizedFlashValues[3])) {
                flashTorchValue= localizedFlashValues[3];
            }
            if (!StringUtil.isBlank(localizedFlashValues[4])) {
                flashRedEyeValue= localizedFlashValues[4];
            }
        }

        if (localizedAutoFocusValues != null && localizedAutoFocusValues.length == 2) {
            if (!StringUtil.isBlank(localizedAutoFocusValues[0])) {
                autoFocusOnValue= localizedAutoFocusValues[0];
            }
            if (!StringUtil.isBlank(localizedAutoFocusValues[1])) {
                autoFocusOffValue= localizedAutoFocusValues[1];
            }
        }

        // A second call without closeDriver keeps the existing camera, though the context and
        // strings above have already been replaced.
        if (this.camera == null) {
            this.camera = Camera.open();
            if (this.camera == null) {
                return false;
            }

            loadParameters(false);
            initFromPreferences();
            if (!this.cameraOpened) {
                this.cameraOpened = true;
            }

            return true;
        }

        return false;
    }

    /**
     * Ignored unless the preview is running; a new request replaces any handler still waiting.
     */
    public void requestAutoFocus(Handler autoFocusHandler, int autoFocusMessageWhat) {
        if (this.camera != null && this.previewing) {
            this.autoFocusHandler= autoFocusHandler;
            this.autoFocusMessageWhat= autoFocusMessageWhat;
            this.camera.autoFocus(autoFocusCallback);
        }
    }

    /**
     * Only records the flag and returns its display string; the camera's focus mode is not changed
     * here.
     */
    public String setAutoFocus(boolean enabled) {
        autoFocusEnabled= enabled;
        return getAutoFocusValue();
    }

    public void setBrightness(int brightnessValue) {
        // The range excludes brightnessMin itself, e.g. with a maximum of 6, values 1 to 6 are
        // applied and 0 or 7 are ignored.
        if (brightnessValue > brightnessMin && brightnessValue <= brightnessMax) {
            Camera.Parameters parameters= camera.getParameters();
            parameters.set("brightness", brightnessValue);
            camera.setParameters(parameters);
            brightness= brightnessValue;
        }
    }

    /**
     * Returns the mode at once but applies it later on the handler's thread, updating flashMode
     * and flashIndex only then and only if a camera is still held. An out-of-range index throws at
     * once.
     */
    public String setFlashModeByIndex(final int flashModeIdx) {
        final String mode= flashModes.get(flashModeIdx);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (camera != null) {
                    Camera.Parameters params = camera.getParameters();
                    // Committing "off" first takes the camera out of torch before the new mode is
                    // set.
                    disableTorch(params);
                    params.setFlashMode(mode);
                    camera.setParameters(params);
                    flashMode= mode;
                    flashIndex= flashModeIdx;
                }
            }
        });

        return mode;
    }

    /**
     * Picks from the current mode's list, which wideFormat decides. If setting the parameters
     * fails, pictureSize and the index stay unchanged, yet the requested size is still returned.
     */
    public Camera.Size setPictureSizeByIndex(int pictureSizeIndex) {
        Camera.Size size;
        if (wideFormat) {
            size= pictureSizesWide.get(pictureSizeIndex);
        } else {
            size= pictureSizes4to3.get(pictureSizeIndex);
        }

        try {
            Camera.Parameters parameters= camera.getParameters();
            parameters.setPictureSize(size.width, size.height);
            camera.setParameters(parameters);

            pictureSize= size;
            this.pictureSizeIndex= pictureSizeIndex;
        } catch(Exception e) {

        }

        return size;
    }

    public void setZoom(int value) {
        // Only the upper bound against maxZoom is checked.
        if (value <= maxZoom) {
            Camera.Parameters parameters= camera.getParameters();
            parameters.set("zoom", value);
            camera.setParameters(parameters);
            zoom= value;
        }
    }

    public void startPreview (SurfaceHolder holder) {
        if (this.camera != null && !this.previewing) {

            try {
                // A failure to attach the surface is ignored and the preview is started anyway.
                camera.setPreviewDisplay(holder);
            } catch (Exception e) {

            }

            this.camera.startPreview();
            this.previewing = true;
        }
    }

    public void stopPreview() {
        try {
            if (this.camera != null && this.previewing) {
                if (!this.previewCallbackSupported) {
                    this.camera.setPreviewCallback((Camera.PreviewCallback) null);
                }
                this.camera.stopPreview();
                // Clearing pictureHandler means a JPEG still in flight produces no message.
                this.pictureHandler = null;
                this.previewing = false;
            }
        } catch(Exception e) {
            Log.e("CameraManager", "(CameraManager) stopPreview Exception");
        }
    }

    /**
     * Toggles the mode without checking hasWideSizes, so callers should switch only when it is
     * true, since a null wide preview or picture size is dereferenced below. The default picture
     * size of the new mode replaces any chosen index.
     */
    public void switchRatio() {
        this.wideFormat = !this.wideFormat;
        new StringBuilder().append("switchRatio() isWideFormat=").append(this.wideFormat);

        if (this.wideFormat) {
            this.previewSize= this.previewSizeWide;
            this.pictureSize= this.defaultPictureSizeWide;
            this.pictureSizeIndex= indexOfPictureSize(pictureSizesWide);
        } else {
            this.previewSize= this.previewSize4to3;
            this.pictureSize= this.defaultPictureSize4to3;
            this.pictureSizeIndex= indexOfPictureSize(pictureSizes4to3);
        }

        Camera.Parameters parameters= this.camera.getParameters();
        parameters.setPreviewSize(this.previewSize.width, this.previewSize.height);
        parameters.setPictureSize(this.pictureSize.width, this.pictureSize.height);
        this.camera.setParameters(parameters);
    }

    /**
     * Ignored unless the preview is running; the result arrives through jpegPictureCallback.
     */
    public void takePicture(Handler pictureHandler, int pictureMessageWhat) {
        if (this.camera != null && this.previewing) {
            this.pictureHandler= pictureHandler;
            this.pictureMessageWhat= pictureMessageWhat;
            this.camera.takePicture(this.shutterCallback, this.rawPictureCallback, this.jpegPictureCallback);
        }
    }

    /**
     * Saves the current settings, turns a torch off and releases the camera. The wide flag is
     * saved only when wide sizes exist. If anything in the try block throws, the finally block
     * still releases the camera and clears previewing.
     */
    public void closeDriver() {
        try {
            SharedPreferences prefs= context.getSharedPreferences("cameraParametersPref", 0);
            SharedPreferences.Editor editor= prefs.edit();

            if (focusSupported) {
                editor.putBoolean("key_auto_focus", autoFocusEnabled);
            }
            if (brightnessSupported) {
                editor.putInt("key_brightness_value", brightness);
            }
            if (flashSupported) {
                editor.putInt("key_flash_index", flashIndex);
            }
            editor.putInt("key_pictureSize_index", pictureSizeIndex);
            if (hasWideSizes()) {
                editor.putBoolean("key_isWideFormat", wideFormat);
            }

            editor.commit();
            editor.apply();

            if (this.camera != null) {
                Camera.Parameters parameters = this.camera.getParameters();
                disableTorch(parameters);
                this.camera.release();
                this.camera = null;
            }

        } catch (Exception e) {
            Log.e("CameraManager", "(CameraManager) closeDriver() Exception");
        } finally {
            this.previewing = false;
            if (this.camera != null) {
                this.camera.release();
                this.camera = null;
            }
        }
    }

    public List<String> getFlashModes() {
        return flashModes;
    }

    /**
     * Returns the list for the current mode; wideFormat must have been set by openDriver.
     */
    public List<Camera.Size> getPictureSizes() {
        if (wideFormat) {
            return pictureSizesWide;
        }
        return pictureSizes4to3;
    }

    public int getBrightnessMax() {
        return brightnessMax;
    }

    public boolean isAutoFocus() {
        return autoFocusEnabled;
    }

    /**
     * Returns 0 when autofocus is enabled and 1 when it is disabled.
     */
    public int getAutoFocusMode() {
        if (autoFocusEnabled) {
            return 0;
        } else {
            return 1;
        }
    }

    public String getAutoFocusValue() {
        String value= null;

        if (autoFocusEnabled) {
            value= autoFocusOnValue;
        } else {
            value= autoFocusOffValue;
        }

        return value;
    }

    public int getBrightness() {
        return brightness;
    }

    public int getFlashIndex() {
        return flashIndex;
    }
}
