package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.ImportEntry;

import java.util.List;

/**
 * Provides operations for property storage in the Property table of the SQLite database.
 */
public class PropertyStore {
    /**
     * Retrieves the value of a property by its ID from the Property table.
     *
     * @param db The SQLite database instance to access.
     * @param propertyId The ID of the property to retrieve.
     * @return Byte array containing the property value, or null if not found.
     * @throws Exception If a database error occurs.
     */
    public static byte[] getProperty(SQLiteDatabase db, int propertyId) throws Exception {
        Cursor cursor = db.rawQuery(
                "SELECT value FROM Property WHERE propertyId = ?",
                new String[]{String.valueOf(propertyId)}
        );
        try {
            if (cursor.moveToFirst()) {
                // propertyId is the primary key, so there is at most one row to read.
                return cursor.getBlob(0);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Adds the Property table to the list of table import entries.
     *
     * @param entries The list of ImportEntry objects to add the table to.
     */
    public static void addTables(List<ImportEntry> entries) {
        entries.add(new ImportEntry(
                "Property",
                "CREATE TABLE IF NOT EXISTS Property (propertyId INTEGER PRIMARY KEY, value BLOB)"
        ));
    }

    /**
     * Sets the value of a property in the Property table, updating or inserting as needed.
     *
     * @param db The SQLite database instance to access.
     * @param propertyId The ID of the property to set.
     * @param data Byte array containing the property value.
     * @throws Exception If a database error occurs.
     */
    public static void setProperty(SQLiteDatabase db, int propertyId, byte[] data) throws Exception {
        // A null result makes this insert a new row. Otherwise the existing row's value is
        // overwritten in place.
        byte[] existing = getProperty(db, propertyId);
        if (existing == null) {
            ContentValues values = new ContentValues();
            try {
                values.put("propertyId", propertyId);
                values.put("value", data);
                db.insertOrThrow("Property", null, values);
            } finally {
                values.clear();
            }
        } else {
            ContentValues values = new ContentValues();
            try {
                values.put("value", data);
                db.update("Property", values, "propertyId = ?", new String[]{String.valueOf(propertyId)});
            } finally {
                values.clear();
            }
        }
    }
}
