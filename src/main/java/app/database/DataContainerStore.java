/*
 * Keeps named data containers in the DataContainer table, scoped by the namespace given at
 * construction, with each container's bytes spread over rows numbered by compressedDataChunkNum.
 * closeFile writes a container by deleting every row for its name and namespace, then inserting
 * one row per chunk; each row repeats the same uploadPrio and creationTimestamp. openFile reads
 * the rows back in chunk order and joins their blobs. listFiles and the static listNamespaces only
 * read names.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import storage.FileSystem;
import app.db.ImportEntry;
import app.files2.ByteChunker;
import app.model.Variable;
import app.record.TaggedRecord;
import app.util.DataUtils;
import app.util.StringUtil;

public class DataContainerStore implements FileSystem {
   private String namespace;
   private final SQLiteDatabase database;

   public DataContainerStore(SQLiteDatabase database, String namespace) {
      this.namespace = namespace;
      this.database = database;
   }

   /**
    * Static, so it needs no namespace; it collects each distinct namespace across all stored
    * containers.
    */
   public static String[] listNamespaces(SQLiteDatabase database) throws Exception {
      Cursor cursor = database.rawQuery("SELECT DISTINCT(namespace) FROM DataContainer", (String[])null);
      List<String> namespaces = new ArrayList<>();

      String[] result;
      try {
         while(cursor.moveToNext()) {
            namespaces.add(cursor.getString(0));
         }

         result = namespaces.toArray(new String[0]);
      } finally {
         cursor.close();
      }

      return result;
   }

   public static void addSchema(List<ImportEntry> schemas) {
      schemas.add(new ImportEntry("DataContainer", "CREATE TABLE IF NOT EXISTS DataContainer (containerName TEXT, namespace TEXT, uploadPrio INTEGER, creationTimestamp INTEGER, compressedData BLOB, compressedDataChunkNum INTEGER, PRIMARY KEY(containerName, namespace, compressedDataChunkNum))"));
   }

   /**
    * Reads a container and joins its data chunks in chunk order.
    */
   @Override
   public Variable openFile(String containerName) throws Exception {
      Cursor cursor = this.database.rawQuery("SELECT * FROM DataContainer WHERE containerName = ? AND namespace = ? ORDER BY compressedDataChunkNum", new String[]{containerName, this.namespace});
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      try {
         // A name with no row in this namespace yields null.
         if (!cursor.moveToFirst()) {
            return null;
         }

         // Priority and timestamp are read from the first row only, since closeFile writes the
         // same values into every row of a container.
         short uploadPrio = cursor.getShort(2);
         long creationTimestamp = cursor.getLong(3);

         while(!cursor.isAfterLast()) {
            byte[] chunk = cursor.getBlob(4);
            // A null blob adds nothing, so a container whose only row holds null reads back as a
            // zero-length array.
            if (chunk != null) {
               stream.write(chunk);
            }
            cursor.moveToNext();
         }

         return new TaggedRecord(containerName, uploadPrio, creationTimestamp, stream.toByteArray());
      } finally {
         cursor.close();
         stream.close();
      }
   }

   @Override
   public String[] listFiles(String prefix) throws Exception {
      Cursor cursor;
      if (StringUtil.isBlank(prefix)) {
         cursor = this.database.rawQuery("SELECT DISTINCT(containerName) FROM DataContainer WHERE namespace = ?", new String[]{this.namespace});
      } else {
         // SQLite LIKE also treats % and _ inside the prefix as wildcards; for example, prefix
         // "a_" becomes the pattern "a_%", which also matches "ab1".
         cursor = this.database.rawQuery("SELECT DISTINCT(containerName) FROM DataContainer WHERE containerName LIKE ? AND namespace= ?", new String[]{prefix + "%", this.namespace});
      }

      List<String> names = new ArrayList<>();

      try {
         while(cursor.moveToNext()) {
            names.add(cursor.getString(0));
         }
      } finally {
         cursor.close();
      }

      return names.toArray(new String[0]);
   }

   /**
    * Replaces the stored container; non-empty data is split into chunks stored as separate rows.
    */
   @Override
   public void closeFile(Variable container) throws Exception {
      // Deleting first removes chunk rows left by a longer earlier version of the container.
      // Without it, a shorter write would leave stale chunks behind or hit the primary key in
      // insertOrThrow.
      this.deleteContainer(container.getName());
      ContentValues values = new ContentValues();

      try {
         values.put("containerName", container.getName());
         values.put("namespace", this.namespace);
         values.put("uploadPrio", container.getOrder());
         values.put("creationTimestamp", container.getTimestamp());
         int index;
         if (!DataUtils.isEmptyBytes(container.getRawValue())) {
            byte[][] chunks = ByteChunker.splitIntoChunks(container.getRawValue());
            int count = chunks.length;

            // The same ContentValues object is reused, so only the blob and the chunk number
            // change from row to row. For example, three chunks give rows numbered 0, 1 and 2.
            for(index = 0; index < count; ++index) {
               values.put("compressedData", chunks[index]);
               values.put("compressedDataChunkNum", (short)index);
               this.database.insertOrThrow("DataContainer", (String)null, values);
            }
         } else {
            // Empty data is still stored as a single row with chunk number 0, so openFile finds
            // the container instead of returning null.
            values.put("compressedData", container.getRawValue());
            index = 0;
            values.put("compressedDataChunkNum", (short)index);
            this.database.insertOrThrow("DataContainer", (String)null, values);
         }
      } finally {
         values.clear();
      }

   }

   public void deleteContainer(String containerName) throws Exception {
      String[] args = new String[]{containerName, this.namespace};
      this.database.delete("DataContainer", "containerName = ? AND namespace = ?", args);
   }
}
