/*
 * Static helpers that turn a question's raw answer text into its reply text, according to the
 * answer type and the extension-flag byte. normalizeValue and reapplyFormat pick a case and hand
 * off to applyFormattedValue, either directly or through applyDisplayValue. fieldFormat branches
 * on the extension flags instead. It converts decimal commas, collapses replies to a marker,
 * matches choice keys through buildChoiceItems, clamps and snaps integers, rebuilds '¤'-separated
 * multi-part replies and reformats date and time values. applyDefaults validates the size and
 * limit fields and fills the missing ones. The only shared state is two string constants; every
 * other result is written back into the passed question or reply.
 */
package formatter;

import app.util.NumberUtil;
import app.util.StringUtil;

import app.synevel.AnswerItem;
import app.synevel.AnswerRecord;

import app.form4.ChoiceOption;

import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import app.reply.PreparedAnswer;
import app.reply.PreparedReply;

import validation.DefaultValues;

import routing.RouteMapScreen;

import app.validation.AnswerValidator;

import app.codes.ByteCodeRules;

import app.util.DateFormatUtils;

/**
 * Applies format rules to replies based on the question definition
 * (decimal time, date, time, combo box, comma number, list)
 */
public class FieldFormatter {

    // placeholder reply text for fields that only need a "filled" marker
    private static final String MARKER = "X";
    /**
     * Separator placed between the two coordinate values that normalizeValue writes for coordinate
     * dropdowns.
     */
    private static final String COLON = ":";

    /**
     * Removes elements with empty selection values from a list of alternative replies.
     * 
     * @return alternative replies without empty values
     */
    public static AnswerItem[] withoutBlankNames(AnswerItem[] abd) {

        // Works in two passes: non-blank items are gathered in a Vector, then copied into an array
        // of exactly that size, keeping their input order. For example, values "a", "" and "b"
        // give a two-element array holding the first and third items.
        AnswerItem[] withoutBlanks;
        Vector collectedAd = new Vector();
        int index;

        // A null array, or a null element, throws a NullPointerException here, because the loop
        // dereferences both without checking.
        for (index = 0; index < abd.length; index++) {
            if (!StringUtil.isBlank(abd[index].getValue())) {
                collectedAd.addElement(abd[index]);
            }
        }
        withoutBlanks = new AnswerItem[collectedAd.size()];
        for (int i = 0; i < collectedAd.size(); i++) {
            withoutBlanks[i] = (AnswerItem) collectedAd.elementAt(i);
        }
        return withoutBlanks;
    }

    /**
     * Returns the attribute type of a question.
     * 
     * @return byte with attribute type, 0 if no record is given
     */
    public static byte getTypeCode(AnswerRecord vb) {

        byte typ;

        // A null record yields 0, so callers cannot tell it apart from a record whose attribute
        // type really is 0.
        if (vb == null) {
            typ = 0;
        } else {
            typ = vb.getAttributeType();
            // A byte is sign-extended when promoted to int, so this test is true only for negative
            // bytes. The mask then keeps the low seven bits; for example, (byte) -126 (0x82)
            // becomes 2.
            if ((typ & ~127) != 0) {
                // strip the sign bit
                typ = (byte) (typ & 127);
            }
        }
        return typ;
    }

    /**
     * Merges two different lists of alternative replies.
     * 
     * @param ad1 (primary) list
     * @param ad2 (secondary) list, overriding entries with the same key
     * @return merged list of elements
     */
    public static AnswerItem[] mergeByKey(AnswerItem[] ad1, AnswerItem[] ad2) {

        // Items are keyed by getKey(). Because ad2 is stored after ad1, an ad2 item replaces an
        // ad1 item with the same key, and within one list the later duplicate wins. A null key
        // makes Hashtable.put throw a NullPointerException.
        Hashtable collected = new Hashtable();
        int index;
        AnswerItem abd;

        // Either list may be null and is then skipped. When both are null, fromTable receives an
        // empty table.
        if (ad1 != null) {
            for (index = 0; index < ad1.length; index++) {
                abd = ad1[index];
                collected.put(abd.getKey(), abd);
            }
        }
        if (ad2 != null) {
            for (index = 0; index < ad2.length; index++) {
                abd = ad2[index];
                collected.put(abd.getKey(), abd);
            }
        }
        return AnswerItem.fromTable(collected);
    }

    /**
     * Apply a display-format for a question's reply.
     * 
     * @param avn the question - where the reply (if applicable) is changed
     * @param active whether the format is applied; otherwise the reply is cleared
     */
    public static void applyDisplayValue(PreparedAnswer avn, boolean active) {

        // The question serves both as the target of the reply and as the source of the value, the
        // type and the extension flags.
        applyFormattedValue(avn,
                avn.getAnswerText(),
                avn.getAnswerType(),
                avn.getExtFlags(),
                active);
    }

    /**
     * Sets the reply text derived from the answer value according to the answer type.
     */
    private static void applyFormattedValue(PreparedReply answerReply,
            String answerValue, byte answerType,
            byte answerExt, boolean activeFlag) {

        String activeValue;
        String selected;

        // The marker is the fallback: every branch that neither returns nor clears the value
        // writes "X". This covers blank values and the accepted flag combinations for types 9, 16,
        // 36, 37 and 5.
        activeValue = MARKER;
        if (activeFlag) {
            // Extension flag 72 takes priority over the answer type. A non-blank value is copied
            // as it is, and a blank value leaves the marker.
            if (isSpecialType(answerExt)) {
                if (StringUtil.isBlank(answerValue)) { } else {
                    // new String gives the reply its own String object with the same content; it
                    // also throws a NullPointerException if the value is null.
                    activeValue = new String(answerValue);
                }
            } else {
                switch (answerType) {

                // These types copy the raw answer value into the reply, or fall back to the marker
                // when the value is blank.
                case 2:
                case 4:
                case 6:
                case 14:
                case 17:
                case 18:
                    if (StringUtil.isBlank(answerValue)) { } else {
                        activeValue = new String(answerValue);
                    }
                    break;

                case 7:
                case 13:
                    // Types 7 and 13 use the '¤'-separated part that substringAfterNth returns for
                    // index 3.
                    selected = StringUtil.substringAfterNth(answerValue, '\u00a4', 3);
                    // If the selected part is blank, the marker stays, so the reply is never left
                    // empty for these types.
                    if (StringUtil.isBlank(selected)) { } else {
                        activeValue = selected;
                    }
                    break;

                case 15: // Dropdown / select field

                    // List fields (flag 34) keep the whole value. Other dropdowns keep only what
                    // StringUtil.substringBefore returns ahead of the '¤' separator.
                    if (isListType(answerExt)) {
                        selected = new String(answerValue);
                    } else {
                        selected = StringUtil.substringBefore(answerValue,
                                String.valueOf('\u00a4'));
                    }
                    if (StringUtil.isBlank(selected)) { } else {
                        activeValue = selected;
                    }
                    break;

                case 9:
                case 16:
                case 36:
                case 37:
                    // For these types, any other flag returns early and leaves the current reply
                    // untouched. Flags 11 and 32 fall through to write the marker.
                    if (answerExt != 11 && answerExt != 32) {
                        return;
                    }
                    break;

                case 5:
                    // Type 5 accepts a different set of flags (11, 33, 60) for writing the marker.
                    // Any other flag leaves the reply as it was.
                    if (answerExt != 11 && answerExt != 33 && answerExt != 60) {
                        return;
                    }
                    break;

                // Types 45 and 46 never change the reply, even when the format is active.
                case 45:
                case 46:
                    return;

                default:
                    // Types not listed here have their reply cleared to null.
                    activeValue = null;
                }
            }
        } else {
            // When the format is inactive, the reply is cleared to null whatever the type.
            activeValue = null;
        }

        answerReply.setReplyText(activeValue);
    }

    /**
     * Normalises the question's reply value according to its answer type.
     * Overwrites the question's value.
     *
     * @param question the question to be processed
     */
    public static void normalizeValue(PreparedAnswer question) {

        byte typeId;
        byte t;

        // A non-null secondary group id overrides the question's own type, so such questions
        // always take the type-5 branch below.
        if (question.getSecondaryGroupId() != null) {
            typeId = 5;
        } else {
            typeId = question.getAnswerType();
        }

        switch (typeId) {

        case 0:
        case 12:
        case 32:
        case 34:
        case 40:
            // These types overwrite the reply with a copy of the answer text, whatever the reply
            // held before.
            question.setReplyText(new String(question.getAnswerText()));
            break;

        case 41: // Text

            // The answer text is used only as a default; a reply that already holds text is kept.
            if (StringUtil.isBlank(question.getReplyText())
                    && (question.getSecondaryGroupId() == null)) {
                question.setReplyText(question.getAnswerText());
            }
            break;

        case 15:
            // Flag 75 replaces the dropdown value with the pin position. For example, coordinates
            // 1.5 and 2.25 give the reply "1.5:2.25", while invalid coordinates clear the reply to
            // null.
            if (isCoordinateType(question.getExtFlags())) {

                double[] location = RouteMapScreen.getPinCoordinates(question, null);
                if (!RouteMapScreen.isInvalidCoordinates(location)) {
                    // only valid results saved
                    question.setReplyText(String.valueOf(location[0]) + COLON
                            + String.valueOf(location[1]));
                } else {
                    question.setReplyText(null);
                }
                // Returning here keeps coordinate dropdowns out of the fall-through into the
                // general dropdown handling.
                return;
            }
            // other dropdowns are formatted like the types below

        case 2:
        case 4:
        case 6:
        case 7:
        case 13:
        case 14:
        case 17:
        case 18:
            // Only questions that already have a reply are reformatted, and the new reply is taken
            // from the answer text by applyFormattedValue.
            if (question.hasReply()) {
                applyDisplayValue(question, true);
            }
            break;

        case 5:
        case 9:
        case 16:
        case 36:
        case 37:

            t = question.getExtFlags();
            // The flags listed here are wider than the set applyFormattedValue acts on. For
            // example, type 5 with flag 37 passes this test, but the type-5 case there returns
            // early, so the reply stays unchanged.
            if ((t == 11 || t == 37 || t == 60 || t == 72 || t == 32 || t == 33)
                    && question.hasReply()) {
                applyDisplayValue(question, true);
            }
            break;

        default:
            break; // no further actions if not listed
        }
    }

    /**
     * Reapplies the display format to a reply that already has a value.
     */
    public static void reapplyFormat(PreparedReply reply, String dd, byte type,
            byte extType,
            boolean invalidContained) {

        boolean bWP;
        boolean isSpecialField;

        // Unlike normalizeValue, this method never clears a reply. It only rewrites replies that
        // are non-blank and for which no invalid content was reported.
        switch (type) {

        case 16:
        case 37:

            // For types 16 and 37 the source is the reply's own text, and only flags 72 and 32
            // qualify. With flag 72 the text is copied back unchanged; with flag 32 it becomes the
            // marker "X".
            bWP = (!StringUtil.isBlank(reply.getReplyText()));
            isSpecialField = isSpecialType(extType) || isSelectType(extType);
            if (invalidContained == false && bWP && isSpecialField) {
                applyFormattedValue(reply,
                        reply.getReplyText(),
                        type,
                        extType,
                        true);
            }
            break;

        case 15:
            // Coordinate dropdowns are left as they are, because their reply holds a position, not
            // an option text.
            if (isCoordinateType(extType)) {
                break;
            }
            // other dropdowns are formatted like the types below

        case 2:
        case 4:
        case 6:
        case 7:
        case 13:
        case 14:
        case 17:
        case 18:

            bWP = (!StringUtil.isBlank(reply.getReplyText()));
            if (invalidContained == false && bWP) {
                // Here the source is dd, not the current reply. A null dd throws a
                // NullPointerException in new String.
                applyFormattedValue(reply,
                        new String(dd),
                        type,
                        extType,
                        true);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Builds the selectable options from the alternative replies and sets the
     * question's reply to the key of the matching item.
     * 
     * @param createOptions whether the options are created; otherwise an empty array is returned
     * @return the created options
     */
    public static ChoiceOption[] buildChoiceItems(byte w, PreparedAnswer question,
            AnswerItem[] a, String detailText,
            Hashtable colorIndex,
            boolean createOptions, boolean checkIntegration) {

        ChoiceOption[] result;
        int aC, x, at;
        boolean text_auch_LEElich;
        String s1, s2, as;

        // A null array returns early, before the question's reply is touched.
        if (a == null) {
            return new ChoiceOption[0];
        }

        aC = a.length;
        // Both detailText and each item value go through the same colorIndex substitution before
        // they are compared, so the comparison sees the same replaced text on both sides.
        detailText = StringUtil.replaceWithMap(colorIndex, detailText);

        // true if no alternative has a value
        text_auch_LEElich = true;
        // If every item value is blank, the values cannot identify an item, and matching falls
        // back to keys only.
        for (x = 0; x < aC; x++) {
            if (!StringUtil.isBlank(a[x].getValue())) {
                text_auch_LEElich = false;
                break;
            }
        }

        at = -1;
        for (x = 0; x < aC; x++) {
            if (a[x] == null) {
                continue;
            }
            s2 = StringUtil.replaceWithMap(colorIndex, a[x].getValue());
            // The first item whose key equals detailText wins. Its substituted value is also
            // accepted as a match, but only when some value is non-blank; this keeps blank values
            // from being compared.
            if (StringUtil.equalsNullSafe(a[x].getKey(), detailText)
                    || (text_auch_LEElich == false
                    && StringUtil.equalsNullSafe(s2, detailText))) {
                at = x;
                break;
            }
        }

        // When no item matches, the reply is set to "". With w equal to 28 the reply is never
        // written, and fieldFormat passes its flag as w, so flag 28 only performs the lookup.
        if (question != null && w != 28) {
            if (at != -1) {
                question.setReplyText(a[at].getKey());
            } else {
                question.setReplyText("");
            }
        }

        // fieldFormat calls this method with createOptions false, so only the reply assignment
        // above takes effect there.
        if (!createOptions) {
            return new ChoiceOption[0];
        }

        // One option is created per item, in input order. The item index is its position, and it
        // is marked selected when it is the matched item.
        result = new ChoiceOption[aC];
        for (x = 0; x < aC; x++) {

            s2 = StringUtil.replaceWithMap(colorIndex, a[x].getValue());
            s1 = a[x].getKey();
            as = StringUtil.replaceWithMap(colorIndex, a[x].getCommand());

            boolean visibleCommand = a[x].isAvCommand();
            // When all values are blank and there is more than one item, the key is passed in both
            // text positions instead of the blank value.
            if (text_auch_LEElich && (aC > 1)) {
                // no values: show the keys
                result[x] = new ChoiceOption(s1,
                        s1,
                        x,
                        (x == at),
                        checkIntegration,
                        as, visibleCommand);
            } else {
                result[x] = new ChoiceOption(s1,
                        s2,
                        x,
                        (x == at),
                        checkIntegration,
                        as, visibleCommand);
            }
        }
        return result;
    }

    /**
     * Formats a question's reply. May perform checks & calculations
     * depending on the question type, values and format flags.
     *
     * @return an error text or null
     */
    public static String fieldFormat(byte w, PreparedAnswer polQue,
            Hashtable colorIndex) {

        Integer wert;
        String error;
        String st, s1, s2;
        byte t;

        wert = null;
        error = null;
        // This method dispatches on the extension flags, not on the answer type that the other
        // methods use.
        t = polQue.getExtFlags();

        switch (t) {

        case 5:
        case 15:

            st = polQue.getReplyText();
            if (!StringUtil.isBlank(st)) {
                // Decimal commas become points, so "3,5" becomes "3.5". A blank reply is left as
                // it is.
                polQue.setReplyText(st.replace(",", "."));
            }
            break;

        case 6:
        case 28:
        case 29:
        case 38:

            buildChoiceItems(t, polQue, polQue.getChildren(), polQue.getReplyText(),
                    colorIndex, false, polQue.isOpen());
            break;

        case 11:
        case 33:
        case 37:
        case 60:

            // Any non-blank reply collapses to the marker "X", and a blank or null reply becomes
            // "".
            polQue.setReplyText(!StringUtil.isBlank(polQue.getReplyText()) ? MARKER : "");
            break;

        case 17:
        case 19:

            // These flags only validate: the validator's text is returned at once and the reply is
            // left unchanged.
            return AnswerValidator.validateAnswerDefinition(w, t,
                    StringUtil.replaceWithMap(colorIndex, polQue.getAnswerText()),
                    StringUtil.replaceWithMap(colorIndex, polQue.getReplyText()),
                    null, false, false, true);

        case 18:
        case 20:
        case 21: {

            s2 = StringUtil.replaceWithMap(colorIndex, polQue.getAnswerText());
            st = StringUtil.replaceWithMap(colorIndex, polQue.getReplyText());
            // The validation text is kept in error and returned at the end, but the reply is still
            // clamped below, even when validation failed.
            error = AnswerValidator.validateAnswerDefinition(w, t, s2, st,
                    null, false, false, true);

            // The defaults differ by exactly Integer.MAX_VALUE, so upper - lower does not overflow
            // when no limits are given.
            int upper = 1073741823;
            int lower = -1073741824;
            int from;
            int to;
            int step;

            // The limits can come from the answer text. For example, "x¤0¤100¤5" gives from 0, to
            // 100 and step 5. A part that cannot be parsed keeps its default, and fewer than three
            // parts use the defaults for all three.
            if (!StringUtil.isBlank(s2) && s2.contains("\u00a4")) {
                // limits given in the answer text
                String[] parts = s2.split("\u00a4");
                if (parts.length > 2) {
                    from = -1073741824;
                    try {
                        from = Integer.parseInt(parts[1]);
                    } catch (NumberFormatException e) {
                        // keep default
                    }
                    to = 1073741823;
                    try {
                        to = Integer.parseInt(parts[2]);
                    } catch (NumberFormatException e) {
                        // keep default
                    }
                    if (parts.length > 3) {
                        try {
                            step = Integer.parseInt(parts[3]);
                        } catch (NumberFormatException e) {
                            step = 1;
                        }
                    } else {
                        step = 1;
                    }
                } else {
                    to = 1073741823;
                    from = -1073741824;
                    step = 1;
                }
            } else {
                // Without a '¤' in the answer text, the float limits and factor are used instead,
                // truncated toward zero by intValue.
                if (polQue.getMinValue() == null) {
                    from = -1073741824;
                } else {
                    from = polQue.getMinValue().intValue();
                }
                if (polQue.getMaxValue() == null) {
                    to = 1073741823;
                } else {
                    to = polQue.getMaxValue().intValue();
                }
                if (polQue.getFactor() != null) {
                    step = polQue.getFactor().intValue();
                } else {
                    step = 1;
                }
            }

            // A reply that is not an integer, such as "3.5" or a blank one, leaves wert null, and
            // the reply is then cleared to "".
            try {
                wert = Integer.valueOf(Integer.parseInt(st));
            } catch (NumberFormatException e) {
                // no numeric reply
            }

            // The limits are used only when from is below to. With from 10 and to 5, for example,
            // the wide defaults stay in force.
            if (from < to) {
                upper = to;
                lower = from;
            }
            // Stepping only applies to types that ByteCodeRules.isMarkerCode accepts and to steps
            // above 1. When the condition holds, step falls back to 1, which turns off snapping
            // below.
            if (ByteCodeRules.isMarkerCode(t) && step > 1
                    && ((long) (upper - lower) % step != 0L || lower >= upper)) {
                // For example, lower 0, upper 100 and step 30 give 100 % 30 = 10, so step drops to
                // 1 and the value is only clamped.
                step = 1;
            }

            if (wert == null) {
                polQue.setReplyText("");
            } else {
                int value = wert;
                // Values at or beyond a limit are replaced by that limit. A value strictly inside
                // and not snapped keeps its original text, so "042" stays "042".
                if (value <= lower) {
                    polQue.setReplyText(String.valueOf(lower));
                } else if (value >= upper) {
                    polQue.setReplyText(String.valueOf(upper));
                } else if (ByteCodeRules.isMarkerCode(t) && step > 1) {
                    polQue.setReplyText(String.valueOf(NumberUtil.roundToStep(value, lower, step)));
                }
            }
            break;
        }

        case 22: {

            s2 = StringUtil.replaceWithMap(colorIndex, polQue.getAnswerText());
            st = StringUtil.replaceWithMap(colorIndex, polQue.getReplyText());
            AnswerItem[] items = polQue.getChildren();
            // Each item value goes through the same substitution as the texts, so the validator
            // compares like with like. The reply is not changed on this path.
            String[] values = new String[items.length];
            for (int i = 0; i < items.length; i++) {
                values[i] = StringUtil.replaceWithMap(colorIndex, items[i].getValue());
            }
            return AnswerValidator.validateAnswerDefinition(w, t, s2, st,
                    values, false, false, true);
        }

        case 23:
        case 24: {

            s2 = StringUtil.replaceWithMap(colorIndex, polQue.getAnswerText());
            st = StringUtil.replaceWithMap(colorIndex, polQue.getReplyText());
            error = AnswerValidator.validateAnswerDefinition(w, t, s2, st,
                    null, false, false, true);

            // The definition parts are: part 1 holds the part count, and part 2 holds
            // comma-separated maximum lengths.
            String[] definition = StringUtil.splitString(s2, "\u00a4");
            int length;
            if (definition != null) {
                length = definition.length;
            } else {
                length = 0;
            }

            // number of parts: 1 to 10
            int partCount;
            // A missing count, one that cannot be parsed, or one outside 1 to 10 gives a single
            // part.
            if (length > 1) {
                try {
                    partCount = Integer.parseInt(definition[1]);
                    if (partCount < 1 || partCount > 10) {
                        partCount = 1;
                    }
                } catch (NumberFormatException e) {
                    partCount = 1;
                }
            } else {
                partCount = 1;
            }

            String[] partValues = new String[partCount];
            for (int i = 0; i < partCount; i++) {
                partValues[i] = "";
            }
            int[] maxLengths = new int[partCount];
            for (int i = 0; i < partCount; i++) {
                maxLengths[i] = 1;
            }

            // maximum length per part: 1 to 18, missing entries repeat the last one
            if (length > 2 && !StringUtil.isBlank(definition[2])) {
                String[] lengths = StringUtil.splitString(definition[2], ",");
                int last = 1;
                for (int i = 0; i < partCount; i++) {
                    if (i >= lengths.length) {
                        maxLengths[i] = last;
                    } else {
                        try {
                            int parsed = Integer.parseInt(lengths[i]);
                            if (parsed >= 1 && parsed <= 18) {
                                maxLengths[i] = parsed;
                                last = parsed;
                            }
                        } catch (NumberFormatException e) {
                            // keep default
                        }
                    }
                }
            }

            if (!StringUtil.isBlank(st)) {
                String[] replyParts = StringUtil.splitString(st, "\u00a4");
                for (int i = 0; i < replyParts.length; i++) {
                    // Reply parts beyond the part count are dropped, and a part longer than its
                    // maximum becomes empty. For example, with maxima 2, 4 and 4, "ab¤cdefg¤z"
                    // keeps "ab" and "z" and empties "cdefg".
                    if (i < partCount && replyParts[i].length() <= maxLengths[i]) {
                        partValues[i] = replyParts[i];
                    }
                }
            }

            StringBuffer buffer = new StringBuffer();
            int i = 0;
            // Parts are joined with exactly partCount - 1 separators, so empty parts keep their
            // place, as in "ab¤¤z".
            while (i < partCount) {
                buffer.append(partValues[i]);
                if (++i < partCount) {
                    buffer.append("\u00a4");
                }
            }
            polQue.setReplyText(buffer.toString());
            break;
        }

        case 25:
        case 26:
        case 27:
        case 65:
        case 66:
        case 67: {

            st = polQue.getReplyText();
            if (StringUtil.isBlank(st)) {
                break;
            }
            // A reply that DateFormatUtils.isValid rejects for this flag is cleared. A blank reply
            // has already been left untouched above.
            if (!DateFormatUtils.isValid(st, t)) {
                polQue.setReplyText("");
                break;
            }
            s1 = "";
            try {
                TimeZone zone = TimeZone.getDefault();
                Date date;
                // Each flag pair shares one parser. The boolean passed to the formatter is true
                // only for 25, 26 and 27, and false for their partners 67, 65 and 66.
                switch (t) {
                case 25:
                case 67:
                    date = DateFormatUtils.parseTime(st, true);
                    if (date != null) {
                        s1 = DateFormatUtils.formatTime(date, zone, t == 25);
                    }
                    break;
                case 26:
                case 65:
                    date = DateFormatUtils.parseDate(st, true);
                    if (date != null) {
                        s1 = DateFormatUtils.formatDate(date, zone, t == 26);
                    }
                    break;
                default:
                    date = DateFormatUtils.parseDateTime(st, true);
                    if (date != null) {
                        s1 = DateFormatUtils.formatDateTime(date, zone, t == 27);
                    }
                    break;
                }
            } catch (Exception e) {
                // unparsable value leaves the reply empty
            }
            // A parse that returns null, or that throws, leaves s1 empty, so the reply is written
            // as "".
            polQue.setReplyText(s1);
            break;
        }

        default:
            // For unlisted flags, a null or blank reply becomes "", and non-blank text is kept as
            // it is.
            if (StringUtil.isBlank(polQue.getReplyText())) {
                polQue.setReplyText("");
            }
            break;
        }
        // Only the 18, 20, 21 and 23, 24 branches can get here with a non-null error; their
        // reformatted reply is still written.
        return (error);
    }

    /**
     * Checks the reply against the format limits and sets default limits
     * for those that are not defined.
     *
     * @return an error text or null
     */
    public static String applyDefaults(PreparedAnswer questionD,
            Hashtable colorIndex) {

        String dd;
        Byte colorCodeTyp;
        Byte colorSp;
        Float factor;
        Float rest;

        String result;
        byte t = questionD.getExtFlags();

        // The current values are read before validation, so validateTile sees the question's own
        // limits, including the ones that are still null.
        colorCodeTyp = questionD.getColorCode();
        colorSp = questionD.getSizeCode();
        factor = questionD.getMinValue();
        rest = questionD.getMaxValue();

        dd = StringUtil.replaceWithMap(colorIndex,
                questionD.getReplyText());
        questionD.getMinValueText();
        questionD.getMaxValueText();

        result = DefaultValues.validateTile(questionD.getExtFlags(), dd, colorCodeTyp,
                colorSp, factor, rest);
        // When validation fails, no defaults are filled in and the question keeps its null fields.
        if (result != null) {
            return result;
        }

        // Set defaults for empty question fields
        if (colorCodeTyp == null) {
            questionD.setColorCode(DefaultValues.defaultWidth(t));
        }
        if (colorSp == null) {
            questionD.setSizeCode(DefaultValues.defaultHeight(t));
        }
        if (factor == null) {
            questionD.setMinValue(new Float(DefaultValues.minValue(t)));
        }
        if (rest == null) {
            questionD.setMaxValue(new Float(DefaultValues.maxValue(t)));
        }
        return null;
    }

    /**
     * Returns true only when the flag argument is true and the type is one of the listed codes;
     * with a false flag the result is false for every type.
     */
    public static boolean isEditableType(boolean addEmptyFlag, byte typeByte) {
        if ((addEmptyFlag)
                && ((typeByte == 10)
                || (typeByte == 11)
                || (typeByte == 17)
                || (typeByte == 18)
                || (typeByte == 20)
                || (typeByte == 21)
                || (typeByte == 23)
                || (typeByte == 24)
                || (typeByte == 28)
                || (typeByte == 29)
                || (typeByte == 35)
                || (typeByte == 60)
                || (typeByte == 73)
                || (typeByte == 37)
                || (typeByte == 38)
                || (typeByte == 0)
                || (typeByte == 1)
                || (typeByte == 2)
                || (typeByte == 3)
                || (typeByte == 4)
                || (typeByte == 5)
                || (typeByte == 6)
                || (typeByte == 7)
                || (typeByte == 65)
                || (typeByte == 66)
                || (typeByte == 67)
        )) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same pattern as isEditableType, but a different set of codes: this one adds 14, 30 and 101
     * to 106 and leaves out 20 and 73.
     */
    public static boolean isFormattableType(boolean b, byte t) {
        if ((b)
                && ((t == 10)
                || (t == 11)
                || (t == 14)
                || (t == 21)
                || (t == 35)
                || (t == 60)
                || (t == 17)
                || (t == 18)
                || (t == 23)
                || (t == 24)
                || (t == 37)
                || (t == 38)
                || (t == 0)
                || (t == 1)
                || (t == 2)
                || (t == 3)
                || (t == 4)
                || (t == 5)
                || (t == 6)
                || (t == 7)
                || (t == 28)
                || (t == 29)
                || (t == 30)
                || (t == 65)
                || (t == 66)
                || (t == 67)
                || (t == 101)
                || (t == 102)
                || (t == 103)
                || (t == 104)
                || (t == 105)
                || (t == 106)
        )) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSpecialType(byte ct) {
        // Flag 72 makes applyFormattedValue and reapplyFormat copy the value verbatim instead of
        // branching on the answer type.
        return (ct == 72);
    }

    public static boolean isMarkerType(byte ct) {
        // True only for flag 33.
        return (ct == 33);
    }

    public static boolean isValidPair(byte currentTyp, byte evalTyp) {
        // False when the current type is 33 or the evaluated type is -1, and true for every other
        // pair.
        return ((currentTyp != 33) && (evalTyp != -1));
    }

    public static boolean isListType(byte t) {
        // Flag 34 makes applyFormattedValue keep the whole dropdown value instead of cutting it at
        // the separator.
        return (t == 34);
    }

    public static boolean isCoordinateType(byte t) {
        // Flag 75 marks dropdowns whose reply normalizeValue replaces with the pin coordinates and
        // which reapplyFormat skips.
        return (t == 75);
    }

    public static boolean isIntegerType(byte t) {
        // True only for code 10.
        return (t == 10);
    }

    public static boolean isBooleanType(byte t) {

        // True only for code 73.
        return (t == 73);
    }
    
    public static boolean isSliderType(byte t) {

        // True only for code 74.
        return (t == 74);
    }
    
    public static boolean isNumberType(byte t) {

        // True only for code 9.
        return (t == 9);
    }
    
    public static boolean isNumericOrDate(byte t) {

        // True for code 9 and for code 68, so it covers everything isNumberType accepts plus one
        // more code.
        return (t == 9 || t == 68);
    }

    public static boolean isSelectType(byte t) {
        // Flag 32 is one of the two flags that let reapplyFormat reformat replies of types 16 and
        // 37.
        return (t == 32);
    }

}
