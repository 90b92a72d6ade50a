/*
 * Stores reply sets and their question tuples in SQLite behind the ConnectionStore interface. An
 * instance is bound to one reply set, loaded by a constructor or created by insertReplySet, and
 * every question read, insert and delete is keyed by that set's synevelUID and countNo.
 * insertQuestion splits a tuple's bytes into numbered rows and readQuestions joins them back, so
 * the query ordering and the metadata kept only on chunk 0 must stay in step. Static helpers work
 * on whole tables: counting, deleting, listing keys by flag and upload priority, and supplying the
 * CREATE TABLE statements.
 */
package app.masterdata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.db.ImportEntry;
import app.files2.ByteChunker;
import app.logging.Serializer;
import app.model3.IntPoint;
import app.synevel.Reply;
import app.synevel.ReplySet;
import app.store4.ConnectionStore;
import app.util.DataUtils;
import app.util.StringUtil;
import app.wire.Block;
import app.wire.Table;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one reply set per (synevelUID, countNo) in ReplySynevel and its question tuples in
 * ReplyQuestion, where a tuple's data may span several rows numbered by dataChunkNum.
 */
public class ReplyDataAccess implements ConnectionStore {

    /**
     * Owned by the caller; close() leaves it open.
     */
    private final SQLiteDatabase database;
    /**
     * Cached reply set whose getMuid and getMessageCount supply the key for every question query,
     * insert and delete; null until a ReplySynevel row was found or insertReplySet ran.
     */
    private Block replySet;

    /**
     * Shared by the public constructors, which then load replySet.
     */
    private ReplyDataAccess(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * replySet stays null when no ReplySynevel row matches, and instance methods that read it then
     * fail until insertReplySet is called.
     */
    public ReplyDataAccess(SQLiteDatabase database, int muid, int countNo) throws Exception {
        this(database);
        replySet = loadReplySet(muid, countNo);
    }

    public ReplyDataAccess(SQLiteDatabase database, Object key) throws Exception {
        this(database);
        // key is a (synevelUID, countNo) pair
        Object[] pair = (Object[]) key;
        // The elements must be Integers, as readKeyPair produces them; any other type throws
        // ClassCastException.
        replySet = loadReplySet((Integer) pair[0], (Integer) pair[1]);
    }

    /**
     * Merges consecutive rows with the same synevelUID, countNo, questionNum and parameterValues
     * into one Table, so the cursor must keep each tuple's rows together in dataChunkNum order.
     * Column indices follow the ReplyQuestion definition: 6 is data, 8 invalidationMask, 9
     * compressedData.
     */
    private Table[] readQuestions(Cursor cursor) throws Exception {
        List<Table> questions = new ArrayList<>();
        // Collects the data chunks of the tuple currently being read; replaced after each finished
        // tuple.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            if (cursor.moveToFirst()) {

                // Start values that only matter for the first row, which is taken as a new tuple
                // because of the isFirst check below.
                int synevelUID = 0;
                short questionNum = -1;
                String parameterValues = null;
                short qCountNorm = -1;
                int countNo = -1;
                int numItems = -1;
                Long invalidationMask = null;
                byte[] compressedData = null;

                while (!cursor.isAfterLast()) {
                    // Example: rows (7,1,3,"a",chunk0), (7,1,3,"a",chunk1), (7,1,3,"b",chunk0)
                    // give two Tables, the first holding chunk0 followed by chunk1 as its data.
                    boolean matchesPreviousRow =
                            synevelUID == cursor.getInt(0) &&
                                    countNo == cursor.getInt(1) &&
                                    questionNum == cursor.getShort(2) &&
                                    StringUtil.equalsNullSafe(parameterValues, cursor.getString(3));

                    if (matchesPreviousRow) {
                        // append byte data
                        baos.write(cursor.getBlob(6));
                    } else {

                        // A key change finishes the tuple collected so far (any row but the
                        // first has one pending; a synevel uid or count may be 0).
                        if (!cursor.isFirst()) {

                            // create new reply question tuple
                            Table qt = new Table(
                                    questionNum,
                                    qCountNorm,
                                    numItems,
                                    Reply.parsePairs(parameterValues),
                                    baos.toByteArray(),
                                    invalidationMask,
                                    compressedData
                            );

                            questions.add(qt);

                            // create a new byte array output stream
                            baos.close();
                            baos = new ByteArrayOutputStream();
                        }

                        // Key and metadata come from the first row of a tuple, the only row
                        // insertQuestion writes them on.
                        synevelUID = cursor.getInt(0);
                        countNo = cursor.getInt(1);
                        questionNum = cursor.getShort(2);
                        parameterValues = cursor.getString(3);
                        qCountNorm = cursor.getShort(4);
                        numItems = cursor.getInt(5);

                        // The new tuple's first chunk goes into the fresh stream, after the
                        // previous tuple was flushed.
                        baos.write(cursor.getBlob(6));

                        // Column 8; column 7 is dataChunkNum, which is used only through the ORDER
                        // BY.
                        invalidationMask = Serializer.bytesToNullableLong(cursor.getBlob(8));
                        compressedData = cursor.getBlob(9);
                    }

                    cursor.moveToNext();
                }

                // create new reply question tuple
                Table qt = new Table(
                        questionNum,
                        qCountNorm,
                        numItems,
                        Reply.parsePairs(parameterValues),
                        baos.toByteArray(),
                        invalidationMask,
                        compressedData
                );

                questions.add(qt);
            }
            // An empty cursor yields an empty array, not null.
            return questions.toArray(new Table[0]);
        } finally {
            // Closes the stream of the last tuple; earlier streams were closed as they were
            // replaced.
            baos.close();
        }
    }

    /**
     * Yields boxed Integers in the pair form the Object-key constructor expects.
     */
    private static Object[] readKeyPair(Cursor cursor) throws Exception {
        return new Object[]{
                cursor.getInt(0),
                cursor.getInt(1)
        };
    }

    @Override
    public ReplySet getReplySet() throws Exception {
        // Null when no ReplySynevel row matched at construction and insertReplySet has not run.
        return replySet;
    }

    @Override
    public Reply insertQuestion(Reply questionTuple) throws Exception {
        // The returned Table is the form that readQuestions produces, so isDbQuestion is true for
        // it.
        Table qt = new Table(questionTuple);

        // One ContentValues is reused for every chunk row, so later rows keep the key columns put
        // here.
        ContentValues values = new ContentValues();
        try {
            values.put("synevelUID", replySet.getMuid());
            values.put("countNo", replySet.getMessageCount());
            values.put("questionNum", qt.getQuestionNum());
            values.put("parameterValues", qt.describeKeys());
            values.put("qCountNorm", qt.getQuestionCtn());
            values.put("numItems", qt.getCount());
            values.put("invalidationMask", Serializer.longObjectToBytes(qt.getStamp()));
            values.put("compressedData", qt.getSignature());

            // Data that isDbQuestion-style reads can rebuild is split; empty data takes the
            // single-row branch below.
            if (!DataUtils.isEmptyBytes(qt.toBytes())) {

                // split the data into chunks, one row per chunk
                byte[][] chunks = ByteChunker.splitIntoChunks(qt.toBytes());

                for (int i = 0; i < chunks.length; i++) {

                    // From the second chunk on, the metadata columns are removed so those rows
                    // store NULL there. Example: three chunks give rows with dataChunkNum 0, 1, 2,
                    // and only row 0 has qCountNorm, numItems, invalidationMask and
                    // compressedData.
                    if (i == 1) {
                        values.remove("qCountNorm");
                        values.remove("numItems");
                        values.remove("invalidationMask");
                        values.remove("compressedData");
                    }

                    values.put("data", chunks[i]);
                    // dataChunkNum is part of the ReplyQuestion primary key, so each chunk of one
                    // tuple gets its own row.
                    values.put("dataChunkNum", (short) i);

                    // A primary-key clash throws SQLException; rows inserted by earlier iterations
                    // are not removed here.
                    database.insertOrThrow("ReplyQuestion", null, values);
                }

            } else {
                // Empty data still gets one row with chunk 0, so the tuple is found again by the
                // queries.
                values.put("data", qt.toBytes());
                values.put("dataChunkNum", (short) 0);
                database.insertOrThrow("ReplyQuestion", null, values);
            }

        } finally {
            values.clear();
        }
        return qt;
    }

    @Override
    public Reply[] getQuestionsForNumber(short questionNumber) throws Exception {
        // The WHERE clause fixes questionNum, so parameterValues and dataChunkNum order the rows.
        Cursor cursor = database.rawQuery(
                "SELECT * FROM ReplyQuestion WHERE synevelUID = ? AND countNo = ? AND questionNum = ? " +
                        "ORDER BY parameterValues, dataChunkNum",
                new String[]{
                        String.valueOf(replySet.getMuid()),
                        String.valueOf(replySet.getMessageCount()),
                        String.valueOf(questionNumber)
                });
        try {
            return readQuestions(cursor);
        } finally {
            cursor.close();
        }
    }

    @Override
    public void updateReplySet(ReplySet set) throws Exception {

        // Only a Block carries the fields that are written below.
        if (!(set instanceof Block)) {
            throw new Exception("ReplySetDataaccessDB " +
                    "modifyReplySet, uploadSet is not an instance " +
                    "of ReplySynevelDBO");
        }

        ContentValues values = new ContentValues();
        try {
            values.put("questionNum", set.getQuestionNumber());
            values.put("previousQuestionNum", set.getPartNumber());
            values.put("qCountNorm", set.getQuestionCtn());
            values.put("qCountAbs", set.getQuestionCta());
            values.put("flag", set.getFlags());
            values.put("compressedData", set.getPayload());

            String[] args = {String.valueOf(set.getMuid()), String.valueOf(set.getMessageCount())};
            // uploadPrio and the key columns are not written. The returned row count is ignored,
            // so a missing row goes unreported, and the cached replySet field is left unchanged.
            database.update("ReplySynevel", values, "synevelUID=? AND countNo=?", args);

        } finally {
            values.clear();
        }
    }

    @Override
    public void deleteQuestion(Reply questionTuple) throws Exception {

        // with parameter values only the matching tuple is deleted,
        // otherwise all tuples of the question number
        if (!StringUtil.isBlank(questionTuple.describeKeys())) {
            String[] args = {
                    String.valueOf(replySet.getMuid()),
                    String.valueOf(replySet.getMessageCount()),
                    String.valueOf(questionTuple.getQuestionNum()),
                    questionTuple.describeKeys()};

            // Removes every chunk row of the one tuple whose parameterValues match.
            database.delete("ReplyQuestion",
                    "synevelUID = ? AND " +
                            "countNo = ? AND " +
                            "questionNum = ? AND " +
                            "parameterValues = ?",
                    args
            );

        } else {
            String[] args = {
                    String.valueOf(replySet.getMuid()),
                    String.valueOf(replySet.getMessageCount()),
                    String.valueOf(questionTuple.getQuestionNum())
            };

            // Removes every tuple of this question number, whatever its parameterValues.
            database.delete("ReplyQuestion",
                    "synevelUID = ? AND " +
                            "countNo = ? AND " +
                            "questionNum = ?",
                    args
            );

        }
    }

    @Override
    public Reply[] getQuestionsMatching(short questionNumber, long stamp, byte[][] keys) throws Exception {

        // Reads every tuple of the question number, then filters them in memory.
        Reply[] questionTuples = getQuestionsForNumber(questionNumber);

        List<Table> QTs = new ArrayList<>();
        for (Reply questionTuple : questionTuples) {
            // The cast holds because readQuestions builds only Table instances.
            Table rqt = (Table) questionTuple;
            if (rqt.matchesKeys(stamp, keys)) {
                QTs.add(rqt);
            }
        }

        return QTs.toArray(new Table[0]);
    }

    @Override
    public boolean isDbQuestion(Reply questionTuple) {

        // True for every result of readQuestions and insertQuestion.
        return questionTuple instanceof Table;
    }

    @Override
    public Reply[] getQuestionsAbove(long muid, byte[][] keyValues, short minCtn) throws Exception {
        // Loads every tuple of the set, then keeps those matching the keys whose qCountNorm is at
        // least minCtn. Example: with minCtn 2, tuples with qCountNorm 1 are dropped and 2 and 3
        // are kept.
        Reply[] replyAll = getQuestions();

        List<Table> replyAbove = new ArrayList<>();

        for (Reply questionTuple : replyAll) {
            Table t = (Table) questionTuple;
            if (t.matchesKeys(muid, keyValues) && t.getQuestionCtn() >= minCtn) {
                replyAbove.add(t);
            }
        }

        return replyAbove.toArray(new Table[0]);
    }

    @Override
    public Reply[] getQuestions() throws Exception {
        // Ordering by questionNum first keeps each tuple's rows adjacent, which readQuestions
        // needs for merging.
        Cursor cursor = database.rawQuery(
                "SELECT * FROM ReplyQuestion WHERE synevelUID = ? AND countNo = ? " +
                        "ORDER BY questionNum, parameterValues, dataChunkNum",
                new String[]{String.valueOf(replySet.getMuid()),
                        String.valueOf(replySet.getMessageCount())});
        try {
            return readQuestions(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * The SQLiteDatabase passed in is not closed here.
     */
    @Override
    public void close() throws Exception {
        // do nothing
    }

    public static int countReplyMovelets(SQLiteDatabase tx) throws Exception {
        // Counts reply sets whose flag is 1, the flag value the key queries below also select.
        Cursor cnt = tx.rawQuery("SELECT COUNT(*) FROM ReplySynevel WHERE flag = 1", null);
        try {
            if (cnt.moveToFirst()) {
                return cnt.getInt(0);
            }
        } finally {
            cnt.close();
        }
        // Reached only when the cursor has no row; COUNT(*) normally yields exactly one.
        return -1;
    }

    public static void deleteReply(SQLiteDatabase tx, int muid, int count) throws Exception {
        String[] args = {String.valueOf(muid), String.valueOf(count)};
        // Deletes the set row and then all of its question rows for this one key.
        tx.delete("ReplySynevel",
                "synevelUID = ? AND countNo = ?",
                args);
        tx.delete("ReplyQuestion",
                "synevelUID = ? AND countNo = ?",
                args);
    }

    public static void deleteRepliesBySynevel(SQLiteDatabase tx, int muid) throws Exception {
        String[] args = {String.valueOf(muid)};
        // Deletes every count of the synevel, in both tables.
        tx.delete("ReplySynevel",
                "synevelUID = ?",
                args);
        tx.delete("ReplyQuestion",
                "synevelUID = ?",
                args);
    }

    public static void deleteAllReplies(SQLiteDatabase tx) throws SQLException {
        // Empties both tables.
        tx.execSQL("DELETE FROM ReplySynevel");
        tx.execSQL("DELETE FROM ReplyQuestion");
    }

    public static ConnectionStore[] loadAllReplies(SQLiteDatabase tx) throws Exception {

        Cursor cursor = tx.rawQuery("SELECT * FROM ReplySynevel", null);
        try {
            // Sized by the cursor's row count, so every slot is filled by the loop.
            ConnectionStore[] storages = new ConnectionStore[cursor.getCount()];
            int index = 0;
            while (cursor.moveToNext()) {
                int muid = cursor.getInt(0);
                int countNo = cursor.getInt(1);
                // Each store runs its own query to load its set, so the constructor repeats work
                // per row.
                storages[index++] = new ReplyDataAccess(tx, muid, countNo);
            }
            return storages;
        } finally {
            cursor.close();
        }
    }

    public static Object[] queryReplyKeys(SQLiteDatabase tx, int muid) throws Exception {
        String[] params = {String.valueOf(muid)};

        // Returns (synevelUID, countNo) pairs usable with the Object-key constructor.
        Cursor cursor = tx.rawQuery("SELECT synevelUID, countNo FROM ReplySynevel WHERE synevelUID = ? AND flag = 1", params);
        try {
            Object[] keys = new Object[cursor.getCount()];
            int index = 0;
            while (cursor.moveToNext()) {
                keys[index++] = readKeyPair(cursor);
            }
            return keys;
        } finally {
            cursor.close();
        }
    }

    public static Object[] queryReplyKeysByPriority(int sign, SQLiteDatabase tx) throws Exception {

        String sql;
        // The sign of uploadPrio selects the group. Example: sign 3 selects rows with uploadPrio 5
        // and 2, in that order; sign -1 selects -1 before -4; sign 0 selects uploadPrio 0 rows in
        // no set order.
        if (sign > 0) {
            sql = "SELECT synevelUID, countNo FROM ReplySynevel WHERE flag = 1 AND uploadPrio > 0 ORDER BY uploadPrio DESC";

        } else if (sign < 0) {
            sql = "SELECT synevelUID, countNo FROM ReplySynevel WHERE flag = 1 AND uploadPrio < 0 ORDER BY uploadPrio DESC";

        } else {
            sql = "SELECT synevelUID, countNo FROM ReplySynevel WHERE flag = 1 AND uploadPrio = 0";
        }

        Cursor cursor = tx.rawQuery(sql, null);
        try {

            Object[] keys = new Object[cursor.getCount()];
            int index = 0;
            while (cursor.moveToNext()) {
                keys[index++] = readKeyPair(cursor);
            }
            return keys;
        } finally {
            cursor.close();
        }
    }

    public static ConnectionStore findReply(SQLiteDatabase tx, int muid) throws Exception {

        String[] whereArgs = {String.valueOf(muid)};
        // Unlike the other lookups this takes flag = 0 and only the first row; SQLite column names
        // ignore case, so synevelUid matches synevelUID.
        Cursor pairCursor = tx.rawQuery("SELECT * FROM ReplySynevel WHERE synevelUid= ? AND flag = 0", whereArgs);
        try {

            // Column 1 is countNo; only the first matching row is used.
            if (pairCursor.moveToFirst()) {
                int countNo = pairCursor.getInt(1);
                return new ReplyDataAccess(tx, muid, countNo);
            }

            // No flag-0 set exists for this synevel.
            return null;

        } finally {
            pairCursor.close();
        }
    }

    public static Object[] loadReplySummaries(SQLiteDatabase tx) throws Exception {

        Cursor cursor = tx.rawQuery("SELECT * FROM ReplySynevel", null);
        try {
            Object[] summaries = new Object[cursor.getCount()];
            int index = 0;
            while (cursor.moveToNext()) {
                int muid = cursor.getInt(0);
                int countNo = cursor.getInt(1);
                // Each summary holds (synevelUID, countNo) without loading the set itself.
                summaries[index++] = new IntPoint(muid, countNo);
            }
            return summaries;
        } finally {
            cursor.close();
        }
    }

    /**
     * Indices follow the column order of the ReplySynevel definition, so adding a column before
     * compressedData shifts them. Returns null when no row matches.
     */
    public Block loadReplySet(int muid, int countNo) throws Exception {
        String[] whereArgs = {String.valueOf(muid), String.valueOf(countNo)};

        Cursor pairCursor = database.rawQuery("SELECT * FROM ReplySynevel WHERE synevelUID = ? AND countNo = ?", whereArgs);

        try {
            if (pairCursor.moveToFirst()) {
                // Columns 2 to 8 are questionNum, previousQuestionNum, qCountNorm, qCountAbs,
                // flag, uploadPrio, compressedData.
                short newQuestions = pairCursor.getShort(2);
                short prevQuestions = pairCursor.getShort(3);
                short totalQuestions = pairCursor.getShort(4);
                short questions = pairCursor.getShort(5);
                byte flags = (byte) pairCursor.getInt(6);
                short nnum = pairCursor.getShort(7);
                byte[] data = pairCursor.getBlob(8);
                // The Block constructor takes uploadPrio before flag, unlike the column order.
                return new Block(muid, countNo, newQuestions, prevQuestions, totalQuestions, questions, nnum, flags, data);
            }
        } finally {
            pairCursor.close();
        }
        return null;
    }

    public void insertReplySet(ReplySet set) throws Exception {
        // The field is replaced before the insert, so it holds the new set even if insertOrThrow
        // throws.
        replySet = new Block(set);

        ContentValues values = new ContentValues();
        try {
            values.put("synevelUID", replySet.getMuid());
            values.put("countNo", replySet.getMessageCount());
            values.put("questionNum", replySet.getQuestionNumber());
            values.put("previousQuestionNum", replySet.getPartNumber());
            values.put("qCountNorm", replySet.getQuestionCtn());
            values.put("qCountAbs", replySet.getQuestionCta());
            values.put("flag", replySet.getFlags());
            values.put("uploadPrio", replySet.getNnum());
            values.put("compressedData", replySet.getPayload());

            // A set with an existing (synevelUID, countNo) key makes insertOrThrow throw
            // SQLException.
            database.insertOrThrow("ReplySynevel", null, values);

        } finally {
            values.clear();
        }
    }

    public static void addTableDefinitions(List<ImportEntry> tables) {

        // ReplySynevel allows one row per (synevelUID, countNo); uploadPrio is written only by
        // insertReplySet.
        tables.add(new ImportEntry("ReplySynevel",
                "CREATE TABLE IF NOT EXISTS ReplySynevel " +
                        "(synevelUID INTEGER, " +
                        "countNo INTEGER, " +
                        "questionNum INTEGER, " +
                        "previousQuestionNum INTEGER, " +
                        "qCountNorm INTEGER, " +
                        "qCountAbs INTEGER, " +
                        // the flag indicates the state of the upstream replies
                        "flag INTEGER, " +
                        // the signum indicates the priority of the upstream replies
                        "uploadPrio INTEGER, " +
                        "compressedData BLOB, " +
                        "PRIMARY KEY(synevelUID, countNo))"));

        // dataChunkNum in the primary key lets one tuple span several rows, and the column order
        // fixes the indices that readQuestions uses.
        tables.add(new ImportEntry("ReplyQuestion",
                "CREATE TABLE IF NOT EXISTS ReplyQuestion " +
                        "(synevelUID INTEGER, " +
                        "countNo INTEGER, " +
                        " questionNum INTEGER, " +
                        "parameterValues TEXT, " +
                        "qCountNorm INTEGER, " +
                        "numItems INTEGER, " +
                        "data BLOB, " +
                        "dataChunkNum INTEGER, " +
                        "invalidationMask BLOB, " +
                        "compressedData BLOB, " +
                        "PRIMARY KEY(synevelUID, countNo, questionNum, parameterValues, dataChunkNum))"
        ));
    }
}
