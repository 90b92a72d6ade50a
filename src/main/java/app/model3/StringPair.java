/*
 * Holds two strings, first and second, set by the constructor and read through getters, with no
 * setters.
 */
package app.model3;

public class StringPair {
   private String first;
   private String second;

   public StringPair(String first, String second) {
      this.first = first;
      this.second = second;
   }

   public String getFirst() {
      return this.first;
   }

   public String getSecond() {
      return this.second;
   }
}
