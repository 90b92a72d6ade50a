/*
 * Stores client-update payloads in SQLite as chunk rows keyed by pool, key, change time and chunk
 * number, and joins the chunks back together on read. addTables registers the table's CREATE
 * statement with the list the schema builder runs. openVersioned joins every chunk of one (poolId,
 * key, changetime) into a SequencedRecord, and listCodes lists each stored item once through its
 * chunk 0 row. Both read methods use the one database handle given to the constructor.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.ImportEntry;
import app.model.SequencedRecord;
import app.model3.ItemRecord;
import storage.Locator;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ClientUpdateStore implements Locator {
    private final SQLiteDatabase database;

    public ClientUpdateStore(SQLiteDatabase database) {
        this.database = database;
    }

    public static void addTables(List<ImportEntry> tables) {
        tables.add(new ImportEntry(
                "MasterdataClientUpdate",
                "CREATE TABLE IF NOT EXISTS MasterdataClientUpdate (poolId INTEGER, key TEXT, changetime INTEGER, data BLOB, dataChunkNum INTEGER, totalNumDataChunks INTEGER, PRIMARY KEY(poolId, key, changeTime, dataChunkNum))"
        ));
    }

    @Override
    public SequencedRecord openVersioned(long poolId, String code, long changeTime) throws Exception {
        // ORDER BY dataChunkNum puts chunks back in chunk order, so chunk 0 "AB" followed by chunk
        // 1 "C" yields "ABC". Identifiers are case-insensitive in SQLite, so changeTime in the key
        // names the changetime column.
        Cursor cursor = database.rawQuery(
                "SELECT data FROM MasterdataClientUpdate WHERE poolId = ? AND key = ? AND changetime=? ORDER BY dataChunkNum",
                new String[]{String.valueOf(poolId), code, String.valueOf(changeTime)}
        );
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // With no matching row moveToFirst is false and the method falls through to return
            // null rather than an empty record.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    byte[] data = cursor.getBlob(0);
                    outputStream.write(data);
                    cursor.moveToNext();
                }
                return new SequencedRecord(poolId, code, changeTime, outputStream.toByteArray());
            }
        } finally {
            // Closing in finally releases the cursor even when a blob write throws.
            cursor.close();
            outputStream.close();
        }
        return null;
    }

    @Override
    public ItemRecord[] listCodes() throws Exception {
        // The primary key includes dataChunkNum, so each item has at most one chunk 0 row and
        // appears once here however many chunks it has.
        Cursor cursor = database.rawQuery(
                "SELECT poolId, key, changetime FROM MasterdataClientUpdate WHERE dataChunkNum = 0",
                new String[0]
        );
        List<ItemRecord> list = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                long poolId = cursor.getLong(0);
                String code = cursor.getString(1);
                long changeTime = cursor.getLong(2);
                list.add(new ItemRecord(poolId, code, changeTime));
            }
            return list.toArray(new ItemRecord[0]);
        } finally {
            cursor.close();
        }
    }
}
