/*
 * Stores encrypted payloads in the MasterdataClientUpdate table, one set of rows per pool id, key
 * and change time. insert splits a payload into numbered chunk rows, and readChunks joins them
 * back in chunk order. getLatest finds the newest change time for one pool and key. listLatest
 * takes the newest chunk-0 rows across all pools, and both rebuild each payload through
 * readChunks. The caller supplies the database handle; this class never starts or ends
 * transactions.
 */
package app.masterdata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.db.ImportEntry;
import app.files2.ByteChunker;
import app.synevel.MasterdataPool;
import app.store4.SessionStore;
import app.util.DataUtils;

public class ClientUpdateStore implements SessionStore {

	private final SQLiteDatabase database;

	/**
	 * Constructor
	 */
	public ClientUpdateStore(SQLiteDatabase database) {
		this.database = database;
	}

	public static void clearAll(SQLiteDatabase db) throws SQLException {
		db.execSQL("DELETE FROM MasterdataClientUpdate");
	}

	public static void createTable(List<ImportEntry> list) {
		// Because dataChunkNum is part of the primary key, each chunk of one change is its own
		// row. SQLite treats column names case-insensitively, so changeTime in the key is the
		// changetime column.
		ImportEntry info = new ImportEntry("MasterdataClientUpdate", "CREATE TABLE IF NOT EXISTS MasterdataClientUpdate (poolId INTEGER, key TEXT, changetime INTEGER, data BLOB, dataChunkNum INTEGER, totalNumDataChunks INTEGER, PRIMARY KEY(poolId, key, changeTime, dataChunkNum))");
		list.add(info);
	}

	@Override
	public MasterdataPool getLatest(long poolId, String key) throws Exception {
		// define SQL
		StringBuilder stringBuilder = new StringBuilder("SELECT changetime FROM MasterdataClientUpdate WHERE poolId = ? AND key = ? ORDER BY changetime DESC LIMIT 1");

		// Pool id and key are bound as string arguments; only the newest change time is read here,
		// not the data.
		Cursor cursor = database.rawQuery(stringBuilder.toString(), new String[] { String.valueOf(poolId), key });
		try {
			boolean moved = cursor.moveToFirst();
			if (!moved) {
				return null;
			}

			long changeTime = cursor.getLong(0);

			// A second query loads and joins every chunk row of that change, so a single-row
			// result here still yields the full payload.
			return readChunks(poolId, key, changeTime);
		} finally {
			cursor.close();
		}
	}

	@Override
	public void insert(MasterdataPool data) throws Exception {
		//delete any existing data
		delete( data.getPoolId(), data.getPoolGroup(), data.getTimestamp() );
		
		//create db value holder
		ContentValues cv = new ContentValues();
		// One ContentValues is reused for every chunk, so pool id, key, change time and total
		// count repeat on each row. Only data and dataChunkNum change on each pass.
		try{
			cv.put("poolId", data.getPoolId());
			cv.put("key", data.getPoolGroup());
			cv.put("changetime", data.getTimestamp());
			
			if( !DataUtils.isEmptyBytes(data.getEncryptedData()) ){
				//split data into chunks
				byte[][] chunks = ByteChunker.splitIntoChunks(data.getEncryptedData());
				int numChunks = chunks.length;
				// Example: a payload split into 3 chunks gives rows numbered 0, 1 and 2, each with
				// totalNumDataChunks 3.
				cv.put("totalNumDataChunks", numChunks);
	
				//insert each chunk separately
				for (int i = 0; i < numChunks; i++) {
					cv.put("data", chunks[i]);
					cv.put("dataChunkNum", i);
	
					//insert
					database.insertOrThrow("MasterdataClientUpdate", null, cv);
				}
			}
			else{
				//no data was set
				//insert without data
				cv.put("totalNumDataChunks", 0);
				// An empty payload still gets one row, numbered 0 with a total of 0, so getLatest
				// and listLatest can find the change.
				cv.put("data", data.getEncryptedData());
				cv.put("dataChunkNum", 0);
				
				//insert
				database.insertOrThrow("MasterdataClientUpdate", null, cv);
			}
		}
		finally{
			cv.clear();
		}
	}

	@Override
	public MasterdataPool[] listLatest(int i) throws Exception {
		// define SQL
		StringBuilder stringBuilder = new StringBuilder("SELECT poolId, key, changetime FROM MasterdataClientUpdate WHERE dataChunkNum = 0 ORDER BY changetime DESC LIMIT ?");

		// Filtering on dataChunkNum = 0 counts each stored change once, whatever its chunk count.
		// So i limits the number of changes returned, not rows.
		Cursor cursor = database.rawQuery(stringBuilder.toString(), new String[] { String.valueOf(i) });
		List<MasterdataPool> entries = new ArrayList<MasterdataPool>();
		try {
			while (cursor.moveToNext()) {
				long poolId = cursor.getLong(0);
				String key = cursor.getString(1);
				long changeTime = cursor.getLong(2);

				// One extra query runs per listed change to gather its chunks.
				MasterdataPool e = readChunks(poolId, key, changeTime);
				entries.add(e);
			}

			return entries.toArray(new MasterdataPool[0]);
		} finally {
			cursor.close();
		}
	}

	@Override
	public void delete(long poolId, String key, long changeTime) throws Exception {
		String[] whereArgs = new String[] { String.valueOf(poolId), key, String.valueOf(changeTime) };

		// Removes every chunk row of that change at once, since the chunk number is not part of
		// the condition.
		database.delete("MasterdataClientUpdate", "poolId = ? AND key = ? AND changeTime = ?", whereArgs);
	}

	// -----------------------
	// Internal methods
	// -----------------------

	public MasterdataPool readChunks(long poolId, String key, long changeTime) throws Exception {
		// define SQL
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("SELECT data FROM MasterdataClientUpdate");
		stringBuilder.append(" WHERE poolId = ? AND key = ? AND changetime=? ORDER BY dataChunkNum");

		// ORDER BY dataChunkNum makes the joined bytes follow chunk order whatever order the rows
		// were stored in.
		Cursor cursor = database.rawQuery(stringBuilder.toString(), new String[] { String.valueOf(poolId), key, String.valueOf(changeTime) });

		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		try {
			boolean moved = cursor.moveToFirst();
			if (!moved) {
				// No matching rows returns null. A stored empty payload still has a row, so it is
				// not null here.
				return null;
			}

			while (!cursor.isAfterLast()) {
				byte[] chunk = cursor.getBlob(0);
				// Null chunk blobs are skipped, so a change stored with no data comes back as a
				// zero-length array.
				if (chunk != null) {
					ba.write(chunk);
				}
				cursor.moveToNext();
			}

			return new MasterdataPool(poolId, key, changeTime, ba.toByteArray());
		} finally {
			cursor.close();
			// Closing a ByteArrayOutputStream has no effect; the bytes were already copied out by
			// toByteArray.
			ba.close();
		}

	}
}
