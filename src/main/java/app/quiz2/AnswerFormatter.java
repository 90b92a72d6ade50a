/*
 * Turns one question's answers into tile cells for a quiz result screen, where each column index
 * col is looked up as an answer through answerLookup.getSecondaryAt. The getters build texts,
 * colours, sizes and flags from that answer's own attributes, and fall back to DefaultValues for
 * the item type or to the customizing colours. Numeric values are filled from replacementMap in
 * getValueText, formatted by a formatter that getFormattedValue picks by item type, and given the
 * locale decimal separator; toPlainDecimal undoes that so formatMin, formatMax and parseFloatValue
 * can parse them again. getGroupAnswers drops invalid answers before the grid is built, and
 * partialCredit, the class's only field, is set in initializeAnswers.
 */
package app.quiz2;

import app.manager.AppEnvironment;

import app.model2.Canvas2;
import app.model2.Color2;

import app.util.StringUtil;

import app.synevel.Question;

import app.synevel.AnswerRecord;

import app.reply.AnswerOptions;

import app.reply.PreparedAnswer;

import app.reply.PreparedReply;

import app.model2.Border;

import app.form3.FormAttributes;

import validation.DefaultValues;

import app.quiz.model.QuizResult;

import app.error.ProtocolException;

import app.events3.EventOptions;

import app.data.DataAccessManager;

import app.bus.EventBus;

import formatter.FieldFormatter;

import field.AnswerGroupModel;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Nearly every per-column getter re-reads the answer at col on each call and keeps no cache, so
 * results follow later changes to the answer state.
 */
public class AnswerFormatter extends AnswerGroupModel implements QuizResult {
	
	/**
	 * Stays false until initializeAnswers copies question.hasScore() into it.
	 */
	private boolean partialCredit;

	public AnswerFormatter(int index, boolean multiScreen, AppEnvironment environment, EventOptions eventOptions, AnswerOptions answerOptions, Question question, DataAccessManager dataAccess, EventBus eventBus) {
		super(index, multiScreen, environment, eventOptions, answerOptions, question, dataAccess, eventBus);
	}
	
	/**
	 * Counts the digits after the dot in a plain dot-form number, and throws
	 * IllegalArgumentException for every failure, blank input included, because each inner
	 * exception is caught and rethrown as that type. Callers rely on this to reject non-numeric
	 * text: "3.125" gives 3, "42" gives 0, "4x" throws.
	 */
	private int decimalPlaces(String value) throws IllegalArgumentException {
		try {
			if (StringUtil.isBlank(value)) {
				throw new Exception();
			}
			final int count = StringUtil.countChar(value, '.');
			switch (count) {
			case 0:
				// The parse only checks that the text is an integer; its result is not used, and
				// the method returns 0 below.
				Integer.parseInt(value);
				break;
			case 1:
				final String[] toks = StringUtil.splitString(value, ".");
				if (toks != null && toks.length > 0) {
					// A single token means the split kept only the integer part, for example for a
					// trailing dot, and that counts as one decimal place.
					if (toks.length == 1) {
						Integer.parseInt(toks[0]);
						return 1;
					}
					if (toks.length == 2) {
						Integer.parseInt(toks[0]);
						Integer.parseInt(toks[1]);
						return toks[1].length();
					}
				}
				break;
			}
			// Also reached for two or more dots, which count as 0 places rather than an error.
			return 0;
		}
		catch (Exception e) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Formats type 101 values: an integer is parsed and printed again, so "007" becomes "7", and a
	 * one-dot value gets fewer decimal places the more integer digits it has. Null input, more
	 * than one dot and every parse failure give null.
	 */
	private String roundNumeric(String value) {
		if (value == null) {
			return null;
		}
		try {
			int dot = StringUtil.countChar(value, '.');
			switch (dot) {
			case 0:
				return String.valueOf(Integer.parseInt(value));
			case 1:
				final String[] toks = StringUtil.splitString(value, ".");
				// The sign counts as a digit here, so "-1.2345" is treated like a two-digit
				// integer part and keeps at most 2 places.
				int len = toks[0].length();
				int prec = 0;
				// the more integer digits, the fewer decimal places are shown
				switch (len) {
				case 0:
				case 1:
					prec = Math.min(decimalPlaces(value), 3);
					break;
				case 2:
					prec = Math.min(decimalPlaces(value), 2);
					break;
				case 3:
					prec = Math.min(decimalPlaces(value), 1);
					break;
				default:
					// no decimal places
				}
				// Example: "12.3456" has 2 integer digits and 4 decimals, so prec is min(4, 2) = 2
				// and the value is written with 2 places, then the dot is replaced by the locale
				// separator.
				return toLocaleDecimal(StringUtil.formatFixed(Double.valueOf(value).doubleValue(), prec));
			}
			return null;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Scales a type 104 value to a percentage of the answer's range: value * 100 / (max - min),
	 * written with one place. The range falls back to the type 104 defaults for a missing bound,
	 * and the result is null when there is no answer at col or the value does not parse.
	 */
	private String formatPercent(int col, String value) {
		String minMax = null;
		PreparedAnswer item = answerLookup.getSecondaryAt(col);
		if (item != null) {
			Float minF = item.getMinValue();
			Float maxF = item.getMaxValue();
			float rangeMin = (minF != null) ? minF.floatValue() : DefaultValues.minValue((byte) 104);
			float rangeMax = (maxF != null) ? maxF.floatValue() : DefaultValues.maxValue((byte) 104);
			try {
				// Example: value "5" with min 0 and max 20 gives 5 * 100 / 20 = 25, which is
				// written as 25.0 with the locale separator.
				minMax = toLocaleDecimal(StringUtil.formatRounded(Float.parseFloat(value) * 100 / (rangeMax - rangeMin), 1, true));
			}
			catch (Exception e) {
				minMax = null;
			}
		}
		return minMax;
	}

	/**
	 * Writes a range bound (value) with the precision of the shown value (fmtValue, in dot form).
	 * When the shown value has no decimals and the bound is whole, the bound is printed without
	 * decimals; otherwise the bound keeps at most 2 places. Float.toString writes very large or
	 * small bounds in exponent form, which decimalPlaces rejects, so those bounds give null.
	 */
	private String formatPrecision(String value, String fmtValue) {
		if (value == null || fmtValue == null) {
			return null;
		}
		try {
			int dot = StringUtil.countChar(value, '.');
			switch (dot) {
			case 0:
				return String.valueOf(Integer.parseInt(value));
			case 1:
				int fmtPrec = decimalPlaces(fmtValue);
				int prec = decimalPlaces(value);
				// Example: bound "0.0" with shown value "42": fmtPrec is 0 and the two-place text
				// 0.00 ends in ".00", so prec becomes 0 and the result is "0". With shown value
				// "42.5", prec stays 1 and the result is 0.0 with the locale separator.
				fmtValue = StringUtil.formatFixed(Double.valueOf(value).doubleValue(), 2);
				// The test must run on the dot form, before toLocaleDecimal swaps the separator.
				if (fmtPrec == 0 && fmtValue.endsWith(".00")) {
					prec = 0;
				}
				fmtValue = StringUtil.formatFixed(Double.valueOf(value).doubleValue(), Math.min(prec, 2));
				return toLocaleDecimal(fmtValue);
			}
			return null;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Used for type 105: integers are printed again, and one-dot values keep their own decimals up
	 * to 2, so "2.5" keeps 1 place and "3.14159" is written with 2 places.
	 */
	private String formatRounded(String value) {
		if (value == null) {
			return null;
		}
		try {
			int dot = StringUtil.countChar(value, '.');
			switch (dot) {
			case 0:
				return String.valueOf(Integer.parseInt(value));
			case 1:
				int prec = decimalPlaces(value);
				value = StringUtil.formatFixed(Double.valueOf(value).doubleValue(), Math.min(prec, 2));
				return toLocaleDecimal(value);
			}
			return null;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Scales a type 106 value to a five-step scale of the answer's range: value * 5 / (max - min),
	 * written with one place, with type 106 defaults for missing bounds. It returns null when
	 * there is no answer or when parsing fails.
	 */
	private String formatScaled(int col, String value) {
		String minMax = null;
		PreparedAnswer item = answerLookup.getSecondaryAt(col);
		if (item != null) {
			Float minF = item.getMinValue();
			Float maxF = item.getMaxValue();
			float minVal = (minF != null) ? minF.floatValue() : DefaultValues.minValue((byte) 106);
			float maxVal = (maxF != null) ? maxF.floatValue() : DefaultValues.maxValue((byte) 106);
			try {
				minMax = toLocaleDecimal(StringUtil.formatFixed(Float.parseFloat(value) * 5 / (maxVal - minVal), 1));
				// A one-place text ending in 0 loses its last two characters, the separator and
				// the zero. For example, value 4 on a 0..10 range gives 2.0, which is shown as 2.
				if (minMax.endsWith("0")) {
					minMax = minMax.substring(0, minMax.length() - 2);
				}
			}
			catch (Exception e) {
				minMax = null;
			}
		}
		return minMax;
	}
	
	/**
	 * toPlainDecimal and toLocaleDecimal swap between the dot and the environment's separator. The
	 * formatters produce dot form and localize at the end; readers convert back before parsing.
	 */
	private String toPlainDecimal(String num) {
		return (num != null) ? num.replace(environment.getResourceProvider().getSeparator(), '.') : null;
	}
	
	private String toLocaleDecimal(String num) {
		return (num != null) ? num.replace('.', environment.getResourceProvider().getSeparator()) : null;
	}

	public boolean isSortable() {
		return true;
	}

	@Override
	public boolean isReplyLoaded(app.form4.AnswerRecord entry, PreparedAnswer item) {
		return true;
	}

	public boolean isPartialCredit() {
		return partialCredit;
	}
	
	public int getMaxAnswers(int col) {
		return getMaxChoices();
	}
		
	public boolean allowsMultiple() {
		return true;
	}

	@Override
	public PreparedReply[] getReplyArray() {
		return super.getReplyArray();
	}
	
	/**
	 * Reads an answer attribute that falls back to DefaultValues.defaultHeight for the item type.
	 * getItemKind does the same with defaultWidth, and most type-specific branches below test
	 * these two values.
	 */
	public byte getValueType(int col) {
		return getAnswerAttributeAlt(col, DefaultValues.defaultHeight(getItemType(col)));
	}

	/**
	 * Of the three arrays from groupAnswersEnum, only the middle one is checked. The other two are
	 * passed through unchanged.
	 */
	@Override
	public PreparedAnswer[][] getGroupAnswers(Enumeration items) {
		PreparedAnswer[][] group = groupAnswersEnum(items);
		PreparedAnswer[] validItems = group[1];
		Vector checked = new Vector();
		// answers that do not define a valid item are reported and left out
		for (int i = 0; i < validItems.length; i++) {
			PreparedAnswer item = validItems[i];
			// applyDefaults returns an error text for an invalid answer and null for a valid one.
			String errorTxt = FieldFormatter.applyDefaults(item, replacementMap);
			if (errorTxt != null) {
				// The error code depends on the question type: 273 when isKnownKey is 45, and 274
				// for every other value.
				int code = (isKnownKey == 45) ? 273 : 274;
				ProtocolException ex = new ProtocolException((short)code, "The answer with answerId=" + (int) item.getAnswerId() + ", clientKey=" + item.getClientKey() + " does not define a valid item. " + errorTxt, (byte) 2);
				errorHandler.handleException(ex);
				// Besides reporting the error, the reply key is marked removed so that the change
				// set no longer carries the dropped answer.
				changeBuilder.markRemoved(PreparedReply.makeKey(item.getAnswerId(), item.getClientKey()));
			}
			else {
				checked.add(validItems[i]);
			}
		}
		// The Vector keeps the input order, so the valid answers stay in their original sequence.
		return new PreparedAnswer[][] {
				group[0],
				PreparedAnswer.toAnswerArray(checked), 
				group[2] };
	}
		
	@Override
	public void handleAnswerError(short clientKey, String txt) throws Exception {
		removeAnswer(clientKey, txt);
	}
	
	@Override
	public byte getAlignment(int col) {
		return FormAttributes.resolveOrdinalByteOrDefault(answerLookup.getSecondaryAt(col), styleBuilder);
	}
	
	@Override
	public Border getInnerBorder(int col) {
		return FormAttributes.buildInsetsCapped(answerLookup.getSecondaryAt(col), (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 3);
	}
	
	@Override
	public byte getStrokeWidth(int col) {
		// Defaults to 2, or to 0 for a type 101 tile whose value type is at least 2 and whose kind
		// is below 2. The answer's own setting, if present, overrides either default.
		PreparedAnswer item = answerLookup.getSecondaryAt(col);
		if (item == null) {
			return 2;
		}
		int prec = 2;
		if (getItemType(col) == 101 && getValueType(col) >= 2 && getItemKind(col) < 2) {
			prec = 0;
		}
		return FormAttributes.resolveOptionalByte(answerLookup.getSecondaryAt(col), (byte)prec);
	}
	
	@Override
	public float getMinValue(int col) {
		// A bound stored on the answer wins; otherwise the item type's default is used, and the
		// same default applies when col has no answer.
		PreparedAnswer item = answerLookup.getSecondaryAt(col);
		if (item != null) {
			Float minF = item.getMinValue();
			return (minF != null) ? minF.floatValue() : DefaultValues.minValue((byte)getItemType(col));
		}
		return DefaultValues.minValue(getItemType(col));
	}
	
	@Override
	public float getMaxValue(int col) {
		PreparedAnswer item = answerLookup.getSecondaryAt(col);
		if (item != null) {
			Float maxF = item.getMaxValue();
			return (maxF != null) ? maxF.floatValue() : DefaultValues.maxValue((byte)getItemType(col));
		}
		return DefaultValues.maxValue(getItemType(col));
	}
	
	@Override
	public boolean isTitleVisible(int col) {
		PreparedAnswer item = answerLookup.getSecondaryAt(col);
		return (item != null) ? item.isVisible() : false;
	}
	
	@Override
	public boolean isLocked(int col) {
		PreparedAnswer item = answerLookup.getSecondaryAt(col);
		return (item != null) ? item.isEnabled() : false;
	}
	
	public boolean isClearable() {
		return true;
	}
	
	@Override
	public byte getWeight(int col) {
		PreparedAnswer item = answerLookup.getSecondaryAt(col);
		if (item == null) {
			return 0;
		}
		// An explicit upper value on the answer wins. Otherwise a tile that is not required gets 2
		// and a required one gets 0. getTitleAlignment returns this same value.
		byte adv = (!isRequired(col)) ? (byte) 2 : (byte) 0;
		return (item.getUpper() != null) ? item.getUpper().byteValue() : adv;
	}
	
	@Override
	public Color2 getFormat(int col) {
		PreparedAnswer item = answerLookup.getSecondaryAt(col);
		if (item == null) {
			return Color2.OPAQUE_DEFAULT;
		}
		// The font style defaults to 1 when the answer sets none.
		byte fgType = (item.getValueFontStyle() != null) ? item.getValueFontStyle().byteValue() : (byte) 1;
		// The colour is the item's value colour (converted on a sealed profile), falling back to the
		// customizing text colour. Type 106 falls back to the accent colour instead.
		int length = FormAttributes.unboxIntOrDefault(item.getValueColor(), displayScale(), defaultColors().getTextColor());
		byte type = getItemType(col);
		byte subtype = 1;
		// Picks the subtype from type and kind. For 101, kind 2 gives 6, else value type 2 or more
		// gives 5, else 4. For 104 and 106, kind 1 gives 2 when linked or numeric (4 otherwise),
		// kind 2 gives 4, and any other kind gives 2. For every other type, kind 1 gives 1, kind 2
		// gives 2, and anything else gives 0.
		switch (type) {
		case 101:
			if (getItemKind(col) == 2) {
				subtype = 6;
			}
			else if (getValueType(col) >= 2) {
				subtype = 5;
			}
			else {
				subtype = 4;
			}
			break;
		case 104:
		case 106:
			// The colour is resolved a second time so that the accent default replaces the text
			// default; an explicit value colour is kept either way.
			if (type == 106) {
				length = FormAttributes.unboxIntOrDefault(item.getValueColor(), displayScale(), defaultColors().getAccentColor());
			}
			switch (getItemKind(col)) {
			case 1:
				boolean numeric = isNumeric(col);
				subtype = (isLinked(col) | numeric) ? (byte) 2 : (byte) 4;
				break;
			case 2:
				subtype = 4;
				break;
			default:
				subtype = 2;
			}
			break;
		default:
			switch (getItemKind(col)) {
			case 1:
				subtype = 1;
				break;
			case 2:
				subtype = 2;
				break;
			default:
				subtype = 0;
			}
		}
		return new Color2(fgType, subtype, length);
	}
	
	@Override
	public Color2 getStyle(int col) {
		PreparedAnswer item = answerLookup.getSecondaryAt(col);
		if (item == null) {
			return Color2.OPAQUE_DEFAULT;
		}
		byte fgType = (item.getSubLabelFontStyle() != null) ? item.getSubLabelFontStyle().byteValue() : (byte) 1;
		int length = FormAttributes.unboxIntOrDefault(item.getSubLabelColor(), displayScale(), defaultColors().getSecondaryTextColor());
		return new Color2(fgType, (byte) 1, length);
	}	
	
	@Override
	public int getDialColor(int col) {
		PreparedAnswer item = answerLookup.getSecondaryAt(col);
		int defaultWidth = defaultColors().getTextColor();
		return (item != null) ? FormAttributes.unboxIntOrDefault(item.getValueColor(), displayScale(), defaultWidth) : defaultWidth;
	}
	
	@Override
	public int getRows(int col) {
		switch (getItemType(col)) {
		case 104:
		case 106:
			// A type 104 or 106 tile takes two rows only when it is kind 2 and its stored value is
			// blank; every other case takes one row.
			if (!StringUtil.isBlank(getRawValue(col)) || getItemKind(col) != 2) {
				return 1;
			}
			else {
				return 2;
			}
		}
		return 1;
	}
	
	@Override
	public String getAnswerText(int col) {
		return getFormattedValue(col);
	}
	
	@Override
	public boolean isEnabled(int col) {
		// Type 104 tiles are never enabled, whatever their answer says; other types read the
		// answer's flag, with false as the default.
		switch (getItemType(col)) {
		case 104:
			return false;
		}
		return FormAttributes.resolveBooleanOrDefault(answerLookup.getSecondaryAt(col), false);
	}
	
	@Override
	public boolean isLinked(int col) {
		// isLinked and getSubtext call each other, but the chain always ends: getSubtext calls
		// isLinked only for type 101, and for type 101 isLinked never calls getSubtext.
		switch (getItemType(col)) {
		case 101:
			// For type 101, unless it is kind 2 or value type 2, the tile is linked only when the
			// answer has no picture.
			if (getItemKind(col) != 2 && getValueType(col) != 2) {
				return getAnswer(col) == null;
			}
			return true;

		case 102:
			return !StringUtil.isBlank(getStoredValue(col));

		case 103:
			byte itemKind = getItemKind(col);
			// Type 103 kinds 0 and 1 fall through to false; other kinds are linked when they have
			// a subtext.
			if (itemKind != 0 && itemKind != 1) {
				return (!StringUtil.isBlank(getSubtext(col)));
			}
			break;
			
		case 104:
		case 106:
			itemKind = getItemKind(col);
			if (itemKind == 1) {
				return (StringUtil.isBlank(getRawValue(col)) && !StringUtil.isBlank(getSubtext(col)));
			} else if (itemKind == 2) {
				return (StringUtil.isBlank(getRawValue(col)) && StringUtil.isBlank(getInputText(col)) && !StringUtil.isBlank(getSubtext(col)));
			}
			break;

		case 105:
			return true;			
		
		default:
		}
		return false;
	}
	
	@Override
	public byte getTrendMode(int col) {
		PreparedAnswer item = answerLookup.getSecondaryAt(col);
		if (item == null) {
			return 0;
		}
		return (item.getCategory() != null) ? item.getCategory().byteValue() : 0;
	}
	
	public byte getItemKind(int col) {
		return getAnswerAttribute(col, DefaultValues.defaultWidth(getItemType(col)));
	}
	
	@Override
	public byte getSubtitleAlignment(int col) {
		PreparedAnswer item = answerLookup.getSecondaryAt(col);
		if (item == null) {
			return 0;
		}
		// Defaults to 2, or to 0 for the same type 101 case as getStrokeWidth. The answer's
		// value-info alignment then overrides the default.
		byte defValue = 2;
		switch (getItemType(col)) {
		case 101:
			if (getValueType(col) >= 2 && getItemKind(col) < 2) {
				defValue = 0;
			}
			break;
		case 102:
			// Type 102 always uses 2 and ignores any alignment set on the answer.
			return defValue;
		}
		return (item.getValueInfoAlignment() != null) ? item.getValueInfoAlignment().byteValue() : defValue;
	}
	
	public boolean isCompact() {
		return false;
	}
	
	public boolean isNumeric(int col) {
		// Every tile needs a non-blank stored value to count as numeric. Type 105 also needs kind
		// 2 or higher, and other types need kind 1 or higher.
		switch (getItemType(col)) {
		case 105:
			return getItemKind(col) > 1 && !StringUtil.isBlank(getRawValue(col));
		}
		return getItemKind(col) >= 1 && !StringUtil.isBlank(getRawValue(col));
	}
	
	public boolean isTextual(int col) {
		byte subtype = getItemKind(col);
		return subtype < 2 && getValueType(col) < 2 && getAnswer(col) != null;
	}
	
	@Override
	public boolean isRequired(int col) {
		// Required needs three things at once: the tile is numeric, it has typed text, and its
		// kind is 2 or higher.
		return isNumeric(col) && !StringUtil.isBlank(getInputText(col)) && getItemKind(col) >= 2;
	}
	
	public boolean isReadOnly() {
		return false;
	}
	
	@Override
	public float parseFloatValue(int col) {
		// Float.MIN_VALUE is the smallest positive float, not the most negative one. It is
		// returned when there is no formatted value (types 102 and 103) or when parsing fails.
		float value = Float.MIN_VALUE;
		if (getFormattedValue(col) != null) {
			try {
				// The formatted text uses the locale separator, so it must go back to dot form
				// before Float.valueOf can read it.
				value = Float.valueOf(toPlainDecimal(getFormattedValue(col)));
			}
			catch (Exception e) {
				// Do nothing
			}
		}
		return value;
	}
	
	public boolean isPrintable() {
		return true;
	}
	
	@Override
	public boolean isFixed(int col) {
		// Type 104's display text is always "%", so a type 104 tile is always fixed.
		if (!StringUtil.isBlank(getDisplayText(col))) {
			byte type = getItemType(col);
			return type == 101 || type == 104 || type == 105;
		}
		return false;
	}
	
	@Override
	public PreparedAnswer getCurrentAnswer() {
		return super.getCurrentAnswer();
	}
	
	@Override
	public void applyAnswerReply(PreparedAnswer item, PreparedReply choice) {
		applyAnswerState(item, choice);
	}
	
	@Override
	public void resetState() {
		setAllFlags(true, true);
	}
	
	@Override
	public void applyReplyChange(PreparedReply item) {
		processReply(item);
	}

	@Override
	public int getTileColor(int col) {
		return (hasCustomSize(col)) ? getCustomSize(col) : defaultColors().getBackgroundColor();
	}

	public void reset() {
	}
	
	public String getInputText(int col) {
		return getInputValue(col);
	}
	
	@Override
	public boolean isReadOnly(int col) {
		// With no picture the tile is never read-only. Otherwise type 102 is always read-only, and
		// type 101 is read-only unless it is kind 2.
		if (getAnswer(col) == null) {
			return false;
		}
		switch (getItemType(col)) {
		case 101:
			if (getItemKind(col) != 2) {
				return true;
			}
			return false;
		case 102:
			return true;
		}
		return false;
	}
	
	@Override
	public Color2 getTitleStyle(int col) {
		PreparedAnswer item = answerLookup.getSecondaryAt(col);
		if (item == null) {
			return Color2.OPAQUE_DEFAULT;
		}
		byte fgType = (item.getLabelFontStyle() != null) ? item.getLabelFontStyle().byteValue() : (byte) 1;
		// Kind 1 or higher gives title subtype 2; kind 0 gives 1.
		int subtype = (getItemKind(col) >= 1) ? 2 : 1;
		int length = FormAttributes.unboxIntOrDefault(item.getLabelColor(), displayScale(), defaultColors().getTextColor());
		return new Color2(fgType, (byte)subtype, length);
	}
	
	@Override
	public Color2 getSubtitleStyle(int col) {
		PreparedAnswer item = answerLookup.getSecondaryAt(col);
		if (item == null) {
			return Color2.OPAQUE_DEFAULT;
		}
		byte fgType = (item.getValueInfoFontStyle() != null) ? item.getValueInfoFontStyle().byteValue() : (byte) 1;
		int length = FormAttributes.unboxIntOrDefault(item.getValueInfoColor(), displayScale(), defaultColors().getSecondaryTextColor());
		// Type 105 gets subtype 0 and every other type 1.
		int subtype = getItemType(col) == 105 ? 0 : 1;
		return new Color2(fgType, (byte)subtype, length);
	}
	
	@Override
	public Color2 getMeterColor(int col) {
		return getFormat(col);
	}
	
	@Override
	public Border getOuterBorder(int col) {
		return FormAttributes.buildOuterInsetsCapped(answerLookup.getSecondaryAt(col), (byte) 3, (byte) 3, (byte) 3, (byte) 3, (byte) 3);
	}
	
	@Override
	public String formatMin(int col) {
		// The current formatted value is converted back to dot form so that decimalPlaces in
		// formatPrecision can read its precision. With no formatted value the result is null.
		return formatPrecision(String.valueOf(getMinValue(col)), toPlainDecimal(getFormattedValue(col)));
	}
	
	@Override
	public String formatMax(int col) {
		return formatPrecision(String.valueOf(getMaxValue(col)), toPlainDecimal(getFormattedValue(col)));
	}
	
	@Override
	public String getSubtext(int col) {
		String value = null;
		// For type 101, kind 2 shows the answer text; other kinds show the stored value, but only
		// while the tile is linked.
		switch (getItemType(col)) {
		case 101:
			if (getItemKind(col) == 2) {
				value = getResultText(col);
			}
			else {
				// For example, a type 101 kind 0 tile whose answer has no picture is linked, so
				// its stored value becomes the subtext.
				value = (isLinked(col)) ? getRawValue(col) : null;
			}
			break;
		case 102:
			value = getStoredValue(col);
			break;
		case 105:
			value = (getItemKind(col) > 0) ? getResultText(col) : null;
			break;
		default:
			value = getResultText(col);
			break; 
		}
		return value;
	}
	
	@Override
	public String getDisplayText(int col) {
		String value = null;
		switch (getItemType(col)) {
		case 101:
			// A type 101 tile shows its label only when it is kind 2 or more, value type 2 or
			// more, or has no picture; otherwise value stays null.
			if (getItemKind(col) >= 2 || getValueType(col) >= 2 || getAnswer(col) == null) {
				value = getItemLabel(col);
			}
			break;
		case 104:
			// Returns before truncateText runs, so "%" is never shortened.
			return "%";
		default:
			value = getItemLabel(col);
			break; 
		}
		value = FormAttributes.truncateText(value, 3);
		return value;
	}
	
	public String getRawValue(int col) {
		return getStoredValue(col);
	}
	
	public String getFormattedValue(int col) {
		// Placeholders are filled in before formatting, so each formatter sees the value with its
		// replacements applied.
		String value = getValueText(col);
		String result = null;
		switch (getItemType(col)) {
		case 101:
			result = roundNumeric(value);
			break;
		case 104:
			result = formatPercent(col, value);
			break;
		case 105:
			result = formatRounded(value);
			break;
		case 106:
			result = formatScaled(col, value);
			break;
		// Types other than 101, 104, 105 and 106 have no formatted value, which also makes
		// parseFloatValue return its sentinel and formatMin and formatMax return null for them.
		default:
			result = null;
			break; 
		}
		return result;
	}
	
	public Object getAnswer(int col) {
		return getSelection(col);
	}
	
	@Override
	public int getTrackColor(int col) {
		return defaultColors().getInactiveColor();
	}

	@Override
	protected PreparedReply createAnswerReply(AnswerRecord entry) {
		return new PreparedReply(entry.getAnswerId(), entry.getClientKey(), entry.getAnswerText(), null);
	}
	
	@Override
	protected void loadAnswerDefs(AnswerRecord[] answers) {
		addAnswers(answers);
	}
	
	@Override
	protected void initializeAnswers() {
		// Must run before isPartialCredit reports the question's scoring; until then the field
		// stays false.
		partialCredit = question.hasScore();
	}
	
	@Override
	public int getGaugeColor(int col) {
		// Type 106 falls back to the accent colour, and other types to the stroke colour. The item's
		// fill colour takes precedence.
		int prec = (getItemType(col) == 106) ? defaultColors().getAccentColor() : defaultColors().getStrokeColor();
		return FormAttributes.resolveIntOrDefault(answerLookup.getSecondaryAt(col), displayScale(), prec);
	}
	
	@Override
	public byte getMarkerCode(int col) {
		// Type 104 kinds 0 and 1 give marker 2, kind 2 gives 3, and other kinds give 0; type 105
		// always gives 5; all other types give 0.
		switch (getItemType(col)) {
		case 104:
			switch (getItemKind(col)) {
			case 0:
			case 1:
				return 2;
			case 2:
				return 3;
			default:
				return 0;
			}
		case 105:
			return 5;
		}
		return 0;
	}

	// The rest of the tile cells' contract, over the members above.

	/** A tile's title is its answer's text. */
	@Override
	public String getTitle(int col) {
		return getItemText(col);
	}

	@Override
	public byte getTitleAlignment(int col) {
		// Reuses getWeight, so an answer's upper value or its required state sets the title
		// alignment.
		return getWeight(col);
	}

	/** The subtitle is the tile's raw value, shown for the numeric tiles that have one. */
	@Override
	public String getSubtitle(int col) {
		return getRawValue(col);
	}

	@Override
	public boolean isSubtitleVisible(int col) {
		// Follows isNumeric, so a blank stored value hides the subtitle.
		return isNumeric(col);
	}

	@Override
	public String getHeaderText(int col) {
		return getInputText(col);
	}

	@Override
	public String getDialText(int col) {
		return getFormattedValue(col);
	}

	/** The unit shown next to a gauge's value. */
	@Override
	public String getFootnote(int col) {
		return getDisplayText(col);
	}

	/** The trend's colour is the subtitle's. */
	@Override
	public int getTextColor(int col) {
		// With no answer at col, getSubtitleStyle returns Color2.OPAQUE_DEFAULT, so this returns
		// that default's colour.
		return getSubtitleStyle(col).getColor();
	}

	/** The image-detail tile shows its thumbnail for a text tile with a picture. */
	@Override
	public boolean isOptional(int col) {
		return isTextual(col);
	}

	@Override
	public Object getPayload(int col) {
		return getAnswer(col);
	}

	@Override
	public Object getAttachment(int col) {
		return getAnswer(col);
	}

	@Override
	public byte[] getBytes(int col) {
		return getAnswerBytesAt(col);
	}

	@Override
	public boolean isDirty(int col) {
		PreparedAnswer item = answerLookup.getSecondaryAt(col);
		// A column without an answer never counts as dirty.
		return item != null && item.isChanged();
	}

	@Override
	public boolean isPinned(int col) {
		return isLocked(col);
	}

	@Override
	public byte getBorderKind(int col) {
		return getItemKind(col);
	}

	@Override
	public byte getGrade(int col) {
		return getItemKind(col);
	}

	@Override
	public byte getVersion(int col) {
		return getValueType(col);
	}

	// QuizResult: the tile screen's grid and events.

	/** The tiles are the list's answers (invalid ones are left out of it). */
	@Override
	public int getItemCount() {
		return getAnswerCount();
	}

	/** The question type: 46 answers as a list (result to the screen), 45 as an event. */
	@Override
	public byte getActionCode() {
		return isKnownKey;
	}

	/** A tile's width in grid units is its item kind (the tile type's default width). */
	@Override
	public byte getColumnSpan(int col) {
		return getItemKind(col);
	}

	/** A tile's height in grid units is its value type (the tile type's default height). */
	@Override
	public byte getRowSpan(int col) {
		return getValueType(col);
	}

	/** Tiles flow on without forced breaks; the answers carry no break of their own. */
	@Override
	public boolean isColumnBreak(int col) {
		return false;
	}

	@Override
	public boolean isRowBreak(int col) {
		return false;
	}

	/** The question's layout flag (bit 7 of its layout) stacks the tiles vertically. */
	@Override
	public boolean isVerticalLayout() {
		return question.isLayoutNegative();
	}

	@Override
	public int getTileSize() {
		return getColumnCount();
	}

	@Override
	public byte getTileStyle() {
		return question.getDisplayMode();
	}

	/** A result is correct once the screen has what it needs to go on. */
	@Override
	public boolean isCorrect() {
		return isScreenReady();
	}

	// The answer's parts a tile shows, and the defaults of its colours.

	/** Colours are stored converted on a sealed device profile (as PositionFactory reads them). */
	private boolean displayScale() {
		return environment.getPlatform().getProfile().isSealed();
	}

	/** The customizing colours the tiles fall back to. */
	private Canvas2 defaultColors() {
		return environment.getCustomizationManager().getSettings();
	}

	/** The tile's value as stored: the answer's reply (its predefined value until answered). */
	private String getStoredValue(int col) {
		PreparedAnswer item = answerLookup.getSecondaryAt(col);
		return (item != null) ? item.getReplyText() : null;
	}

	/** The value to format, placeholders filled (as FieldFormatter.applyDefaults checks it). */
	private String getValueText(int col) {
		// Returns null when the answer has no reply text or col has no answer; the formatters then
		// return null in turn.
		return StringUtil.replaceWithMap(replacementMap, getStoredValue(col));
	}

	/** The answer's display text. */
	private String getResultText(int col) {
		return getAnswerFormat(col);
	}

	/** The text typed for the answer. */
	private String getInputValue(int col) {
		return FormAttributes.lookupTypedText(answerLookup.getSecondaryAt(col), replacementMap);
	}

	/** The answer's picture (an image tile's image), or null. */
	private Object getSelection(int col) {
		return getIcon(col);
	}

	/** Whether the answer sets its own background colour. */
	private boolean hasCustomSize(int col) {
		PreparedAnswer item = answerLookup.getSecondaryAt(col);
		// An extra value of -1 counts as not set, the same as no value at all.
		return item != null && item.getExtraInt() != null && item.getExtraInt().intValue() != -1;
	}

	/**
	 * Call only after hasCustomSize returned true, because this reads the answer at col without
	 * checking it for null.
	 */
	private int getCustomSize(int col) {
		return FormAttributes.unboxIntOrDefault(answerLookup.getSecondaryAt(col).getExtraInt(), displayScale(), 0);
	}
}
