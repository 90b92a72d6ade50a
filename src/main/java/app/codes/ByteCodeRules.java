/*
 * Static predicates that sort byte codes, or a code and the code after it, into fixed sets by
 * comparing them with constants. No state is kept, so the methods can be called in any order. A
 * few build on others: allowsSecondCode falls back to isPrefixCode, and isInSet defers to
 * isReturnCode for codes 5 and 9. ByteCodeSets.isDisplayOnly reuses isLabelType. Many checks list
 * the members in a first condition and then fall through nested switches, one range per switch,
 * returning false only when every range misses.
 */
package app.codes;

import app.util.StringUtil;

public class ByteCodeRules {

  /**
   * The char literals compare as their numeric values, '\b' as 8, '\r' as 13 and '\002' as 2, so
   * left must be 8 or 13, right must be 2, and both strings must be blank by StringUtil.isBlank.
   */
  public static boolean fitsSingleLine(byte left, byte right, String num, String id) {
    return (left == '\b' || left == '\r') && right == '\002' && StringUtil.isBlank(num) && StringUtil.isBlank(id);
  }

  public static boolean allowsSecondCode(byte source, byte dest) {
    // Source 15 permits only dest 75, and sources 8, 45, 50, 51 and 52 permit no second code at
    // all.
    switch (source) {
      case 15:
        return dest == 75;
      case 8:
      case 45:
      case 50:
      case 51:
      case 52:
        return false;
    }

    // Reached for every other source: source 3 with dest 13 gives false because 13 is a prefix
    // code, and with dest 14 it gives true.
    return !isPrefixCode(dest);
  }

  public static boolean isInSet(byte code, byte op) {
    // Only for codes 5 and 9 does op matter: code 5 with op 40 gives true because 40 is not a
    // return code, and with op 66 it gives false; every other code ignores op.
    if (code == 5 || code == 9) {
      return !isReturnCode(op);
    } else {
      switch (code) {
        case 3:
        case 22:
        case 23:
        case 24:
        case 25:
          return false;
        default:
          return true;
      }
    }
  }

  public static boolean isNotReserved(byte code) {
    // The literal '"' is 34, so the reserved codes are 34, 68 and 72.
    return code != '"' && code != 68 && code != 72;
  }

  public static boolean isValidSuffix(byte code, byte nextCode) {
    // Only codes 5, 6, 9, 17, 18, 19 and 36 can pass. Codes 5, 9 and 36 require nextCode 14 or 30,
    // while 6 and 17 to 19 accept any nextCode except 9, 33 and 72; code 17 with nextCode 40 gives
    // true.
    switch (code) {
      case 5:
        if (nextCode != 14 && nextCode != 30) {
          return false;
        }
        break;
      case 6:
        if (nextCode == 9 || nextCode == 33 || nextCode == 72) {
          return false;
        }
        break;
      case 9:
      case 36:
        if (nextCode != 14 && nextCode != 30) {
          return false;
        }
        break;
      case 17:
      case 18:
      case 19:
        if (nextCode == 9 || nextCode == 33 || nextCode == 72) {
          return false;
        }
        break;
      default:
        return false;
    }

    return true;
  }

  /**
   * Form item types shown as read-only text (a ValueTextView from ItemViewFactory): 8, 13, 15,
   * 16, 25, 26, 27 and 36.
   */
  public static boolean isLabelType(byte type) {
    // The same eight values that isPrefixCode accepts, written as one expression.
    return type == 8 || type == 13 || type == 15 || type == 16 || type == 25 || type == 26
        || type == 27 || type == 36;
  }

  /**
   * Whether a multi-text item shows its own label column for this item type. Radio fields (6) and
   * buttons (14) carry the item label inside their view (ItemViewFactory), and types 19 and 22 are
   * label views themselves.
   */
  public static boolean showsLabel(byte type) {
    return type != 6 && type != 14 && type != 19 && type != 22;
  }

  public static boolean isAnchorCode(byte code) {
    return code == 6 || code == 29 || code == 38;
  }

  public static boolean isSeparatorCode(byte code) {
    return code == 5 || code == 15;
  }

  public static boolean isCompoundStart(byte code, byte nextCode) {
    // Code 5 starts a compound only before 30, code 18 before anything but 9 or 72 (18 then 30
    // gives true), and any other code never does.
    switch (code) {
      case 5:
        return nextCode == 30;

      case 18:
        return nextCode != 9 && nextCode != 72;
    }

    return false;
  }

  public static boolean isWideCode(byte code) {
    return code == 23 || code == 24;
  }

  public static boolean isPairedCode(byte code) {
    return code == 11 || code == 12;
  }

  public static boolean isPrefixCode(byte bytecode) {
    // The first condition accepts 8, 13, 15, 16 and 36 directly, the switch adds 25 to 27, and any
    // other value returns false.
    if (bytecode != 8 && bytecode != 13 && bytecode != 36 && bytecode != 15 && bytecode != 16) {
      switch (bytecode) {
        case 25:
        case 26:
        case 27:
          break;
        default:
          return false;
      }
    }

    return true;
  }

  public static boolean isSimpleKind(byte code) {
    return code == 1 || code == 3 || code == 4;
  }

  public static boolean isUpperKind(byte code) {
    return code == 51 || code == 53;
  }

  public static boolean isLowerKind(byte code) {
    return code == 52 || code == 53;
  }

  public static boolean isWordCode(byte code) {
    return code == 35 || code == 36;
  }

  public static boolean isMarkerCode(byte code) {
    return code == 18 || code == 20;
  }

  public static boolean isTrailCode(byte code) {
    return code == 20 || code == 21;
  }

  public static boolean isOpenerCode(byte code) {
    return code == 6 || code == 22 || code == 38 || code == 95 || code == 28 || code == 29;
  }

  public static boolean isControlCode(byte code) {
    // True for 21, 35, 36 and 38, and for the ranges 0 to 8, 13 to 18 and 25 to 29; 10 misses all
    // of them and gives false.
    if (code != 21 && code != 38 && code != 35 && code != 36) {

      switch (code) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
          break;
        default:
          switch (code) {
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
              break;
            default:
              switch (code) {
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                  break;
                default:
                  return false;
              }
          }
      }
    }

    return true;
  }

  public static boolean isDelimitedCode(byte code) {
    // False for 9, 14, 30, 37, 39 and 60, and true for everything else. The case 38 label shares
    // the default branch, so 38 gives true like any unlisted code.
    if (code != 9 && code != 14 && code != 30) {
      switch (code) {
        case 37:
        case 39:
        case 60:
          return false;
        case 38:
        default:
          return true;
      }
    } else {
      return false;
    }
  }

  public static boolean isSpecialPair(byte code, byte nextCode) {
    // Only code 5 can form this pair, and only with nextCode 18, 20, 21, 104 or 105.
    return code == 5 && (nextCode == 18 || nextCode == 20 || nextCode == 21 || nextCode == 104 || nextCode == 105);
  }

  public static boolean isNotBreakCode(byte code) {
    return code != 18 && code != 22;
  }

  public static boolean isNotFlowCode(byte code) {
    return code != 23 && code != 24;
  }

  public static boolean isJumpPair(byte code, byte nextCode) {
    // nextCode is checked only when code is 38. For any other code it is ignored, and the result
    // is whether code is 45 or 46, so (45, 0) gives true.
    return code == 38 ? nextCode == 86 || nextCode == 87 : code == 45 || code == 46;
  }

  public static boolean isCallCode(byte code) {
    // True for 17, 20, 21, 23, 24, 28, 29 and 38, and for the ranges 0 to 7 and 65 to 67.
    if (code != 17 && code != 38 && code != 20 && code != 21 && code != 23 && code != 24 && code != 28 && code != 29) {
      switch (code) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          break;
        default:
          switch (code) {
            case 65:
            case 66:
            case 67:
              break;
            default:
              return false;
          }
      }
    }

    return true;
  }

  public static boolean isReturnCode(byte code) {
    // Same ranges as isCallCode, but 35 is accepted here where isCallCode has 20 and 38, so those
    // two are call-only and 35 is return-only.
    if (code != 17 && code != 21 && code != 35 && code != 23 && code != 24 && code != 28 && code != 29) {
      switch (code) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          break;
        default:
          switch (code) {
            case 65:
            case 66:
            case 67:
              break;
            default:
              return false;
          }
      }
    }

    return true;
  }
}
