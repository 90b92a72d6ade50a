/*
 * Parses JSON text into plain Java objects: objects and arrays become Hashtables, strings become
 * String, numbers become Long or Double, and true, false and null become Boolean or null. parse
 * points a StringCursor at the text, and parseValue reads one token at a time by looking at the
 * current char, recursing through parseArray and parseObject for nested values. Punctuation comes
 * back from parseValue as private marker objects compared by identity. The last value read is kept
 * in a field, so the container loops can test what a nested call stopped on. The cursor, current
 * char and builder are instance state, so one parser must not parse two texts at once.
 */
package app.json;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class JsonParser2 {
   /**
    * Maps the char after a backslash to the char it stands for; the static block at the end of the
    * class fills it.
    */
   private static Map ESCAPES = new HashMap();
   /**
    * Marker objects for '}', ']', ':' and ','; they carry no data and are only compared with ==,
    * so no parsed value can be mistaken for one.
    */
   private static final Object CLOSE_BRACE = new Object();
   private static final Object CLOSE_BRACKET = new Object();
   private static final Object COLON = new Object();
   private static final Object COMMA = new Object();
   /**
    * Shared by parseString and parseNumber; each clears it first and is done with it before any
    * other call reuses it.
    */
   private StringBuilder buffer = new StringBuilder();
   /**
    * Result of the most recent parseValue call, markers included; parseArray and parseObject loop
    * on it because a nested call may have stopped on a closing mark.
    */
   private Object value;
   private char current;
   private StringCursor tokenizer;

   public Object parse(String text) throws JsonParseException {
      this.tokenizer = new StringCursor(text);
      // rewind puts the cursor on the first char of the new text.
      this.current = this.tokenizer.rewind();
      // Only the first value is read; any text after it is left unread.
      return this.parseValue();
   }

   private JsonParseException syntaxError() {
      return new JsonParseException(
         "Input string is not well formed JSON (invalid char " + this.current + ")"
      );
   }

   private void skipWhitespace() {
      while (Character.isWhitespace(this.current)) {
         this.advance();
      }
   }

   private char advance() {
      this.current = this.tokenizer.next();
      return this.current;
   }

   private Object parseValue() throws JsonParseException {
      this.skipWhitespace();
      Object result;
      if (this.current == '"') {
         this.advance();
         result = this.parseString('"');
      } else if (this.current == '\'') {
         this.advance();
         result = this.parseString('\'');
      } else if (this.current == '[') {
         this.advance();
         result = this.parseArray();
      } else if (this.current == ']') {
         result = CLOSE_BRACKET;
         this.advance();
      } else if (this.current == ',') {
         result = COMMA;
         this.advance();
      } else if (this.current == '{') {
         this.advance();
         result = this.parseObject();
      } else if (this.current == '}') {
         result = CLOSE_BRACE;
         this.advance();
      } else if (this.current == ':') {
         result = COLON;
         this.advance();
      } else if (this.current == 't' && this.advance() == 'r' && this.advance() == 'u' && this.advance() == 'e') {
         result = Boolean.TRUE;
         this.advance();
      } else if (this.current == 'f'
         && this.advance() == 'a'
         && this.advance() == 'l'
         && this.advance() == 's'
         && this.advance() == 'e') {
         result = Boolean.FALSE;
         this.advance();
      } else if (this.current == 'n' && this.advance() == 'u' && this.advance() == 'l' && this.advance() == 'l') {
         result = null;
         this.advance();
      } else if (Character.isDigit(this.current) || this.current == '-') {
         result = this.parseNumber();
      } else {
         throw this.syntaxError();
      }

      // Recorded for the loop tests in parseArray and parseObject.
      this.value = result;
      return result;
   }

   /**
    * Called with current already past the opening quote; copies chars into buffer up to the same
    * quote, then advances past it. A string opened with ' may hold an unescaped " and the other
    * way round.
    */
   private Object parseString(char quote) {
      this.buffer.setLength(0);

      while (true) {
         char ch;
         if ((ch = this.current) != quote && ch != 65535) {
            if (ch == '\\') {
               this.advance();
               if (this.current == 'u') {
                  this.appendAndAdvance(this.parseHexChar());
                  continue;
               }

               // unknown escapes append nothing here; the escaped char is copied on the next pass
               Character escaped = (Character)ESCAPES.get(new Character(this.current));
               if (escaped != null) {
                  // For \n the map yields a newline, which is appended as current moves past the
                  // 'n'.
                  this.appendAndAdvance(escaped.charValue());
                  continue;
               }
               continue;
            }

            this.appendCurrent();
            continue;
         }

         this.advance();
         return this.buffer.toString();
      }
   }

   /**
    * Arrays come back as a Hashtable keyed by the index as a String. Nulls are left out, since a
    * Hashtable cannot store a null value, and they take no index: [1,null,2] gives {"0"=1, "1"=2}.
    * [] gives an empty table because the first parseValue already returns the ']' marker.
    */
   private Hashtable parseArray() throws JsonParseException {
      Hashtable result = new Hashtable();
      int index = 0;
      Object item = this.parseValue();

      while (this.value != CLOSE_BRACKET) {
         if (item != null) {
            result.put(String.valueOf(index), item);
            ++index;
         }

         item = this.parseValue();
         // Between elements only ',' or ']' is accepted; after a comma the next element is read at
         // once so the loop test sees it.
         if (item == COMMA) {
            item = this.parseValue();
         } else if (item != CLOSE_BRACKET) {
            throw this.syntaxError();
         }
      }

      return result;
   }

   /**
    * A '.' or an exponent gives a Double, anything else a Long, e.g. "-12" gives Long -12 and "3.5" gives Double
    * 3.5.
    */
   private Object parseNumber() {
      // Collects the sign, integer digits, fraction and exponent into buffer, each part optional,
      // stopping at the first char that fits none; "1e5" collects all three chars and gives Double
      // 100000.0.
      this.buffer.setLength(0);
      if (this.current == '-') {
         this.appendCurrent();
      }

      this.skipDigits();
      if (this.current == '.') {
         this.appendCurrent();
         this.skipDigits();
      }

      if (this.current == 'e' || this.current == 'E') {
         this.appendCurrent();
         if (this.current == '+' || this.current == '-') {
            this.appendCurrent();
         }

         this.skipDigits();
      }

      return this.buffer.indexOf(".") >= 0 || this.buffer.indexOf("e") >= 0 || this.buffer.indexOf("E") >= 0
         ? (Object) Double.valueOf(this.buffer.toString())
         : Long.valueOf(this.buffer.toString());
   }

   /**
    * Objects come back as a Hashtable of key to value, with null values left out. The first
    * parseValue gives the '}' marker for {} or else the first key. Each pass reads the token after
    * the key, then the value, then the token after the value, and a ',' must be followed by a
    * String key. For {"a":1} the calls return "a", the ':' marker, 1 and the '}' marker, and the
    * table holds a=1.
    */
   private Hashtable parseObject() throws JsonParseException {
      Hashtable result = new Hashtable();
      Object first = this.parseValue();
      if (first != CLOSE_BRACE) {
         String key = (String)first;
         while (this.value != CLOSE_BRACE) {
            // Reads the token after the key; the loop ends once this token, or the one after a
            // value, is the '}' marker.
            this.parseValue();
            if (this.value != CLOSE_BRACE) {
               Object item = this.parseValue();
               if (item != null) {
                  result.put(key, item);
               }

               if (this.parseValue() == COMMA) {
                  Object nextKey = this.parseValue();
                  if (!(nextKey instanceof String)) {
                     throw this.syntaxError();
                  }
                  key = (String)nextKey;
               }
            }
         }
      }

      return result;
   }

   private void skipDigits() {
      while (Character.isDigit(this.current)) {
         this.appendCurrent();
      }
   }

   private void appendCurrent() {
      this.appendAndAdvance(this.current);
   }

   private void appendAndAdvance(char ch) {
      this.buffer.append(ch);
      this.advance();
   }

   // reads four hex digits; characters that are not hex digits are skipped but still counted
   private char parseHexChar() {
      // Kept as a char, so each shift keeps 16 bits and four digits fill it exactly.
      char code = 0;
      int count = 0;

      while (true) {
         while (count < 4) {
            char shifted;
            hexDigit:
            switch (this.advance()) {
               case '0':
               case '1':
               case '2':
               case '3':
               case '4':
               case '5':
               case '6':
               case '7':
               case '8':
               case '9':
                  // Each digit shifts the code left by four bits; for digits 0,0,4,1 the code goes
                  // 0, 0, 4, 0x41.
                  shifted = (char)(code << 4);
                  code = (char)(shifted + (this.current - 48));
                  break;
               case ':':
               case ';':
               case '<':
               case '=':
               case '>':
               case '?':
               case '@':
               default:
                  switch (this.current) {
                     case 'a':
                     case 'b':
                     case 'c':
                     case 'd':
                     case 'e':
                     case 'f':
                        shifted = (char)(code << 4);
                        // Subtracting 0x57 maps 'a' (97) to 10, up to 'f' to 15.
                        code = (char)(shifted + (this.current - '\u0057'));
                        break hexDigit;
                     case 'g':
                     case 'h':
                     case 'i':
                     case 'j':
                     case 'k':
                     case 'l':
                     case 'm':
                     case 'n':
                     case 'o':
                     case 'p':
                     case 'q':
                     case 'r':
                     case 's':
                     case 't':
                     case 'u':
                     case 'v':
                     case 'w':
                     case 'x':
                     case 'y':
                     case 'z':
                     default:
                        break hexDigit;
                  }
               // Only uppercase A to F reach here, because every path through the default branch
               // leaves by break hexDigit.
               case 'A':
               case 'B':
               case 'C':
               case 'D':
               case 'E':
               case 'F':
                  shifted = (char)(code << 4);
                  // Subtracting '7' (55) maps 'A' (65) to 10, up to 'F' to 15.
                  code = (char)(shifted + (this.current - '7'));
            }

            ++count;
         }

         // The outer loop runs once; the code is returned after four counted chars.
         return code;
      }
   }

   static {
      // Besides the JSON escapes, this also accepts \' for the single-quoted strings that
      // parseString allows.
      ESCAPES.put(new Character('"'), new Character('"'));
      ESCAPES.put(new Character('\''), new Character('\''));
      ESCAPES.put(new Character('\\'), new Character('\\'));
      ESCAPES.put(new Character('/'), new Character('/'));
      ESCAPES.put(new Character('b'), new Character('\b'));
      ESCAPES.put(new Character('f'), new Character('\f'));
      ESCAPES.put(new Character('n'), new Character('\n'));
      ESCAPES.put(new Character('r'), new Character('\r'));
      ESCAPES.put(new Character('t'), new Character('\t'));
   }
}
