/*
 * Converts between dp and px, reads display metrics and orientation, sorts the screen density into
 * a Density value, and applies orientation requests through ZenlaroClientProxy. The conversions
 * use the proxy's metrics. The metrics, orientation and density queries read the current
 * activity's default display and fall back to unfilled metrics, PORTRAIT or MDPI when there is no
 * activity. setOrientation relies on getScreenOrientation to decide whether to lock.
 */
package app.ui.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import app.core2.ZenlaroClientProxy;
import app.sensor.OrientationListener;
import app.util.StringUtil;

/**
 * dip conversion utils.
 *
 */
public class DisplayUtils {


    public static float dpToPx(float dp) {
        // Scale is densityDpi over the 160 dpi baseline, so at 480 dpi 10 dp gives 30 px. Results
        // below 1 are raised to 1, so 0.5 dp at 160 dpi yields 1.
        float scale = (float) (ZenlaroClientProxy.getInstance().getDisplayMetrics().densityDpi) / DisplayMetrics.DENSITY_DEFAULT;
        float px = (dp) * scale;
        if (px < 1)
            return 1;
        return px;
    }

    public static float pxToDp(float px) {
        float scale = (float) (ZenlaroClientProxy.getInstance().getDisplayMetrics().densityDpi) / DisplayMetrics.DENSITY_DEFAULT;
        // Unlike dpToPx there is no clamping: 30 px at 480 dpi gives 10 dp.
        return px / scale;
    }

    public static DisplayMetrics getDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        Activity activity = ZenlaroClientProxy.getInstance().getActivity();

        // Without an activity the metrics object is returned unfilled.
        if (activity != null) {
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        }
        return dm;
    }

    public static OrientationListener.Orientation getScreenOrientation() {
        DisplayMetrics dm = new DisplayMetrics();
        Activity activity = ZenlaroClientProxy.getInstance().getActivity();
        if (activity == null) {
            return OrientationListener.Orientation.PORTRAIT; //that is default orientation
        }
        WindowManager wm = activity.getWindow().getWindowManager();
        wm.getDefaultDisplay().getMetrics(dm);
        int rotation = activity.getWindow().getWindowManager().getDefaultDisplay().getRotation();
        // A natural rotation yields LANDSCAPE only when width is strictly larger, and a quarter
        // turn yields PORTRAIT only when height is strictly larger. A square screen therefore
        // reads PORTRAIT at 0 and 180 degrees but LANDSCAPE at 90 and 270.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            return dm.widthPixels > dm.heightPixels ? OrientationListener.Orientation.LANDSCAPE : OrientationListener.Orientation.PORTRAIT;
        } else if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            return dm.heightPixels > dm.widthPixels ? OrientationListener.Orientation.PORTRAIT : OrientationListener.Orientation.LANDSCAPE;
        }
        // unknown rotation: fall back to the configured orientation
        else {
            return activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? OrientationListener.Orientation.PORTRAIT : OrientationListener.Orientation.LANDSCAPE;
        }
    }


    /**
     * getResolutionClass2 returns any of these except UNSPECIFIED.
     */
    public enum Density {
        LDPI,
        MDPI,
        TVDPI,
        HDPI,
        XHDPI,
        XXHDPI,
        UNSPECIFIED,
    }

    /**
     * @return Class of resolution to define image size for device
     */
    public static Density getResolutionClass2() {
        Activity activity = ZenlaroClientProxy.getInstance().getActivity();
        if (activity == null) {
            return Density.MDPI;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The comparisons are exact floats, so 0.75, 1 and 1.5 match only precisely. 1.33 gives
        // TVDPI, 1.75 and 2 give XHDPI, and 2.625 gives XXHDPI. Anything below 1 other than 0.75,
        // such as 0.5, falls through to MDPI.
        final float scaleDensity = metrics.density;
        new StringBuilder().append("getResolutionClass() density = ").append(scaleDensity);
        //LDPI: 0.75
        //MDPI: 1
        //TVDPI: 1.33
        //xhdpi: 2.0

        if (scaleDensity == 0.75f) {
            return Density.LDPI;
        } else if (scaleDensity == 1f) {
            return Density.MDPI;
        } else if (scaleDensity > 1f && scaleDensity < 1.5f) {
            return Density.TVDPI;
        } else if (scaleDensity == 1.5f) {
            return Density.HDPI;
        } else if (scaleDensity > 1.5f && scaleDensity <= 2f) {
            return Density.XHDPI;
        } else if (scaleDensity > 2f) {
            return Density.XXHDPI;
        } else {
            return Density.MDPI;
        }
    }

    /**
     * @param width  initial width
     * @param height initial height
     * @param factor resize factor
     * @return Size of icons after resize as it should be for the device
     */
    public static Size2 getScaledSize(int width, int height, float factor) {
        // Each dimension is truncated after scaling, so 45 x 30 at factor 1.5 becomes 67 x 45.
        return new Size2((int) (width * factor), (int) (height * factor));
    }

    /**
     * Requires a current activity. "Landscape" and "Portrait" match case-sensitively. The sensor
     * variant turns the screen into that orientation; when it is already there, LOCKED holds it. Any other
     * value follows the sensor when system auto-rotate is on, and otherwise locks the current
     * orientation.
     */
    public static void setOrientation(String orientation) {
        final ContentResolver resolver = ZenlaroClientProxy.getInstance().getActivity().getContentResolver();

        // A missing auto-rotate setting reads as 0 and counts as off.
        boolean isSystemAutoOrientation = Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        if (StringUtil.equalsNullSafe(orientation, "Landscape")) {
            ZenlaroClientProxy.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            // The orientation is read right after the sensor request. LOCKED replaces that request
            // only when the display already shows the requested orientation; otherwise the sensor
            // request is left in place.
            if (DisplayUtils.getScreenOrientation() == OrientationListener.Orientation.LANDSCAPE)
                ZenlaroClientProxy.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else if (StringUtil.equalsNullSafe(orientation, "Portrait")) {
            ZenlaroClientProxy.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            if (DisplayUtils.getScreenOrientation() == OrientationListener.Orientation.PORTRAIT)
                ZenlaroClientProxy.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            final OrientationListener.Orientation screenOrientation = DisplayUtils.getScreenOrientation();
            if (isSystemAutoOrientation) {
                ZenlaroClientProxy.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                ZenlaroClientProxy.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }
    }

}
