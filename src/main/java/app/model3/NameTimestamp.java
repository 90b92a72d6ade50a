/*
 * Pairs a name with a long timestamp, both final and set once by the constructor.
 */
package app.model3;

public class NameTimestamp {
   private final String name;
   private final long timestamp;

   public NameTimestamp(String name, long timestamp) {
      this.name = name;
      this.timestamp = timestamp;
   }

   public long getTimestamp() {
      return this.timestamp;
   }

   public String getName() {
      return this.name;
   }
}
