/*
 * Declares the master-data tables and migrates MasterdataAck to a newer layout. addTables
 * registers Masterdata, whose data is stored in chunk rows and which has six filter columns, along
 * with MasterdataAck and MasterdataInfo. initialize rebuilds MasterdataAck from a layout with a
 * single timestamp column, copying it into newTimestamp and letting oldTimestamp take its default
 * of 0. The copy fails if the existing table has no timestamp column.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

import app.db.ImportEntry;
import storage.Initializable;

import java.util.List;

public class MasterdataSchema implements Initializable {
    private final SQLiteDatabase database;

    public MasterdataSchema(SQLiteDatabase database) {
        this.database = database;
    }

    public static void addTables(List<ImportEntry> tables) {
        ImportEntry datapoolEntry = new ImportEntry(
                "Masterdata",
                "CREATE TABLE IF NOT EXISTS Masterdata (poolId INTEGER, poolGroup TEXT, key TEXT, filter1 TEXT, filter2 TEXT, filter3 TEXT, filter4 INTEGER, filter5 INTEGER, filter6 INTEGER, description TEXT, encryptionAlgorithm INTEGER, encryptionIV BLOB, encryptionHMAC BLOB, data BLOB, dataChunkNum INTEGER, totalNumDataChunks INTEGER, PRIMARY KEY(key, poolid, dataChunkNum))"
        );
        // The helper runs statements added with addFile right after the table's CREATE. Each index
        // begins with poolId and ends with dataChunkNum, so a lookup by pool and one filter value
        // can also be limited to a given chunk number.
        datapoolEntry.addFile("CREATE INDEX IF NOT EXISTS MasterdataGroup ON Masterdata (poolId, poolGroup, dataChunkNum)");
        datapoolEntry.addFile("CREATE INDEX IF NOT EXISTS MasterdataF1 ON Masterdata (poolId, filter1, dataChunkNum)");
        datapoolEntry.addFile("CREATE INDEX IF NOT EXISTS MasterdataF2 ON Masterdata (poolId, filter2, dataChunkNum)");
        datapoolEntry.addFile("CREATE INDEX IF NOT EXISTS MasterdataF3 ON Masterdata (poolId, filter3, dataChunkNum)");
        datapoolEntry.addFile("CREATE INDEX IF NOT EXISTS MasterdataF4 ON Masterdata (poolId, filter4, dataChunkNum)");
        datapoolEntry.addFile("CREATE INDEX IF NOT EXISTS MasterdataF5 ON Masterdata (poolId, filter5, dataChunkNum)");
        datapoolEntry.addFile("CREATE INDEX IF NOT EXISTS MasterdataF6 ON Masterdata (poolId, filter6, dataChunkNum)");
        tables.add(datapoolEntry);

        tables.add(new ImportEntry(
                "MasterdataAck",
                "CREATE TABLE IF NOT EXISTS MasterdataAck (poolId INTEGER, poolGroup TEXT, oldTimestamp INTEGER, newTimestamp INTEGER, needsAck INTEGER, PRIMARY KEY(poolId, poolGroup))"
        ));

        tables.add(new ImportEntry(
                "MasterdataInfo",
                "CREATE TABLE IF NOT EXISTS MasterdataInfo (infoId INTEGER, value TEXT, PRIMARY KEY(infoId))"
        ));
    }

    @Override
    public void initialize() throws Exception {
        // The rename must come first, because CREATE TABLE IF NOT EXISTS would do nothing while a
        // table named MasterdataAck still exists.
        database.execSQL("ALTER TABLE MasterdataAck RENAME TO MasterdataAckTmp");
        database.execSQL(
                "CREATE TABLE IF NOT EXISTS MasterdataAck (poolId INTEGER, poolGroup TEXT, oldTimestamp INTEGER DEFAULT 0, newTimestamp INTEGER, needsAck INTEGER, PRIMARY KEY(poolId, poolGroup))"
        );
        // oldTimestamp is left out of the column list, so every copied row gets DEFAULT 0 in that
        // column.
        database.execSQL(
                "INSERT INTO MasterdataAck (poolId, poolGroup, newTimestamp, needsAck) SELECT poolId, poolGroup, timestamp, needsAck FROM MasterdataAckTmp"
        );
        // The temporary table is dropped only after its rows have been copied.
        database.execSQL("DROP TABLE MasterdataAckTmp");
    }
}
