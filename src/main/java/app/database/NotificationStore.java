package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.ImportEntry;
import app.model.ExtendedSynevelRecord;
import app.record.FlaggedRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to the SynevelNotification table in the SQLite database for loading synevel notifications.
 */
public class NotificationStore {
    /**
     * Loads all synevel notifications from the SynevelNotification table, ordered by delete notification flag.
     *
     * @param db The SQLite database instance to access.
     * @return Array of ExtendedSynevelRecord objects representing all notifications.
     * @throws Exception If a database or processing error occurs.
     */
    public static ExtendedSynevelRecord[] loadAll(SQLiteDatabase db) throws Exception {
        // Delete notifications (1) come before the others (0). Rows with a NULL flag sort last,
        // because SQLite treats NULL as the smallest value.
        Cursor cursor = db.rawQuery("SELECT * FROM SynevelNotification ORDER BY isDeleteNotification DESC", new String[0]);
        ArrayList<FlaggedRecord> notifications = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                FlaggedRecord notification = readNotification(cursor);
                notifications.add(notification);
            }
        } finally {
            cursor.close();
        }
        // Every FlaggedRecord must be an ExtendedSynevelRecord, or toArray throws
        // ArrayStoreException.
        return notifications.toArray(new ExtendedSynevelRecord[0]);
    }

    /**
     * Reads a single synevel notification from the current cursor position.
     *
     * @param cursor The database cursor positioned at the desired row.
     * @return FlaggedRecord object containing the notification data.
     * @throws Exception If a database or processing error occurs.
     */
    private static FlaggedRecord readNotification(Cursor cursor) throws Exception {
        // Column positions follow the CREATE TABLE order, ending with compressedData at 6.
        int synevelUID = cursor.getInt(0);
        // The value is narrowed to byte, so any stored value outside -128..127 wraps.
        byte syncPrio = (byte) cursor.getShort(1);
        // Any nonzero value counts as true, not only 1.
        boolean isDeleteNotification = cursor.getShort(2) != 0;
        boolean isValid = cursor.getShort(3) != 0;
        boolean useRingtone = cursor.getShort(4) != 0;
        boolean isForNotificationCenter = cursor.getShort(5) != 0;
        byte[] compressedHeader = cursor.getBlob(6);
        return new FlaggedRecord(synevelUID, syncPrio, isDeleteNotification, isValid, useRingtone, isForNotificationCenter, compressedHeader);
    }

    /**
     * Adds the SynevelNotification table to the list of table import entries.
     *
     * @param entries The list of ImportEntry objects to add the table to.
     */
    public static void addTables(List<ImportEntry> entries) {
        entries.add(new ImportEntry(
                "SynevelNotification",
                "CREATE TABLE IF NOT EXISTS SynevelNotification (synevelUID INTEGER PRIMARY KEY, syncPrio INTEGER,  isDeleteNotification INTEGER, isValid INTEGER, useRingtone INTEGER, isForNotificationCenter INTEGER, compressedData BLOB)"
        ));
    }
}
