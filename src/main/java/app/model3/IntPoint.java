/*
 * Holds two final ints, x and y, set once by the constructor, with no getters.
 */
package app.model3;

public class IntPoint {
   private final int x;
   private final int y;

   public IntPoint(int x, int y) {
      this.x = x;
      this.y = y;
   }
}
