package app.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.codec.Header;
import app.codec.Payload;
import app.db.ImportEntry;
import app.form.Reply;
import app.form.ReplySet;
import app.logging.Serializer;
import app.util.StringUtil;

import app.repo.ReplySource;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads synevel replies cached on the device together with their question data,
 * and provides the definitions for the underlying database tables.
 */
public class ReplyDao implements ReplySource {

	private final SQLiteDatabase database;
	/**
	 * Loaded once by the public constructor. It is null when no ReplySynevel row has the requested
	 * keys.
	 */
	private Header reply;

	private ReplyDao(SQLiteDatabase database) {
		this.database = database;
	}

	@Override
	public Reply[] getQuestions() throws Exception {
		Cursor cursor = null;
		// Ordering by questionNum, parameterValues and then dataChunkNum puts the chunks of one
		// question and parameter set next to each other, in chunk order, which readQuestions needs
		// to join them.
		String sql = "SELECT * FROM ReplyQuestion WHERE synevelUID = ? AND countNo = ? ORDER BY questionNum, parameterValues, dataChunkNum";
		if (reply == null) {
			return new Payload[0];
		}
		cursor = database.rawQuery(sql, new String[]{Integer.toString(reply.getMuid()),
				Integer.toString(reply.getMatchCount())});
		try {
			return readQuestions(cursor);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Joins the data chunks of consecutive rows that belong to the same question.
	 */
	private Payload[] readQuestions(Cursor cursor) throws Exception {
		List<Payload> questions = new ArrayList<>();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try {
			if (cursor.moveToFirst()) {
				Long invalidationMask = null;
				byte[] pageTarget = null;
				// A synevelUid of 0 with a countNo of -1 means no group is open yet, so the first
				// row starts a group instead of flushing one.
				int lastSynevelUid = 0;
				int lastCountNo = -1;
				short lastQuestionNum = -1;
				short lastQuCountNorm = -1;
				short lastNumItems = -1;
				String lastParameterValues = null;
				while (!cursor.isAfterLast()) {
					// A row continues the open question only if synevel, count, question number
					// and parameter values all match. Parameter values may be null on both sides.
					if ((lastSynevelUid == cursor.getInt(COL_PK_synevelUid)) && (lastCountNo == cursor.getInt(COL_PK_countNo))
							&& (lastQuestionNum == cursor.getShort(COL_PK_questionNum))
							&& StringUtil.equalsNullSafe(lastParameterValues, cursor.getString(COL_PK_parameterValues))) {
						content.write(cursor.getBlob(COL_DATA));
					} else {
						// Flush the finished question before starting the next one. Its counts,
						// mask and page target come from its first chunk only.
						if ((lastSynevelUid != 0) && (lastCountNo != -1)) {
							Payload question = new Payload(lastQuestionNum, lastQuCountNorm, lastNumItems,
									Reply.parsePageIds(lastParameterValues), content.toByteArray(), invalidationMask,
									pageTarget);
							questions.add(question);
							content.close();
							content = new ByteArrayOutputStream();
						}
						lastSynevelUid = cursor.getInt(COL_PK_synevelUid);
						lastCountNo = cursor.getInt(COL_PK_countNo);
						lastQuestionNum = cursor.getShort(COL_PK_questionNum);
						lastParameterValues = cursor.getString(COL_PK_parameterValues);
						lastQuCountNorm = cursor.getShort(COL_QCOUNT_NORM);
						lastNumItems = cursor.getShort(COL_NUM_ITEMS);
						content.write(cursor.getBlob(COL_DATA));
						invalidationMask = Serializer.bytesToNullableLong(cursor.getBlob(COL_INVALIDATION_MASK));
						pageTarget = cursor.getBlob(COL_PAGE_TARGET);
					}
					cursor.moveToNext();
				}
				// The last group has no following row to trigger its flush. Example: chunk rows
				// q1/0, q1/1, q2/0 give two payloads, the first holding both q1 chunks.
				Payload question = new Payload(lastQuestionNum, lastQuCountNorm, lastNumItems,
						Reply.parsePageIds(lastParameterValues), content.toByteArray(), invalidationMask, pageTarget);
				questions.add(question);
			}
		} finally {
			content.close();
		}
		// An empty cursor yields an empty array.
		return questions.toArray(new Payload[0]);
	}

	@Override
	public ReplySet getReply() throws Exception {
		return reply;
	}

	/**
	 * Loads the ReplySynevel row with the given keys, or returns null if there is none.
	 */
	public Header loadReply(int synevelUid, int countNo) throws Exception {
		String sql;
		sql = "SELECT * FROM ReplySynevel WHERE synevelUID = ? AND countNo = ?";
		Cursor cursor = database.rawQuery(sql, new String[]{Integer.toString(synevelUid), Integer.toString(countNo)});
		try {
			if (cursor.moveToFirst()) {
				// Columns are read by position, so the COL_ indexes must follow the ReplySynevel
				// column order in addSchema.
				short questionNum = cursor.getShort(COL_QUESTION_NUM);
				short previousQuestionNum = cursor.getShort(COL_PREVIOUS_QUESTION_NUM);
				short qCountNorm = cursor.getShort(COL_QCOUNT_NORM);
				short qCountAbs = cursor.getShort(COL_QCOUNT_ABS);
				// The flag is narrowed to a byte, so higher bits are dropped.
				byte flag = (byte) cursor.getInt(COL_FLAG);
				short uploadPrio = cursor.getShort(COL_UPLOAD_PRIO);
				byte[] compressedData = cursor.getBlob(COL_META);
				Header reply = new Header(synevelUid, countNo, questionNum, previousQuestionNum, qCountNorm, qCountAbs,
						uploadPrio, flag, compressedData);
				return reply;
			} else {
				return null;
			}
		} finally {

			cursor.close();
		}
	}

	/**
	 * Cursor Column Vocabulary used to read from ReplySynevel
	 */
	private static final String SYNEVEL_UID = "synevelUID";

	private static final String COUNT_NO = "countNo";

	private static final String QUESTION_NUMBER = "questionNum";

	private static final String PREVIOUS_QUESTION_NUMBER = "previousQuestionNum";

	private static final String NORMALIZED_COUNT = "qCountNorm";

	private static final String ABSOLUTE_COUNT = "qCountAbs";

	private static final String FLAG = "flag";

	private static final String UPLOAD_PRIO = "uploadPrio";

	private static final String COMPRESSED_DATA = "compressedData";

	private static final int COL_SYNEVEL_UID = 0;

	private static final int COL_COUNT_NO = 1;

	private static final int COL_QUESTION_NUM = 2;

	private static final int COL_PREVIOUS_QUESTION_NUM = 3;

	private static final int COL_QCOUNT_NORM = 4;

	private static final int COL_QCOUNT_ABS = 5;

	private static final int COL_FLAG = 6;

	private static final int COL_UPLOAD_PRIO = 7;

	private static final int COL_META = 8;

	/**
	 * Cursor Column Vocabulary used to read from ReplyQuestion
	 */
	private static final String PARAMETER_VALUES = "parameterValues";

	private static final String DATA = "data";

	private static final String DATA_CHUNK_NUMBER = "dataChunkNum";

	private static final String INVALIDATION_MASK = "invalidationMask";

	/**
	 * In ReplyQuestion the page target is stored in a column named compressedData.
	 */
	private static final String PAGE_TARGET = "compressedData";

	/**
	 * These indexes must match the ReplyQuestion column order in addSchema because the queries use
	 * SELECT *. Index 4, qCountNorm, is read through COL_QCOUNT_NORM.
	 */
	private static final int COL_PK_synevelUid = 0;

	private static final int COL_PK_countNo = 1;

	private static final int COL_PK_questionNum = 2;

	private static final int COL_PK_parameterValues = 3;

	private static final int COL_NUM_ITEMS = 5;

	private static final int COL_DATA = 6;

	private static final int COL_INVALIDATION_MASK = 8;

	private static final int COL_PAGE_TARGET = 9;

	public ReplyDao(SQLiteDatabase database, int synevelUid, int countNo) throws Exception {
		this(database);
		reply = loadReply(synevelUid, countNo);
	}

	/**
	 * The ReplyQuestion key includes dataChunkNum, so one question with the same parameter values
	 * may span several chunk rows.
	 */
	public static void addSchema(List<ImportEntry> entries) {
		String tableName;
		String schema;
		String sql;
		tableName = "ReplySynevel";
		sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
				SYNEVEL_UID + " INTEGER, " +
				COUNT_NO + " INTEGER, " +
				QUESTION_NUMBER + " INTEGER, " +
				PREVIOUS_QUESTION_NUMBER + " INTEGER, " +
				NORMALIZED_COUNT + " INTEGER, " +
				ABSOLUTE_COUNT + " INTEGER, " +
				FLAG + " INTEGER, " +
				UPLOAD_PRIO + " INTEGER, " +
				COMPRESSED_DATA + " BLOB, " +
				"PRIMARY KEY(" + SYNEVEL_UID + ", " + COUNT_NO + ")" +
				")";
		schema = sql;
		entries.add(new ImportEntry(tableName, schema));
		tableName = "ReplyQuestion";
		sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
				SYNEVEL_UID + " INTEGER, " +
				COUNT_NO + " INTEGER,  " +
				QUESTION_NUMBER + " INTEGER, " +
				PARAMETER_VALUES + " TEXT, " +
				NORMALIZED_COUNT + " INTEGER, " +
				"numItems INTEGER, " +
				DATA + " BLOB, " +
				DATA_CHUNK_NUMBER + " INTEGER, " +
				INVALIDATION_MASK + " BLOB, " +
				PAGE_TARGET + " BLOB, " +
				"PRIMARY KEY(" +
				SYNEVEL_UID + ", " +
				COUNT_NO + ", " +
				QUESTION_NUMBER + ", " +
				PARAMETER_VALUES + ", " +
				DATA_CHUNK_NUMBER +
				")" +
				")";
		schema = sql;
		entries.add(new ImportEntry(tableName, schema));
	}

	public static ReplySource[] loadAll(final SQLiteDatabase database) throws Exception {
		String sql = "SELECT * FROM ReplySynevel";
		Cursor cursor = database.rawQuery(sql, null);
		ReplySource[] replyMovelets;
		try {
			// The array is sized from the row count. Each entry runs its own query to load its
			// header.
			replyMovelets = new ReplySource[cursor.getCount()];
			int i = 0;
			while (cursor.moveToNext()) {
				int synevelUid = cursor.getInt(COL_SYNEVEL_UID);
				int countNo = cursor.getInt(COL_COUNT_NO);
				replyMovelets[i] = new ReplyDao(database, synevelUid, countNo);
				++i;
			}
		} finally {
			cursor.close();
		}
		return replyMovelets;
	}
}
