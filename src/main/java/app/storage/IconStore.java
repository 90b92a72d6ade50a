/*
 * Reads custom icons, stored as blobs keyed by a numeric id in the CustomIcons table, whose schema
 * addSchema contributes.
 */
package app.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.db.ImportEntry;
import app.repo.IconRepository;

public class IconStore implements IconRepository {
   private final SQLiteDatabase db;

   public static void addSchema(List<ImportEntry> tables) {
      tables.add(
         new ImportEntry(
            "CustomIcons",
            "CREATE TABLE IF NOT EXISTS CustomIcons (customIconID INTEGER PRIMARY KEY, value BLOB)"
         )
      );
   }

   public IconStore(SQLiteDatabase db) {
      this.db = db;
   }

   @Override
   public byte[] getIcon(short id) throws Exception {
      String sql = "SELECT value FROM CustomIcons WHERE customIconID = ?";
      // The short id is passed as its decimal text; no matching row gives null.
      String[] args = new String[]{String.valueOf(id)};
      Cursor cursor = this.db.rawQuery(sql, args);

      byte[] out;
      try {
         if (!cursor.moveToFirst()) return null;
         out = cursor.getBlob(0);
      } finally {
         cursor.close();
      }

      return out;
   }

   @Override
   public short[] getIconIds() {
      String sql = "SELECT customIconID FROM CustomIcons";
      Cursor cursor = this.db.rawQuery(sql, new String[0]);

      short[] result;
      try {
         // Ids are gathered in a list first because the row count is not known until the cursor is
         // read, then copied into a short array; an empty table gives a zero-length array.
         List ids = new ArrayList();

         while(cursor.moveToNext()) {
            short id = cursor.getShort(0);
            ids.add(new Short(id));
         }

         result = new short[ids.size()];
         int i = 0;

         short id;
         // The update clause stores each id after the body unwraps it, so the array follows the
         // cursor's row order.
         for(Iterator iter = ids.iterator(); iter.hasNext(); result[i++] = id) {
            Short s = (Short)iter.next();
            id = s.shortValue();
         }
      } finally {
         cursor.close();
      }

      return result;
   }
}
