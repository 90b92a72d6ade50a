/*
 * Holds an id, a label and a size, all final and set once by the constructor, read back through
 * getters.
 */
package app.model3;

public class ItemRecord {
   private final long id;
   private final String label;
   private final long size;

   public ItemRecord(long id, String label, long size) {
      this.id = id;
      this.label = label;
      this.size = size;
   }

   public long getSize() {
      return this.size;
   }

   public String getLabel() {
      return this.label;
   }

   public long getId() {
      return this.id;
   }
}
