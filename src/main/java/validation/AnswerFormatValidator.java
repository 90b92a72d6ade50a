/*
 * Static checks for the encoded answer text and preset values of several answer types, whose
 * fields are joined by '¤'. Each validator returns null when the input passes or is exempt, and
 * otherwise the first error message it finds, with AnswerValidator.formatTextConstraint or
 * formatItemConstraint appended to show the input. Calculated answers are never checked, and
 * feedback-only answers are skipped by every method except validateValueTags. Number parsing
 * failures are caught as NumberFormatException and turned into the matching format message.
 */
package validation;

import app.codes.ByteCodeRules;
import app.util.ColorUtils;
import app.util.StringUtil;
import app.validation.AnswerValidator;

public class AnswerFormatValidator extends AnswerValidator {

  /**
   * Checks an input boxes definition Label¤boxes¤charsPerBox[¤separator¤strict¤mask] and, when one
   * is given, its preset value; the box count must be 1 to 10 and each char count 1 to 18.
   */
  public static String validateTextInput(byte type, String value, String predefinedValue, String[] correctValue, boolean calculated, boolean feedbackOnly, boolean submitOnly) {
    if (calculated || feedbackOnly) return null;
    // A value without at least two '¤' cannot carry both a box count and char counts, so it falls
    // to the format error at the end.
    if (!StringUtil.isBlank(value) && StringUtil.countChar(value, '¤') >= 2) {
      String[] parts = StringUtil.splitString(value, "¤");
      int maxParts = parts.length;
      try {
        // A non-numeric box count reaches the outer catch and yields the format message.
        int numInputs = Integer.parseInt(parts[1]);
        if (numInputs < 1 || numInputs > 10) {
          return "The answer text must conform to the following format Label¤numInputBoxes(1-10)¤numCharsPerInputBox(1-18)[¤valueSeparatorCharacter¤strictValueValidation(Y/N)¤maskInput(Y/N)]" + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
        } else {
          int[] charCount = new int[numInputs];
          // Char counts come as a comma list, one entry per box.
          String[] numChars = StringUtil.splitString(parts[2], ",");
          int _charCount = 1;
          int _maxParts = 1;
          for (int i= 0 ; i < numInputs ; i++) {
            try {
              if (i >= numChars.length) {
                // A missing entry reuses the last parsed count, or 1 before any was parsed, so the
                // list "3,4" over four boxes gives counts 3, 4, 4, 4.
                charCount[i] = _charCount;
                continue;
              }
              _charCount = Integer.parseInt(numChars[i]);
              if (_charCount < 1 || _charCount > 18) return "The answer text must conform to the following format Label¤numInputBoxes(1-10)¤numCharsPerInputBox(1-18)[¤valueSeparatorCharacter¤strictValueValidation(Y/N)¤maskInput(Y/N)]" + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
              _maxParts = Integer.parseInt(numChars[i]);
              charCount[i] = _maxParts;
            }
            catch  (NumberFormatException nfe) {
              return "The answer text must conform to the following format Label¤numInputBoxes(1-10)¤numCharsPerInputBox(1-18)[¤valueSeparatorCharacter¤strictValueValidation(Y/N)¤maskInput(Y/N)]" + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
            }
          }
          // The optional separator field, when present and not blank, must be a single character.
          if(maxParts > 3 && !StringUtil.isBlank(parts[3]) && parts[3].length() > 1) {
            return "The separator char for an input boxes item may only have a length of one character" + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
          }
          // Strict checking defaults to on; a blank strict field keeps it, Y or N in either case
          // sets it, and any other text is a format error.
          boolean strictValidation = true;
          if (maxParts > 4) {
            if (!StringUtil.isBlank(parts[4])) {
              if (parts[4].toUpperCase().equals("Y")) strictValidation = true;
              else if (parts[4].toUpperCase().equals("N")) strictValidation = false;
              else return "The answer text must conform to the following format Label¤numInputBoxes(1-10)¤numCharsPerInputBox(1-18)[¤valueSeparatorCharacter¤strictValueValidation(Y/N)¤maskInput(Y/N)]" + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
            }
          }
          // The mask field is only checked for being Y or N; its value is not used here.
          if (maxParts > 5) {
            if (!StringUtil.isBlank(parts[5])) {
              if (!parts[5].toUpperCase().equals("Y") && !parts[5].toUpperCase().equals("N")) {
                return "The answer text must conform to the following format Label¤numInputBoxes(1-10)¤numCharsPerInputBox(1-18)[¤valueSeparatorCharacter¤strictValueValidation(Y/N)¤maskInput(Y/N)]" + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
              }
            }
          }
          // A preset holding nothing but separators counts as absent and passes.
          if (predefinedValue != null && StringUtil.isBlank(predefinedValue.replace("¤", ""))) {
            return null;
          }
          if (StringUtil.isBlank(predefinedValue)) {
            return null;
          }
          // Preset fields map one to one onto boxes; boxes without a field stay empty and fields
          // beyond the box count are dropped.
          String[] values = new String[numInputs];
          for (int i = 0; i < numInputs; i++) {
            values[i] = "";
          }
          String[] splittedValue = StringUtil.splitString(predefinedValue, "¤");
          for (int i = 0; i < splittedValue.length; i++) {
            if (i + 1 <= numInputs) values[i] = splittedValue[i];
          }
          // With strict checking every box needs exactly its char count, so an empty box fails;
          // without it a box may be empty or shorter but never longer. Example: two boxes of 3 and
          // 4 chars with preset "ab¤cdef" fail strict on "ab" but pass loose.
          for (int i=0; i<values.length; i++) {
            try {
              if (!StringUtil.isBlank(values[i])) {
                if (strictValidation && values[i].length() != charCount[i]) {
                  return "The predefined value for the input boxes item is not valid since it not strictly matches the required number of chars per input box" + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
                }
                if (values[i].length() > charCount[i]) {
                  return "The predefined value for the input boxes item is not valid as the number of characters per input box is exceeded" + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
                }
                if(type == 24) { // numeric entries must parse as a number
                  Long.parseLong(values[i]);
                }
              } else {
                if (strictValidation) {
                  return "The predefined value for the input boxes item is not valid since it not strictly matches the required number of chars per input box" + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
                }
              }
            }
            catch(NumberFormatException e) {
              // Only the type 24 number parse can throw here.
              return "The predefined value for the input boxes item contains values which are not positive numeric values" + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
            }
          }
        }
      }
      catch  (NumberFormatException nfe) {
        return "The answer text must conform to the following format Label¤numInputBoxes(1-10)¤numCharsPerInputBox(1-18)[¤valueSeparatorCharacter¤strictValueValidation(Y/N)¤maskInput(Y/N)]" + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
      }
    } else {
      // Reached for a blank value or one with fewer than two separators.
      return "The answer text must conform to the following format Label¤numInputBoxes(1-10)¤numCharsPerInputBox(1-18)[¤valueSeparatorCharacter¤strictValueValidation(Y/N)¤maskInput(Y/N)]" + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
    }
    return null;
  }

  /**
   * Checks a preset value TagValue¤colour¤colour; each colour after the tag is optional and a
   * blank one is accepted, while a non-blank one must pass ColorUtils.isValidColor. Fields past
   * the second colour are not checked.
   */
  public static String validateTagValue(byte type, String value, String predefinedValue, String[] correctValue, boolean calculated, boolean feedbackOnly, boolean submitOnly) {
    if (calculated || feedbackOnly) return null;
    if (!StringUtil.isBlank(predefinedValue)) {
      String[] parts = StringUtil.splitString(predefinedValue, "¤");
      if (parts.length > 1 && !StringUtil.isBlank(parts[1]) && !ColorUtils.isValidColor(parts[1])) return "The answer value must conform to the following format TagValue[¤#rrggbb[¤#rrggbb]]" + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
      if (parts.length > 2 && !StringUtil.isBlank(parts[2]) && !ColorUtils.isValidColor(parts[2])) return "The answer value must conform to the following format TagValue[¤#rrggbb[¤#rrggbb]]" + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
    }
    return null;
  }

  /**
   * Checks the stepper format Label¤min¤max[¤step[¤style]] carried in the answer text, together
   * with the preset value; a value with no '¤' at all passes unchecked.
   */
  public static String validateRangeStepper(byte type, String value, String predefinedValue, String[] correctValue, boolean calculated, boolean feedbackOnly, boolean submitOnly) {
    if (calculated || feedbackOnly) return null;
    if (StringUtil.countChar(value, '¤') > 0) {
      // A single separator is too few and gives the format message, whose type 18 wording omits
      // the alignment field.
      if (!StringUtil.isBlank(value) && StringUtil.countChar(value, '¤') >= 2) {
        String[] parts = StringUtil.splitString(value, "¤");
        try {
          // An unparsable min or max falls through to the last catch, whose message states the
          // allowed bounds.
          int minValue = Integer.parseInt(parts[1]);
          int maxValue = Integer.parseInt(parts[2]);
          if (minValue < maxValue) {
            // Bounds are limited to -2^30 and 2^30 - 1, so max minus min always fits in an int.
            if(minValue < -1073741824 || maxValue > 1073741823) return "The range must be defined somewhere between -1073741824 and 1073741823 ***DEPRECATED! Defining min, max and stepSize should be done using the corresponding attributes." + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
            int stepWidth = 1;
            if (!StringUtil.isBlank(predefinedValue)) {
              try {
                // The preset is parsed as a long for the bounds check, so a number beyond int
                // range is reported as out of range rather than as a parse error.
                long v = Long.parseLong(predefinedValue);
                if (v < minValue || v > maxValue) return "The value must be a numeric value between minimum and maximum value ***DEPRECATED! Defining min, max and stepSize should be done using the corresponding attributes." + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
              }
              catch (NumberFormatException nfe) {return "The value must be a numeric value between minimum and maximum value ***DEPRECATED! Defining min, max and stepSize should be done using the corresponding attributes." + AnswerValidator.formatTextConstraint(type, value, predefinedValue);}
            }
            if (parts.length > 3) {
              try {
                // An unparsable step field is reported as an invalid step; zero and negative steps
                // are rejected, which also keeps the later modulo from dividing by zero.
                stepWidth = Integer.parseInt(parts[3]);
                if (((!StringUtil.isBlank(parts[3]) && parts[3].startsWith("-")) || stepWidth <= 0)) return "The step value must be a positive numeric value ***DEPRECATED! Defining min, max and stepSize should be done using the corresponding attributes." + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
              }
              catch  (NumberFormatException nfe) {
                return "The step value must be a positive numeric value ***DEPRECATED! Defining min, max and stepSize should be done using the corresponding attributes." + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
              }
            }
            // For marker codes the range must split evenly into steps: min 0, max 10, step 3
            // leaves 10 % 3 = 1 and fails, while step 5 passes.
            if(ByteCodeRules.isMarkerCode(type)) {
              int range = maxValue - minValue;
              if((range % stepWidth) != 0) return "The defined step size is not valid as the defined range must be divisible by the step width without rest ***DEPRECATED! Defining min, max and stepSize should be done using the corresponding attributes." + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
              if(!StringUtil.isBlank(predefinedValue)) {
                // This parse cannot fail, since a set preset already passed the long bounds check
                // within int limits; from here maxValue no longer holds the maximum.
                int val = Integer.parseInt(predefinedValue);
                // offset for the step check: -min
                maxValue = -minValue;
                // The preset must sit on a step counted from min: with min 2 and step 3, 8 passes
                // as (8 + -2) % 3 = 0, and 9 fails.
                if(((val+maxValue) % stepWidth) != 0) return "The value must be a discrete value according to the range and step size ***DEPRECATED! Defining min, max and stepSize should be done using the corresponding attributes." + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
              }
            }
            // For trail codes an optional fifth field picks the stepper style, which must be 0, 1
            // or 2.
            if(ByteCodeRules.isTrailCode(type)) {
              if (parts.length > 4) {
                try {
                  byte style = Byte.parseByte(parts[4]);
                  if (style != 2 && style != 0 && style != 1)
                    return "The style of this stepper is invalid ***DEPRECATED! Defining min, max and stepSize should be done using the corresponding attributes." + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
                }
                catch (NumberFormatException e) {
                  return "The style of this stepper is invalid ***DEPRECATED! Defining min, max and stepSize should be done using the corresponding attributes." + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
                }
              }
            }
          } else return "The maximum value must be larger than minimum value ***DEPRECATED! Defining min, max and stepSize should be done using the corresponding attributes." + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
        }
        catch (NumberFormatException e) {return "The minimum and maximum value, respectively the item value for the item must be defined and of type numeric between -1073741824 and 1073741823 ***DEPRECATED! Defining min, max and stepSize should be done using the corresponding attributes." + AnswerValidator.formatTextConstraint(type, value, predefinedValue);}
      } else {return (type == 18 ? "The answer text must conform to the following format Label¤minValue¤maxValue[¤stepWidth]" : "The answer text must conform to the following format Label¤minValue¤maxValue[¤stepWidth[¤stepperValueFieldAlignment]]") + " ***DEPRECATED! Defining min, max and stepSize should be done using the corresponding attributes." + AnswerValidator.formatTextConstraint(type, value, predefinedValue);}
    }
    return null;
  }

  /**
   * Checks each listed correct value in the TagValue¤colour¤colour form; unlike validateTagValue
   * it still runs for feedback-only answers, and a blank colour field is handed to
   * ColorUtils.isValidColor rather than skipped. A null list passes and blank entries are skipped.
   */
  public static String validateValueTags(byte type, String value, String predefinedValue, String[] correctValue, boolean calculated, boolean feedbackOnly, boolean submitOnly) {
    if (calculated) return null;
    if ((correctValue == null)) return null;
    for (int i=0; i<correctValue.length; i++) {
      String currentValue = correctValue[i];
      if(!StringUtil.isBlank(currentValue)) {
        String[] parts = StringUtil.splitString(currentValue, "¤");
        if (parts.length > 1 && !ColorUtils.isValidColor(parts[1])) return "The value for the answer item value must conform to the following format TagValue[¤#rrggbb[¤#rrggbb]]" + AnswerValidator.formatItemConstraint(type, currentValue);
        if (parts.length > 2 && !ColorUtils.isValidColor(parts[2])) return "The value for the answer item value must conform to the following format TagValue[¤#rrggbb[¤#rrggbb]]" + AnswerValidator.formatItemConstraint(type, currentValue);
      }
    }
    return null;
  }

  /**
   * Accepts Label alone or Label¤count with a count of 1 to 10; only values with exactly two
   * fields are checked, so other field counts pass.
   */
  public static String validateSimpleRange(byte type, String value, String predefinedValue, String[] correctValue, boolean calculated, boolean feedbackOnly, boolean submitOnly) {
    if (calculated || feedbackOnly) return null;
    if (!StringUtil.isBlank(value)) {
      String[] parts = StringUtil.splitString(value, "¤");
      if (parts.length == 2) {
        try {
          int numEntries = Integer.parseInt(parts[1]);
          if(numEntries < 1 || numEntries > 10)
            return "The answer text must conform to the following format Label[¤1-10]" + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
        }
        catch  (NumberFormatException nfe) {
          return "The answer text must conform to the following format Label[¤1-10]" + AnswerValidator.formatTextConstraint(type, value, predefinedValue);
        }
      }
    }
    return null;
  }
}
