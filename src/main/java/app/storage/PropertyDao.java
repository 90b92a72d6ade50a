/*
 * Reads single blob values from the Property table by integer id, and adds that table's creation
 * statement to a list of import entries.
 */
package app.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.ImportEntry;

import java.util.List;

public class PropertyDao {
	/**
	 * Returns the blob from the first matching row, or null when no row has the id. propertyId is
	 * the primary key, so at most one row can match.
	 */
	public static byte[] getPropertyValue(SQLiteDatabase database, int id) throws Exception {
		byte[] value = null;
		Cursor cursor = null;
		String sql = "SELECT value FROM Property WHERE propertyId = ?";
		cursor = database.rawQuery(sql, new String[]{Integer.toString(id)});
		try {
			if (cursor.moveToFirst()) {
				value = cursor.getBlob(0);
			}
		} finally {
			// The cursor is closed in finally, so it is released even if getBlob throws.
			cursor.close();
		}
		return value;
	}

	public static void addSchema(List<ImportEntry> entries) {
		String tableName;
		String schema;
		String sql;
		tableName = "Property";
		sql = "CREATE TABLE IF NOT EXISTS " + tableName +
				" (propertyId INTEGER PRIMARY KEY, value BLOB)";
		schema = sql;
		// IF NOT EXISTS lets the entry run against a database that already has the table.
		entries.add(new ImportEntry(tableName, schema));
	}

}
