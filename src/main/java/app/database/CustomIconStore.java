/*
 * Stores icon bytes in the CustomIcons SQLite table, one BLOB row per short id, behind the
 * RecordStore interface. writeRecord chooses between insert, update and delete by first asking
 * hasIcon whether a row exists, so the private helpers are only reached in the case that fits
 * them. readRecord and listIds only query the table.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import storage.RecordStore;
import app.db.ImportEntry;

public class CustomIconStore implements RecordStore {
   private final SQLiteDatabase database;

   public CustomIconStore(SQLiteDatabase database) {
      this.database = database;
   }

   private void deleteIcon(int iconId) {
      String[] args = new String[]{String.valueOf(iconId)};
      this.database.delete("CustomIcons", "customIconID = ?", args);
   }

   /**
    * Only tests whether a row exists; the selected value is never read. The cursor is closed even
    * if moveToFirst throws.
    */
   private boolean hasIcon(int iconId) {
      Cursor cursor = this.database.rawQuery("SELECT value FROM CustomIcons WHERE customIconID = ?", new String[]{String.valueOf(iconId)});

      boolean found;
      try {
         found = cursor.moveToFirst();
      } finally {
         cursor.close();
      }

      return found;
   }

   /**
    * insertOrThrow raises an SQLException on a duplicate customIconID, so callers must check
    * hasIcon first, as writeRecord does.
    */
   private void insertIcon(byte[] data, int iconId) {
      ContentValues values = new ContentValues();

      try {
         values.put("customIconID", iconId);
         values.put("value", data);
         this.database.insertOrThrow("CustomIcons", (String)null, values);
      } finally {
         values.clear();
      }

   }

   /**
    * Adds the CREATE TABLE IF NOT EXISTS entry that the owning database runs to build the table;
    * running it again on an existing table changes nothing.
    */
   public static void addSchema(List<ImportEntry> schemas) {
      schemas.add(new ImportEntry("CustomIcons", "CREATE TABLE IF NOT EXISTS CustomIcons (customIconID INTEGER PRIMARY KEY, value BLOB)"));
   }

   private void updateIcon(byte[] data, int iconId) {
      ContentValues values = new ContentValues();

      try {
         values.put("value", data);
         String[] args = new String[]{String.valueOf(iconId)};
         this.database.update("CustomIcons", values, "customIconID = ?", args);
      } finally {
         values.clear();
      }

   }

   @Override
   public byte[] readRecord(short iconId) throws Exception {
      Cursor cursor = this.database.rawQuery("SELECT value FROM CustomIcons WHERE customIconID = ?", new String[]{String.valueOf(iconId)});

      try {
         // An id with no row yields null rather than an exception.
         if (!cursor.moveToFirst()) {
            return null;
         }

         return cursor.getBlob(0);
      } finally {
         cursor.close();
      }
   }

   @Override
   public short[] listIds() {
      // There is no ORDER BY, so the ids come back in whatever order SQLite returns them.
      Cursor cursor = this.database.rawQuery("SELECT customIconID FROM CustomIcons", new String[0]);
      ArrayList<Short> ids = new ArrayList<>();

      short[] result;
      try {
         while(cursor.moveToNext()) {
            short id = cursor.getShort(0);
            ids.add(new Short(id));
         }

         // Copies the boxed list into a primitive array; an empty table gives a zero-length array.
         result = new short[ids.size()];
         int index = 0;

         for(Iterator<Short> iterator = ids.iterator(); iterator.hasNext(); ++index) {
            result[index] = iterator.next();
         }
      } finally {
         cursor.close();
      }

      return result;
   }

   /**
    * Inserts, updates or (with null data) removes the icon stored under the given id.
    */
   @Override
   public void writeRecord(byte[] data, short iconId) throws Exception {
      // There are four cases. A present row with null data is deleted, and a present row with data
      // is updated. An absent row with data is inserted, and an absent row with null data is left
      // alone.
      if (this.hasIcon(iconId)) {
         if (data == null) {
            this.deleteIcon(iconId);
         } else {
            this.updateIcon(data, iconId);
         }
      } else if (data != null) {
         this.insertIcon(data, iconId);
      }

   }
}
