/*
 * Reads synevel records and their question data from SQLite. The static finders look up a single
 * Synevel row, or the UIDs that match a filter key; a found row is wrapped as a Block in a new
 * store. Its instance methods then query the Question table for the wrapped UID and join chunked
 * blobs in chunk order. addSynevelTables supplies the create statements for
 * DatabaseHelper.onCreate.
 */
package app.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.repo.SynevelRepository;
import app.codec.Block;
import app.codec.EntryList;
import app.db.ImportEntry;
import app.util.DataUtils;
import app.form.SyneVel;
import app.form.Question;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one Synevel row. Questions are queried on demand.
 */
public class SynevelStore implements SynevelRepository {
	private final SQLiteDatabase database;
	private final Block synevelData;

	public SynevelStore(SQLiteDatabase database, SyneVel info) {
		this.database = database;
		this.synevelData = new Block(info);
	}

	/**
	 * Columns 1 to 4 follow the CREATE TABLE order: synevelCount, filterValue, flag,
	 * compressedData. Returns null when no row exists.
	 */
	public static SynevelStore findSynevel(SQLiteDatabase database, int synevelUid) throws Exception {
		String command = "SELECT * FROM Synevel WHERE synevelUID = ?";
		String[] args = new String[] { String.valueOf(synevelUid) };
		Cursor cursor = database.rawQuery(command, args);
		try {
			if (cursor.moveToFirst()) {
				// synevelCount is read as a short, so stored values beyond the short range wrap.
				short code = cursor.getShort(1);
				byte[] value = cursor.getBlob(2);
				// flag is narrowed to a byte, so a stored 200 becomes -56.
				byte flag = (byte) cursor.getShort(3);
				byte[] data = cursor.getBlob(4);
				Block info = new Block(synevelUid, code, value, flag, data);
				return new SynevelStore(database, info);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * An empty key returns every synevel. Otherwise a synevel matches when its filter is empty or
	 * exactly equal to the key.
	 */
	public static int[] findSynevelUidsByFilter(SQLiteDatabase database, byte[] key) throws Exception {
		// All rows are loaded and then filtered in Java with a byte comparison, not in SQL.
		String command = "SELECT synevelUID, filterValue FROM Synevel";
		String[] args = null;
		Cursor cursor = database.rawQuery(command, args);
		List<Integer> entries = new ArrayList<Integer>();
		// With key {1,2}, a row with an empty filter or with {1,2} is kept, and a row with {1} is
		// skipped.
		boolean includeAll = DataUtils.isEmptyBytes(key);
		try {
			while (cursor.moveToNext()) {
				if (includeAll) {
					entries.add(Integer.valueOf(cursor.getInt(0)));
					continue;
				}
				byte[] value = cursor.getBlob(1);
				if (DataUtils.isEmptyBytes(value) || DataUtils.bytesEqual(value, key)) {
					entries.add(Integer.valueOf(cursor.getInt(0)));
				}
			}
			int[] output = new int[entries.size()];
			for (int i = 0; i < entries.size(); i++) {
				output[i] = entries.get(i).intValue();
			}
			return output;
		} finally {
			cursor.close();
		}
	}

	public static void addSynevelTables(List<ImportEntry> entries) {
		// Question rows are keyed by UID, question number and chunk number, so one question may
		// span several rows.
		entries.add(new ImportEntry("Synevel",
				"CREATE TABLE IF NOT EXISTS Synevel (synevelUID INTEGER PRIMARY KEY, synevelCount INTEGER, filterValue BLOB, flag INTEGER, compressedData BLOB)"));
		entries.add(new ImportEntry("Question",
				"CREATE TABLE IF NOT EXISTS Question (synevelUID INTEGER, questionNum INTEGER, numAnswers INTEGER, data BLOB, dataChunkNum INTEGER, compressedData BLOB, PRIMARY KEY(synevelUID, questionNum, dataChunkNum))"));
	}

	@Override
	public SyneVel getSynevelInfo() throws Exception {
		return this.synevelData;
	}

	@Override
	public Question readQuestion(short questionId) throws Exception {
		String command = "SELECT * FROM Question where synevelUID = ? AND questionNum = ? ORDER BY dataChunkNum";
		// The wrapped Block's getModuleUid value is bound as synevelUID.
		String[] args = new String[] { String.valueOf(this.synevelData.getModuleUid()), String.valueOf(questionId) };
		Cursor cursor = this.database.rawQuery(command, args);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			if (cursor.moveToFirst()) {
				// numAnswers (column 2) and compressedData (column 5) come from the first chunk
				// only, while data (column 3) is joined from every row: chunks of 3 and 2 bytes
				// give a 5-byte payload. With no rows, null is returned.
				int count = cursor.getInt(2);
				byte[] blob = cursor.getBlob(5);
				while (!cursor.isAfterLast()) {
					byte[] chunk = cursor.getBlob(3);
					output.write(chunk);
					cursor.moveToNext();
				}
				return new EntryList(questionId, count, output.toByteArray(), blob);
			}
			return null;
		} finally {
			cursor.close();
			output.close();
		}
	}

	@Override
	public short[] listQuestionNums(int synevelUid) throws Exception {
		// Only chunk 0 rows are selected, so each question number appears once however many chunks
		// it has. The filter value is the wrapped row's UID.
		String command = "SELECT questionNum FROM Question where synevelUID = ? and dataChunkNum=0";
		String[] args = new String[] { String.valueOf(this.synevelData.getModuleUid()) };
		Cursor cursor = this.database.rawQuery(command, args);
		List<Short> entries = new ArrayList<Short>();
		try {
			while (cursor.moveToNext()) {
				entries.add(Short.valueOf(cursor.getShort(0)));
			}
			short[] output = new short[entries.size()];
			for (int i = 0; i < entries.size(); i++) {
				output[i] = entries.get(i).shortValue();
			}
			return output;
		} finally {
			cursor.close();
		}
	}
}
