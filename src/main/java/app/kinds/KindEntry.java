/*
 * Holds a kind byte, an editable title and a fixed key, and orders entries by kind through
 * compareTo.
 */
package app.kinds;

import app.index.Sortable;

public class KindEntry implements Sortable {
   public static Byte KIND_ZERO = new Byte((byte)0);
   public static Byte KIND_TEN = new Byte((byte)10);
   public static Byte KIND_ELEVEN = new Byte((byte)11);
   public static Byte KIND_TWELVE = new Byte((byte)12);
   public static Byte KIND_THIRTEEN = new Byte((byte)13);
   public static Byte KIND_FOURTEEN = new Byte((byte)14);
   public static Byte KIND_THIRTY = new Byte((byte)30);
   public static Byte KIND_THIRTY_ONE = new Byte((byte)31);
   public static Byte KIND_THIRTY_TWO = new Byte((byte)32);
   public static Byte KIND_THIRTY_THREE = new Byte((byte)33);
   public static Byte KIND_FIFTY = new Byte((byte)50);
   public static Byte KIND_FIFTY_ONE = new Byte((byte)51);
   private final Byte kind;
   private String title;
   private final String key;

   public KindEntry(Byte kind, String title, String key) {
      this.kind = kind;
      this.title = title;
      this.key = key;
   }

   public Byte getKind() {
      return this.kind;
   }

   public String getKey() {
      return this.key;
   }

   public String getTitle() {
      return this.title;
   }

   /**
    * Orders by the difference of the two kind bytes, so kinds 10 and 31 give -21; a byte
    * difference always fits in an int. A null or any object that is not a KindEntry compares as
    * equal and gives 0.
    */
   public int compareTo(Object o) {
      if (o != null && o instanceof KindEntry) {
         KindEntry other = (KindEntry)o;
         return this.getKind().byteValue() - other.getKind().byteValue();
      } else {
         return 0;
      }
   }

   public void setTitle(String title) {
      this.title = title;
   }
}
