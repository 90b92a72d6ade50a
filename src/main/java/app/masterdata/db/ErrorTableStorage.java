package app.masterdata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.db.ImportEntry;
import app.synevel.ErrorRecord;
import app.store4.TreeStore;
import app.util.StringUtil;
import app.wire.Snapshot;

/**
 * Error logging in the database. This class acts as a facade to the Error table. This class is
 * implemented to work on top of SQLite.
 */
public class ErrorTableStorage implements TreeStore {

	private final SQLiteDatabase database;

	/**
	 * Instantiate error log table
	 *
	 * @param database - database in which this will be stored
	 */
	public ErrorTableStorage(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Oldest first. Column 6 is errData in the order set by createErrorTable; reordering the
	 * columns breaks the SELECT * reads here and in readRecentErrors.
	 */
	@Override
	public ErrorRecord[] readAllErrors() throws Exception {
		Cursor cursor = database.rawQuery("SELECT * FROM Error ORDER BY errTime", null);

		try {
			int rowCount = cursor.getCount();
			ErrorRecord[] errors = new ErrorRecord[rowCount];

			for (int rowNum = 0; cursor.moveToNext(); rowNum++) {
				byte[] backingStorageBytes = cursor.getBlob(6);

				ByteArrayInputStream bais = new ByteArrayInputStream(backingStorageBytes);
				DataInputStream dis = new DataInputStream(bais);

				Snapshot error = new Snapshot();
				error.readFrom(dis);

				errors[rowNum] = error;

				releaseStreams(dis, bais);
			}

			return errors;

		} finally {
			cursor.close();
		}
	}

	@Override
	public ErrorRecord[] findErrors(ErrorRecord err) throws Exception {
		// A blank class name is bound as "".
		String moduleName = err.getClassName();
		if (StringUtil.isBlank(moduleName))
			moduleName = "";

		// SQL narrows by code, severity, module and class name, a blank one matching a stored NULL or
		// blank one; isSameAs makes the final match on the decoded records.
		Cursor cursor = database.rawQuery(
				"SELECT errData FROM Error WHERE errCode = ? AND errSeverity = ? AND errSynevelID = ? AND (errMsg = ? OR (? = '' AND IFNULL(TRIM(errMsg), '') = ''))",
				new String[] { String.valueOf(err.getCode()), String.valueOf(err.getSeverity()),
						String.valueOf(err.getModuleId()), moduleName, moduleName });

		try {
			List<ErrorRecord> errors = new ArrayList<ErrorRecord>();

			while (cursor.moveToNext()) {
				byte[] backingStorageBytes = cursor.getBlob(0);

				ByteArrayInputStream bais = new ByteArrayInputStream(backingStorageBytes);
				DataInputStream dis = new DataInputStream(bais);

				Snapshot error = new Snapshot();
				error.readFrom(dis);

				releaseStreams(dis, bais);

				if (error.isSameAs(err)) {
					errors.add(error);
				}

			}

			return errors.toArray(new ErrorRecord[] {});

		} finally {
			cursor.close();
		}
	}

	/**
	 * Matches the primary key. The class name hash is 0 for null, as computed in saveError, so
	 * both must stay in step.
	 */
	@Override
	public void deleteError(ErrorRecord err) throws Exception {
		int classNameHash = err.getClassName() != null ? err.getClassName().hashCode() : 0;

		database.delete("Error",
				"errCode = ? AND errSynevelID = ? AND errTime = ? AND errMsgHash = ?",
				new String[] { String.valueOf(err.getCode()), String.valueOf(err.getModuleId()),
						String.valueOf(err.getTime()), String.valueOf(classNameHash) });
	}

	/**
	 * Reads the oldest error log records from the database
	 * 
	 * @param limit - maximum amount of records to return
	 * 
	 */
	@Override
	public ErrorRecord[] readRecentErrors(int limit) throws Exception {
		// LIMIT is bound as a string parameter; fewer stored rows give a shorter array.
		Cursor cursor = this.database.rawQuery(
				"SELECT * FROM Error ORDER BY errTime LIMIT ?",
				new String[] { String.valueOf(limit) });

		try {

			int rows = cursor.getCount();

			ErrorRecord[] result = new ErrorRecord[rows];

			for (int rowNum = 0; cursor.moveToNext(); rowNum++) {
				byte[] backingStorageBytes = cursor.getBlob(6);

				ByteArrayInputStream availableErrorSignatures = new ByteArrayInputStream(backingStorageBytes);
				DataInputStream signaturesReader = new DataInputStream(availableErrorSignatures);

				Snapshot error = new Snapshot();
				error.readFrom(signaturesReader);

				result[rowNum] = error;

				releaseStreams(signaturesReader, availableErrorSignatures);
			}

			return result;

		} finally {
			cursor.close();
		}
	}

	/**
	 * Save error log record in the database
	 * 
	 * @param err - ErrorRecord
	 */
	@Override
	public void saveError(ErrorRecord err) throws Exception {
		// errData is written with writeStoredTo and read back with readFrom, so both formats must
		// agree.
		Snapshot error = new Snapshot(err);
		ByteArrayOutputStream aes = new ByteArrayOutputStream();
		DataOutputStream das = new DataOutputStream(aes);
		error.writeStoredTo(das);
		byte[] errData = aes.toByteArray();

		ContentValues errContent = new ContentValues();

		try {
			int classNameHash = err.getClassName() != null ? err.getClassName().hashCode() : 0;

			errContent.put("errCode", error.getCode());
			errContent.put("errSeverity", error.getSeverity());
			errContent.put("errSynevelID", error.getModuleId());

			errContent.put("errTime", error.getTime());
			errContent.put("errMsg", err.getClassName());
			errContent.put("errMsgHash", classNameHash);

			errContent.put("errData", errData);

			// Throws on a duplicate primary key, e.g. the same code, module and class name logged
			// twice with the same errTime.
			this.database.insertOrThrow("Error", null, errContent);
		} finally {
			errContent.clear();
			aes.close();
			das.close();
		}
	}

	/**
	 * Deletes the rows; the table itself stays.
	 */
	public static void dropErrorTable(SQLiteDatabase move7Database) throws SQLException {
		move7Database.execSQL("DELETE FROM Error");
	}

	/**
	 * Create error log table
	 * 
	 * @param tables - list to which the Error table definition is added
	 */
	public static void createErrorTable(List<ImportEntry> tables) {
		// The key uses errMsgHash rather than the errMsg text, so deleteError matches on the hash.
		tables.add(new ImportEntry("Error",
				"CREATE TABLE IF NOT EXISTS Error ("
						+ "errCode INTEGER, errSeverity INTEGER, errSynevelID INTEGER, "
						+ "errTime INTEGER, errMsg TEXT, errMsgHash INTEGER, "
						+ "errData BLOB, PRIMARY KEY("
						+ "errCode, errSynevelID, errTime, errMsgHash))"));
	}

	private void releaseStreams(DataInputStream signaturesReader, ByteArrayInputStream availableErrorSignatures) {
	}
	
	@Override
	public void deleteErrorsBefore(long timeStamp) throws Exception {
		// Inclusive: a row whose errTime equals timeStamp is removed too.
		this.database.delete("Error", "errTime <= ?",
				new String[] { String.valueOf(timeStamp) });
	}
}
