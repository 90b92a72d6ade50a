/*
 * Reads back error rows from the Error table and declares that table for the schema list that
 * DatabaseHelper.onCreate executes. Each row's errData blob is deserialized into a SerialRecord.
 */
package app.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.repo.ErrorRepository;
import app.codec.SerialRecord;
import app.db.ImportEntry;
import app.form.ErrorRecord;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;

public class ErrorStore implements ErrorRepository {
	private final SQLiteDatabase database;

	public ErrorStore(SQLiteDatabase database) {
		this.database = database;
	}

	private void closeQuietly(DataInputStream input) {
		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
				// ignored
			}
		}
	}

	public static void addErrorTable(List<ImportEntry> entries) {
		// The key spans code, synevel id, time and message hash, so the same error logged at two
		// different times becomes two rows.
		entries.add(new ImportEntry("Error",
				"CREATE TABLE IF NOT EXISTS Error (errCode INTEGER, errSeverity INTEGER, errSynevelID INTEGER, errTime INTEGER, errMsg TEXT, errMsgHash INTEGER, errData BLOB, PRIMARY KEY(errCode, errSynevelID, errTime, errMsgHash))"));
	}

	@Override
	public ErrorRecord[] readAllErrors() throws Exception {
		Cursor cursor = this.database.rawQuery("SELECT * FROM Error", null);
		try {
			// The array is sized from the row count and filled in cursor order.
			ErrorRecord[] rows = new ErrorRecord[cursor.getCount()];
			int index = 0;
			while (cursor.moveToNext()) {
				// Column 6 is errData in the CREATE TABLE order; the other columns are not read.
				byte[] blob = cursor.getBlob(6);
				ByteArrayInputStream byteArray = new ByteArrayInputStream(blob);
				DataInputStream stream = new DataInputStream(byteArray);
				SerialRecord entry = new SerialRecord();
				entry.readFields(stream);
				rows[index] = entry;
				this.closeQuietly(stream);
				index++;
			}
			return rows;
		} finally {
			cursor.close();
		}
	}
}
