/*
 * Stores named byte bodies, called containers, in the DataContainer table under the namespace
 * given at construction, one row per chunk with chunk numbers starting at 0. save removes any
 * older rows for the name and then inserts the chunks. Each chunk row repeats the name, namespace,
 * priority and timestamp. open reads the rows in chunk order and joins their blobs into a Header.
 * The static count and priority-listing methods span all namespaces and look only at chunk-0 rows,
 * so a container stored as several chunks is seen once.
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
import app.model3.StringPair;
import app.synevel.StoredMelVariable;
import app.store4.FileStore;
import app.util.DataUtils;
import app.util.StringUtil;
import app.wire.Header;

public class DataContainerStore implements FileStore {
	private final SQLiteDatabase database;
	/**
	 * Every instance query and insert is filtered or tagged by this namespace; the same container
	 * name may exist separately in other namespaces.
	 */
	private String namespace;

	public DataContainerStore(SQLiteDatabase database, String namespace) {
		this.namespace = namespace;
		this.database = database;
	}


	/**
	 * Removes every chunk row of the name in this namespace; it is not an error if there are none.
	 */
	@Override
	public void delete(String name)
			throws Exception {
		String whereClause = "containerName = ? AND namespace = ?";
		String[] whereArgs = { name, namespace };
		database.delete("DataContainer", whereClause, whereArgs);
	}

	private static final String COUNT_SQL =
			"SELECT COUNT(*) FROM DataContainer " +
					"  WHERE compressedDataChunkNum = 0";

	/**
	 * COUNT(*) always yields one row, so the -1 branch only runs if the cursor comes back empty.
	 */
	public static int countContainers(SQLiteDatabase database)
			throws Exception {
		Cursor c = database.rawQuery(DataContainerStore.COUNT_SQL.toString(), null);
		try {
			if (c.moveToFirst()) {
				return c.getInt(0);
			}
			return -1;
		} finally {
			c.close();
		}
	}

	/**
	 * Removes containers of every namespace, not just one.
	 */
	public static void clearContainers(SQLiteDatabase container) throws SQLException {
		container.execSQL("DELETE FROM DataContainer");
	}

	private static final String SQL_ORDER_BY_UPLOAD_PRIORITY_DESC =
			"SELECT containerName, namespace FROM DataContainer " +
					" WHERE compressedDataChunkNum = 0 AND uploadPrio > 0" +
					" ORDER BY uploadPrio DESC, creationTimestamp ASC";

	private static final String SQL_ORDER_BY_UPLOAD_PRIORITY_ASC =
			"SELECT containerName, namespace FROM DataContainer " +
					" WHERE compressedDataChunkNum = 0 AND uploadPrio < 0" +
					" ORDER BY uploadPrio DESC, creationTimestamp ASC";

	private static final String SQL_ORDER_BY_TIMESTAMP_ASC =
			"SELECT containerName, namespace FROM DataContainer " +
					" WHERE compressedDataChunkNum = 0 AND uploadPrio = 0" +
					" ORDER BY creationTimestamp ASC";

	/**
	 * Only the sign of uploadPriority matters: 7 behaves like 1. Positive selects rows with
	 * uploadPrio > 0, highest first. Negative selects uploadPrio < 0, closest to zero first, so -1
	 * comes before -5. Zero selects uploadPrio = 0. Ties, and the zero group, are ordered oldest
	 * creationTimestamp first. Each result is a StringPair of name and namespace.
	 */
	public static Object[] listContainersByPrio(SQLiteDatabase database, int uploadPriority)
			throws Exception {
		final Cursor cursor;
		if (uploadPriority > 0) {
			cursor = database.rawQuery(SQL_ORDER_BY_UPLOAD_PRIORITY_DESC, new String[]{}
			);
		} else if (uploadPriority < 0) {
			cursor = database.rawQuery(SQL_ORDER_BY_UPLOAD_PRIORITY_ASC, new String[]{}
			);
		} else {
			cursor = database.rawQuery(SQL_ORDER_BY_TIMESTAMP_ASC, new String[]{}
			);
		}
		List<Object> list = new ArrayList<Object>();
		try {
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				String namespace = cursor.getString(1);
				list.add(new StringPair(name, namespace));
			}
			return list.toArray();
		}
		finally {
			cursor.close();
		}
	}

	/**
	 * The key includes the chunk number, so one container takes several rows. The key also
	 * includes the namespace, so equal names in different namespaces do not collide.
	 */
	static final String CREATE_SQL =
			"CREATE TABLE IF NOT EXISTS DataContainer " +
					"(containerName TEXT, namespace TEXT, uploadPrio INTEGER, " +
					"creationTimestamp INTEGER, compressedData BLOB, compressedDataChunkNum " +
					"INTEGER, PRIMARY KEY(containerName, namespace, " +
					"compressedDataChunkNum))";
	public static void createTable(List<ImportEntry> tables) {
		tables.add(new ImportEntry("DataContainer", CREATE_SQL));
	}

	/**
	 * Nothing is buffered, because every write goes straight to the database.
	 */
	@Override
	public void flush() throws Exception {
	}

	/**
	 * A blank prefix lists every name in the namespace. Otherwise names starting with the prefix
	 * are listed, and a '%' or '_' inside the prefix also acts as a LIKE wildcard. DISTINCT
	 * collapses the chunk rows of each name into one entry.
	 */
	@Override
	public String[] list(String prefix) throws Exception {
		final Cursor cursor;
		if(StringUtil.isBlank(prefix))
		{
			cursor = database.rawQuery("SELECT DISTINCT(containerName) FROM DataContainer WHERE namespace = ?",
					new String[]{namespace});

		} else{
			cursor = database.rawQuery("SELECT DISTINCT(containerName) FROM DataContainer WHERE containerName LIKE ? AND namespace= ?",
					new String[]{prefix+"%", namespace});
		}


		List<String> list = new ArrayList<String>();
		try {
			while (cursor.moveToNext()) {
				String str = cursor.getString(0);
				list.add(str);
			}
			String[] strArray = new String[list.size()];
			strArray = list.toArray(strArray);
			return strArray;

		}
		finally {
			cursor.close();
		}
	}

	@Override
	public void save(StoredMelVariable file) throws Exception {
		// Deleting first keeps stale chunks out. If an old body had 3 chunks and the new one has
		// 1, rows 1 and 2 would otherwise survive and open would append them.
		delete(file.getName());
		ContentValues initialValues = new ContentValues();
		try {
			initialValues.put("containerName", file.getName());
			initialValues.put("namespace", namespace);
			initialValues.put("uploadPrio", file.getCode());
			initialValues.put("creationTimestamp", file.getTimestamp());

			// A null or empty body still gets a chunk-0 row holding that value, so the container
			// is still counted, listed by priority and openable.
			if (!DataUtils.isEmptyBytes(file.getBody())) {
				byte[][] chunks = ByteChunker.splitIntoChunks(file.getBody());
				int count = 0;
				// The same ContentValues is reused, and only the data and chunk number change per
				// row; name, namespace, priority and timestamp carry over.
				for(byte[] chunk : chunks){
					initialValues.put("compressedData", chunk);
					initialValues.put("compressedDataChunkNum", (short) count);

					database.insertOrThrow("DataContainer", null,
							initialValues);
					count++;
				}

			} else {

				initialValues.put("compressedData", file.getBody());
				initialValues.put("compressedDataChunkNum", (short) 0);
				database.insertOrThrow("DataContainer", null, initialValues);
			}


		}
		finally {
			initialValues.clear();
		}

	}

	/**
	 * Returns null if the name has no rows in this namespace. Priority and timestamp come from the
	 * first row only. Null blobs are skipped, so an empty body reopens as an empty array.
	 */
	@Override
	public StoredMelVariable open(String name) throws Exception {
		String sql ="SELECT * FROM DataContainer WHERE containerName = ? AND namespace = ? "
				+ "ORDER BY compressedDataChunkNum";


		final Cursor cursor = database.rawQuery(sql, 		
				new String[] {name, namespace});
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			if (cursor.moveToFirst()) {
				// Column positions 2, 3 and 4 follow the column order in CREATE_SQL, since the
				// query selects every column.
				short uploadPrio = cursor.getShort(2);
				long creationTimestamp = cursor.getLong(3);

				while(!cursor.isAfterLast()){

					byte[] chunk = cursor.getBlob(4);
					if (chunk != null) {
						outputStream.write(chunk);
					}

					cursor.moveToNext();
				}


				return new Header(name,
						uploadPrio, creationTimestamp, outputStream.toByteArray());
			} else {
				return null;
			}
		} finally {
			cursor.close();
			outputStream.close();
		}

	}
}
