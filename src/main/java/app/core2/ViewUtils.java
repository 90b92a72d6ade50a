package app.core2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.StatFs;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Small view and platform helpers shared by the widgets and screens.
 */
public class ViewUtils {

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void setButtonDrawable(CompoundButton button, Drawable drawable) {
        button.setButtonDrawable(drawable);
    }

    public static Drawable loadDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    public static void removeOnGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
        observer.removeOnGlobalLayoutListener(listener);
    }

    /** A sound pool for the given number of streams of the given legacy stream type. */
    public static SoundPool createSoundPool(int maxStreams, int streamType, int quality) {
        final AudioAttributes attributes = new AudioAttributes.Builder().setLegacyStreamType(streamType).build();
        return new SoundPool.Builder().setMaxStreams(maxStreams).setAudioAttributes(attributes).build();
    }

    public static long getBlockSizeLong(StatFs stat) {
        return stat.getBlockSizeLong();
    }

    public static long getAvailableBlocksLong(StatFs stat) {
        return stat.getAvailableBlocksLong();
    }

    /** The content URI (through the app's file provider) that lets another app read the file. */
    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** Plugins exist only on old platforms; where the setting is gone this does nothing. */
    public static void setPluginState(WebSettings settings, WebSettings.PluginState state) {
        try {
            settings.getClass().getMethod("setPluginState", WebSettings.PluginState.class).invoke(settings, state);
        } catch (ReflectiveOperationException ignored) {
            // not available on this platform
        }
    }
}
