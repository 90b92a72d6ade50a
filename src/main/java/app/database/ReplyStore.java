package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.ImportEntry;
import app.files2.ByteChunker;
import app.logging.Serializer;
import app.model.Reply;
import app.model.ReplySet;
import storage.Cursor2;
import app.record.ChunkedRecord;
import app.record.SizedRecord;
import app.util.DataUtils;
import app.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one reply set row in ReplySynevel and its question rows in ReplyQuestion, both keyed by
 * synevelUID and countNo. The column indices used when reading follow the CREATE TABLE order
 * below, so adding or reordering columns shifts every index.
 */
public class ReplyStore implements Cursor2 {

    private final SQLiteDatabase database;
    private SizedRecord synevel;


    public static void createTables(List<ImportEntry> list) {
        list.add(new ImportEntry("ReplySynevel", "CREATE TABLE IF NOT EXISTS ReplySynevel (synevelUID INTEGER, countNo INTEGER, questionNum INTEGER, " +
                "previousQuestionNum INTEGER, qCountNorm INTEGER, qCountAbs INTEGER, flag INTEGER, uploadPrio INTEGER, " +
                "compressedData BLOB, PRIMARY KEY(synevelUID, countNo))"));
        // dataChunkNum is part of the key, so one question can span several rows, one per data
        // chunk.
        list.add(new ImportEntry("ReplyQuestion", "CREATE TABLE IF NOT EXISTS ReplyQuestion (synevelUID INTEGER, countNo INTEGER, "  +
                " questionNum INTEGER, parameterValues TEXT, qCountNorm INTEGER, numItems INTEGER, "  +
                "data BLOB, dataChunkNum INTEGER, invalidationMask BLOB, compressedData BLOB, " +
                 "PRIMARY KEY(synevelUID, countNo, questionNum, parameterValues, dataChunkNum))"));
    }

    private ReplyStore(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * The synevel field is null when no ReplySynevel row matches. listItems and replaceItem read
     * its ids, so they need that row to exist.
     */
    public ReplyStore(SQLiteDatabase database, int synevelUid, int countNo) throws Exception {
        this(database);
        this.synevel = findSynevel(synevelUid, countNo);
    }

    @Override
    public SizedRecord getCurrent() throws Exception {
        return this.synevel;
    }

    @Override
    public Reply[] listItems() throws Exception {
        Reply[] result;
        // Ordering by questionNum, parameterValues and then dataChunkNum keeps a question's chunks
        // adjacent and in order. readQuestions relies on this to join them.
        Cursor cursor = database.rawQuery("SELECT * FROM ReplyQuestion WHERE synevelUID = ? AND countNo = ? ORDER BY questionNum, parameterValues, dataChunkNum", new String[] { String.valueOf(synevel.getMuid()), String.valueOf(synevel.getMatchCount()) });
        try{
            result = readQuestions(cursor);
        } finally {
            cursor.close();
        }
        return result;
    }

    @Override
    public Reply replaceItem(Reply question) throws Exception {
        ChunkedRecord data = new ChunkedRecord(question);

        ContentValues values = new ContentValues();
        try {
            values.put("synevelUID", synevel.getMuid());
            values.put("countNo", synevel.getMatchCount());
            values.put("questionNum", data.getQuestionNumber());
            values.put("parameterValues", data.getPageIdsString());

            values.put("qCountNorm", data.getQuestionCount());
            values.put("numItems", data.getCount());
            values.put("invalidationMask", Serializer.longObjectToBytes(data.getTag()));
            values.put("compressedData", data.getRaw());

            // An empty payload is still stored as a single row with chunk number 0, so the
            // question's metadata is kept.
            if (DataUtils.isEmptyBytes(data.serializeRows())) {
                values.put("data", data.serializeRows());
                values.put("dataChunkNum", (short) 0);
                // insertOrThrow fails on an existing key instead of overwriting it.
                database.insertOrThrow("ReplyQuestion", null, values);
            } else {
                byte[][] chunks = ByteChunker.splitIntoChunks(data.serializeRows());
                for (int i = 0; i < chunks.length; i++) {
                    // From the second chunk on, the metadata columns are left out and stored as
                    // NULL. Only chunk 0 carries them, and readQuestions takes them from the first
                    // row of each group.
                    if (i == 1) {
                        values.remove("qCountNorm");
                        values.remove("numItems");
                        values.remove("invalidationMask");
                        values.remove("compressedData");
                    }
                    values.put("data", chunks[i]);
                    values.put("dataChunkNum", (short) i);
                    database.insertOrThrow("ReplyQuestion", null, values);
                }
            }
        } finally {
            values.clear();
        }
        return data;
    }

    /**
     * Joins consecutive rows that share synevelUID, countNo, questionNum and parameterValues into
     * one record by appending their data blobs. Indices: 0 synevelUID, 1 countNo, 2 questionNum, 3
     * parameterValues, 4 qCountNorm, 5 numItems, 6 data, 7 dataChunkNum, 8 invalidationMask, 9
     * compressedData.
     */
    private ChunkedRecord[] readQuestions(Cursor cursor) throws Exception {
        // The sentinel values mean no group has started yet, so the first row always opens a new
        // group.
        int synevelUid = 0;
        int countNo = -1;
        short questionNum = -1;
        String parameterValues = null;
        List<ChunkedRecord> result = new ArrayList<>();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            short qCountNorm = -1;
            int count = -1;
            byte[] compressedData = null;
            Long invalidationMask = null;

            // initial check, we might have no records.
            if (cursor.moveToFirst()) {
                // go over all items, until we reach the after last record or
                // and item introduce a new questionNum
                while (!cursor.isAfterLast()) {
                    // verify if we are over same QuestionNum or exceed to a new QuestionNum
                    if (synevelUid == cursor.getInt(0) && countNo == cursor.getInt(1) && questionNum == cursor.getShort(2) && StringUtil.equalsNullSafe(parameterValues, cursor.getString(3))) {
                        // We follow same questionNum, only serialize content
                        buffer.write(cursor.getBlob(6));
                    } else {
                        // We exceed with a new questionNum, stop serializing,
                        // create a record and store it into the result list
                        // Also skip first entry, of course.
                        if (cursor.getPosition() > 0) {
                            // A new key closes the previous group. Its joined bytes become one
                            // record, and a fresh buffer is started for the next group.
                            ChunkedRecord data = new ChunkedRecord(questionNum, qCountNorm, count, Reply.parsePageIds(parameterValues), buffer.toByteArray(), invalidationMask, compressedData);
                            result.add(data);
                            buffer.close();
                            buffer = new ByteArrayOutputStream();
                        }
                        // Set new values from row
                        synevelUid = cursor.getInt(0);
                        countNo =  cursor.getInt(1);
                        questionNum = cursor.getShort(2);
                        parameterValues = cursor.getString(3);
                        qCountNorm = cursor.getShort(4);
                        count = cursor.getInt(5);
                        buffer.write(cursor.getBlob(6));
                        invalidationMask = Serializer.bytesToNullableLong(cursor.getBlob(8));
                        compressedData = cursor.getBlob(9);
                    }
                    cursor.moveToNext();
                }
                // Manually add last question
                ChunkedRecord data = new ChunkedRecord(questionNum, qCountNorm, count, Reply.parsePageIds(parameterValues), buffer.toByteArray(), invalidationMask, compressedData);
                result.add(data);
            }
        } finally {
            buffer.close();
        }
        return result.toArray(new ChunkedRecord[0]);
    }

    /**
     * Builds one store for every ReplySynevel row. Each constructor runs its own query to load
     * that row.
     */
    public static Cursor2[] loadAll(SQLiteDatabase database) throws Exception {
        Cursor2[] result;
        Cursor cursor = database.rawQuery("SELECT * FROM ReplySynevel", null);
        try {
            // The array is sized from the row count, and every row fills one slot.
            result = new Cursor2[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                int synevelUid = cursor.getInt(0);
                int countNo = cursor.getInt(1);
                result[i] = new ReplyStore(database, synevelUid, countNo);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns null when no row matches. flag is stored as INTEGER and narrowed back to a byte.
     */
    public SizedRecord findSynevel(int synevelUid, int countNo) throws Exception {
        Cursor cursor = database.rawQuery("SELECT * FROM ReplySynevel WHERE synevelUID = ? AND countNo = ?", new String[] { String.valueOf(synevelUid), String.valueOf(countNo) });
        try{
            if (cursor.moveToFirst()) {
                short questionNum = cursor.getShort(2);
                short previousQuestionNum = cursor.getShort(3);
                short qCountNorm = cursor.getShort(4);
                short qCountAbs = cursor.getShort(5);
                byte flag = (byte) cursor.getInt(6);
                short uploadPrio = cursor.getShort(7);
                byte[] compressedData = cursor.getBlob(8);
                return new SizedRecord(synevelUid, countNo, questionNum, previousQuestionNum, qCountNorm, qCountAbs, uploadPrio, flag, compressedData);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The in-memory synevel is replaced before the insert. If insertOrThrow fails, for example on
     * an existing synevelUID and countNo, the field still holds the new value.
     */
    public void saveSynevel(ReplySet synevel) throws Exception {
        this.synevel = new SizedRecord(synevel);

        ContentValues values = new ContentValues();
        try {
            values.put("synevelUID", this.synevel.getMuid());
            values.put("countNo", this.synevel.getMatchCount());
            values.put("questionNum", this.synevel.getQuestionNumber());
            values.put("previousQuestionNum", this.synevel.getPageNumber());
            values.put("qCountNorm", this.synevel.getQuestionCount());
            values.put("qCountAbs", this.synevel.getQuestionCountA());
            values.put("flag", this.synevel.getFlags());
            values.put("uploadPrio", this.synevel.getExtra());
            values.put("compressedData", this.synevel.getRaw());
            database.insertOrThrow("ReplySynevel", null, values);
        } finally {
            values.clear();
        }
    }
}
