/*
 * Points every database lookup at a file in the app's files directory and fills that file the
 * first time it is missing. getDatabasePath builds the path and calls syncAssetDatabase only when
 * no file exists there. The sync first copies a matching .db from the assets folder "db". If none
 * is found, it moves a same-named file from a SampleDBImport folder that sits beside the Android
 * directory of external storage. Both openOrCreateDatabase overloads open the File that
 * getDatabasePath returns. SQLite therefore opens whatever the sync produced, or creates a new
 * database when nothing was copied.
 */
package app.db;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import app.util.StringUtil;

import java.io.File;
import java.io.IOException;

import app.storage2.FileUtils;

public class AssetDatabaseContext extends ContextWrapper {

  public AssetDatabaseContext(Context base) {
    super(base);
  }

  /**
   * dbfile is the full destination path that getDatabasePath has already built and suffixed.
   */
  public void syncAssetDatabase(String name, String dbfile) {
    new StringBuilder().append("syncDBAssets for ").append(name);
    AssetManager am = getAssets();

    String dbfilename = name;
    // Asset names are matched with ".db" added, so "notes" looks for "notes.db".
    if (!dbfilename.endsWith(".db")) {
      dbfilename += ".db";
    }

    boolean found = false;
    try {
      // An IOException from listing is caught below, and the method then goes on to the external
      // import.
      for (String filename : am.list("db")) {
        if (filename.equals(dbfilename)) {
          found = true;
          break;
        }
      }

      if (found) {
        String dbpath = "db/" + dbfilename;

        FileUtils.copyAssetFile(am, dbpath, dbfile);
        // A copied asset ends the sync, so the external import folder is not checked.
        return;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Use external storage for import files
    try {
      String file = getBaseContext().getExternalFilesDir(null).getAbsolutePath();
      // Keeps the storage root before "/Android/data" and appends the folder, so
      // ".../0/Android/data/<pkg>/files" becomes ".../0/SampleDBImport". A missing marker makes
      // indexOf return -1 and substring throw, and the catch below then skips the import.
      file = file.substring(0, file.indexOf(File.separator + "Android" + File.separator + "data")) + File.separator + "SampleDBImport";

      File sd = new File(file);
      if (sd.exists()) {
        for (File fdb : sd.listFiles()) {
          // Matched against the raw name, without the ".db" suffix that the asset lookup adds.
          if (StringUtil.equalsNullSafe(fdb.getName(), name)) {
            File destFile = new File(dbfile);
            if (!destFile.exists()) {
              destFile.createNewFile();
            }
            FileUtils.copyFile(fdb, new File(dbfile));
            // The source is deleted after copying, so each imported file is used once.
            fdb.delete();
            break;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public File getDatabasePath(String dbname) {
    // Suffixed the same way as the asset name, so "notes" and "notes.db" resolve to the same file.
    String dbfile = getFilesDir().getAbsolutePath() + File.separator + dbname;
    if (!dbfile.endsWith(".db")) {
      dbfile += ".db";
    }
    File dbf = new File(dbfile);

    // Copy a bundled or imported database when none exists yet
    if (!dbf.exists()) {
      syncAssetDatabase(dbname, dbfile);
    }

    new StringBuilder().append("getDatabasePath(").append(dbname).append(") = ").append(dbf.getAbsolutePath());

    return dbf;
  }

  /* this version is called for android devices >= api-11 */
  @Override
  @TargetApi(11)
  public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
    SQLiteDatabase result = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);

    new StringBuilder().append("openOrCreateDatabase2(").append(name).append(",,) = ").append(result.getPath());
    return result;
  }

  @Override
  public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
    SQLiteDatabase result = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);

    new StringBuilder().append("openOrCreateDatabase(").append(name).append(",,) = ").append(result.getPath());
    return result;
  }
}
