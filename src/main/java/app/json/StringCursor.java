package app.json;

import java.util.Objects;

public final class StringCursor {
   private String text;
   private int start;
   private int end;
   private int position;

   public StringCursor(String text) {
      this(text, 0);
   }

   public StringCursor(String text, int position) {
      this(text, 0, text.length(), position);
   }

   public StringCursor(String text, int start, int end, int position) {
      Objects.requireNonNull(text);
      this.text = text;
      if (start >= 0 && start <= end && end <= text.length()) {
         if (position >= start && position <= end) {
            this.start = start;
            this.end = end;
            this.position = position;
         } else {
            throw new IllegalArgumentException("Invalid position");
         }
      } else {
         throw new IllegalArgumentException("Invalid substring range");
      }
   }

   public char current() {
      return this.position >= this.start && this.position < this.end
         ? this.text.charAt(this.position)
         : '\uffff';
   }

   public char rewind() {
      this.position = this.start;
      return this.current();
   }

   public char next() {
      if (this.position < this.end - 1) {
         ++this.position;
         return this.text.charAt(this.position);
      } else {
         this.position = this.end;
         return '\uffff';
      }
   }

   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (!(o instanceof StringCursor)) {
         return false;
      } else {
         StringCursor other = (StringCursor)o;
         // Unequal hashes mean unequal cursors, so this avoids the string compare.
         if (this.hashCode() != other.hashCode()) {
            return false;
         } else {
            return !this.text.equals(other.text) ? false : this.position == other.position && this.start == other.start && this.end == other.end;
         }
      }
   }

   public int hashCode() {
      return this.text.hashCode() ^ this.position ^ this.start ^ this.end;
   }
}
