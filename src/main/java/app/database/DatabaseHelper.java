/*
 * Opens the SQLite database named prefix plus suffix through an AssetDatabaseContext wrapper. On
 * first creation it runs each ImportEntry's CREATE statement and then that entry's extra
 * statements, such as index creation. onConfigure turns off write-ahead logging before the
 * standard configuration. Upgrades and downgrades run no statements, so a version change leaves
 * the schema as it is.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.db.AssetDatabaseContext;
import app.db.ImportEntry;

import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    private final String tag = DatabaseHelper.class.getSimpleName();
    private final List<ImportEntry> tables;
    private final String suffix;
    private final String prefix;

    public DatabaseHelper(Context context, String prefix, String suffix, List<ImportEntry> tables, int version) {
        super(new AssetDatabaseContext(context), prefix + suffix, null, version);
        this.suffix = suffix;
        this.tables = tables;
        this.prefix = prefix;
    }

    @Override
    public void onConfigure(SQLiteDatabase database) {
        try {
            // A failure to disable write-ahead logging is printed and ignored, so the standard
            // configuration below still runs.
            database.disableWriteAheadLogging();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        super.onConfigure(database);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        for (ImportEntry table : tables) {
            new StringBuilder().append("OnCreate() createTable:").append(table.getName());
            // getPath holds the table's CREATE statement and runs before getFiles, so extra
            // statements such as CREATE INDEX find the table already present.
            database.execSQL(table.getPath());
            List<String> files = table.getFiles();
            if (files != null) {
                for (String file : files) {
                    database.execSQL(file);
                }
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
