package accessibility;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

/**
 * Screen-reader support of the widgets: whether a screen reader is on, and the labels and flags
 * it reads. Also tells head-mounted (HMT) devices, which are driven by voice.
 */
public class AccessibilityHelper {
    private static final int HMT_MIN_HEIGHT_DP = 64;

    /** Whether accessibility with touch exploration (a screen reader) is on. */
    public static boolean isAccessibilityEnabled() {
        final Context context = appContext();
        if (context == null) {
            return false;
        }
        final AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
    }

    /** Whether this is a head-mounted tablet driven by voice commands. */
    public static boolean isHmtDevice() {
        return "RealWear".equalsIgnoreCase(Build.MANUFACTURER) || (Build.MODEL != null && Build.MODEL.startsWith("HMT"));
    }

    /** On HMT devices, gives the view a target large enough for voice and glance use. */
    public static void applyHmtStyle(View view) {
        if (view != null && isHmtDevice()) {
            view.setMinimumHeight((int) (HMT_MIN_HEIGHT_DP * view.getResources().getDisplayMetrics().density));
        }
    }

    /** Lets the screen reader visit the view. */
    public static void makeAccessible(View view) {
        if (view != null) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    /** Sets whether the screen reader visits the view. */
    public static void setAccessible(View view, boolean important) {
        if (view != null) {
            view.setImportantForAccessibility(important ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }

    /** Sets whether the screen reader visits the view and whether it takes the reader's focus. */
    public static void setAccessible(View view, boolean important, boolean readerFocusable) {
        setAccessible(view, important);
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setScreenReaderFocusable(readerFocusable);
        }
    }

    /** The text the screen reader reads for the view. */
    public static void setDescription(View view, String text, boolean flag) {
        if (view != null) {
            view.setContentDescription(text);
            makeAccessible(view);
        }
    }

    public static void setDescription(View view, String text, boolean flag, boolean flag2) {
        setDescription(view, text, flag);
    }

    public static void setDescription(View view, boolean flag, String text, boolean flag2) {
        setDescription(view, text, flag);
    }

    public static void setDescription(View view, boolean flag, String text, boolean flag2, boolean flag3) {
        setDescription(view, text, flag);
    }

    public static void clearDescription(View view) {
        if (view != null) {
            view.setContentDescription(null);
        }
    }

    private static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
