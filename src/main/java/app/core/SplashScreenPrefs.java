/*
 * Implements Profile by mapping its getters to fixed size limits or density-based icon sizes, and
 * its setters to image files in app storage or to one private SharedPreferences file. The
 * constructor reads the display metrics and density bucket once and fixes every icon size from
 * them, while getCipherKey re-reads the metrics on each call. loadSplashBitmap reads the stored
 * images back, preferring the landscape one on a wide screen and otherwise using the bundled
 * splash drawable. The preference readers fall back first to StartupHooks values and then to the
 * caller's default. Text sizes are static and scaled by a dpScale shared by all instances.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.zenlaro.client.android.app.demo.R;

import app.events3.StartupHooks;
import app.storage2.AppDirs;
import app.store3.Profile;
import app.ui.helpers.DisplayUtils;
import app.util.DataUtils;
import app.util.ImageInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stores the splash screen images, progress color, background color and image fit,
 * and provides the image size limits for the current display density.
 */
public class SplashScreenPrefs implements Profile {

	private final Activity activity;
	private final StartupHooks settings;
	/**
	 * Filled by the constructor and refilled in place by getCipherKey, so loadSplashBitmap sees
	 * whichever metrics were read last.
	 */
	private final DisplayMetrics displayMetrics;


	/**
	 * Static, so setDpScale affects text sizes everywhere; the initial 1 leaves sizes unscaled.
	 */
	private static double dpScale = 1;

	/**
	 * These names are the files in app storage written or deleted by setNonce, setData and
	 * setPayload; loadSplashBitmap reads the first two.
	 */
	public static String splashFileName = new String("splash.png");
	public static String landscapeSplashFileName = new String("splashLandscape.png");
	public static String pushIconFileName = new String("pushIcon.png");

	/** portrait large **/

	private final ImageInfo portraitLargeLimit = new ImageInfo(960, 1600, (int) (512 * 1500));

	/** portrait small **/

	private final ImageInfo portraitSmallLimit = new ImageInfo(480, 800, (int) (512 * 1000));

	/** landscape large **/

	private final ImageInfo landscapeLargeLimit = new ImageInfo(1600, 960, (int) (512 * 1500));

	/** landscape small **/

	private final ImageInfo landscapeSmallLimit = new ImageInfo(800, 480, (int) (512 * 1000));

	/** square large **/

	private final ImageInfo squareLargeLimit = new ImageInfo(1000, 1000, (int) (512 * 1000));

	/** square small **/

	private final ImageInfo squareSmallLimit = new ImageInfo(500, 500, (int) (512 * 500));

	/**
	 * Held only in memory: setFallbackColor changes it, nothing persists it, and a new instance
	 * starts again at dark gray.
	 */
	private int fallbackColor = Color.DKGRAY;

	/**
	 * Becomes true only when loadSplashBitmap decodes a stored image.
	 */
	private boolean splashLoaded = false;

	public SplashScreenPrefs(Activity activity, StartupHooks settings) {
		super();
		this.activity = activity;
		this.settings = settings;
		this.displayMetrics = new DisplayMetrics();
		// The metrics must be filled before density is read from them on the next line.
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		density = displayMetrics.density;
		densityBucket = DisplayUtils.getResolutionClass2();
		// Each bucket scales the default baseline by one factor, 0.75 for LDPI, 1.5 for HDPI, 2
		// for XHDPI and 3 for XXHDPI, so the small launcher icon is 32 by default and 24, 48, 64
		// or 96 in those buckets. Every large size is twice the small one, and every third value
		// is 50 * 1024 = 51200. Any bucket without its own case uses the default sizes.
		switch (densityBucket) {
			case LDPI:
				smallLauncherIcon = new ImageInfo(24, 24, 50 * 1024);
				largeLauncherIcon = new ImageInfo(48, 48, 50 * 1024);
				smallActionIcon = new ImageInfo(24, 24, 50 * 1024);
				largeActionIcon = new ImageInfo(48, 48, 50 * 1024);
				smallMenuIcon = new ImageInfo(24, 24, 50 * 1024);
				largeMenuIcon = new ImageInfo(48, 48, 50 * 1024);
				smallTabIcon = new ImageInfo(15, 15, 50 * 1024);
				largeTabIcon = new ImageInfo(30, 30, 50 * 1024);
				smallDialogIcon = new ImageInfo(24, 24, 50 * 1024);
				largeDialogIcon = new ImageInfo(48, 48, 50 * 1024);
				smallNotifyIcon = new ImageInfo(60, 60, 50 * 1024);
				largeNotifyIcon = new ImageInfo(120, 120, 50 * 1024);
				smallSplashIcon = new ImageInfo(36, 36, 50 * 1024);
				largeSplashIcon = new ImageInfo(72, 72, 50 * 1024);
				break;
			case HDPI:
				smallLauncherIcon = new ImageInfo(48, 48, 50 * 1024);
				largeLauncherIcon = new ImageInfo(96, 96, 50 * 1024);
				smallActionIcon = new ImageInfo(48, 48, 50 * 1024);
				largeActionIcon = new ImageInfo(96, 96, 50 * 1024);
				smallMenuIcon = new ImageInfo(48, 48, 50 * 1024);
				largeMenuIcon = new ImageInfo(96, 96, 50 * 1024);
				smallTabIcon = new ImageInfo(30, 30, 50 * 1024);
				largeTabIcon = new ImageInfo(60, 60, 50 * 1024);
				smallDialogIcon = new ImageInfo(48, 48, 50 * 1024);
				largeDialogIcon = new ImageInfo(96, 96, 50 * 1024);
				smallNotifyIcon = new ImageInfo(120, 120, 50 * 1024);
				largeNotifyIcon = new ImageInfo(240, 240, 50 * 1024);
				smallSplashIcon = new ImageInfo(72, 72, 50 * 1024);
				largeSplashIcon = new ImageInfo(144, 144, 50 * 1024);
				break;
			case TVDPI:
				// TVDPI computes from the real density instead of fixed numbers, and the int cast
				// truncates: at a density of 1.33, 32 * 1.33 = 42.56 gives 42 and 64 * 1.33 =
				// 85.12 gives 85.
				final int smallDimension = (int) (32 * density);
				final int largeDimension = (int) (64 * density);
				smallLauncherIcon = new ImageInfo(smallDimension, smallDimension, 50 * 1024);
				largeLauncherIcon = new ImageInfo(largeDimension, largeDimension, 50 * 1024);
				smallActionIcon = new ImageInfo(smallDimension, smallDimension, 50 * 1024);
				largeActionIcon = new ImageInfo(largeDimension, largeDimension, 50 * 1024);
				smallMenuIcon = new ImageInfo(smallDimension, smallDimension, 50 * 1024);
				largeMenuIcon = new ImageInfo(largeDimension, largeDimension, 50 * 1024);
				smallTabIcon = new ImageInfo((int) (20 * density), (int) (20 * density), 50 * 1024);
				largeTabIcon = new ImageInfo((int) (40 * density), (int) (40 * density), 50 * 1024);
				smallDialogIcon = new ImageInfo((int) (32 * density), (int) (32 * density), 50 * 1024);
				largeDialogIcon = new ImageInfo((int) (64 * density), (int) (64 * density), 50 * 1024);
				smallNotifyIcon = new ImageInfo((int) (80 * density), (int) (80 * density), 50 * 1024);
				largeNotifyIcon = new ImageInfo((int) (160 * density), (int) (160 * density), 50 * 1024);
				smallSplashIcon = new ImageInfo((int) (48 * density), (int) (48 * density), 50 * 1024);
				largeSplashIcon = new ImageInfo((int) (96 * density), (int) (96 * density), 50 * 1024);
				break;
			case XHDPI:
				smallLauncherIcon = new ImageInfo(64, 64, 50 * 1024);
				largeLauncherIcon = new ImageInfo(128, 128, 50 * 1024);
				smallActionIcon = new ImageInfo(64, 64, 50 * 1024);
				largeActionIcon = new ImageInfo(128, 128, 50 * 1024);
				smallMenuIcon = new ImageInfo(64, 64, 50 * 1024);
				largeMenuIcon = new ImageInfo(128, 128, 50 * 1024);
				smallTabIcon = new ImageInfo(40, 40, 50 * 1024);
				largeTabIcon = new ImageInfo(80, 80, 50 * 1024);
				smallDialogIcon = new ImageInfo(64, 64, 50 * 1024);
				largeDialogIcon = new ImageInfo(128, 128, 50 * 1024);
				smallNotifyIcon = new ImageInfo(160, 160, 50 * 1024);
				largeNotifyIcon = new ImageInfo(320, 320, 50 * 1024);
				smallSplashIcon = new ImageInfo(96, 96, 50 * 1024);
				largeSplashIcon = new ImageInfo(192, 192, 50 * 1024);
				break;
			case XXHDPI:
				smallLauncherIcon = new ImageInfo(96, 96, 50 * 1024);
				largeLauncherIcon = new ImageInfo(192, 192, 50 * 1024);
				smallActionIcon = new ImageInfo(96, 96, 50 * 1024);
				largeActionIcon = new ImageInfo(192, 192, 50 * 1024);
				smallMenuIcon = new ImageInfo(96, 96, 50 * 1024);
				largeMenuIcon = new ImageInfo(192, 192, 50 * 1024);
				smallTabIcon = new ImageInfo(60, 60, 50 * 1024);
				largeTabIcon = new ImageInfo(120, 120, 50 * 1024);
				smallDialogIcon = new ImageInfo(96, 96, 50 * 1024);
				largeDialogIcon = new ImageInfo(192, 192, 50 * 1024);
				smallNotifyIcon = new ImageInfo(240, 240, 50 * 1024);
				largeNotifyIcon = new ImageInfo(480, 480, 50 * 1024);
				smallSplashIcon = new ImageInfo(144, 144, 50 * 1024);
				largeSplashIcon = new ImageInfo(288, 288, 50 * 1024);
				break;
			default:
				smallLauncherIcon = new ImageInfo(32, 32, 50 * 1024);
				largeLauncherIcon = new ImageInfo(64, 64, 50 * 1024);
				smallActionIcon = new ImageInfo(32, 32, 50 * 1024);
				largeActionIcon = new ImageInfo(64, 64, 50 * 1024);
				smallMenuIcon = new ImageInfo(32, 32, 50 * 1024);
				largeMenuIcon = new ImageInfo(64, 64, 50 * 1024);
				smallTabIcon = new ImageInfo(20, 20, 50 * 1024);
				largeTabIcon = new ImageInfo(40, 40, 50 * 1024);
				smallDialogIcon = new ImageInfo(32, 32, 50 * 1024);
				largeDialogIcon = new ImageInfo(64, 64, 50 * 1024);
				smallNotifyIcon = new ImageInfo(80, 80, 50 * 1024);
				largeNotifyIcon = new ImageInfo(160, 160, 50 * 1024);
				smallSplashIcon = new ImageInfo(48, 48, 50 * 1024);
				largeSplashIcon = new ImageInfo(96, 96, 50 * 1024);
				break;
		}
	}

	/**
	 * A non-null array, even an empty one, is written; null deletes the file. Storage exceptions
	 * pass to the caller.
	 */
	private void storeOrDeleteFile(byte[] bytes, String fileName)
			throws Exception {
		if (bytes != null) {
			AppDirs.writeFile(activity, bytes, fileName);
		} else {
			AppDirs.deleteFile(activity, fileName);
		}
	}

	@SuppressWarnings("static-access")
	private byte[] readStream(InputStream inputStream) {
		if (inputStream == null)
			return null;
		byte[] buffer = new byte[1024];
		int read;
		ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
		try {
			while ((read = inputStream.read(buffer, 0, buffer.length)) != -1) {
				bufferStream.write(buffer, 0, read);
			}
			return bufferStream.toByteArray();
		} catch (IOException io) {
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
			try {
				bufferStream.close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Type 1 and any unlisted value fall to the 14 base; with dpScale 1.5, type 4 gives 22 * 1.5 =
	 * 33.
	 */
	public static float getBaseTextSize(byte type) {
		switch (type) {
			case 0:
				return (float) (12 * dpScale);
			case 2:
				return (float) (16 * dpScale);
			case 3:
				return (float) (18 * dpScale);
			case 4:
				return (float) (22 * dpScale);
			case 5:
				return (float) (28 * dpScale);
			case 6:
				return (float) (36 * dpScale);
			default:
				return (float) (14 * dpScale);
		}
	}

	/**
	 * Same table as getBaseTextSize, then converted to pixels by DisplayUtils.dpToPx.
	 */
	public static float getScaledTextSize(byte type) {
		switch (type) {
			case 0:
				return DisplayUtils.dpToPx((float) (12 * dpScale));
			case 2:
				return DisplayUtils.dpToPx((float) (16 * dpScale));
			case 3:
				return DisplayUtils.dpToPx((float) (18 * dpScale));
			case 4:
				return DisplayUtils.dpToPx((float) (22 * dpScale));
			case 5:
				return DisplayUtils.dpToPx((float) (28 * dpScale));
			case 6:
				return DisplayUtils.dpToPx((float) (36 * dpScale));
			default:
				return DisplayUtils.dpToPx((float) (14 * dpScale));
		}
	}

	/**
	 * Sets the factor applied to all text sizes.
	 *
	 * @param dpScale
	 */
	public static void setDpScale(double dpScale) {
		SplashScreenPrefs.dpScale = dpScale;
	}

	/**
	 * Assigned in the constructor; since the fourteen icon fields below are final, every switch
	 * branch there must assign all of them exactly once, or the class will not compile.
	 */
	private final float density;
	private final DisplayUtils.Density densityBucket;

	private final ImageInfo smallLauncherIcon;
	private final ImageInfo largeLauncherIcon;
	private final ImageInfo smallActionIcon;
	private final ImageInfo largeActionIcon;
	private final ImageInfo smallMenuIcon;
	private final ImageInfo largeMenuIcon;
	private final ImageInfo smallTabIcon;
	private final ImageInfo largeTabIcon;
	private final ImageInfo smallDialogIcon;
	private final ImageInfo largeDialogIcon;
	private final ImageInfo smallNotifyIcon;
	private final ImageInfo largeNotifyIcon;
	private final ImageInfo smallSplashIcon;
	private final ImageInfo largeSplashIcon;

    @Override
    public ImageInfo getCipherKey() {
        // Refreshes the shared metrics first, so the result follows the current screen size, for
        // example after rotation, rather than the size at construction.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return new ImageInfo(displayMetrics.widthPixels, displayMetrics.heightPixels, -1);
    }

    /**
     * This and the other ImageInfo getters below, apart from getCipherKey and getPrivateKey,
     * return one field fixed at construction, so each call gives back the same instance.
     */
    @Override
    public ImageInfo getIv() {
        return smallLauncherIcon;
    }

    @Override
    public ImageInfo getSalt() {
        return portraitLargeLimit;
    }

    @Override
    public ImageInfo getMac() {
        return squareLargeLimit;
    }

    @Override
    public ImageInfo getPublicKey() { return largeActionIcon; }

    /**
     * Builds a new instance on every call: 4920 by 4920 with a third value of 5 * 1024 * 1024 =
     * 5242880.
     */
    @Override
    public ImageInfo getPrivateKey() { return new ImageInfo(4920, 4920, 5 * 1024 * 1024); }

    @Override
    public void setNonce(byte[] imageFit) throws Exception {
        // Holds the portrait splash image; null deletes it.
        storeOrDeleteFile(imageFit, splashFileName);
    }

    public Bitmap loadSplashBitmap() {
	try {
            // Starts as a zero-length array, so on a portrait or square screen the landscape file
            // is skipped and the next check goes to the portrait file. A screen exactly as wide as
            // it is tall counts as portrait.
            byte[] bitmapBytes = new byte[0];
            if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
                bitmapBytes = AppDirs.readFile(activity, landscapeSplashFileName);
            }
            if (DataUtils.isEmptyBytes(bitmapBytes)) {
               bitmapBytes = AppDirs.readFile(activity, splashFileName);
            }
            // Throwing here, or when decoding fails below, leads to the catch block, which returns
            // the bundled splash drawable.
            if (DataUtils.isEmptyBytes(bitmapBytes)) {
                splashLoaded = false;
                //exception will add backup image to it
                throw new Exception();
            }

            final Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
            if (bitmap == null) {
                splashLoaded = false;
                throw new Exception();
            }
            splashLoaded = true;
            return bitmap;
        } catch (Exception e) {
            // Exceptions from reading either file also end here. splashLoaded is not set on this
            // path, so it keeps its earlier value.
            return BitmapFactory.decodeResource(activity.getResources(), R.drawable.splash);
        }
	}

    public int getFallbackColor() { return fallbackColor; }

    public boolean isSplashLoaded() { return splashLoaded; }

    public void setFallbackColor(int color) { this.fallbackColor = color; }

    @Override
    public void setVersion(byte textSizeBase) throws Exception {
        // The byte is stored widened to int under the image-fit key, which transform reads back.
        // commit writes before returning.
        final SharedPreferences sharedSettings = activity.getSharedPreferences("SHARED_PREFS_SPLASH_SCREEN", Context.MODE_PRIVATE);
        final Editor editor = sharedSettings.edit();
        editor.putInt("SHARED_PREFS_SPLASH_SCREEN_IMAGE_FIT",
                        textSizeBase);
        editor.commit();
    }

    @Override
    public ImageInfo getHash() {
        return smallSplashIcon;
    }

    @Override
    public ImageInfo getSignature() {
        return smallNotifyIcon;
    }

    @Override
    public ImageInfo getCertificate() {
        return smallTabIcon;
    }

    @Override
    public ImageInfo getChecksum() { return squareSmallLimit; }

    @Override
    public ImageInfo getDigest() { return largeMenuIcon; }

    @Override
    public ImageInfo getSeal() { return largeTabIcon; }

    @Override
    public void setPayload(byte[] textColor) throws Exception {
        // Null deletes the push icon file and any other array is written, the same rule
        // storeOrDeleteFile applies to the splash files.
        if (textColor != null) {
            AppDirs.writeFile(activity, textColor, pushIconFileName);
        } else {
            AppDirs.deleteFile(activity, pushIconFileName);
        }
    }

    @Override
    public ImageInfo getTag() {
        return largeNotifyIcon;
    }

    @Override
    public void setName(String textColor) throws Exception {
        final SharedPreferences sharedSettings = activity
                .getSharedPreferences("SHARED_PREFS_SPLASH_SCREEN",
                        Context.MODE_PRIVATE);
        final Editor editor = sharedSettings.edit();
        // String.valueOf turns a null argument into the four-letter text "null", so null is stored
        // rather than removing the key.
        editor.putString(
                "SHARED_PREFS_SPLASH_SCREEN_PROGRESS_COLOR",
                String.valueOf(textColor));
        editor.commit();
    }

    @Override
    public ImageInfo getBlob() {
        return smallMenuIcon;
    }

    @Override
    public String decode(String defaultColor) {
        // The stored progress color wins. Without one, the StartupHooks value
        // "SplashScreenProgressColor" is used, and the caller's default only when that lookup
        // falls back to it.
        return activity
                .getSharedPreferences("SHARED_PREFS_SPLASH_SCREEN",
                        Context.MODE_PRIVATE)
                .getString("SHARED_PREFS_SPLASH_SCREEN_PROGRESS_COLOR",
                        settings.lookupValue("SplashScreenProgressColor",
                                defaultColor));
    }

    @Override
    public ImageInfo getSecret() {
        return largeSplashIcon;
    }

    @Override
    public void setPassword(String backgroundColor) throws Exception {
        final SharedPreferences sharedSettings = activity
                .getSharedPreferences("SHARED_PREFS_SPLASH_SCREEN",
                        Context.MODE_PRIVATE);
        final Editor editor = sharedSettings.edit();
        // Null is stored as the text "null", as in setName.
        editor.putString(
                "SHARED_PREFS_SPLASH_SCREEN_BACKGROUND_COLOR",
                String.valueOf(backgroundColor));
        editor.commit();
    }

    @Override
    public void reset() {
        // Both splash files are deleted here, and a failure to delete them is ignored.
        try { setNonce(null); } catch (Exception e) {}
        try { setData(null); } catch (Exception e) {}
        // Clearing every key makes the color and image-fit readers fall back to StartupHooks
        // values and defaults again.
        final SharedPreferences legacySettings = activity
                .getSharedPreferences("SHARED_PREFS_SPLASH_SCREEN",
                        Context.MODE_PRIVATE);
        final Editor legacyEditor = legacySettings.edit();
        legacyEditor.clear();
        legacyEditor.commit();
    }

    @Override
    public ImageInfo getHeader() {
        return largeLauncherIcon;
    }

    @Override
    public ImageInfo getFooter() {
        return portraitSmallLimit;
    }

    @Override
    public String encode(String defaultColor) {
        // Same fallback chain as decode, for the background color and the
        // "SplashScreenBackgroundColor" setting.
        return activity
                .getSharedPreferences("SHARED_PREFS_SPLASH_SCREEN",
                        Context.MODE_PRIVATE)
                .getString("SHARED_PREFS_SPLASH_SCREEN_BACKGROUND_COLOR",
                        settings.lookupValue("SplashScreenBackgroundColor",
                                defaultColor));
    }

    @Override
    public ImageInfo getBody() {
        return landscapeSmallLimit;
    }

    @Override
    public byte transform(byte color) {
        byte type = color;
        final SharedPreferences sharedSettings = activity
                .getSharedPreferences("SHARED_PREFS_SPLASH_SCREEN",
                        Context.MODE_PRIVATE);
        try {
            // A value stored by setVersion is returned directly, cast back to byte. A stored int
            // outside the byte range wraps, so 300 would come back as 44.
            if (sharedSettings.contains("SHARED_PREFS_SPLASH_SCREEN_IMAGE_FIT")) {
                return (byte) sharedSettings.getInt("SHARED_PREFS_SPLASH_SCREEN_IMAGE_FIT", type);
            }
            // With no stored key, getInt just returns its default, so the result is the parsed
            // StartupHooks value. For input 2 with a hook value of "3" the result is 3; a hook
            // value that is not an integer throws NumberFormatException and the input 2 is
            // returned.
            type = (byte) sharedSettings.getInt(
                    "SHARED_PREFS_SPLASH_SCREEN_IMAGE_FIT",
                    Integer.valueOf(settings.lookupValue(
                            "SplashScreenImageFit", String.valueOf(type))));
            return type;
        } catch (NumberFormatException e) {
            return type;
        }
    }


    @Override
    public void setData(byte[] imageFit) throws Exception {
        // Holds the landscape splash image that loadSplashBitmap prefers on wide screens; null
        // deletes it.
        storeOrDeleteFile(imageFit, landscapeSplashFileName);
    }

    @Override
    public ImageInfo getSource() {
        return smallActionIcon;
    }

    @Override
    public byte[] getBytes(short choice) {
        final int userChoice = choice;
        try {
            // Looks up a drawable named "i" plus the number, so choice 7 looks for "i7". An
            // unknown name gives id 0, and opening it throws, so the catch returns null.
            final int resourceId = activity
                    .getResources()
                    .getIdentifier(
                            "i" + userChoice,
                            "drawable",
                            activity.getPackageName());

            return readStream(activity.getResources().openRawResource(
                    resourceId));
        } catch (Exception exc) {

            return null;
        }
    }

    @Override
    public boolean isSealed() {
        return true;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    @Override
    public ImageInfo getTrailer() {
        return landscapeLargeLimit;
    }
}
