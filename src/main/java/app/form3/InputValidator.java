package app.form3;

import app.text2.TextCodec;
import app.util.NumberUtil;
import app.util.StringUtil;

/**
 * Input-limit clamping and form-field validation helpers.
 */
public class InputValidator
{
    /**
     * Parses str as an integer and clamps it to [min, max], aligning it
     * to the step grid starting at min; the result never exceeds max.
     *
     * @param str the raw string to parse
     * @param step the step size
     * @param min minimum allowed value (inclusive)
     * @param max maximum allowed value (inclusive)
     * @return the clamped, step-aligned integer value
     */
    public static int clampParsedInt(String str, int step, int min, int max)
    {
        // Blank input, unparsable input and values beyond the int range all give min.
        if (StringUtil.isBlank(str))
        {
            return min;
        }
        try
        {
            int value = Integer.parseInt(str);
            // Out-of-range values return the bound directly without stepping, so max comes back
            // even when it lies off the step grid.
            if (value < min)
            {
                return min;
            }
            if (value > max)
            {
                return max;
            }
            value = NumberUtil.stepValue(value, min, step, true);
            // Caps the stepped value so it never exceeds max.
            value = (value < max) ? value : max;
            return value;
        }
        catch (NumberFormatException ex)
        {
            return min;
        }
    }

    /**
     * Parses str as an integer and clamps it to [min, max], aligning it
     * to the step grid starting at min; the result is never below min.
     *
     * @param str the raw string to parse
     * @param step the step size
     * @param min minimum allowed value (inclusive)
     * @param max maximum allowed value (inclusive)
     * @return the clamped, step-aligned integer value
     */
    public static int clampParsedIntMin(String str, int step, int min, int max)
    {
        if (StringUtil.isBlank(str))
        {
            return min;
        }
        try
        {
            int value = Integer.parseInt(str);
            if (value < min)
            {
                return min;
            }
            if (value > max)
            {
                return max;
            }
            value = NumberUtil.stepValue(value, min, step, false);
            // Floors the stepped value so it never drops below min.
            value = (value > min) ? value : min;
            return value;
        }
        catch (NumberFormatException ex)
        {
            return min;
        }
    }

    /**
     * Validates one input box value. For input type 24 a non-empty value must parse as a long;
     * with inputBoxes a non-empty value must have exactly numchars characters.
     *
     * @param txtinput the text to validate (may be empty)
     * @param numchars  number of characters expected per field
     * @param numeric whether validation is performed at all
     * @return the error message, or null when valid
     * */
    private static String validateNumericInput(TextCodec appVariableCodec, String txtinput, int numchars,
                                               boolean inputBoxes, byte input_type, boolean numeric)
    {
        // The codec is required even when numeric is false.
        if (appVariableCodec == null)
        {
            throw new IllegalArgumentException();
        }
        if (!numeric)
        {
            //skip numeric check
            return null;
        }
        try
        {
            // Only type 24 needs a number. A value like "12a" fails here and skips the length
            // check, so each box reports at most one message.
            if (input_type == 24 && !StringUtil.isBlank(txtinput))
            {
                Long.parseLong(txtinput);
            }
        }
        catch (NumberFormatException ex)
        {
            return appVariableCodec.strip("validation-error-numeric");
        }

        if (inputBoxes && !StringUtil.isBlank(txtinput))
        {
            // Length counts the UTF-16 chars given by String.length.
            if (txtinput.length() != numchars)
            {
                return (appVariableCodec.strip("validation-error-inputboxes-mismatch-num-chars"))
                    .replace("%num%", Integer.toString(numchars));
            }
        }
        return null;
    }

    /**
     * Validates a row of input boxes. With inputBoxes, once any box is filled every empty box is
     * reported as a character-count mismatch.
     *
     * @param appVariableCodec the codec to fetch the error texts from
     * @param inputTexts the entered values, one per box
     * @param numchars the expected number of characters per box; length must equal inputTexts
     * @param inputBoxes whether the boxes require exact character counts
     * @param input_type must be 23 or 24
     * @param numeric whether validation is performed at all
     * @return per-box error messages ("" for a valid box), or null when all boxes are empty or all are valid
     */
    public static String[] validateInputBoxes(TextCodec appVariableCodec, String[] inputTexts, int[] numchars,
                                              boolean inputBoxes, byte input_type, boolean numeric)
    {
        // The array checks run before the numeric flag, so mismatched arrays throw even when
        // validation is off. The type check runs only when validation is on.
        if (appVariableCodec == null || inputTexts == null || numchars == null || inputTexts.length != numchars.length)
        {
            throw new IllegalArgumentException();
        }
        String[] error = null;
        if (!numeric)
        {
            //skip numeric check
            return null;
        }
        if (input_type != 24 && input_type != 23)
        {
            throw new IllegalArgumentException();
        }
        int arrLen = inputTexts.length;
        error = new String[arrLen];
        boolean allEmpty = true;
        boolean allOk = true;
        for (int idx = 0; idx < arrLen; idx++)
        {
            error[idx] = "";
            if (allEmpty && !StringUtil.isBlank(inputTexts[idx]))
            {
                allEmpty = false;
            }
            String err = validateNumericInput(appVariableCodec, inputTexts[idx], numchars[idx], inputBoxes, input_type,
              numeric);
            if (!StringUtil.isBlank(err))
            {
                error[idx] = err;
            }
            if (allOk && !StringUtil.isBlank(error[idx]))
            {
                allOk = false;
            }
        }
        // Once any box is filled, every empty box gets the mismatch message. Boxes "12", "", ""
        // with 2 chars each give "" for the first and a mismatch for 2 in both others.
        if (inputBoxes && !allEmpty)
        {
            for (int idx = 0; idx < arrLen; idx++)
            {
                if (StringUtil.isBlank(inputTexts[idx]))
                {
                    error[idx] =
                      (appVariableCodec.strip("validation-error-inputboxes-mismatch-num-chars"))
                        .replace("%num%", Integer.toString(numchars[idx]));
                    allOk = false;
                }
            }
        }

        if (allEmpty || allOk)
        {
            return null;
        }
        else
        {
            return error;
        }
    }

    /**
     * Validates a stepper value against the [min, max] range.
     *
     * @param appVariableCodec the codec to fetch the error texts from
     * @param inputText   the raw string entered by the user (may be null or empty)
     * @param min minimum allowed value (inclusive)
     * @param max maximum allowed value (inclusive)
     * @param numeric  whether validation is performed at all
     * @return null when valid, empty or not validated; otherwise the numeric or range error message
     */
    public static String validateStepperRange(TextCodec appVariableCodec, String inputText, int min, int max,
                                              boolean numeric)
    {
        if (appVariableCodec == null)
        {
            throw new IllegalArgumentException();
        }
        if (!numeric)
        {
            //skip numeric check
            return null;
        }
        // Empty input is valid; only non-empty text is checked.
        if (StringUtil.isBlank(inputText))
        {
            return null;
        }
        try
        {
            int value = Integer.parseInt(inputText);
            // Bounds are inclusive and no step grid is checked. With 1..5, "0" yields the range
            // message with 1 and 5 filled in, while "abc" and "9999999999" yield the numeric
            // message.
            if (value < min || value > max)
            {
                return appVariableCodec
                    .strip("validation-error-stepper-range")
                    .replace("%min%", Integer.toString(min))
                    .replace("%max%", Integer.toString(max));
            }
        }
        catch (NumberFormatException ex)
        {
            return appVariableCodec.strip("validation-error-numeric");
        }
        return null;
    }

}
