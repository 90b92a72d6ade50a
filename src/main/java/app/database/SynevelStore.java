/*
 * Stores synevel headers in the Synevel table and their questions in the Question table, where
 * each question's serialized blocks are split into numbered chunk rows. The static load and insert
 * each return a store bound to one header. readEntry, readIds and writeEntry then use that
 * header's module ID as the synevelUID for every Question row they touch. findMatchingUids selects
 * synevels by their filter blob, and addTables registers both table definitions.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.ImportEntry;
import app.files2.ByteChunker;
import app.model.SynevelRecord;
import app.model.Question;
import app.record.IndexedRecord;
import app.record.ItemList;
import storage.Session;
import app.util.DataUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides session operations for synevel and question storage in SQLite database.
 * Implements Session to manage synevel headers and associated questions.
 */
public class SynevelStore implements Session {
    private final SQLiteDatabase database;
    /**
     * The header this store is bound to. Its getModuleId is the synevelUID used by every Question
     * query and insert below.
     */
    private final SynevelRecord synevel;

    public SynevelStore(SQLiteDatabase db, SynevelRecord header) {
        this.database = db;
        // The header is wrapped in a new IndexedRecord even when load has already built one.
        this.synevel = new IndexedRecord(header);
    }
    public static SynevelStore load(SQLiteDatabase db, int synevelUID) throws Exception {
        // The column indexes below follow the CREATE TABLE order: 1 synevelCount, 2 filterValue, 3
        // flag, 4 compressedData, 5 ackTimestamp.
        Cursor cursor = db.rawQuery("SELECT * FROM Synevel WHERE synevelUID = ?", new String[]{String.valueOf(synevelUID)});
        try {
            // Without a row for the UID, load returns null instead of a store.
            if (cursor.moveToFirst()) {
                short synevelCount = cursor.getShort(1);
                byte[] filterValue = cursor.getBlob(2);
                // The flag is narrowed from short to byte, so a stored 200 is read back as -56.
                byte flags = (byte)cursor.getShort(3);
                byte[] compressedData = cursor.getBlob(4);
                // ackTimestamp becomes the record's offset, matching insert, which writes
                // getOffset into that column.
                long offset = cursor.getLong(5);
                IndexedRecord synevel = new IndexedRecord(synevelUID, synevelCount, filterValue, flags, compressedData, offset);
                return new SynevelStore(db, synevel);
            }
        } finally {
            cursor.close();
        }
        return null;
    }
    public static SynevelStore insert(SQLiteDatabase db, SynevelRecord synevel) throws Exception {
        ContentValues values = new ContentValues();
        try {
            values.put("synevelUID", synevel.getModuleId());
            values.put("synevelCount", synevel.getCount());
            values.put("filterValue", synevel.getHeader2());
            values.put("flag", synevel.getFlags());
            values.put("compressedData", synevel.getEncoded());
            values.put("ackTimestamp", synevel.getOffset());
            // synevelUID is the primary key, so inserting an existing UID throws and no store is
            // returned.
            db.insertOrThrow("Synevel", null, values);
            return new SynevelStore(db, synevel);
        } finally {
            values.clear();
        }
    }
    /**
     * An empty filter matches every synevel. Otherwise a synevel matches when its stored filter is
     * empty or byte-equal to the given one. Without an ORDER BY, the order of the UIDs is not
     * fixed.
     */
    public static int[] findMatchingUids(SQLiteDatabase db, byte[] filterValue) throws Exception {
        Cursor cursor = db.rawQuery("SELECT synevelUID, filterValue FROM Synevel", null);
        List<Integer> uids = new ArrayList<>();
        // Emptiness of the filter is checked once, before the loop.
        boolean emptyFilter = DataUtils.isEmptyBytes(filterValue);
        try {
            while (cursor.moveToNext()) {
                if (emptyFilter) {
                    uids.add(cursor.getInt(0));
                } else {
                    byte[] record = cursor.getBlob(1);
                    // With the filter {1,2}, rows with an empty filter or {1,2} match, while a row
                    // with {1,3} is skipped.
                    if (DataUtils.isEmptyBytes(record) || DataUtils.bytesEqual(record, filterValue)) {
                        uids.add(cursor.getInt(0));
                    }
                }
            }
            // The boxed list is copied into a primitive array of the same length, preserving
            // cursor order.
            int[] result = new int[uids.size()];
            for (int i = 0; i < uids.size(); i++) {
                result[i] = uids.get(i);
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    public static void addTables(List<ImportEntry> entries) {
        entries.add(new ImportEntry(
                "Synevel",
                "CREATE TABLE IF NOT EXISTS Synevel (synevelUID INTEGER PRIMARY KEY, synevelCount INTEGER, filterValue BLOB, flag INTEGER, compressedData BLOB, ackTimestamp INTEGER)"
        ));
        entries.add(new ImportEntry(
                "Question",
                "CREATE TABLE IF NOT EXISTS Question (synevelUID INTEGER, questionNum INTEGER, numAnswers INTEGER, data BLOB, dataChunkNum INTEGER, compressedData BLOB, PRIMARY KEY(synevelUID, questionNum, dataChunkNum))"
        ));
    }

    @Override
    public SynevelRecord getHeader() throws Exception {
        return synevel;
    }

    @Override
    public Question readEntry(short itemID) throws Exception {
        Cursor cursor = database.rawQuery(
                "SELECT * FROM Question where synevelUID = ? AND questionNum = ? ORDER BY dataChunkNum",
                new String[]{String.valueOf(synevel.getModuleId()), String.valueOf(itemID)}
        );
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        try {
            if (cursor.moveToFirst()) {
                // numAnswers and compressedData are read from chunk 0 only, because writeEntry
                // removes them from every later chunk row.
                int numAnswers = cursor.getInt(2);
                byte[] compressed = cursor.getBlob(5);
                // Each chunk's data column is appended in dataChunkNum order, so chunks 0, 1 and 2
                // rebuild the full block bytes.
                while (!cursor.isAfterLast()) {
                    byte[] data = cursor.getBlob(3);
                    dataStream.write(data);
                    cursor.moveToNext();
                }
                return new ItemList(itemID, numAnswers, dataStream.toByteArray(), compressed);
            }
        } finally {
            cursor.close();
            dataStream.close();
        }
        return null;
    }

    @Override
    public short[] readIds(int wantedFile) throws Exception {
        // The dataChunkNum=0 filter returns one ID per question, however many chunk rows it has.
        Cursor cursor = database.rawQuery(
                "SELECT questionNum FROM Question where synevelUID = ? and dataChunkNum=0",
                new String[]{String.valueOf(synevel.getModuleId())}
        );
        List<Short> ids = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getShort(0));
            }
            short[] itemIds = new short[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                itemIds[i] = ids.get(i);
            }
            return itemIds;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void writeEntry(Question question) throws Exception {
        ItemList itemList = new ItemList(question);
        ContentValues values = new ContentValues();
        try {
            values.put("synevelUID", synevel.getModuleId());
            values.put("questionNum", itemList.getQuestionNumber());
            values.put("numAnswers", itemList.getAnswerCount());
            // The compressedData column holds itemList.getData().
            values.put("compressedData", itemList.getData());
            if (!DataUtils.isEmptyBytes(itemList.serializeBlocks())) {
                // Three chunks, for example, become rows 0, 1 and 2 under the same synevelUID and
                // questionNum, differing only in data and dataChunkNum.
                byte[][] chunks = ByteChunker.splitIntoChunks(itemList.serializeBlocks());
                for (int i = 0; i < chunks.length; i++) {
                    // Only the first chunk row carries the answer count and compressed data
                    if (i == 1) {
                        values.remove("numAnswers");
                        values.remove("compressedData");
                    }
                    values.put("data", chunks[i]);
                    // The same ContentValues object is reused for every chunk, so data and
                    // dataChunkNum are overwritten on each pass.
                    values.put("dataChunkNum", (short)i);
                    // Writing a question number that already exists for this synevel throws on the
                    // primary key.
                    database.insertOrThrow("Question", null, values);
                }
            } else {
                // Empty blocks still produce one chunk 0 row, so the question is listed by readIds
                // and can be read back by readEntry.
                values.put("data", itemList.serializeBlocks());
                values.put("dataChunkNum", (short)0);
                database.insertOrThrow("Question", null, values);
            }
        } finally {
            // The values are cleared in finally, whether or not an insert threw.
            values.clear();
        }
    }
}
