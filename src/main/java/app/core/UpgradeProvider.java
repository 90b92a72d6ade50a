/*
 * Supplies the platform hooks for upgrading stored data between levels 14, 15 and 16: detecting
 * the installed level from database file names, copying and deleting files, running per-level
 * migration steps and opening the record store that matches a level. context, stateStore and
 * tokenStore are passed to every store openStore builds, and docStore is changed by the level-15
 * step. Each upgradeFrom case handles one level and then stops.
 */
package app.core;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

import app.codec2.Codec;
import app.core2.ZenlaroClientProxy;
import app.database.SqliteDataAccess;
import app.db.AssetDatabaseContext;
import app.events3.EventOptions;
import app.masterdata.db.SqliteStorage;
import push.PushManager;
import remote.RecordStore;
import app.signal.ValueHandler;
import app.storage.AppDataStore;
import app.storage2.AppDirs;
import app.storage2.ExternalStorage;
import app.storage2.FileUtils;
import app.store3.Profile;
import app.store4.ObjectStore;
import app.util.ColorUtils;
import app.util.StringUtil;

public class UpgradeProvider implements ValueHandler {

    private final AssetDatabaseContext context;

    private final EventOptions stateStore;

    private final Codec tokenStore;

    private final Profile docStore;

    public UpgradeProvider(final AssetDatabaseContext context, final EventOptions stateStore, final Codec tokenStore, final Profile docStore) {
        this.context = context;
        this.stateStore = stateStore;
        this.tokenStore = tokenStore;
        this.docStore = docStore;
    }

    @Override
    public short detectVersion(final short installedLevel) {
        File file = context.getFilesDir();
        // A file named dataTS.db means -1; otherwise a file ending in TS.db whose name contains _V
        // gives the level; no match or no files directory gives 16.
        if (file != null && file.exists() && file.isDirectory()) {
            File files[] = file.listFiles();
            for (File f : files) {
                if (StringUtil.equalsNullSafe(f.getName(), "dataTS.db")) {
                    return -1;
                }
            }
            for (File f : files) {
                String name = f.getName();
                if (name.endsWith("TS.db") && name.contains("_V")) {
                    try {
                        // The level is read from index 6 up to TS.db, so a name such as
                        // data_V15TS.db yields 15; a part that is not a number is rethrown as
                        // IllegalStateException.
                        return Short.valueOf(name.substring(6, name.indexOf("TS.db")));
                    } catch (Exception e) {
                        throw new IllegalStateException("Error on parsing DB file version: " + e.getMessage());
                    }
                }
            }
        }
        return 16;
    }

    // copies the source file to the target file
    @Override
    public void copyFile(final Object upgradeHandle1, final Object upgradeHandle2) {
        // Both handles must be File objects; copy failures are rethrown unchecked.
        File source = (File) upgradeHandle1;
        File target = (File) upgradeHandle2;
        try {
            FileUtils.copyFile(source, target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteFile(final Object upgradeHandle) {
        File dbFile = (File) upgradeHandle;
        // Only an existing regular file is deleted; null, directories and missing paths are left
        // alone.
        if (dbFile != null && dbFile.isFile()) {
            try {
                FileUtils.deleteRecursively(dbFile);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void upgradeFrom(short level) {
        switch (level) {
            case 14:
                try {
                    // Level 14 moves docdata from external storage, or from the data directory
                    // when external storage is off, into the internal files directory, deleting
                    // the source after the copy; any failure skips the move silently.
                    File sourceDir;
                    if (ExternalStorage.isExternalStorageEnabled(context)) {
                        sourceDir = ExternalStorage.getExternalFilesDirChecked(context);
                    } else {
                        sourceDir = AppDirs.getDataDir(context);
                    }
                    sourceDir = new File(sourceDir, "docdata");
                    File targetDir = new File(context.getFilesDir(), "docdata");
                    if (sourceDir.exists()) {
                        if (!targetDir.exists()) {
                            targetDir.mkdir();
                        }
                        FileUtils.copyDirectory(sourceDir, targetDir, true);
                        FileUtils.deleteRecursively(sourceDir);
                    }
                } catch (Exception ignored) {
                    // nop
                }
                try {
                    final SharedPreferences prefs = PushManager.getPreferences(context);
                    // Missing keys read as 0, so an absent value is swapped in as 0; commit writes
                    // synchronously before the case ends.
                    int installId = prefs.getInt("installId", 0);
                    int deviceId = prefs.getInt("deviceId", 0);
                    // swap the stored installId and deviceId values
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("deviceId", installId);
                    editor.putInt("installId", deviceId);
                    editor.commit();
                } catch (Exception e) {
                    Log.e("AndroidMigrationSPI", "Error while upgrading the platform", e);
                }
                break;
            case 15:
                try {
                    // Level 15 only changes a docStore that is a SplashScreenPrefs with a loaded
                    // splash, storing the fallback color as a hex string in the name; a failed
                    // cast or call is ignored.
                    SplashScreenPrefs splashScreen = (SplashScreenPrefs) docStore;
                    if (splashScreen.isSplashLoaded()) {
                        docStore.setPassword("#000000");
                        docStore.setVersion((byte) 1);
                        docStore.setName(ColorUtils.toHexString(splashScreen.getFallbackColor()));
                    }
                } catch (Exception ignored) {
                    // nop
                }
        }
    }

    @Override
    public void downgradeFrom(short version) {

    }

    @Override
    public RecordStore openStore(short oldLevel) {
        // The level codes match those of detectVersion and upgradeFrom; any other level yields
        // null.
        switch (oldLevel) {
            case 16:
                // This requires ClientProxy to hold the splash activity, the event store, at call time.
                return new SqliteStorage(context, stateStore, tokenStore, null, null, (ObjectStore) ZenlaroClientProxy.getInstance().getActivity());
            case 15:
                return new SqliteDataAccess(context, stateStore, tokenStore, null, null);
            case 14:
                return new AppDataStore(context, stateStore, tokenStore, null, null);
        }
        return null;
    }
}
