/*
 * Persists error records in the Error table. writeEntry serializes each record through
 * SerialRecord into the errData blob and stores its code, severity, synevel ID, time, message and
 * message hash as separate columns. listEntries reads the rows back in errTime order and rebuilds
 * every record from the blob alone, so the other columns are never read back here.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.ImportEntry;
import app.model.ErrorRecord;
import app.record.SerialRecord;
import storage.EntryStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

public class ErrorStore implements EntryStore {
    private final SQLiteDatabase database;

    public ErrorStore(SQLiteDatabase database) {
        this.database = database;
    }

    private void closeQuietly(DataInputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * The primary key spans code, synevel, time and message hash, so a second error with all four
     * equal makes insertOrThrow in writeEntry throw.
     */
    public static void addTable(List<ImportEntry> tables) {
        tables.add(new ImportEntry(
                "Error",
                "CREATE TABLE IF NOT EXISTS Error (errCode INTEGER, errSeverity INTEGER, errSynevelID INTEGER, errTime INTEGER, errMsg TEXT, errMsgHash INTEGER, errData BLOB, PRIMARY KEY(errCode, errSynevelID, errTime, errMsgHash))"
        ));
    }

    @Override
    public ErrorRecord[] listEntries() throws Exception {
        Cursor cursor = database.rawQuery("SELECT * FROM Error ORDER BY errTime", null);

        try {
            // The array is sized from the row count and filled in cursor order, one slot per row,
            // so index never passes its length.
            ErrorRecord[] records = new ErrorRecord[cursor.getCount()];
            int index = 0;
            while (cursor.moveToNext()) {
                // SELECT * returns columns in CREATE order, which makes index 6 the errData blob.
                byte[] data = cursor.getBlob(6);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream dataStream = new DataInputStream(byteStream);
                SerialRecord record = new SerialRecord();
                record.readFields(dataStream);
                records[index] = record;
                // Each row gets its own stream, closed once its record is read.
                closeQuietly(dataStream);
                index++;
            }
            return records;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void writeEntry(ErrorRecord record) throws Exception {
        SerialRecord serialRecord = new SerialRecord(record);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);

        // All fields are serialized before toByteArray, so the blob holds the whole record.
        serialRecord.writeFields(dataStream);
        byte[] bytes = byteStream.toByteArray();
        ContentValues values = new ContentValues();

        try {
            String message = record.getMessage();
            // A null message hashes to 0, so the key column always has a value. For example,
            // message "a" stores hash 97, so an error that differs from another only in its
            // message text usually gets a different key.
            int hash = message != null ? message.hashCode() : 0;
            values.put("errCode", serialRecord.getCode());
            values.put("errSeverity", serialRecord.getSeverity());
            values.put("errSynevelID", serialRecord.getModuleId());
            values.put("errTime", serialRecord.getTime());
            values.put("errMsg", message);
            values.put("errMsgHash", hash);
            values.put("errData", bytes);
            database.insertOrThrow("Error", null, values);
        } finally {
            // The finally block clears the values and closes the streams even when insertOrThrow
            // throws.
            values.clear();
            byteStream.close();
            dataStream.close();
        }
    }
}
