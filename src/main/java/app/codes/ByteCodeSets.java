/*
 * More static membership tests of the same form as ByteCodeRules, each deciding whether a single
 * byte code lies in a fixed set. Most list the codes that give true. isAllowedCode, isPlainCode
 * and isExcludedCode instead list the codes that give false and return true for every other value,
 * negative bytes included. Nothing is stored, and isDisplayOnly is the only method that calls into
 * another class.
 */
package app.codes;

public class ByteCodeSets {

  public static boolean isGroupAlpha(byte code) {
    switch (code) {
      case 50:
      case 51:
      case 52:
        return true;
      default:
        return false;
    }
  }

  public static boolean isAllowedCode(byte code) {
    return code != 35 && code != 40 && code != 41;
  }

  public static boolean isPairCode(byte code) {
    return code == 13 || code == 7;
  }

  public static boolean isLeadingCode(byte code) {
    // True for 9, 11, 12, 15 and 16 and for the range 30 to 32.
    if (code != 9 && code != 11 && code != 12 && code != 15 && code != 16) {
      switch (code) {
        case 30:
        case 31:
        case 32:
          break;
        default:
          return false;
      }
    }

    return true;
  }

  public static boolean isMidCode(byte code) {
    if (code != 6 && code != 13 && code != 37 && code != 46) {
      switch (code) {
        case 16:
        case 17:
        case 18:
        case 19:
          break;
        default:
          return false;
      }
    }

    return true;
  }

  public static boolean isHeadCode(byte code) {
    // True for 10, 11, 33 and 41 and for the ranges 22 to 25 and 50 to 52, so every isGroupAlpha
    // code is also a head code.
    if (code != 10 && code != 11 && code != 33 && code != 41) {
      switch (code) {
        case 22:
        case 23:
        case 24:
        case 25:
          break;
        default:
          switch (code) {
            case 50:
            case 51:
            case 52:
              break;
            default:
              return false;
          }
      }
    }

    return true;
  }

  public static boolean isBlockCode(byte code) {
    // True for 3, 7, 8, 15 and 38 and for the ranges 10 to 13, 20 to 25, 30 to 33 and 50 to 52,
    // each range tried in its own nested switch.
    if (code != 3 && code != 15 && code != 38 && code != 7 && code != 8) {
      switch (code) {
        case 10:
        case 11:
        case 12:
        case 13:
          break;
        default:
          switch (code) {
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
              break;
            default:
              switch (code) {
                case 30:
                case 31:
                case 32:
                case 33:
                  break;
                default:
                  switch (code) {
                    case 50:
                    case 51:
                    case 52:
                      break;
                    default:
                      return false;
                  }
              }
          }
      }
    }

    return true;
  }

  public static boolean isShortCode(byte code) {
    // True for 3, 5, 9 and 36 and for 22 to 25, the same set that isEdgeCode tests.
    if (code != 3 && code != 5 && code != 9 && code != 36) {
      switch (code) {
        case 22:
        case 23:
        case 24:
        case 25:
          break;
        default:
          return false;
      }
    }

    return true;
  }

  public static boolean isPlainCode(byte code) {
    // Inverted form: the listed values and the ranges 11 to 13, 16 to 19 and 30 to 32 break out to
    // false, and only the innermost default returns true. So 2 gives true and 12 gives false.
    if (code != 0 && code != 1 && code != 6 && code != 37 && code != 46 && code != 34 && code != 35 && code != 40 && code != 41) {
      switch (code) {
        case 11:
        case 12:
        case 13:
          break;
        default:
          switch (code) {
            case 16:
            case 17:
            case 18:
            case 19:
              break;
            default:
              switch (code) {
                case 30:
                case 31:
                case 32:
                  break;
                default:
                  return true;
              }
          }
      }
    }

    return false;
  }

  public static boolean isChainCode(byte code) {
    return code == 2 || code == 4 || code == 7 || code == 14;
  }

  public static boolean isLinkCode(byte code) {
    // The same set as isChainCode without 4.
    return code == 2 || code == 7 || code == 14;
  }

  public static boolean isBoundCode(byte code) {
    return code == 5 || code == 6 || code == 18 || code == 19;
  }

  public static boolean isFiveCode(byte code) {
    return code == 5;
  }

  public static boolean isFrameCode(byte code) {
    // True for 5, 9, 16, 17, 36, 37, 45 and 46 and for the range 50 to 52.
    if (code != 5 && code != 9 && code != 16 && code != 17 && code != 36 && code != 37 && code != 45 && code != 46) {
      switch (code) {
        case 50:
        case 51:
        case 52:
          break;
        default:
          return false;
      }
    }

    return true;
  }

  public static boolean isEdgeCode(byte code) {
    if (code != 3 && code != 5 && code != 9 && code != 36) {
      switch (code) {
        case 22:
        case 23:
        case 24:
        case 25:
          break;
        default:
          return false;
      }
    }

    return true;
  }

  /**
   * Item types that ItemViewFactory builds without an input: read-only text (8, 13, 15, 16, 25 to
   * 27, 36), progress (9), image (12) and label views (19, 22).
   */
  public static boolean isDisplayOnly(byte type) {
    // Adds four values to the eight label types, twelve values in all.
    return ByteCodeRules.isLabelType(type) || type == 9 || type == 12 || type == 19 || type == 22;
  }

  public static boolean isMarkCode(byte code) {
    return code == 36 || code == 37;
  }

  public static boolean isSetCode(byte code) {
    // Contains both isMarkCode values, 36 and 37, plus 9 and 16.
    return code == 9 || code == 16 || code == 36 || code == 37;
  }

  public static boolean isExcludedCode(byte code) {
    // False for 0, 1, 8, 12, 15, 34, 35, 38, 40 and 41 and for 30 to 32, and true for any other
    // value, negative bytes included.
    if (code != 0 && code != 1 && code != 8 && code != 12 && code != 15 && code != 38 && code != 34 && code != 35 && code != 40 && code != 41) {
      switch (code) {
        case 30:
        case 31:
        case 32:
          break;
        default:
          return true;
      }
    }

    return false;
  }
}
