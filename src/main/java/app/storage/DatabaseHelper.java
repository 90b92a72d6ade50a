/*
 * Opens a SQLite database named by joining prefix and suffix, through an AssetDatabaseContext
 * wrapper around the given context. On first creation it runs each ImportEntry's table statement
 * and then that entry's extra statements, in list order. Write-ahead logging is turned off before
 * opening, and version changes run nothing.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.db.AssetDatabaseContext;
import app.db.ImportEntry;

import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
	private final String tag;
	private final String suffix;
	private final List<ImportEntry> tableDefinitions;
	private final String prefix;

	public DatabaseHelper(Context context, String prefix, String suffix, List<ImportEntry> tableDefinitions, int version) {
		super(new AssetDatabaseContext(context), prefix + suffix, null, version);
		this.tag = DatabaseHelper.class.getSimpleName();
		this.suffix = suffix;
		this.tableDefinitions = tableDefinitions;
		this.prefix = prefix;
	}

	@Override
	public void onConfigure(SQLiteDatabase database) {
		try {
			// A failure here is only printed, so configuration continues and the base onConfigure
			// still runs.
			database.disableWriteAheadLogging();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onConfigure(database);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		for (ImportEntry def : this.tableDefinitions) {
			new StringBuilder("OnCreate() createTable:").append(def.getName());
			// getPath carries the CREATE TABLE statement and getFiles the statements added through
			// addFile, so each table exists before its indexes are built.
			database.execSQL(def.getPath());
			List<String> files = def.getFiles();
			if (files != null) {
				for (String indexSql : files) {
					database.execSQL(indexSql);
				}
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int from, int to) {
	}

	@Override
	public void onDowngrade(SQLiteDatabase database, int from, int to) {
	}
}
