/*
 * Keeps one byte array per short index in the single-table CustomIcons, with at most one row per
 * index because the index is the primary key. writeBlock first checks whether a row exists and
 * then deletes, updates or inserts, so callers never insert directly. readBlock returns the stored
 * blob or null. The static helpers add the CREATE statement to a caller's table list and empty the
 * table.
 */
package app.masterdata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import app.db.ImportEntry;
import app.store4.ByteBlockStore;

/**
 * CustomIconStore is a byte block store using a single table
 * to store custom icons.
 */
public class CustomIconStore implements ByteBlockStore {

	/**
	 * Handle supplied by the caller; SqliteStorage passes its TS.db handle, so icon writes share
	 * that connection and any transaction open on it.
	 */
	private final SQLiteDatabase database;

	public CustomIconStore(SQLiteDatabase database) {
		this.database = database;
	}

	static final String CLEAR_SQL = 
			"DELETE FROM CustomIcons";

	/**
	 * A null value means removal. Index 3 present with null deletes the row, and index 3 absent
	 * with null does nothing. A non-null value updates an existing row or inserts a new one.
	 */
	@Override
	public void writeBlock(byte[] value, short index) throws Exception {
		if (iconExists(index)) {
			if (value == null) {
				deleteIcon(index);
			}
			else {
				updateIcon(value, index);
			}
		}
		else {
			if (value != null) {
				insertIcon(value, index);
			}
		}
	}

	/**
	 * Returns null both when no row matches and when the stored blob is null. The primary key
	 * allows at most one row.
	 */
	@Override
	public byte[] readBlock(short index) throws Exception {
		String sql = 
				"SELECT value FROM CustomIcons " +
				"WHERE customIconID = ?";
		final Cursor cursor = database.rawQuery(sql,    
				new String[] { String.valueOf(index) } );
		byte[] result = null;

		try {
			if (cursor.moveToFirst()) {
				result = cursor.getBlob(0);
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	private void deleteIcon(int customIconID) {
		String sql =
				"customIconID = ?";
		String[] values = { String.valueOf(customIconID) };
		database.delete("CustomIcons", sql, values);
	}

	/**
	 * Works on any handle passed in and removes every row while keeping the table.
	 */
	public static void clearIcons(SQLiteDatabase statementsCache) throws SQLException {
		statementsCache.execSQL(CLEAR_SQL);
	}
	/**
	 * Only asks whether a row exists; the fetched blob is not read.
	 */
	private boolean iconExists(int customIconID) {
			String sql = 
							"SELECT value FROM CustomIcons " +
							"WHERE customIconID = ?";
			final Cursor cursor = database.rawQuery(sql,
					new String[] { "" + customIconID });
			try {
					return cursor.moveToFirst();
			} finally {
					cursor.close();
			}
	}

	private void insertIcon(byte[] icon, int customIconID) {
		ContentValues initialValues = new ContentValues();
		try {
			initialValues.put("customIconID", customIconID);
			initialValues.put("value", icon);
			// insertOrThrow raises SQLException on a constraint failure such as a duplicate index;
			// writeBlock's existence check keeps it from hitting an existing row.
			database.insertOrThrow("CustomIcons", null, initialValues);
		}
		finally {
			initialValues.clear();
		}
	}

	static final String CREATE_SQL =
			"CREATE TABLE IF NOT EXISTS CustomIcons " +
					"(customIconID INTEGER PRIMARY KEY, value BLOB)";
	
	/**
	 * Only queues the statement with its table name; nothing runs against a database here.
	 */
	public static void createTable(List<ImportEntry> tableSqls) {
		tableSqls.add(new ImportEntry("CustomIcons", CREATE_SQL));
	}

	private void updateIcon(byte[] icon, int customIconID) {
		ContentValues initialValues = new ContentValues();
		try {
			initialValues.put("value", icon);
			String sql = "customIconID = ?";
			String[] values = {String.valueOf(customIconID)};
			database.update("CustomIcons", initialValues, sql, values);
		}
		finally {
			initialValues.clear();
		}
	}
}
