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
import app.synevel.MelVariable;
import app.store4.ListStore;
import app.util.DataUtils;
import app.wire.Payload;

/**
 * Used for global and local variables. This class queries the database. Other classes use this class to
 * work with variables from the database. When saving data, the data are stored in chunks.
 */
public class VariableTableStorage implements ListStore {

	private final SQLiteDatabase database;

	/**
	 * An Integer selects the LocalVariable table; anything else is cast to String for
	 * GlobalVariable, so other types fail with ClassCastException.
	 */
	private Object namespace;

	/**
	 * Instantiate variable table
	 * 
	 * @param database       -- database to insert to
	 * @param localNamespace -- which namespace to use
	 */
	public VariableTableStorage(SQLiteDatabase database, Object localNamespace) {
		this.database = database;
		this.namespace = localNamespace;
	}

	/**
	 * These limits are only reported; this class does not check them.
	 */
	@Override
	public int getMaxNameLength() {
		return 250;
	}

	@Override
	public int getMaxValueSize() {
		return 100000;
	}

	/**
	 * Concatenates the data column (index 2) of all rows in cursor order, relying on the query's
	 * ORDER BY dataChunkNum. Returns null when no row matches and always closes the cursor.
	 */
	private Payload readVariable(Cursor c) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			if (!c.moveToFirst()) {
				return null;
			}

			String variableName = c.getString(0);

			while (!c.isAfterLast()) {
				if (!c.isNull(2)) {
					baos.write(c.getBlob(2));
				}
				c.moveToNext();
			}

			return new Payload(variableName, baos.toByteArray());

		} finally {
			c.close();
			baos.close();
		}

	}

	/**
	 * Deletes all variables of a global namespace.
	 * 
	 * @param namespace - namespace name
	 */
	public static void deleteGlobalNamespace(SQLiteDatabase database, String namespace) throws Exception {
		database.delete("GlobalVariable",
				"namespace = ?", new String[] { namespace });
	}

	/**
	 * Deletes all variables of a local namespace.
	 *
	 * @param namespace - namespace name
	 */
	public static void deleteLocalNamespace(SQLiteDatabase database, int namespace) throws Exception {
		// The int is bound as text; SQLite converts it for the INTEGER namespace column before
		// comparing.
		database.delete("LocalVariable",
				"namespace=?", new String[] { String.valueOf(namespace) });
	}

	/**
	 * Removes rows only; both tables remain.
	 */
	public static void dropVariableTables(SQLiteDatabase move7Database) throws SQLException {
		move7Database.execSQL("DELETE FROM GlobalVariable");
		move7Database.execSQL("DELETE FROM LocalVariable");
	}

	/**
	 * Iterate through global namespaces to get them all into an array of String
	 * 
	 * @return String array with namespaces
	 */
	public static String[] listGlobalNamespaces(SQLiteDatabase database) throws Exception {
		Cursor cursor = database.rawQuery(
				"SELECT DISTINCT(namespace) FROM GlobalVariable",
				null);
		List<String> namespaces = new ArrayList<String>();
		try {
			while (cursor.moveToNext()) {
				namespaces.add(cursor.getString(0));
			}
			return namespaces.toArray(new String[] {});
		} finally {
			cursor.close();
		}
	}

	/**
	 * Create global and local variable tables
	 * 
	 * @param tables - list to which both variable table definitions are added
	 */
	public static void createVariableTables(List<ImportEntry> tables) {
		// dataChunkNum is part of the key so one variable spans several rows, one per chunk.
		tables.add(new ImportEntry("GlobalVariable",
				"CREATE TABLE IF NOT EXISTS GlobalVariable ("
						+ "variableName TEXT, "
						+ "namespace TEXT, "
						+ "data BLOB, "
						+ "dataChunkNum"
						+ " INTEGER, PRIMARY KEY(variableName, "
						+ "namespace, "
						+ "dataChunkNum))"));

		tables.add(new ImportEntry("LocalVariable",
				"CREATE TABLE IF NOT EXISTS LocalVariable ("
						+ "variableName TEXT, "
						+ "namespace INTEGER, "
						+ "data BLOB, "
						+ "dataChunkNum"
						+ " INTEGER, PRIMARY KEY(variableName, "
						+ "namespace, "
						+ "dataChunkNum))"));
	}

	/**
	 * Fetches variable set in VariableTableStorage.namespace namespace with
	 * given name
	 *
	 * @param name - name of variable
	 * @return Variable
	 */
	@Override
	public MelVariable getVariable(String name) throws Exception {
		return this.namespace instanceof Integer ? this.getLocalVariable(name) : this.getGlobalVariable(name);
	}

	/**
	 * Update the variable
	 *
	 * @param var - variable to set/update
	 */
	@Override
	public void setVariable(MelVariable var) throws Exception {
		// Old rows are deleted first; a shorter new value would otherwise leave stale chunks, and
		// a repeated chunk number would make insertOrThrow fail.
		this.deleteVariable(var);
		this.insertVariable(var);
	}

	/**
	 * Delete the variables of this namespace
	 *
	 */
	@Override
	public void clear() throws Exception {
		if (this.namespace instanceof Integer) {
			deleteLocalNamespace(this.database, (Integer) this.namespace);
		} else {
			deleteGlobalNamespace(this.database, (String) this.namespace);
		}
	}

	/**
	 * Delete one variable
	 *
	 * @param v -- variable to be deleted
	 */
	@Override
	public void deleteVariable(MelVariable v) throws Exception {
		if (this.namespace instanceof Integer) {
			Integer localNamespace = (Integer) this.namespace;
			this.database.delete("LocalVariable", "variableName=? AND "
					+ "namespace=?",
					new String[] { v.getName(), String.valueOf(localNamespace.intValue()) });
		} else {
			String globalNamespace = (String) this.namespace;
			this.database.delete("GlobalVariable",
					"variableName=? AND " + "namespace=?",
					new String[] { v.getName(), globalNamespace });
		}
	}

	/**
	 * Insert one variable with its respective data into the namespace in this
	 * object.
	 * 
	 * @param variableToInsert -- variable to insert
	 */
	@Override
	public MelVariable insertVariable(final MelVariable variableToInsert) throws Exception {
		ContentValues values = new ContentValues();
		try {
			values.put("variableName", variableToInsert.getName());

			final String table;
			if (this.namespace instanceof Integer) {
				table = "LocalVariable";
				values.put("namespace", (Integer) this.namespace);
			} else {
				table = "GlobalVariable";
				values.put("namespace", (String) this.namespace);
			}

			// Each chunk reuses the same ContentValues, overwriting data and dataChunkNum; e.g.
			// three chunks give rows numbered 0, 1 and 2.
			if (!DataUtils.isEmptyBytes(variableToInsert.getValue())) {
				byte[][] chunks = ByteChunker.splitIntoChunks(variableToInsert.getValue());
				for (int chunkNumber = 0; chunkNumber < chunks.length; chunkNumber++) {
					byte[] value = chunks[chunkNumber];
					values.put("data", value);
					values.put("dataChunkNum", (short) chunkNumber);

					this.database.insertOrThrow(table, null, values);
				}
			} else {
				// A value DataUtils reports as empty is stored as a single row numbered 0.
				values.put("data", variableToInsert.getValue());
				values.put("dataChunkNum", (short) 0);
				this.database.insertOrThrow(table, null, values);
			}
			return new Payload(variableToInsert.getName(), variableToInsert.getValue());
		} finally {
			values.clear();
		}
	}

	/**
	 * Nothing to do: every write goes straight to the database.
	 */
	@Override
	public void flush() throws Exception {
	}

	@Override
	public boolean isVolatile() {
		return false;
	}

	/**
	 * Fetches variable set in the global namespace with given name
	 * 
	 * @param name -- name of the variable to fetch
	 * @return Variable fetched
	 */
	public MelVariable getGlobalVariable(String name) throws Exception {
		return this.readVariable(this.database.rawQuery(
				"SELECT * FROM GlobalVariable WHERE "
						+ "variableName = ? AND "
						+ "namespace = ? ORDER BY "
						+ "dataChunkNum",
				new String[] { name, (String) this.namespace }));
	}

	/**
	 * Fetches variable set in the local namespace with given name
	 *
	 * @param name -- name of the variable to fetch
	 * @return Variable fetched
	 */
	public MelVariable getLocalVariable(String name) throws Exception {
		// The Integer namespace is bound as text, as in deleteLocalNamespace.
		return this.readVariable(this.database.rawQuery(
				"SELECT * FROM LocalVariable WHERE "
						+ "variableName=? AND "
						+ "namespace=? ORDER BY "
						+ "dataChunkNum",
				new String[] { name, String.valueOf((Integer) this.namespace) }));
	}
}
