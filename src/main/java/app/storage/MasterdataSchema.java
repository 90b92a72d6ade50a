/*
 * Declares the masterdata schema as ImportEntry items for DatabaseHelper.onCreate to run: a
 * chunked Masterdata table with seven indexes, plus MasterdataAck and MasterdataInfo. The
 * constructor only keeps the database handle.
 */
package app.storage;

import android.database.sqlite.SQLiteDatabase;

import app.db.ImportEntry;

import java.util.List;

public class MasterdataSchema {
	private final SQLiteDatabase database;

	public MasterdataSchema(SQLiteDatabase database) {
		this.database = database;
	}

	public static void addMasterdataTables(List<ImportEntry> entries) {
		// The key spans key, poolid and dataChunkNum, so one key's data can be split over several
		// chunk rows within a pool.
		ImportEntry masterdata = new ImportEntry("Masterdata",
				"CREATE TABLE IF NOT EXISTS Masterdata (poolId INTEGER, poolGroup TEXT, key TEXT, filter1 TEXT, filter2 TEXT, filter3 TEXT, filter4 INTEGER, filter5 INTEGER, filter6 INTEGER, description TEXT, encryptionAlgorithm INTEGER, encryptionIV BLOB, encryptionHMAC BLOB, data BLOB, dataChunkNum INTEGER, totalNumDataChunks INTEGER, PRIMARY KEY(key, poolid, dataChunkNum))");
		// Each index starts with poolId and ends with dataChunkNum, matching lookups by one group
		// or filter column inside a pool. Statements added here run right after the table
		// statement.
		masterdata.addFile("CREATE INDEX IF NOT EXISTS MasterdataGroup ON Masterdata (poolId, poolGroup, dataChunkNum)");
		masterdata.addFile("CREATE INDEX IF NOT EXISTS MasterdataF1 ON Masterdata (poolId, filter1, dataChunkNum)");
		masterdata.addFile("CREATE INDEX IF NOT EXISTS MasterdataF2 ON Masterdata (poolId, filter2, dataChunkNum)");
		masterdata.addFile("CREATE INDEX IF NOT EXISTS MasterdataF3 ON Masterdata (poolId, filter3, dataChunkNum)");
		masterdata.addFile("CREATE INDEX IF NOT EXISTS MasterdataF4 ON Masterdata (poolId, filter4, dataChunkNum)");
		masterdata.addFile("CREATE INDEX IF NOT EXISTS MasterdataF5 ON Masterdata (poolId, filter5, dataChunkNum)");
		masterdata.addFile("CREATE INDEX IF NOT EXISTS MasterdataF6 ON Masterdata (poolId, filter6, dataChunkNum)");
		entries.add(masterdata);
		// Holds one acknowledgement row per pool and group.
		entries.add(new ImportEntry("MasterdataAck",
				"CREATE TABLE IF NOT EXISTS MasterdataAck (poolId INTEGER, poolGroup TEXT, timestamp INTEGER, needsAck INTEGER, PRIMARY KEY(poolId, poolGroup))"));
		// Holds one text value per infoId.
		entries.add(new ImportEntry("MasterdataInfo",
				"CREATE TABLE IF NOT EXISTS MasterdataInfo (infoId INTEGER, value TEXT, PRIMARY KEY(infoId))"));
	}
}
