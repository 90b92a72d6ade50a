/*
 * Manages a "webapps" directory under a root the caller supplies, behind the settings-store
 * interface. getValue returns that directory's absolute path, clear deletes it together with all
 * WebView web storage data, and setValue copies the bundled framework assets into any folder given
 * as a path.
 */
package app.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.webkit.WebStorage;

import app.storage2.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import remote.SettingsStore;

public class WebAppStorage implements SettingsStore {

    private Context context;

    private final File dir;
    private final String frameworkName;

    public WebAppStorage(Context context, File rootDir) throws Exception {
        this.context = context;
        // The root is checked for existence and for being a directory before anything is created,
        // and webapps is made only when absent.
        if (!rootDir.exists()) {
            throw new FileNotFoundException("Base directory missing: " + rootDir.getPath());
        }
        if (!rootDir.isDirectory()) {
            throw new FileNotFoundException("Base directory not a directory: " + rootDir.getPath());
        }
        this.dir = new File(rootDir, "webapps");
        if (!this.dir.exists()) {
            this.dir.mkdir();
        }
        this.frameworkName = "cordova";
    }

    @Override
    public String getValue() throws Exception {
        return dir.getAbsolutePath();
    }

    @Override
    public void clear() throws Exception {
        FileUtils.deleteRecursively(dir);
        WebStorage.getInstance().deleteAllData();
    }

    @Override
    public void setValue(final String folder) throws Exception {
        AssetManager manager = context.getAssets();
        File destDir = new File(folder);
        try {
            // Copies the asset subtree named by frameworkName, and destDir comes from the argument
            // rather than from dir.
            FileUtils.copyAssets(manager, frameworkName, destDir);
        } catch (IOException ex) {
            throw ex;
        }
    }
}
