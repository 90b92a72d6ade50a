package app.form3;

import app.codes.ByteCodeRules;
import app.form4.ChoiceOption;
import app.manager.AppSettings;
import app.manager.ManagerFactory;
import app.model2.Border;
import app.reply.PreparedAnswer;
import app.util.ColorUtils;
import app.util.ImageInfo;
import app.util.StringUtil;

import java.util.Hashtable;

/**
 * Static helpers that resolve attribute values of a prepared answer, falling back to settings or given defaults.
 */
public class FormAttributes
{

    /**
     * Returns the answer's text key with map replacement applied, or null if answer is null.
     */
    public static String lookupKeyText(PreparedAnswer answer, Hashtable formData)
    {
        return (answer != null) ? StringUtil.replaceWithMap(formData, answer.getReplyText()) : null;
    }

    /**
     * Reads the answer's tag, not its text key. A result that is blank after map replacement
     * becomes null.
     */
    public static String lookupNonEmptyText(PreparedAnswer answer, Hashtable formData)
    {
        if (answer == null)
        {
            return null;
        }
        String textValue = StringUtil.replaceWithMap(formData, answer.getTag());
        return (StringUtil.isBlank(textValue)) ? null : textValue;
    }

    /**
     * The answer's upper code wins when it is present; otherwise the settings default is used,
     * narrowed to a byte.
     */
    public static byte resolveUpperByte(PreparedAnswer a, AppSettings s)
    {
        return ((a != null && a.getUpper() != null) ? a.getUpper().byteValue() : s.getDefaultUpper());
    }

    /**
     * The answer's secondary code wins when it is present; otherwise the settings default is used,
     * narrowed to a byte.
     */
    public static byte resolveSecondaryCodeByte(PreparedAnswer a, AppSettings s)
    {
        return (byte) ((a != null && a.getSecondaryGroupId() != null) ? a.getSecondaryGroupId().byteValue() : s.getDefaultSecondaryCode());
    }

    /**
     * Builds the padding Border from the settings. For style code 9 the right and left edges are zero and,
     * when startRowIndexInIC is positive, the top edge is at least 2.
     */
    public static Border buildPadding(AppSettings s, byte styleCode, int startRowIndexInIC)
    {
        if (styleCode == 9)
        {
            // atLeast returns the larger value, so a settings top of 1 becomes 2 and a top of 5
            // stays 5. Row index 0 or below keeps the settings value unchanged.
            byte top = ((startRowIndexInIC > 0) ? FormAttributes.atLeast(s.getPaddingTop(), (byte) 2) : s.getPaddingTop());
            // Style 9 drops the horizontal padding entirely; only top and bottom come from the
            // settings.
            return new Border(top, (byte) 0, s.getPaddingBottom(), (byte) 0);
        }
        return new Border(s.getPaddingTop(), s.getPaddingRight(), s.getPaddingBottom(), s.getPaddingLeft());
    }

    /**
     * Builds the border Border from the settings. For style code 9 the top and bottom edges are at least 3.
     */
    public static Border buildBorders(AppSettings s, byte styleCode)
    {
        if (styleCode == 9)
        {
            // Same raising rule as the padding, with a floor of 3: a border top of 1 becomes 3 and
            // a top of 4 stays 4. Left and right come straight from the settings.
            byte top = FormAttributes.atLeast(s.getBorderTop(), (byte) 3);
            byte bottom = FormAttributes.atLeast(s.getBorderBottom(), (byte) 3);
            return new Border(top, s.getBorderRight(), bottom, s.getBorderLeft());
        }
        return new Border(s.getBorderTop(), s.getBorderRight(), s.getBorderBottom(), s.getBorderLeft());
    }

    /**
     * Helper: builds a Border from AppSettings default padding values.
     */
    public static Border buildDefaultPadding(AppSettings s)
    {
        return new Border(
            s.getDefaultPaddingTop(),
            s.getDefaultPaddingRight(),
            s.getDefaultPaddingBottom(),
            s.getDefaultPaddingLeft()
            );
    }

    /**
     * Helper: builds a Border from AppSettings default border values.
     */
    public static Border buildDefaultBorders(AppSettings s)
    {
        return new Border(
            s.getDefaultBorderTop(),
            s.getDefaultBorderRight(),
            s.getDefaultBorderBottom(),
            s.getDefaultBorderLeft()
            );
    }

    /**
     * Extracts the nth part (0-indexed) from an answer's displayText field after map replacement,
     * using the currency sign (U+00A4) as marker.
     * Returns null if answer is null.
     */
    public static String lookupDisplayPart(int n, PreparedAnswer answer, Hashtable formData)
    {
        if (answer == null)
        {
            return null;
        }
        // The returned part may still carry later markers; lookupTextBeforeMark cuts them off.
        return StringUtil.substringAfterNth(
            StringUtil.replaceWithMap(formData, answer.getDisplayText()), '\u00a4', n);
    }

    /**
     * Same as lookupDisplayPart but returns only the portion before any further currency sign marker, or null if that part is null.
     */
    public static String lookupTextBeforeMark(int n, PreparedAnswer answer, Hashtable formData)
    {
        String part = lookupDisplayPart(n, answer, formData);
        if (part == null)
        {
            return null;
        }
        // Keeps only the text up to the next marker, so a part "b¤c" yields "b". A part without a
        // marker is returned whole.
        int idx = part.indexOf('\u00a4');
        return (idx >= 0) ? part.substring(0, idx) : part;
    }

    /**
     * Parses the value part n as int, returning defaultValue when it is blank or parsing fails.
     */
    public static int lookupInt(int n, PreparedAnswer a, Hashtable formData, int defaultValue)
    {
        try
        {
            // Reads the answerText field, not displayText. Any exception counts as a failed parse:
            // "12" gives 12, while "x", " 12" and "99999999999" all give defaultValue.
            String s = lookupValueBeforeMark(n, a, formData);
            if (!StringUtil.isBlank(s))
            {
                return Integer.parseInt(s);
            }
        }
        catch (Exception ex)
        {
            //nothing to do
        }
        return defaultValue;
    }

    /**
     * Extracts the nth part from an answer's answerText field, map-replaced when formData is given. Returns null if answer is null.
     */
    public static String lookupValuePart(int n, PreparedAnswer answer, Hashtable formData)
    {
        if (answer == null)
        {
            return null;
        }
        // Without formData the raw answer text is split with no map replacement.
        if (formData != null)
        {
            return StringUtil.substringAfterNth(
                StringUtil.replaceWithMap(formData, answer.getAnswerText()), '\u00a4', n);
        }
        else
        {
            return StringUtil.substringAfterNth(answer.getAnswerText(), '\u00a4', n);
        }
    }

    /**
     * Like lookupTextBeforeMark but works with the answerText field.
     */
    public static String lookupValueBeforeMark(int n, PreparedAnswer answer, Hashtable formData)
    {
        String part = lookupValuePart(n, answer, formData);
        if (part == null)
        {
            return null;
        }
        int idx = part.indexOf('\u00a4');
        return (idx >= 0) ? part.substring(0, idx) : part;
    }

   

    /**
     * Answer's size code, or baseValue when absent.
     */
    public static byte resolveOptionalByte(PreparedAnswer a, byte baseValue)
    {
        return ((a != null && a.getSizeCode() != null) ? a.getSizeCode().byteValue() : baseValue);
    }

    /**
     * Answer's color code, or baseValue when absent.
     */
    public static byte resolveOptionalSecondByte(PreparedAnswer a, byte baseValue)
    {
        return ((a != null && a.getColorCode() != null) ? a.getColorCode().byteValue() : baseValue);
    }

    /**
     * Helper: reads value part 4 (default 2); any value other than 0, 1 or 2 becomes 2.
     */
    public static byte resolveClampedByte(PreparedAnswer a, Hashtable formData)
    {
        // The int is narrowed to a byte before the check, so 257 arrives as 1 and is kept, while 3
        // or -1 becomes 2.
        byte b = (byte) lookupInt(4, a, formData, 2);
        return (b != 0 && b != 1 && b != 2) ? (byte) 2 : b;
    }

    /**
     * Answer's category, or the settings' default when absent.
     */
    public static byte resolveOptionalTopByte(PreparedAnswer a, AppSettings s)
    {
        return ((a != null && a.getCategory() != null) ? a.getCategory().byteValue() : s.getDefaultTop());
    }

    /**
     * Answer's wrap mode (its layout mode), or 0 if the answer is null.
     */
    public static byte resolveStyleByte(PreparedAnswer ans)
    {
        return (ans != null) ? ans.getAltId() : (byte) 0;
    }

    /**
     * Answer's max count via unboxIntOrDefault, or def if the answer is null.
     */
    public static int resolveIntOrDefault(PreparedAnswer a, boolean asColor, int def)
    {
        // A stored max count of -1 is treated like an absent one and yields def.
        return (a != null) ? unboxIntOrDefault(a.getMaxCount(), asColor, def) : def;
    }

    /**
     * Answer's ordinal with fallback default.
     */
    public static byte resolveOrdinalByte(PreparedAnswer a, byte defaultVal)
    {
        return ((a != null && a.getOrdinal() != null) ? a.getOrdinal().byteValue() : defaultVal);
    }

    /**
     * Answer's ordinal with fallback to s.getDefaultOrdinal().
     */
    public static byte resolveOrdinalByteOrDefault(PreparedAnswer a, AppSettings s)
    {
        return ((a != null && a.getOrdinal() != null) ? a.getOrdinal().byteValue() : s.getDefaultOrdinal());
    }

    /**
     * Answer's group key with fallback to s.getDefaultGroupKey().
     */
    public static byte resolveGroupKeyByte(PreparedAnswer a, AppSettings s)
    {
        return (byte) ((a != null && a.getValueInfoAlignment() != null) ? a.getValueInfoAlignment().byteValue() : s.getDefaultGroupKey());
    }

    /**
     * Answer's hint code with fallback to s.getDefaultHintCode().
     */
    public static byte resolveHintCodeByte(PreparedAnswer a, AppSettings s)
    {
        return ((a != null && a.getHintCode() != null) ? a.getHintCode().byteValue() : s.getDefaultHintCode());
    }

    public static String resolveDisplayText(PreparedAnswer a, Hashtable ht)
    {
        // Editable answers show their typed value through lookupTypedText; all others show their
        // map-replaced note.
        return (a != null) ? (isEditable(a) ? lookupTypedText(a, ht) : StringUtil.replaceWithMap(ht, a.getNote())) : null;
    }

    /*
     * Helper: returns true if value part 5 is "Y" (case-insensitive); false for "N", blank or any other value.
     */
    public static boolean lookupYesNoFlag(PreparedAnswer a, Hashtable formData)
    {
        String raw = lookupValueBeforeMark(5, a, formData);
        return !StringUtil.isBlank(raw)
            && (raw.toUpperCase().equals("Y") || raw.toUpperCase().equals("N"))
            && raw.toUpperCase().equals("Y");
    }

    public static String truncateText(String text, int maxLength)
    {
        // Blank text, text within maxLength and a negative maxLength all come back unchanged.
        if (!StringUtil.isBlank(text) && text.length() > maxLength && maxLength >= 0)
        {
            switch (maxLength)
            {
                case 0:
                    return "";
                // Up to 3 characters there is no room for the ellipsis, so the text is cut hard:
                // "abcdef" with 2 gives "ab".
                case 1:
                case 2:
                case 3:
                    return text.substring(0, maxLength);
                default:
                    // The ellipsis counts toward maxLength: 15 characters with maxLength 10 give
                    // the first 7 characters plus "...", 10 in all.
                    text = text.substring(0, maxLength - 3).concat("...");
                    return text;
            }
        }
        return text;
    }

    /**
     * Returns false only when value part 4 is "N" (case-insensitive).
     */
    public static boolean lookupNotNoFlag(PreparedAnswer a, Hashtable formData)
    {
        String raw = lookupValueBeforeMark(4, a, formData);
        // A blank part counts as true, so the flag stays on unless it is explicitly set to N.
        return StringUtil.isBlank(raw)
            || !raw.toUpperCase().equals("N");
    }

    /**
     * Helper: looks up the value string for a given label in an options array.
     */
    public static String findOptionValue(ChoiceOption[] options, String key)
    {
        if (options == null)
        {
            return null;
        }
        // When labels repeat, the first matching option wins. No match gives null, as does a null
        // array.
        for (int i = 0; i < options.length; i++)
        {
            ChoiceOption opt = options[i];
            if (StringUtil.equalsNullSafe(key, opt.getLabel()))
            {
                return opt.getValue();
            }
        }
        return null;
    }

    /**
     * Returns true if the answer has position 29, the options are non-empty and every option label
     * parses as a Java long; false otherwise.
     */
    public static boolean allOptionsNumeric(PreparedAnswer row, ChoiceOption[] options)
    {
        if (row == null || row.getPosition() != 29 || (options == null) || (options.length == 0))
        {
            return false;
        }
        for (int i = 0; i < options.length; i++)
        {
            String optionVal = options[i].getLabel();
            try
            {
                // Signed values such as "-3" pass. A null label, "", " 5", "1.0" and values beyond
                // the long range all end the check with false.
                Long.parseLong(optionVal);
            }
            catch (NumberFormatException nfe)
            {
                return false;
            }
        }
        return true;
    }

    public static ChoiceOption[] lookupOptions(PreparedAnswer a, Hashtable formData)
    {
        // An answer with no options key has no options.
        if (a == null || formData == null || a.getLower() == null)
        {
            return new ChoiceOption[0];
        }
        // The stored value must be a ChoiceOption[]; any other type under the options key throws
        // ClassCastException.
        ChoiceOption[] result = (ChoiceOption[]) formData.get(a.getLower());
        if (result == null)
        {
            result = new ChoiceOption[0];
        }
        // Never returns null, so callers can iterate the result directly.
        return result;
    }

    /**
     * Returns answer.isCompact() if answer is non-null, else false.
     */
    public static boolean isCompactAnswer(PreparedAnswer answer)
    {
        return (answer != null) ? answer.isCompact() : false;
    }

    public static Border buildInsetsOrDefault(PreparedAnswer answer,
        byte defaultTop, byte defaultRight, byte defaultBottom, byte defaultLeft)
    {
        // Each edge falls back on its own, so a partly filled answer mixes its own parts with the
        // defaults. A null answer yields Border.NONE, not the defaults.
        if (answer != null)
        {
            byte top = (byte) ((answer.getPaddingTop() != null) ? answer.getPaddingTop().byteValue() : defaultTop);
            byte right = (byte) ((answer.getPaddingRight() != null) ? answer.getPaddingRight().byteValue() : defaultRight);
            byte bottom = (byte) ((answer.getPaddingBottom() != null) ? answer.getPaddingBottom().byteValue() : defaultBottom);
            byte left = (byte) ((answer.getPaddingLeft() != null) ? answer.getPaddingLeft().byteValue() : defaultLeft);
            return new Border(top, right, bottom, left);
        }
        return Border.NONE;
    }

    /**
     * True when the answer is marked and compact; for anchor codes it must also have at least one child.
     */
    public static boolean isEnabledAndFilled(PreparedAnswer a)
    {
        boolean canEdit = false;

        if (a != null)
        {
            // Anchor codes also need at least one child; getChildren() must not return null here.
            if (ByteCodeRules.isAnchorCode(a.getExtFlags()))
            {
                if (a.isMarked() && a.isCompact() && a.getChildren().length > 0)
                {
                    canEdit = true;
                }
            }
            else if (a.isMarked() && a.isCompact())
            {
                canEdit = true;
            }
            else
            {
                canEdit = false;
            }
        }
        else
        {
            canEdit = false;
        }

        return canEdit;
    }

    public static Border buildInsetsCapped(PreparedAnswer answer, byte defaultTop, byte defaultRight,
        byte defaultBottom, byte defaultLeft, byte maxApp)
    {
        if (answer != null)
        {
            // A part is used only when it is at most maxApp; there is no lower bound. With maxApp
            // 10, a part of 12 falls back to defaultTop, while 10 and -4 are kept.
            byte top = (byte) ((answer.getPaddingTop() != null && answer.getPaddingTop().byteValue() <= maxApp)
                ? answer.getPaddingTop().byteValue()
                : defaultTop);
            byte right = (byte) ((answer.getPaddingRight() != null && answer.getPaddingRight().byteValue() <= maxApp)
                ? answer.getPaddingRight().byteValue()
                : defaultRight);
            byte bottom = (byte) ((answer.getPaddingBottom() != null && answer.getPaddingBottom().byteValue() <= maxApp)
                ? answer.getPaddingBottom().byteValue()
                : defaultBottom);
            byte left = (byte) ((answer.getPaddingLeft() != null && answer.getPaddingLeft().byteValue() <= maxApp)
                ? answer.getPaddingLeft().byteValue()
                : defaultLeft);
            return new Border(top, right, bottom, left);
        }
        return Border.NONE;
    }

    /**
     * Returns lower if (lower > upper), else upper.
     */
    public static byte atLeast(byte lower, byte upper)
    {
        // Returns the larger of the two: atLeast(1, 3) is 3 and atLeast(5, 3) is 5.
        return ((lower <= upper) ? upper : lower);
    }

    /**
     * Convenience: buildInsetsOrDefault using default settings as fallback.
     */
    public static Border buildInsetsFromDefaults(PreparedAnswer answer, AppSettings s)
    {
        return buildInsetsOrDefault(answer,
            s.getDefaultInsetTop(),
            s.getDefaultInsetRight(),
            s.getDefaultInsetBottom(),
            s.getDefaultInsetLeft());
    }

    public static Object invokeAccessor(ManagerFactory m, Object target, ImageInfo imgInfo)
    {
        Object o = null;
        try
        {
            // Any failure, including a null imgInfo, makes this return null. A null result
            // therefore cannot tell a failed call apart from a call that returned null.
            o = m.getPlatform().getImageConverter().scaleBitmap(target, imgInfo.getWidth(), imgInfo.getHeight());
        }
        catch (Exception ex)
        {
            //doing nothing
        }
        return o;
    }

    public static Border buildOuterInsets(PreparedAnswer answer,
        byte fallbackTop, byte fallbackRight, byte fallbackBottom, byte fallbackLeft)
    {
        // Same per-edge fallback as buildInsetsOrDefault, but taken from the margin fields; a null
        // answer again gives Border.NONE.
        if (answer != null)
        {
            byte top = (byte) ((answer.getMarginTop() != null) ? answer.getMarginTop().byteValue() : fallbackTop);
            byte right = (byte) ((answer.getMarginRight() != null) ? answer.getMarginRight().byteValue() : fallbackRight);
            byte bottom = (byte) ((answer.getMarginBottom() != null) ? answer.getMarginBottom().byteValue() : fallbackBottom);
            byte left = (byte) ((answer.getMarginLeft() != null) ? answer.getMarginLeft().byteValue() : fallbackLeft);
            return new Border(top, right, bottom, left);
        }
        return Border.NONE;
    }

    public static boolean resolveBooleanOrDefault(PreparedAnswer a, boolean fallback)
    {
        // The fallback applies only to a null answer; otherwise the answer's locked flag is
        // returned as is.
        return (a != null) ? a.isLocked() : fallback;
    }

    public static Border buildOuterInsetsCapped(PreparedAnswer answer,
        byte fallbackTop, byte fallbackRight, byte fallbackBottom, byte fallbackLeft, byte maxApp)
    {
        if (answer != null)
        {
            // Only the upper cap is checked; values at or below maxApp, negatives included, are
            // kept.
            byte top = (byte) ((answer.getMarginTop() != null && answer.getMarginTop().byteValue() <= maxApp) ? answer.getMarginTop().byteValue() : fallbackTop);
            byte right = (byte) ((answer.getMarginRight() != null && answer.getMarginRight().byteValue() <= maxApp) ? answer.getMarginRight().byteValue() : fallbackRight);
            byte bottom = (byte) ((answer.getMarginBottom() != null && answer.getMarginBottom().byteValue() <= maxApp) ? answer.getMarginBottom().byteValue() : fallbackBottom);
            byte left = (byte) ((answer.getMarginLeft() != null && answer.getMarginLeft().byteValue() <= maxApp) ? answer.getMarginLeft().byteValue() : fallbackLeft);
            return new Border(top, right, bottom, left);
        }
        return Border.NONE;
    }

    public static boolean isEditable(PreparedAnswer a)
    {
        if (a != null)
        {
            return a.isEditable();
        }
        else
        {
            return false;
        }

    }

    public static Border buildOuterInsetsFromDefaults(PreparedAnswer answer, AppSettings s)
    {
        return buildOuterInsets(answer,
            s.getDefaultOuterTop(),
            s.getDefaultOuterRight(),
            s.getDefaultOuterBottom(),
            s.getDefaultOuterLeft());
    }

    /**
     * Convenience: unboxes an Integer that may be null, returning sentinel on null or -1. Avoids NullPointerException during unboxing.
     */
    public static int unboxIntOrDefault(Integer val, boolean asColor, int sentinel)
    {
        // -1 counts as unset, so a stored -1 never comes back; it always becomes sentinel.
        // Conversion through ColorUtils.toArgb applies only when asColor is set.
        if (val == null || val.intValue() == -1)
        {
            return sentinel;
        }
        int i = val.intValue();
        if (asColor)
        {
            return ColorUtils.toArgb(i);
        }
        return i;
    }

    public static byte resolveCodeByte(PreparedAnswer a, AppSettings s)
    {
        return ((a != null && a.getCode() != null) ? a.getCode().byteValue() : s.getDefaultCode());
    }

    public static byte resolveModeByte(PreparedAnswer a, AppSettings s)
    {
        return (byte) ((a != null && a.getDateFormat() != null) ? a.getDateFormat().byteValue() : s.getDefaultMode());
    }

    /**
     * Builds a Border from the answer's parts, using 0 for each missing part.
     */
    public static Border buildZeroInsets(PreparedAnswer a, AppSettings s)
    {
        if (a != null)
        {
            // Missing parts become 0; a null answer still gives Border.NONE.
            byte top = (byte) ((a.getPaddingTop() != null) ? a.getPaddingTop().byteValue() : 0x0);
            byte right = (byte) ((a.getPaddingRight() != null) ? a.getPaddingRight().byteValue() : 0x0);
            byte bottom = (byte) ((a.getPaddingBottom() != null) ? a.getPaddingBottom().byteValue() : 0x0);
            byte left = (byte) ((a.getPaddingLeft() != null) ? a.getPaddingLeft().byteValue() : 0x0);
            return new Border(top, right, bottom, left);
        }
        return Border.NONE;
    }

    public static Border buildUnitInsets(PreparedAnswer a, AppSettings s)
    {
        if (a != null)
        {
            // Missing margin values default to 1 on top and bottom and to 0 on the sides.
            byte top = (byte) ((a.getMarginTop() != null) ? a.getMarginTop().byteValue() : 0x1);
            byte right = (byte) ((a.getMarginRight() != null) ? a.getMarginRight().byteValue() : 0x0);
            byte bottom = (byte) ((a.getMarginBottom() != null) ? a.getMarginBottom().byteValue() : 0x1);
            byte left = (byte) ((a.getMarginLeft() != null) ? a.getMarginLeft().byteValue() : 0x0);
            return new Border(top, right, bottom, left);
        }
        return Border.NONE;
    }

    /**
     * Reads the comma-separated list in value part 2 into an array of n ints, each slot defaulting to 1.
     * Slots beyond the listed tokens take the last valid value; tokens that are not numbers in 1..18
     * leave their slot at 1.
     */
    public static int[] parseIntList(PreparedAnswer a, Hashtable formData, int n)
    {
        String raw = lookupValueBeforeMark(2, a, formData);
        // An n of 0 gives an empty array; a negative n throws NegativeArraySizeException.
        int[] result = new int[n];
        for (int i = 0; i < n; i++)
        {
            result[i] = 1;
        }
        if (StringUtil.isBlank(raw))
        {
            return result;
        }
        // With n 4 and "3,x,20" the result is [3, 1, 1, 3]. "x" fails to parse, 20 is out of
        // range, and the fourth slot copies the last valid 3.
        String[] tokens = StringUtil.splitString(raw, ",");
        int lastValid = 1;
        for (int i = 0; i < n; i++)
        {
            if (i >= tokens.length)
            {
                // Missing trailing tokens  carry forward the last valid value
                result[i] = lastValid;
                continue;
            }
            try
            {
                int v = Integer.parseInt(tokens[i]);
                if (v < 1 || v > 18)
                {
                    // Out of range: the slot keeps its default
                    continue;
                }
                result[i] = v;
                // lastValid only advances on accepted tokens, so rejected tokens are never carried
                // forward.
                lastValid = v;
            }
            catch (NumberFormatException e)
            {
                // Non-parsing token: the slot keeps its default
            }
        }
        return result;
    }

    public static int resolvePositiveInt(PreparedAnswer answer, Hashtable formData)
    {
        if (answer != null)
        {
            int value = lookupInt(1, answer, formData, 1);
            // Value part 1 must lie in 1..10; anything outside that range, unparsable or missing
            // gives 1.
            return (value < 1 || value > 10) ? 1 : value;
        }
        return 1;
    }

    public static String lookupNonNullText(PreparedAnswer answer, Hashtable formData)
    {
        String textValue = lookupValueBeforeMark(3, answer, formData);
        // Never returns null, unlike the other text lookups.
        return StringUtil.isBlank(textValue) ? "" : textValue;
    }

    /**
     * Splits the answer's mapped text key at the currency sign (U+00A4) into expectedParts parts.
     * Returns null for answers whose position is not a multi-part code, and an empty array of
     * expectedParts when the answer is null or the part count does not match.
     */
    public static String[] splitTextParts(PreparedAnswer a, int expectedParts, Hashtable formData)
    {
        String[] parts = null;
        if (a == null)
        {
            // A null answer gets expectedParts null entries, so callers can index the array
            // without a length check.
            parts = new String[expectedParts];
        }
        else
        {
            if (!ByteCodeRules.isWideCode(a.getExtFlags()))
            {
                // This is the only path that returns null; callers must check before indexing.
                return null;
            }
            String answerText = StringUtil.replaceWithMap(formData, a.getReplyText());
            parts = StringUtil.splitString(answerText, "\u00A4");
            if (parts == null || parts.length != expectedParts)
            {
                // A wrong part count is discarded as a whole rather than padded or cut: expecting
                // 3 and finding 2 parts gives three null entries.
                parts = new String[expectedParts];
            }
        }
        return parts;
    }

    /**
     * Answer's level, or -1 if the answer or its level is null.
     */
    public static byte resolveLevelByte(PreparedAnswer ans)
    {
        return ((ans != null && ans.getLevel() != null) ? ans.getLevel().byteValue() : -1);
    }

    /**
     * Answer's base id, or 1 if the answer is null.
     */
    public static byte resolveBaseIdByte(PreparedAnswer ans)
    {
        return ((ans != null) ? ans.getBaseId() : 1);
    }

    public static float resolveMinFloat(PreparedAnswer a, Hashtable formData)
    {
        // The answer's scale and ratio take precedence; value parts 1 and 2 serve only when they
        // are absent.
        int lowerLimit = lookupInt(1, a, formData, Integer.MIN_VALUE / 2); // -1,073,741,824
        int upperLimit = lookupInt(2, a, formData, Integer.MAX_VALUE / 2); //  1,073,741,823
        Float lower = (a != null) ? a.getMinValue() : null;
        Float upper = (a != null) ? a.getMaxValue() : null;
        lower = (lower == null) ? new Float(lowerLimit) : lower;
        upper = (upper == null) ? new Float(upperLimit) : upper;
        // Returns the upper bound, reset to 1,073,741,823 when it does not exceed lower or is
        // larger than that limit. As a float the limit rounds to 1,073,741,824, the same value the
        // comparison uses, so the limit itself passes. Lower 0 and upper 100 give 100; lower 50
        // and upper 20 give the limit.
        if (lower.floatValue() >= upper.floatValue() || (upper.floatValue() > (Integer.MAX_VALUE / 2)))
        {
            upper = new Float((Integer.MAX_VALUE / 2));
        }
        //else use upper
        return upper.floatValue();
    }

    public static float resolveMaxFloat(PreparedAnswer a, Hashtable formData)
    {
        int lowerLimit = lookupInt(1, a, formData, Integer.MIN_VALUE / 2); // -1,073,741,824
        int upperLimit = lookupInt(2, a, formData, Integer.MAX_VALUE / 2); //  1,073,741,823
        Float lower = (a != null) ? a.getMinValue() : null;
        Float upper = (a != null) ? a.getMaxValue() : null;
        lower = (lower == null) ? new Float(lowerLimit) : lower;
        upper = (upper == null) ? new Float(upperLimit) : upper;
        // Returns the lower bound, reset to -1,073,741,824 when it is not below upper or is
        // smaller still; that limit is exact as a float. Lower 0 and upper 100 give 0; lower 50
        // and upper 20 give the limit.
        if (lower.floatValue() >= upper.floatValue() || (lower.floatValue() < (Integer.MIN_VALUE / 2)))
        {
            lower = new Float((Integer.MIN_VALUE / 2));
        }
        //else use lower

        return lower.floatValue();
    }

    /**
     * Returns the answer's step factor (or value part 3) if it is at least 1 and divides (upper - lower) evenly,
     * otherwise 1.
     */
    public static float resolveStepFloat(PreparedAnswer a, Hashtable formData, float lower, float upper)
    {
        int stepInt = lookupInt(3, a, formData, 1);
        // a must not be null here, unlike in the other resolvers. An answer factor overrides value
        // part 3.
        Float factor = a.getFactor();
        factor = (factor == null) ? new Float(stepInt) : factor;
        // The float remainder allows fractional steps. For a range of 0..10, 2.5 is kept; 3 leaves
        // a remainder of 1 and gives 1; 0.5 is below 1 and gives 1.
        if ((factor.floatValue() >= 1) && ((upper - lower) % factor.floatValue()) == 0)
        {
            // Exact (valid step)
            return factor.floatValue();
        }
        // Invalid step > use minimum acceptable step
        return 1;
    }

    /**
     * Returns the answer's alternative text with map replacement applied, or null when it is blank.
     */
    public static String lookupAltText(PreparedAnswer a, Hashtable formData)
    {
        String replaced = null;
        if (a != null)
        {
            replaced = StringUtil.replaceWithMap(formData, a.getTextAlt());
            if (StringUtil.isBlank(replaced))
            {
                replaced = null;
            }
        }
        return replaced;
    }

    /**
     * Helper: returns a.getHint() map-applied, or "" if the answer or its hint is null.
     */
    public static String lookupHintText(PreparedAnswer a, Hashtable formData)
    {
        String rawHint = "";
        if (a != null)
        {
            String hint = a.getHint();
            if (hint != null)
            {
                rawHint = StringUtil.replaceWithMap(formData, hint);
            }
        }
        return rawHint;
    }

    public static String lookupTypedText(PreparedAnswer a, Hashtable formData)
    {
        if (a != null)
        {
            byte encoding = a.getAnswerType();
            byte display = a.getExtFlags();
            // The type check runs before the item-type switch, so a type 7 or 13 answer of item
            // type 17 reads part 3, not part 0. Item types 68 and 9 skip this check and go to the
            // switch.
            if ((encoding == 7 || encoding == 13) &&
                (display != 68 && display != 9))
            {
                return lookupValueBeforeMark(3, a, formData);
            }
            switch (display)
            {
                case 17:
                case 18:
                case 20:
                case 21:
                case 23:
                case 24:
                    return lookupValueBeforeMark(0, a, formData);
                default:
                    return StringUtil.replaceWithMap(formData, a.getAnswerText());
            }
        }
        return null;
    }

    /**
     * Scales a base dimension by a level value.
     * Levels 0..4 give a quarter, a third, half, two thirds and three quarters; any other level keeps the base.
     */
    public static int scaleByLevel(byte level, int base)
    {
        float factor;
        switch (level)
        {
            case 0:
                factor = base * 0.25f;
                break;
            case 1:
                factor = base / 3.0f;
                break;
            case 2:
                factor = base * 0.5f;
                break;
            case 3:
                factor = base * 2f / 3.0f;
                break;
            case 4:
                factor = base * 0.75f;
                break;
            default:
                factor = base;
                break;
        }
        // The cast truncates toward zero: base 10 gives 3 at level 1 and 6 at level 3, and -10 at
        // level 1 gives -3.
        return (int) factor;
    }
}
