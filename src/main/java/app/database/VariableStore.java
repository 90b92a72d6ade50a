/*
 * Reads and writes named variables stored as chunk rows in one of two tables, chosen from the
 * namespace's runtime type. An Integer namespace selects LocalVariable, and any other value
 * selects GlobalVariable, where it is cast to String. openChild, listChildren and attach make this
 * choice on each call. getGlobal and getLocal issue a query whose rows readVariable joins, in
 * dataChunkNum order, into a NamedBlob. The static methods list the distinct namespaces of each
 * table and register both table definitions.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.ImportEntry;
import app.files2.ByteChunker;
import app.model.VariableRecord;
import app.record.NamedBlob;
import storage.Node;
import app.util.DataUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides node operations for variable storage in SQLite database.
 * Implements Node to manage both global and local variable namespaces.
 */
public class VariableStore implements Node {
    private final SQLiteDatabase database;
    /**
     * Must be an Integer or a String, because the global paths cast it to String.
     */
    private Object namespace;

    public VariableStore(SQLiteDatabase db, Object namespace) {
        this.database = db;
        this.namespace = namespace;
    }

    /**
     * SELECT * returns variableName, namespace, data and dataChunkNum, so column 0 is the name and
     * column 2 the chunk bytes. This method takes ownership of the cursor and closes it in every
     * case.
     */
    private NamedBlob readVariable(Cursor cursor) throws Exception {
        ByteArrayOutputStream valueStream = new ByteArrayOutputStream();
        try {
            // With no rows it returns null, and openChild passes that null on to its caller.
            if (cursor.moveToFirst()) {
                String variableName = cursor.getString(0);
                while (!cursor.isAfterLast()) {
                    byte[] value = cursor.getBlob(2);
                    valueStream.write(value);
                    cursor.moveToNext();
                }
                return new NamedBlob(variableName, valueStream.toByteArray());
            }
        } finally {
            cursor.close();
            valueStream.close();
        }
        return null;
    }

    public static String[] getGlobalNamespaces(SQLiteDatabase db) throws Exception {
        Cursor cursor = db.rawQuery("SELECT DISTINCT(namespace) FROM GlobalVariable", null);
        List<String> namespaces = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                namespaces.add(cursor.getString(0));
            }
            return namespaces.toArray(new String[0]);
        } finally {
            cursor.close();
        }
    }

    public static int[] getLocalNamespaces(SQLiteDatabase db) throws Exception {
        Cursor cursor = db.rawQuery("SELECT DISTINCT(namespace) FROM LocalVariable", null);
        try {
            // getCount sizes the array exactly, one slot per distinct namespace.
            int[] namespaces = new int[cursor.getCount()];
            int index = 0;
            while (cursor.moveToNext()) {
                namespaces[index] = cursor.getInt(0);
                index++;
            }
            return namespaces;
        } finally {
            cursor.close();
        }
    }

    public static void addTables(List<ImportEntry> entries) {
        entries.add(new ImportEntry(
                "GlobalVariable",
                "CREATE TABLE IF NOT EXISTS GlobalVariable (variableName TEXT, namespace TEXT, data BLOB, dataChunkNum INTEGER, PRIMARY KEY(variableName, namespace, dataChunkNum))"
        ));
        entries.add(new ImportEntry(
                "LocalVariable",
                "CREATE TABLE IF NOT EXISTS LocalVariable (variableName TEXT, namespace INTEGER, data BLOB, dataChunkNum INTEGER, PRIMARY KEY(variableName, namespace, dataChunkNum))"
        ));
    }

    @Override
    public VariableRecord openChild(String path) throws Exception {
        // Integer 7, for example, reads from LocalVariable, and "cfg" reads from GlobalVariable.
        return namespace instanceof Integer ? this.getLocal(path) : this.getGlobal(path);
    }

    @Override
    public String[] listChildren() {
        String query = namespace instanceof Integer
                ? "SELECT DISTINCT(variableName) FROM LocalVariable WHERE namespace=?"
                : "SELECT DISTINCT(variableName) FROM GlobalVariable WHERE namespace=?";
        // The bound argument is text, for example "5" for Integer 5. The INTEGER affinity of
        // LocalVariable's namespace column lets SQLite compare it as the number 5.
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(namespace)});
        try {
            // DISTINCT is needed because every chunk row repeats the variable name.
            String[] paths = new String[cursor.getCount()];
            int index = 0;
            while (cursor.moveToNext()) {
                paths[index] = cursor.getString(0);
                index++;
            }
            return paths;
        } finally {
            cursor.close();
        }
    }

    @Override
    public VariableRecord attach(VariableRecord record) throws Exception {
        ContentValues values = new ContentValues();
        try {
            values.put("variableName", record.getVariableName());
            String tableName;
            if (namespace instanceof Integer) {
                tableName = "LocalVariable";
                values.put("namespace", (Integer) namespace);
            } else {
                tableName = "GlobalVariable";
                values.put("namespace", (String) namespace);
            }
            // A non-empty value is split into rows numbered from 0 that share the same name and
            // namespace. Reading them back in dataChunkNum order restores the original bytes.
            if (!DataUtils.isEmptyBytes(record.getValue())) {
                byte[][] chunks = ByteChunker.splitIntoChunks(record.getValue());
                for (int i = 0; i < chunks.length; i++) {
                    values.put("data", chunks[i]);
                    values.put("dataChunkNum", (short)i);
                    // The primary key covers name, namespace and chunk number, so writing a name
                    // that already exists in this namespace throws.
                    database.insertOrThrow(tableName, null, values);
                }
            } else {
                // An empty value is stored as a single chunk 0 row, so the variable still appears
                // in listChildren and can be read back.
                values.put("data", record.getValue());
                values.put("dataChunkNum", (short)0);
                database.insertOrThrow(tableName, null, values);
            }
            // The result is built from the input record, not read back from the database.
            return new NamedBlob(record.getVariableName(), record.getValue());
        } finally {
            values.clear();
        }
    }

    public VariableRecord getGlobal(String variableName) throws Exception {
        Cursor cursor = database.rawQuery(
                "SELECT * FROM GlobalVariable WHERE variableName = ? AND namespace = ? ORDER BY dataChunkNum",
                new String[]{variableName, (String) namespace}
        );
        return this.readVariable(cursor);
    }

    public VariableRecord getLocal(String variableName) throws Exception {
        Cursor cursor = database.rawQuery(
                "SELECT * FROM LocalVariable WHERE variableName=? AND namespace=? ORDER BY dataChunkNum",
                new String[]{variableName, String.valueOf((Integer)namespace)}
        );
        return this.readVariable(cursor);
    }

    @Override
    public boolean isOpen() {
        return false;
    }
}
