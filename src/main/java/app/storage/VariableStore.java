/*
 * Reads chunked variables from the GlobalVariable and LocalVariable tables and lists their names
 * and namespaces. The namespace given at construction picks the table: an Integer selects
 * LocalVariable and anything else GlobalVariable, and both readVariable and listVariableNames
 * branch on that. Both read paths hand the cursor to readBlobs, which joins the data chunks into
 * one NamedBlob.
 */
package app.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.repo.VariableRepository;
import app.codec.NamedBlob;
import app.db.ImportEntry;
import app.form.MelVarEntry;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class VariableStore implements VariableRepository {
  private final SQLiteDatabase database;
  /**
   * An Integer for local variables and a String for global ones; readGlobalVariable casts it to
   * String.
   */
  private Object namespace = null;

  public VariableStore(SQLiteDatabase database, Object namespace) {
    this.database = database;
    this.namespace = namespace;
  }

  private NamedBlob readBlobs(Cursor cursor) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try {
      if (cursor.moveToFirst()) {
        // The name comes from column 0 of the first row. Data is column 2 in CREATE TABLE order,
        // and each row adds its chunk, so the caller's ORDER BY dataChunkNum sets the byte order.
        String name = cursor.getString(0);
        while (!cursor.isAfterLast()) {
          byte[] blob = cursor.getBlob(2);
          output.write(blob);
          cursor.moveToNext();
        }
        return new NamedBlob(name, output.toByteArray());
      }
      return null;
    } finally {
      // The cursor is closed here, so callers must not reuse it; with no rows, null is returned.
      cursor.close();
      output.close();
    }
  }

  public static String[] getGlobalNamespaces(SQLiteDatabase database) throws Exception {
    Cursor cursor = database.rawQuery("SELECT DISTINCT(namespace) FROM GlobalVariable", null);
    List<String> entries = new ArrayList<String>();
    try {
      while (cursor.moveToNext()) {
        String namespace = cursor.getString(0);
        entries.add(namespace);
      }
      return entries.toArray(new String[0]);
    } finally {
      cursor.close();
    }
  }

  public static int[] getLocalNamespaces(SQLiteDatabase database) throws Exception {
    Cursor cursor = database.rawQuery("SELECT DISTINCT(namespace) FROM LocalVariable", null);
    try {
      // The array is sized from the distinct count, so each namespace appears once.
      int[] entries = new int[cursor.getCount()];
      int index = 0;
      while (cursor.moveToNext()) {
        int namespace = cursor.getInt(0);
        entries[index] = namespace;
        index++;
      }
      return entries;
    } finally {
      cursor.close();
    }
  }

  public static void addVariableTables(List<ImportEntry> entries) {
    // Both tables share the same layout except for the namespace column type: TEXT for global and
    // INTEGER for local.
    entries.add(new ImportEntry("GlobalVariable", "CREATE TABLE IF NOT EXISTS GlobalVariable (variableName TEXT, namespace TEXT, data BLOB, dataChunkNum INTEGER, PRIMARY KEY(variableName, namespace, dataChunkNum))"));
    entries.add(new ImportEntry("LocalVariable", "CREATE TABLE IF NOT EXISTS LocalVariable (variableName TEXT, namespace INTEGER, data BLOB, dataChunkNum INTEGER, PRIMARY KEY(variableName, namespace, dataChunkNum))"));
  }

  @Override
  public MelVarEntry readVariable(String name) throws Exception{
    Object namespace = this.namespace;
    if (namespace instanceof Integer)
      return readLocalVariable(name);
    return readGlobalVariable(name);
  }
  
  @Override
  public String[] listVariableNames() {
    Object namespace = this.namespace;
    String command;
    if (namespace instanceof Integer)
      command = "SELECT DISTINCT(variableName) FROM LocalVariable WHERE namespace=?";
    else
      command = "SELECT DISTINCT(variableName) FROM GlobalVariable WHERE namespace=?";
    // The namespace is bound as text in both branches; for example, Integer 7 becomes "7".
    String[] args = { String.valueOf(namespace) };
    Cursor cursor = this.database.rawQuery(command, args);
    try {
      String[] names = new String[cursor.getCount()];
      int index = 0;
      while (cursor.moveToNext()) {
        String name = cursor.getString(0);
        names[index] = name;
        index++;
      }
      return names;
    } finally {
      cursor.close();
    }
  }
  
  @Override
  public boolean supportsUpdate() {
    // This store is read-only, so updates are not supported.
    return false;
  }

  public MelVarEntry readGlobalVariable(String name) throws Exception {
    String command = "SELECT * FROM GlobalVariable WHERE variableName = ? AND namespace = ? ORDER BY dataChunkNum";
    Object namespace = this.namespace;
    // The String cast throws ClassCastException when the namespace is an Integer; readVariable
    // sends Integer namespaces to readLocalVariable instead.
    String[] args = { name, (String) namespace };
    Cursor cursor = this.database.rawQuery(command, args);
    return readBlobs(cursor);
  }

  public MelVarEntry readLocalVariable(String name) throws Exception {
    String command = "SELECT * FROM LocalVariable WHERE variableName=? AND namespace=? ORDER BY dataChunkNum";
    Object namespace = this.namespace;
    String[] args = { name, String.valueOf(namespace) };
    Cursor cursor = this.database.rawQuery(command, args);
    return readBlobs(cursor);
  }
}
