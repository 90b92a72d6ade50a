/*
 * Stores named data containers in the DataContainer table, each split over rows by chunk number
 * within a namespace. addSchema supplies the CREATE TABLE entry used when the database is built.
 * An instance bound to one namespace reads a container back by joining its chunks, or lists
 * container names, while listNamespaces covers the whole table.
 */
package app.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.codec.Descriptor;
import app.db.ImportEntry;
import app.form.MelVar;
import app.repo.ContainerRepository;
import app.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DataContainerStore implements ContainerRepository {
   private String namespace;
   private final SQLiteDatabase db;

   public DataContainerStore(SQLiteDatabase db, String namespace) {
      this.namespace = namespace;
      this.db = db;
   }

   public static String[] listNamespaces(SQLiteDatabase db) throws Exception {
      // DISTINCT gives each namespace once, however many containers or chunks it holds.
      String query = "SELECT DISTINCT(namespace) FROM DataContainer";
      Cursor c = db.rawQuery(query, null);
      List namespaces = new ArrayList();

      try {
         while(c.moveToNext()) {
            String ns = c.getString(0);
            namespaces.add(ns);
         }

         return (String[])namespaces.toArray(new String[0]);
      } finally {
         c.close();
      }
   }

   public static void addSchema(List<ImportEntry> tables) {
      tables.add(
         new ImportEntry(
            "DataContainer",
            "CREATE TABLE IF NOT EXISTS DataContainer (containerName TEXT, namespace TEXT, uploadPrio INTEGER, creationTimestamp INTEGER, compressedData BLOB, compressedDataChunkNum INTEGER, PRIMARY KEY(containerName, namespace, compressedDataChunkNum))"
         )
      );
   }

   public MelVar getContainer(String name) throws Exception {
      // SELECT * returns columns in CREATE TABLE order, so index 2 is uploadPrio, 3 is
      // creationTimestamp and 4 is compressedData.
      String query = "SELECT * FROM DataContainer WHERE containerName = ? AND namespace = ? ORDER BY compressedDataChunkNum";
      String[] params = new String[]{name, this.namespace};
      Cursor c = this.db.rawQuery(query, params);
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      Descriptor container;
      try {
         // No rows gives null; the finally block still closes the cursor and the stream.
         if (!c.moveToFirst()) return null;

         // Priority and timestamp come from the first chunk row only.
         short uploadPrio = c.getShort(2);
         long timestamp = c.getLong(3);

         // the data is stored in chunks, ordered by chunk number
         while(!c.isAfterLast()) {
            // Null blobs are skipped; chunks 0 and 1 holding 3 and 2 bytes give a 5-byte array.
            byte[] chunk = c.getBlob(4);
            if (chunk != null) {
               out.write(chunk);
            }
            c.moveToNext();
         }

         container = new Descriptor(name, uploadPrio, timestamp, out.toByteArray());
      } finally {
         c.close();
         out.close();
      }

      return container;
   }

   public String[] getContainerNames(String prefix) throws Exception {
      Cursor c;
      // A blank prefix lists every name in the namespace, otherwise only names starting with the
      // prefix; LIKE treats '%' and '_' inside the prefix as wildcards.
      if (StringUtil.isBlank(prefix)) {
         String query = "SELECT DISTINCT(containerName) FROM DataContainer WHERE namespace = ?";
         String[] params = new String[]{this.namespace};
         c = this.db.rawQuery(query, params);
      } else {
         String query = "SELECT DISTINCT(containerName) FROM DataContainer WHERE containerName LIKE ? AND namespace= ?";
         String[] params = new String[]{prefix + "%", this.namespace};
         c = this.db.rawQuery(query, params);
      }

      List names = new ArrayList();

      try {
         while(c.moveToNext()) {
            String name = c.getString(0);
            names.add(name);
         }

         return (String[])names.toArray(new String[0]);
      } finally {
         c.close();
      }
   }
}
