/*
 * Maps a type byte to a level and a mode in its constructor, and converts a Vector of Tiers to an
 * array.
 */
package app.kinds;

import java.util.Vector;

public class Tier {
   private String name;
   private byte level;
   private byte mode;

   public Tier(byte type, String name) {
      this.name = name;
      // Types 0, 3, 4 and 5 give level 1, type 1 gives level 2 and type 2 gives level 3, each
      // keeping the type as mode; any other type gives level 1 with mode 0.
      switch(type) {
      case 0:
      case 3:
      case 4:
      case 5:
         this.level = 1;
         this.mode = type;
         break;
      case 1:
         this.level = 2;
         this.mode = type;
         break;
      case 2:
         this.level = 3;
         this.mode = type;
         break;
      default:
         this.level = 1;
         this.mode = 0;
      }

   }

   public static Tier[] fromVector(Vector items) {
      // A null Vector gives an empty array; an element that is not a Tier makes the cast throw
      // ClassCastException.
      if (items == null) {
         return new Tier[0];
      } else {
         int size = items.size();
         Tier[] tiers = new Tier[size];

         for(int index = 0; index < size; ++index) {
            Tier tier = (Tier)items.elementAt(index);
            tiers[index] = tier;
         }

         return tiers;
      }
   }

   public String getName() {
      return this.name;
   }
}
