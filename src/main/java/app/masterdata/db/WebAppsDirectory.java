/*
 * Manages a webapps directory under a given base directory. The constructor requires the base to
 * exist and be a directory and creates webapps inside it when absent. getValue returns the
 * directory's absolute path, setValue copies the bundled cordova assets into a given path, and
 * clear deletes the directory and removes WebView cache and web storage data.
 */
package app.masterdata.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebStorage;
import android.webkit.WebView;

import app.storage2.FileUtils;
import remote.SettingsStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class WebAppsDirectory implements SettingsStore {

    private Context context;

    private final File webappsDir;

    private final String platformName;

    public WebAppsDirectory(Context context, File baseDir) throws Exception {
        this.context = context;

        if (!baseDir.exists()) {
            throw new FileNotFoundException("Base directory missing: " + baseDir.getPath());
        }

        if (!baseDir.isDirectory()) {
            throw new FileNotFoundException("Base directory not a directory: " + baseDir.getPath());
        }

        webappsDir = new File(baseDir, "webapps");

        if (!webappsDir.exists()) {
            webappsDir.mkdir();
        }

        // Names the asset folder that setValue copies.
        platformName = "cordova";
    }

    @Override
    public void clear() throws Exception {
        FileUtils.deleteRecursively(webappsDir);
        // The WebView is created on the main looper, so the cache is cleared after clear() has
        // returned, while the directory deletion and WebStorage cleanup run at once.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new WebView(context).clearCache(true);
            }
        });
        WebStorage.getInstance().deleteAllData();
    }

    @Override
    public String getValue() throws Exception {
        return webappsDir.getAbsolutePath();
    }

    @Override
    public void setValue(String bundlePath) throws Exception {
        AssetManager manager = context.getAssets();

        try {

            // copy the bundled platform assets into the target directory
            FileUtils.copyAssets(manager, platformName, new File(bundlePath));

        } catch (IOException e) {
            throw e;
        }
    }

}
