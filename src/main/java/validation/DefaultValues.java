/*
 * Checks a tile's width and height codes against the sizes its type allows, then checks its value
 * against a numeric range, filling any missing size or bound with per-type defaults. validateTile
 * runs the size check first and returns its message before the value is looked at; null means both
 * passed. Types outside 101 to 106 skip the size check, and only 101, 104 and 106 get a value
 * check.
 */
package validation;

import app.util.StringUtil;

/**
 * Default values and validation for tiles.
 */
public class DefaultValues {

  /**
   * Each row is an allowed {width, height} pair of size codes, named by sizeName from 0 QUARTER to
   * 5 FULL; validateSizes picks the table by type.
   */
  private static final byte[][] sizesAll = {
    {0, 0},
    {1, 0},
    {2, 0},
    {3, 0},
    {4, 0},
    {5, 0},
    {2, 2},
    {3, 2},
    {4, 2},
    {5, 2}
  };

  private static final byte[][] sizesSix = {
    {0, 0},
    {1, 0},
    {2, 0},
    {3, 0},
    {4, 0},
    {5, 0}
  };

  private static final byte[][] sizesFull = {
    {1, 1},
    {1, 2},
    {1, 3},
    {2, 0},
    {2, 1},
    {2, 2},
    {2, 3},
    {2, 4},
    {3, 0},
    {3, 1},
    {3, 2},
    {3, 3},
    {3, 4},
    {3, 5},
    {4, 0},
    {4, 1},
    {4, 2},
    {4, 3},
    {4, 4},
    {4, 5},
    {5, 0},
    {5, 1},
    {5, 2},
    {5, 3},
    {5, 4},
    {5, 5}
  };

  private static final byte[][] sizesHalf = {
    {2, 1},
    {2, 2},
    {3, 1},
    {3, 2},
    {4, 1},
    {4, 2},
    {5, 1},
    {5, 2}
  };

  private static final byte[][] sizesWide = {
    {2, 1},
    {2, 2},
    {3, 1},
    {3, 2},
    {4, 1},
    {4, 2},
    {5, 1},
    {5, 2}
  };

  private static final byte[][] sizesNarrow = {
    {5, 1},
    {5, 2},
    {4, 1},
    {4, 2}
  };

  /**
   * Validates tile values.
   *
   * @param type tile type
   * @param value tile value
   * @param w tile width
   * @param h tile height
   * @param minValue minimum value
   * @param maxValue maximum value
   * @return error message or null
   */
  public static String validateTile(byte type, String value, Byte w, Byte h, Float minValue, Float maxValue) {

    // validate tile sizes
    String err = DefaultValues.validateSizes(type, w, h);
    if (err != null) return err;

    // validate tile values
    err = validateValue(type, value, minValue, maxValue);
    if (err != null) return err;

    return null;
  }

  public static String validateSizes(byte type, Byte w, Byte h) {
    // take specified values or default values
    byte width = w != null ? w : defaultWidth(type);
    // Each type's default pair is found in its own table: 105 takes width 5 and height 2, found in
    // sizesNarrow, and 102 takes 0 and 0, found in sizesSix.
    byte height = h != null ? h : defaultHeight(type);

    switch (type) {
      case 101:
        return DefaultValues.validateSize(type, width, height, sizesAll);
      case 102:
        return DefaultValues.validateSize(type, width, height, sizesSix);
      case 103:
        return DefaultValues.validateSize(type, width, height, sizesFull);
      case 104:
        return DefaultValues.validateSize(type, width, height, sizesHalf);
      case 105:
        return DefaultValues.validateSize(type, width, height, sizesNarrow);
      case 106:
        return DefaultValues.validateSize(type, width, height, sizesWide);
      default:
        return null;
    }
  }

  /**
   * Linear scan for an exact pair match; on failure the message names both sizes, with a code
   * outside 0 to 5 shown as an empty name.
   */
  public static String validateSize(byte type, byte w, byte h, byte[][] sizes) {
    // validate if size exists
    for(int i=0; i<sizes.length; i++)
      if(w == sizes[i][0] && h == sizes[i][1]) return null;

    // error message
    String template = "A tile with attributeType=%1% does not support the tile sizes width=%2%, height=%3%.";
    template = template.replaceAll("%1%", ""+type).replaceAll("%2%", sizeName(w)).replaceAll("%3%", sizeName(h));
    return template;
  }

  public static String validateValue(byte type, String value, Float minVal, Float maxVal) {
    // take specified values or default values
    float min = minVal != null ? minVal : minValue(type);
    // Unset bounds come from minValue and maxValue per type, so type 104 defaults to 0 to 100.
    float max = maxVal != null ? maxVal : maxValue(type);

    // additional tile type range definition & validation
    switch (type) {
      case 101:
      case 104:
      case 106:
      // A value Float.parseFloat rejects throws inside validateRange, and the catch turns it into
      // a message naming the value.
      try { return DefaultValues.validateRange(value, min, max); }
      catch(Exception e) {
        String template = "The value='%1%' is not a valid value for tiles with attributeType=%2%.";
        template = template.replace("%1%", value==null ? "null" : value).replaceAll("%2%", ""+type);
        return template;
      }
      default:
        return null;
    }
  }

  private static String validateRange(String value, float min, float max) {
    // Blank values pass, so a tile may leave its value empty.
    if(StringUtil.isBlank(value)) return null;
    float val = Float.parseFloat(value);
    // Both bounds are inclusive: for type 104 with default bounds, 100 passes and 100.5 fails.
    if(val < min || val > max) {
      String template = "The value='%1%' is not a valid value (minValue=%2%, maxValue=%3%).";
      template = template.replaceAll("%1%", value).replaceAll("%2%", ""+min).replaceAll("%3%", ""+max);
      return template;
    }
    else return null;
  }


  /**
   * Upper bound used when the tile gives none; types without their own case get Float.MAX_VALUE.
   */
  public static float maxValue(byte type) {
    switch(type) {
      case 101: return 9999;
      case 104: return 100;
      case 106: return 5;
      case 105: return 999999;
      default: return Float.MAX_VALUE;
    }
  }

  public static float minValue(byte type) {
    switch(type) {
      case 101: return -9999;
      case 104: case 106: return 0;
      case 105: return -999999;
      default: return Float.MIN_VALUE;
    }
  }

  public static byte defaultHeight(byte type) {
    switch(type) {
      case 102: return 0;
      default: return 2;
    }
  }

  /**
   * Width code used when the tile gives none; each type's default pair matches an entry of the
   * table validateSizes checks it against.
   */
  public static byte defaultWidth(byte type) {
    switch(type) {
      case 102: return 0;
      case 105: return 5;
      case 103: return 1;
      default: return 2;
    }
  }

  private static String sizeName(byte s) {
    switch(s) {
      case 5: return "FULL";
      case 4: return "THREE_QUARTERS";
      case 3: return "TWO_THIRDS";
      case 2: return "HALF";
      case 1: return "ONE_THIRD";
      case 0: return "QUARTER";
      default: return "";
    }
  }
}
