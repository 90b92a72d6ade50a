/*
 * Implements Database on SQLite using three tables: Masterdata records, per-pool-group ack state
 * in MasterdataAck, and numbered text values in MasterdataInfo. A record's encrypted payload is
 * split into chunk rows on insert, and only chunk 0 keeps the filter, description and encryption
 * columns. query builds SQL from a DradaVex filter and ResultOptions in a fixed order: column
 * list, filter condition, order clause, then optional LIMIT and OFFSET. It binds arguments in that
 * same order and reads only chunk-0 rows. Records with several chunks are rebuilt through
 * getMasterdata. Writes belong between beginTransaction and either commit, which keeps them, or
 * endTransaction alone, which Android rolls back.
 */
package app.masterdata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import app.store4.Database;
import app.synevel.MasterdataCBO;
import app.synevel.CodeLabel;
import app.synevel.SessionRecord;
import app.wire.Record;
import app.wire.Segment;
import app.db.ImportEntry;
import dradavex.DradaVex;
import dradavex.ResultOptions;
import app.files2.ByteChunker;
import app.files2.StringConverter;
import app.util.DataUtils;

public class MasterdataStore implements Database {

	// ----------------------
	// Members
	// ----------------------
	private final SQLiteDatabase database;

	// ----------------------
	// Constructor
	// ----------------------

	/**
	 * Constructor
	 */
	public MasterdataStore(SQLiteDatabase database) {
		this.database = database;
	}

	// ------------------------
	// Query
	// ------------------------
	
	private void appendSelectColumns(StringBuilder sb, DradaVex filter, ResultOptions resultOptions){
		//if fetch all is set, we SELECT * FROM
		
		if( resultOptions.isFetchAll() ){
			// Fetch-all returns all sixteen Masterdata columns in table order. toEntry and query
			// read them by position, for example key at column 2 and totalNumDataChunks at 15.
			sb.append("SELECT * ");
		}
		else if( resultOptions.isFetchCount() ){
			// A count query gives a single row with one column, which query returns as the whole
			// result.
			sb.append("SELECT COUNT(*) ");
		}
		else{
			// In projected mode key is always column 0. toRow reads the following columns in
			// exactly the order they are appended here.
			sb.append("SELECT key ");

			//append any selected columns
			for (int i = 1; i <= 6; i++) {
				// Example: with filters 2 and 5 fetched plus the description, the list becomes
				// key, filter2, filter5, description.
				if (resultOptions.isFilterFetched(i)) {
					sb.append(", filter");
					sb.append(i);
				}
			}
			
			if (resultOptions.getFetchDescription()) {
				sb.append(", description");
			}
		}
	}
	
	private void appendDradaVex(StringBuilder sb, DradaVex filter, ResultOptions resultOptions, long poolId, String poolGroup){
		// The result follows "WHERE dataChunkNum = 0 AND ", so it must be a condition. Its
		// placeholders must line up with the values addQueryArgs collects from addParameters with
		// the same pool id and group.
		String sql = filter.toSql(false, poolId, poolGroup);
		sb.append( sql );
	}
	
	public static void clearAll(SQLiteDatabase db) throws SQLException {
		// Empties all three tables but keeps them and their indexes.
		db.execSQL("DELETE FROM Masterdata");
		db.execSQL("DELETE FROM MasterdataAck");
		db.execSQL("DELETE FROM MasterdataInfo");
	}

	public static void createTables(List<ImportEntry> list) {
		// masterdata table
		ImportEntry info = new ImportEntry("Masterdata", "CREATE TABLE IF NOT EXISTS Masterdata (poolId INTEGER, poolGroup TEXT, key TEXT, filter1 TEXT, filter2 TEXT, filter3 TEXT, filter4 INTEGER, filter5 INTEGER, filter6 INTEGER, description TEXT, encryptionAlgorithm INTEGER, encryptionIV BLOB, encryptionHMAC BLOB, data BLOB, dataChunkNum INTEGER, totalNumDataChunks INTEGER, PRIMARY KEY(key, poolid, dataChunkNum))");
		// Each index starts with poolId and ends with dataChunkNum, matching the poolId and
		// chunk-0 conditions that query uses. The primary key (key, poolid, dataChunkNum) allows
		// one record per key in each pool.
		info.addFile("CREATE INDEX IF NOT EXISTS MasterdataGroup ON Masterdata (poolId, poolGroup, dataChunkNum)");
		info.addFile("CREATE INDEX IF NOT EXISTS MasterdataF1 ON Masterdata (poolId, filter1, dataChunkNum)");
		info.addFile("CREATE INDEX IF NOT EXISTS MasterdataF2 ON Masterdata (poolId, filter2, dataChunkNum)");
		info.addFile("CREATE INDEX IF NOT EXISTS MasterdataF3 ON Masterdata (poolId, filter3, dataChunkNum)");
		info.addFile("CREATE INDEX IF NOT EXISTS MasterdataF4 ON Masterdata (poolId, filter4, dataChunkNum)");
		info.addFile("CREATE INDEX IF NOT EXISTS MasterdataF5 ON Masterdata (poolId, filter5, dataChunkNum)");
		info.addFile("CREATE INDEX IF NOT EXISTS MasterdataF6 ON Masterdata (poolId, filter6, dataChunkNum)");
		list.add(info);

		
		// ack table
		info = new ImportEntry("MasterdataAck", "CREATE TABLE IF NOT EXISTS MasterdataAck (poolId INTEGER, poolGroup TEXT, oldTimestamp INTEGER, newTimestamp INTEGER, needsAck INTEGER, PRIMARY KEY(poolId, poolGroup))");
		// The primary key gives at most one ack row per pool id and pool group, so a second
		// insertAck for the same pair fails.
		list.add(info);

		// info table
		info = new ImportEntry("MasterdataInfo", "CREATE TABLE IF NOT EXISTS MasterdataInfo (infoId INTEGER, value TEXT, PRIMARY KEY(infoId))");
		list.add(info);
	}
	
	/**
	 * Converts DB row to object
	 * 
	 * @param cursor
	 * @throws Exception
	 */
	private MasterdataCBO toEntry(long poolId, String key, Cursor cursor) throws Exception {
		// are there any chunked
		if (cursor.getInt(15) > 1) {
			// fetch all data using a different method
			return getMasterdata(poolId, key);
		}

		
		// get data
		Record entry = new Record(poolId, cursor.getString(1), key, cursor.getString(3),cursor.getString(4), cursor.getString(5), 
				readNullableLong(cursor, 6), readNullableLong(cursor, 7), readNullableLong(cursor, 8), cursor.getString(9), (byte) cursor.getInt(10),
				cursor.getBlob(11), cursor.getBlob(12), cursor.getBlob(13));

		// A record with at most one chunk already has its whole payload in column 13, so it is
		// built from this row alone. Records with more chunks were reloaded through getMasterdata
		// instead.
		return entry;
	}

	private Object toRow(Cursor cursor, DradaVex filter, ResultOptions resultOptions, String key, long poolId) throws Exception{
		if( resultOptions.isFetchAll() ){
			// Fetch-all rows become full records. Every other mode returns a Hashtable keyed by
			// column name.
			return toEntry(poolId, key, cursor);
		}
		else{
			Hashtable fields = new Hashtable();
			// Starts at 1 because column 0 of a projected row is always key.
			int index = 1;
			
			//add key field
			fields.put("key", key);

			//add 3 text filter fields if required
			for (int i = 1; i <= 3; i++) {
				if (resultOptions.isFilterFetched(i)) {
					// Text filters 1 to 3 are read before long filters 4 to 6, matching the order
					// in appendSelectColumns. Example: filter2 and filter5 fetched puts filter2 at
					// index 1 and filter5 at index 2.
					fields.put("filter" + i, cursor.getString(index));
					
					index++;
				}
			}
			
			//add 3 long filter fields if required
			for (int i = 4; i <= 6; i++) {
				if (resultOptions.isFilterFetched(i)) {
					// A stored 0 comes back as null, so 0 and a missing value look the same to the
					// caller.
					fields.put("filter" + i, toNullableLong(cursor.getLong(index)));
					
					index++;
				}
			}
			
			//add description
			if( resultOptions.getFetchDescription() ){
				// The description is always the last projected column, so index already points to
				// it here.
				fields.put("description", cursor.getString(index));
			}
			
			return fields;

		}
	}
	
	private Long readNullableLong(Cursor cursor, int column) {
		long value = cursor.getLong(column);

		// Treats 0 as absent, like toNullableLong, so a filter really set to 0 reads back as null.
		if (value == 0l) {
			return null;
		}

		return Long.valueOf(value);
	}
	
	private Long toNullableLong(long value){
		if( value == 0l ){
			return null;
		}
		
		return Long.valueOf(value);
	}
	
	// ----------------
	// SQL agent
	// ----------------

	
	
	private void addQueryArgs(List<String> list, DradaVex filter, ResultOptions resultOptions, long poolId, String poolGroup) throws Exception {
		Vector args = new Vector();
		// The filter fills the Vector with its bound values in placeholder order. Each value is
		// then turned into a string, because rawQuery binds only strings.
		filter.addParameters(args, poolId, poolGroup);

		for (int i = 0; i < args.size(); i++) {
			String arg = StringConverter.filterValueToString(args.get(i));

			list.add(arg);
		}
		
		// Limit then offset go last, matching the " LIMIT ? OFFSET ?" placed after the filter and
		// order clause.
		if( resultOptions.hasPaging() ){
			list.add( StringConverter.intToString(resultOptions.getLimit()) );
			list.add( StringConverter.intToString(resultOptions.getOffset()) );
		}
	}
	
	private void appendOrderBy(StringBuilder sb, DradaVex filter, ResultOptions resultOptions){
		String clause = resultOptions.getOrderClause();
		
		// The clause is appended as is with no separator, so it must bring its own leading
		// whitespace.
		sb.append(clause);
	}

	
	private void appendLimit(StringBuilder sb, DradaVex filter, ResultOptions resultOptions){
		// Without paging, neither placeholder is added here nor any argument in addQueryArgs, so
		// the two stay in step.
		if( !resultOptions.hasPaging() ){
			return;
		}

		sb.append(" LIMIT ?");
		sb.append(" OFFSET ?");
	}

	// -------------------------
	// Implement: Database
	// -------------------------

	@Override
	public void clear() throws Exception {
		clearAll(database);
	}

	@Override
	public Object query(long poolId, String poolGroup, DradaVex filter, ResultOptions resultOptions) throws Exception {
		// A pool id of zero or less is rejected before any SQL is built.
		if (poolId <= 0l) {
			throw new IllegalArgumentException("Pool ID must be set");
		}

		// define SQL
		StringBuilder stringBuilder = new StringBuilder();
		appendSelectColumns(stringBuilder, filter, resultOptions);

		// Restricting to chunk 0 makes each record show up once, however many chunks it has.
		stringBuilder.append(" FROM Masterdata WHERE dataChunkNum = 0 AND ");
		appendDradaVex(stringBuilder, filter, resultOptions, poolId, poolGroup);
		appendOrderBy(stringBuilder, filter, resultOptions);
		appendLimit(stringBuilder, filter, resultOptions);

		// create args
		List<String> args = new ArrayList<String>();
		addQueryArgs(args, filter, resultOptions, poolId, poolGroup);

		// query
		Cursor cursor = database.rawQuery(stringBuilder.toString(), args.toArray(new String[0]));
		Hashtable entries = new Hashtable();
		try {
			boolean moved = cursor.moveToFirst();
			if (!moved) {
				// No rows gives an empty Hashtable.
				return entries;
			}

			while (!cursor.isAfterLast()) {
				// In count mode the first row holds the count and is returned at once, so the loop
				// never goes past it.
				if( resultOptions.isFetchCount() ){
					//read single row
					Long count = new Long(cursor.getInt(0));
					
					return count;
				}
				
				String key = null;
				if( resultOptions.isFetchAll() ){
					// Fetch-all rows follow the table layout, so key sits at column 2. Projected
					// rows put it at column 0.
					key = cursor.getString(2); 
				}
				else{
					key = cursor.getString(0);
				}
				Object e = toRow(cursor, filter, resultOptions, key, poolId);
				
				
				// Results are keyed by record key, so a later row with the same key would replace
				// an earlier one.
				entries.put(key, e);
				cursor.moveToNext();
			}

			return entries;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Begin database transaction
	 */
	@Override
	public void beginTransaction() throws Exception {
		// Must be followed by commit, which keeps the changes, or endTransaction, which drops
		// them.
		database.beginTransaction();
	}

	@Override
	public SessionRecord getAck(long poolId, String poolGroup) throws Exception {
		// query sql
		String sql = "SELECT * FROM MasterdataAck WHERE poolId = ? AND poolGroup = ?";

		// query
		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(poolId), poolGroup });
		try {
			// move first
			boolean moved = cursor.moveToFirst();
			if (!moved) {
				return null;
			}

			// read boolean
			boolean needsAck = cursor.getInt(4) == 1;

			// Columns 2 and 3 are oldTimestamp and newTimestamp, passed as the record's start and
			// end time.
			return new SessionRecord(poolId, poolGroup, cursor.getLong(2), cursor.getLong(3), needsAck);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Update ack
	 */
	@Override
	public void updateAck(SessionRecord ack) throws Exception {
		ContentValues cv = new ContentValues();

		try{
			cv.put("oldTimestamp", ack.getStartTime());
			cv.put("newTimestamp", ack.getEndTime());
			// The record's active flag is what gets stored as needsAck.
			cv.put("needsAck", ack.isActive());
	
			String[] whereArgs = new String[] { String.valueOf(ack.getSessionId()), ack.getLabel() };
	
			// Only changes an existing row. If none matches, nothing is written and the zero row
			// count is not checked.
			database.update("MasterdataAck", cv, "poolId = ? AND poolGroup = ?", whereArgs);
		}
		finally{
			cv.clear();
		}
	}

	/**
	 * Returns array of available pool IDs
	 */
	@Override
	public long[] listPoolIds() throws Exception {
		// query
		String sql = "SELECT distinct(poolId) FROM MasterdataAck ORDER BY poolId";
		// Pool ids come from the ack table, so a pool with masterdata but no ack row is not
		// listed.
		Cursor cursor = database.rawQuery(sql, null);

		try {
			// The array is sized from the row count before reading, so it is filled exactly.
			long[] poolIds = new long[cursor.getCount()];
			int index = 0;

			while (cursor.moveToNext()) {
				poolIds[index] = cursor.getLong(0);
				index++;
			}

			return poolIds;
		} finally {
			cursor.close();
		}
	}

	@Override
	public MasterdataCBO getMasterdata(long poolId, String key) throws Exception {
		// define SQL
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("SELECT * FROM Masterdata");
		// Ordering by chunk number puts chunk 0 first, the only row that still has the header
		// columns.
		stringBuilder.append(" WHERE poolId = ? AND key = ? ORDER BY dataChunkNum");

		Cursor cursor = database.rawQuery(stringBuilder.toString(), new String[] { String.valueOf(poolId), key });

		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		try {
			boolean moved = cursor.moveToFirst();
			if (!moved) {
				return null;
			}

			// Header fields are read from the first row only; later chunk rows have them set to
			// NULL.
			String poolGroup = cursor.getString(1);
			String filter1 = cursor.getString(3);
			String filter2 = cursor.getString(4);
			String filter3 = cursor.getString(5);
			Long filter4 = readNullableLong(cursor, 6);
			Long filter5 = readNullableLong(cursor, 7);
			Long filter6 = readNullableLong(cursor, 8);
			String description = cursor.getString(9);
			byte type = (byte) cursor.getInt(10);
			byte[] header = cursor.getBlob(11);
			// Column 11 is encryptionIV and column 12 is encryptionHMAC.
			byte[] data2 = cursor.getBlob(12);

			while (!cursor.isAfterLast()) {
				// Example: three chunk rows of 100, 100 and 40 bytes join into one 240-byte
				// payload. Null blobs are skipped.
				byte[] chunk = cursor.getBlob(13);
				if (chunk != null) {
					ba.write(chunk);
				}
				cursor.moveToNext();
			}

			byte[] data = ba.toByteArray();

			return new Record(poolId, poolGroup, key, filter1, filter2, filter3, filter4, filter5, filter6, description, type, header, data2, data);
		} finally {
			cursor.close();
			ba.close();
		}
	}

	@Override
	public void insertAck(SessionRecord ack) throws Exception {
		//create db values holder
		ContentValues cv = new ContentValues();

		try{
			cv.put("poolId", ack.getSessionId());
			cv.put("poolGroup", ack.getLabel());
			cv.put("oldTimestamp", ack.getStartTime());
			cv.put("newTimestamp", ack.getEndTime());
			cv.put("needsAck", ack.isActive());
		
			//insert
			database.insertOrThrow("MasterdataAck", null, cv);
		}
		finally{
			cv.clear();
		}
	}

	@Override
	public void commit() throws Exception {
		try {
			// Marks the transaction begun by beginTransaction as successful so endTransaction
			// keeps its changes.
			database.setTransactionSuccessful();
		} catch (Exception exception) {
			throw exception;
		} finally {
			// Runs even if marking fails, so the transaction is always closed before releaseMemory
			// frees SQLite cache memory.
			database.endTransaction();
			SQLiteDatabase.releaseMemory();
		}
	}

	@Override
	public boolean supportsTransactions() {
		return true;
	}

	@Override
	public boolean isOpen() {
		return database.isOpen();
	}

	@Override
	public SessionRecord[] listAcks(boolean needsAck) throws Exception {
		// query sql
		Cursor cursor = null;
		if (needsAck) {
			// query masterdata
			cursor = database.rawQuery("SELECT * FROM MasterdataAck WHERE needsAck = 1", null);
		} else {
			// query masterdata
			cursor = database.rawQuery("SELECT * FROM MasterdataAck", null);
		}

		try {
			// Sized from the row count, so an empty result returns a zero-length array.
			SessionRecord[] entries = new SessionRecord[cursor.getCount()];
			
			boolean moved = cursor.moveToFirst();
			if( !moved ){
				//return if no result
				return entries;
			}
			
			int index = 0;
			while (!cursor.isAfterLast()) {
				// read needs ack
				boolean ack = cursor.getInt(4) == 1;

				// Columns follow the ack table layout: pool id, pool group, old and new timestamp.
				entries[index++] = new SessionRecord(cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3), ack);
				cursor.moveToNext();
			}

			return entries;
		} finally {
			cursor.close();
		}
	}

	@Override
	public CodeLabel getInfo(int id) throws Exception {
		// query masterdata
		Cursor cursor = database.rawQuery("SELECT * FROM MasterdataInfo WHERE infoId = ?", new String[] { String.valueOf(id) });
		try {
			boolean moved = cursor.moveToFirst();
			if (!moved) {
				return null;
			}

			// Column 1 holds the stored value for this id.
			return new Segment(id, cursor.getString(1));
		} finally {
			cursor.close();
		}
	}

	/**
	 * Delete masterdata values
	 * 
	 * @param poolId
	 * @param key
	 */
	@Override
	public void deleteMasterdata(long poolId, String key) throws Exception {
		// delete masterdata
		String[] whereArgs = new String[] { String.valueOf(poolId), key };
		// Removes every chunk row of the record, since the chunk number is not part of the
		// condition.
		database.delete("Masterdata", "poolId = ? AND key = ?", whereArgs);
	}

	/**
	 * Insert info
	 * 
	 * @param info
	 */
	@Override
	public void insertInfo(CodeLabel info) throws Exception {
		//create db values holder
		ContentValues cv = new ContentValues();

		try{
			cv.put("infoId", info.getCode());
			cv.put("value", info.getLabel());
		
			// insert info
			database.insertOrThrow("MasterdataInfo", null, cv);
		}
		finally{
			cv.clear();
		}
	}

	/**
	 * Insert masterdata value
	 * 
	 * @param value
	 */
	@Override
	public void insertMasterdata(MasterdataCBO value) throws Exception {
		// dont insert before deleting old value
		deleteMasterdata(value.getPoolId(), value.getKey());

		//create db values holder
		ContentValues cv = new ContentValues();

		try{
			cv.put("poolId", value.getPoolId());
			cv.put("poolGroup", value.getPoolGroup());
			cv.put("key", value.getKey());
			cv.put("filter1", value.getFilter1());
			cv.put("filter2", value.getFilter2());
			cv.put("filter3", value.getFilter3());
			cv.put("filter4", value.getFilter4());
			cv.put("filter5", value.getFilter5());
			cv.put("filter6", value.getFilter6());
			cv.put("description", value.getDescription());
			cv.put("encryptionAlgorithm", Byte.valueOf(value.getType()));
			cv.put("encryptionIV", value.getIv());
			cv.put("encryptionHMAC", value.getHmac());
	
			// split data into chunks
			if( !DataUtils.isEmptyBytes(value.getEncryptedPayload()) ){
	
				byte[][] chunks = ByteChunker.splitIntoChunks(value.getEncryptedPayload());
				int numChunks = chunks.length;
				cv.put("totalNumDataChunks", numChunks);
	
				// insert each chunk separately
				for (int i = 0; i < numChunks; i++) {
					// From the second chunk on, header columns are removed and stored as NULL;
					// only chunk 0 keeps them. poolGroup stays on every chunk so
					// deleteMasterdataGroup still removes all of them. Example: 3 chunks give one
					// full row and two rows with only ids, group, total, chunk number and data.
					if (i == 1) {
						// remove all header from following chunks
						cv.remove("filter1");
						cv.remove("filter2");
						cv.remove("filter3");
						cv.remove("filter4");
						cv.remove("filter5");
						cv.remove("filter6");
						cv.remove("description");
						cv.remove("encryptionAlgorithm");
						cv.remove("encryptionIV");
						cv.remove("encryptionHMAC");
					}
	
					cv.put("data", chunks[i]);
					cv.put("dataChunkNum", i);
	
					// insert
					database.insertOrThrow("Masterdata", null, cv);
				}
			}
			else{
				// no data was set
				// insert without data
				cv.put("totalNumDataChunks", 0);
				// An empty payload is stored as a single chunk-0 row with a total of 0. toEntry
				// reads such rows directly because 0 is not above 1.
				cv.put("data", value.getEncryptedPayload());
				cv.put("dataChunkNum", 0);
				
				// insert
				database.insertOrThrow("Masterdata", null, cv);
			}
		}
		finally{
			cv.clear();
		}
	}

	/**
	 * Update info
	 * 
	 * @param info
	 */
	@Override
	public void updateInfo(CodeLabel info) throws Exception {
		//create db values holder
		ContentValues cv = new ContentValues();

		try{
			cv.put("value", info.getLabel());
		
			String[] whereArgs = { String.valueOf(info.getCode()) };
		
			// update
			database.update("MasterdataInfo", cv, "infoId = ?", whereArgs);
		}
		finally{
			cv.clear();
		}
	}

	/**
	 * Delete ack
	 * 
	 * @param poolId
	 * @param label
	 */
	@Override
	public void deleteAck(long poolId, String label) throws Exception {
		String[] whereArgs = { String.valueOf(poolId), label };

		// delete
		database.delete("MasterdataAck", "poolId = ? AND poolGroup = ?", whereArgs);
	}

	@Override
	public void deleteMasterdataGroup(long poolId, String poolGroup) throws Exception {
		String[] whereArgs = { String.valueOf(poolId), poolGroup };

		// delete
		database.delete("Masterdata", "poolId = ? AND poolGroup = ?", whereArgs);
	}

	@Override
	public void endTransaction() throws Exception {
		// Ending without setTransactionSuccessful makes Android roll back all changes since
		// beginTransaction.
		database.endTransaction();
	}

}
