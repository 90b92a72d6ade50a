/*
 * Builds one answer's display and behaviour settings from an AnswerRecord, copying the record's
 * values into its own fields at construction. It then serves them through getters, and through
 * setters that let other code adjust the answer afterwards. Reply text, payload and client key
 * live in PreparedReply: copyFrom, setFlagged and reset change the reply text, while
 * getDisplayText and hasReply read it. Final fields stay as the record gave them; the rest can be
 * replaced. compareTo orders answers for sorting: set-type answers by client key and then column
 * index, all others by position and then by client key and answer text.
 */
package app.reply;

import app.index.Sortable;
import app.synevel.AnswerItem;
import app.synevel.AnswerRecord;
import app.codes.ByteCodeSets;
import app.util.DataUtils;
import app.util.StringUtil;

import java.util.Vector;

public class PreparedAnswer extends PreparedReply implements Sortable {
	private String _answerText;
	/**
	 * _hasChanged and _isTouched start false and are only ever set to true, by markChanged and
	 * markTouched; nothing in this class clears them.
	 */
	private boolean _hasChanged = false;
	private boolean _isTouched = false;
	private final byte _answerType;
	/**
	 * Child items from the record. reset swaps in an empty array rather than null, while
	 * setChildren stores whatever it is given.
	 */
	private AnswerItem[] _children;
	/**
	 * Computed from the attribute type in the constructor. setCompact can change it later, but
	 * _extFlags is final and is not recomputed.
	 */
	private boolean _isCompact;
	private final byte _extFlags;
	private short _position;
	private final Byte _code;
	/**
	 * Taken from the constructor argument, and it decides which key compareTo tries first. The
	 * record's own sort-by-client-key flag is stored in _isOpen instead.
	 */
	private final boolean _sortItemsByClientKey;
	private final boolean _isOpen;
	private byte _subtype;
	/**
	 * _selection starts at -1 and _wasSelected starts false. select sets both, setSelection sets
	 * only the value, and clearSelection resets only the flag.
	 */
	private boolean _wasSelected;
	private byte _selection;
	private final Byte _lower;
	private final Byte _upper;
	private Byte _labelFontSize;
	private Byte _labelFontStyle;
	private Integer _labelColor;
	private final Byte _ordinal;
	private Byte _valueFontSize;
	private Byte _valueFontStyle;
	private Integer _valueColor;
	private final Byte _category;
	private Byte _subLabelFontSize;
	private Byte _subLabelFontStyle;
	private Integer _subLabelColor;
	private final Byte _valueInfoAlignment;
	private Byte _valueInfoFontSize;
	private Byte _valueInfoFontStyle;
	private Integer _valueInfoColor;
	private String _textAlt;
	private String _label;
	private Byte _valueHintTextFontSize;
	private Byte _valueHintTextFontStyle;
	private String _tag;
	private final byte _baseId;
	private final byte _altId;
	private Byte _dateFormat;
	private Byte _level;
	private Byte _depth;
	private Integer _xPos;
	private Integer _yPos;
	private Integer _zPos;
	private Integer _extraInt;
	private byte _indexByte;
	private final byte _colIndex;
	private final byte _flagCode;
	private final boolean _isPreview;
	private final boolean _isHidden;
	private final byte _sortKey;
	private byte _group;
	private final boolean _isRequired;
	private byte _nextIndex;
	private final byte _maxLength;
	private byte _minLength;
	private byte _stepSize;
	private byte _shiftVal;
	private byte _shiftTwo;
	private Byte _paddingTop;
	private Byte _paddingRight;
	private Byte _paddingBottom;
	private Byte _paddingLeft;
	private Byte _marginTop;
	private Byte _marginRight;
	private Byte _marginBottom;
	private Byte _marginLeft;
	/**
	 * _hintCode and _dataColumnId are both read from the record's data column id. They change
	 * independently through setHintCode and setDataColumnId.
	 */
	private Byte _hintCode;
	private Byte _labelVerticalAlignment;
	private Byte _radioButtonGroupId;
	private final Byte _secondaryGroupId;
	private Float _minValue;
	private Float _maxValue;
	private String _hint;
	private Float _factor;
	private Byte _levelCode;
	private Byte _colorCode;
	private Byte _sizeCode;
	private boolean _isMarked;
	private Byte _chartId;
	private Byte _dataColumnId;
	private Byte _axisId;
	private Byte _xAxisId;
	private Byte _yAxisId;
	private Byte _axisDataType;
	private Float _bias;
	private String _note;
	private boolean _isEditable;
	private byte _repeatCount;
	private Integer _maxCount;
	private boolean _isLocked;
	private boolean _isVisible;
	private boolean _isEnabled;
	/**
	 * The record's hotkey, upper-cased once at construction; null when the record has none.
	 */
	private final String _upperCaseKey;
	private final byte _sourceIndex;
	/**
	 * Read from the same record flag as _isLocked but final. setLocked therefore changes isLocked
	 * and leaves isReadOnly as built.
	 */
	private final boolean _isReadOnly;

	/**
	 * A null vector gives an empty array, not null. Otherwise the elements are copied in vector
	 * order into an array of the vector's size, and Vector.copyInto throws ArrayStoreException if
	 * any element is not a PreparedAnswer.
	 */
	public static PreparedAnswer[] toAnswerArray(final Vector enums) {
		if (enums == null) {
			return new PreparedAnswer[0];
		}
		PreparedAnswer[] enumArray = new PreparedAnswer[enums.size()];
		enums.copyInto(enumArray);
		return enumArray;
	}

	public PreparedAnswer(final byte answerType, final AnswerRecord descriptor, final boolean sortItemsByClientKey) {
		// Answer id, client key, predefined value and raw bytes go to PreparedReply first, as the
		// super call must, before any field of this class is set.
		super(descriptor.getAnswerId(), descriptor.getClientKey(), descriptor.getPredefinedValue(), descriptor.getRawBytes());
		this._answerType = answerType;
		
		this._children = descriptor.getItems();
		this._answerText = descriptor.getAnswerText();
		// Compact means the attribute type lies in 0..127, with no bits above the low seven.
		// Example: 0x05 is compact, so _extFlags is 5. The byte 0x85 widens to 0xFFFFFF85, which
		// has bits outside 0x7F, so it is not compact, and _extFlags becomes 0x85 & 0x7F = 0x05.
		this._isCompact = ((descriptor.getAttributeType() & ~0x7F) == 0);
		this._extFlags = _isCompact ? 
				descriptor.getAttributeType() : ((byte) (descriptor.getAttributeType() & 0x7F));
		this._position = descriptor.getPosition();
		this._code = descriptor.getValueType();
		this._sortItemsByClientKey = sortItemsByClientKey;
		this._isOpen = descriptor.isSortItemsByClientKey();
		this._subtype = descriptor.getAttributeLength();
		this._wasSelected = false;
		this._selection = -1;
		this._lower = descriptor.getColumnSizeType();
		this._upper = descriptor.getLabelAlignment();
		this._labelFontSize = descriptor.getLabelFontSize();
		this._labelFontStyle = descriptor.getLabelFontStyle();
		this._labelColor = descriptor.getLabelColor();
		this._ordinal = descriptor.getValueAlignment();
		this._valueFontSize = descriptor.getValueFontSize();
		this._valueFontStyle = descriptor.getValueFontStyle();
		this._valueColor = descriptor.getValueColor();
		this._category = descriptor.getSubLabelAlignment();
		this._subLabelFontSize = descriptor.getSubLabelFontSize();
		this._subLabelFontStyle = descriptor.getSubLabelFontStyle();
		this._subLabelColor = descriptor.getSubLabelColor();
		this._valueInfoAlignment = descriptor.getValueInfoAlignment();
		this._valueInfoFontSize = descriptor.getValueInfoFontSize();
		this._valueInfoFontStyle = descriptor.getValueInfoFontStyle();
		this._valueInfoColor = descriptor.getValueInfoColor();
		this._textAlt = descriptor.getSubText();
		this._label = descriptor.getValueHint();
		this._valueHintTextFontSize = descriptor.getValueHintTextFontSize();
		this._valueHintTextFontStyle = descriptor.getValueHintTextFontStyle();
		this._tag = descriptor.getValueInfo();
		this._baseId = descriptor.getSelectionMode();
		this._altId= descriptor.getWrapMode();
		this._dateFormat = descriptor.getDateFormat();
		this._level = descriptor.getValueSubType();
		this._depth = descriptor.getValueMode();
		this._xPos = descriptor.getBorderColor();
		this._yPos = descriptor.getFocusedBorderColor();
		this._zPos = descriptor.getErrorColor();
		this._extraInt = descriptor.getBackgroundColor();
		this._indexByte = descriptor.getDisplayMode();
		this._colIndex = descriptor.getColIndex();
		this._flagCode = descriptor.getColWidth();
		this._isPreview = descriptor.isColSortDesc();
		this._isHidden = descriptor.isColSortable();
		this._sortKey = descriptor.getColPriority();
		this._group = descriptor.getGroupId();
		this._isRequired = descriptor.hasExtraSettings();
		this._nextIndex = descriptor.getExtraIndex();
		this._maxLength = descriptor.getExtraFlagsA();
		this._minLength = descriptor.getExtraValueA();
		this._stepSize = descriptor.getExtraValueB();
		this._shiftVal = descriptor.getExtraFlagsB();
		this._shiftTwo = descriptor.getExtraFlagsC();
		// The first margin array fills the padding fields by index 0 to 3 as top, right, bottom
		// and left. It needs at least four entries, or an ArrayIndexOutOfBoundsException leaves
		// the constructor.
		this._paddingTop = descriptor.getMarginValues()[0];
		this._paddingRight = descriptor.getMarginValues()[1];
		this._paddingBottom = descriptor.getMarginValues()[2];
		this._paddingLeft = descriptor.getMarginValues()[3];
		// The second array fills the margin fields in the same top, right, bottom, left order,
		// with the same four-entry need.
		this._marginTop = descriptor.getMarginValues2()[0];
		this._marginRight = descriptor.getMarginValues2()[1];
		this._marginBottom = descriptor.getMarginValues2()[2];
		this._marginLeft = descriptor.getMarginValues2()[3];
		this._hintCode = descriptor.getDataColumnId();
		this._labelVerticalAlignment = descriptor.getLabelVerticalAlignment();
		this._radioButtonGroupId = descriptor.getRadioButtonGroupId();
		this._secondaryGroupId = descriptor.getSecondaryGroupId();
		this._minValue = descriptor.getMinValue();
		this._maxValue = descriptor.getMaxValue();
		this._hint = descriptor.getNumberFormat();
		this._factor = descriptor.getStepSize();
		this._levelCode = descriptor.getValueTextAlignment();
		this._colorCode = descriptor.getMinLines();
		this._sizeCode = descriptor.getMaxLines();
		this._isMarked = descriptor.isMultiline();
		this._chartId = descriptor.getChartId();
		this._dataColumnId = descriptor.getDataColumnId();
		this._axisId = descriptor.getAxisId();
		this._xAxisId = descriptor.getXAxisId();
		this._yAxisId = descriptor.getYAxisId();
		this._axisDataType = descriptor.getAxisDataType();
		this._bias = descriptor.getAxisTickCount();
		this._note = descriptor.getVoiceCommand();
		this._isEditable = descriptor.isUseAnswerTextAsVoiceCommand();
		this._repeatCount = descriptor.getKeyboardMode();
		this._maxCount = descriptor.getFillColor();
		this._isLocked = descriptor.isReadOnly();
		this._isVisible = descriptor.isHidden();
		this._isEnabled = descriptor.isAutoFocus();
		this._upperCaseKey = (descriptor.getHotkey() != null) ? descriptor.getHotkey().toUpperCase() : null;
		this._sourceIndex = descriptor.getExtraOption();
		this._isReadOnly = descriptor.isReadOnly();
	}
	
	public Byte getLower() {
		return _lower;
	}

	public Integer getMaxCount() {
		return _maxCount;
	}

	public void setSubtype(byte subtype) {
		_subtype = subtype;
	}
	
	/**
	 * Reply text is always taken from the source. The payload is taken only when the source's is
	 * non-empty, so an existing payload survives an empty one; a payload taken is marked to go with
	 * the reply (SynevelTransitionForwardState.sendSyncMessage). A null source clears only the reply
	 * text.
	 */
	public void copyFrom(final PreparedReply pre) {
		if (pre != null) {
     		setReplyText(pre.getReplyText());
     		if (!DataUtils.isEmptyBytes(pre.getPayload())) {
     			setPayload(pre.getPayload());
     			markSent();
     		}
     	} else {
     		setReplyText(null);
     	}
	}

	public Byte getChartId() {
		return _chartId;
	}
	
	public String getHint() {
		return _hint;
	}

	public void setLevelCode(Byte val) {
		this._levelCode = val;
	}

	public byte getColIndex() {
		return _colIndex;
	}

	public boolean isLocked() {
		return _isLocked;
	}

	public void setLabelColor(Integer val) {
		this._labelColor = val;
	}

	public Byte getCode() {
		return _code;
	}

	public boolean isEditable() {
		return _isEditable;
	}

	public void setLabelFontSize(Byte val) {
		this._labelFontSize = val;
	}

	public byte getExtFlags() {
		return _extFlags;
	}

	public Byte getOrdinal() {
		return _ordinal;
	}

	public void setLabelFontStyle(Byte val) {
		this._labelFontStyle = val;
	}

	public Byte getDataColumnId() {
		return _dataColumnId;
	}

	public Integer getValueColor() {
		return _valueColor;
	}

	public void setLabelVerticalAlignment(byte val) {
		this._labelVerticalAlignment = val;
	}

	public Byte getDateFormat() {
		return _dateFormat;
	}

	public Byte getValueFontSize() {
		return _valueFontSize;
	}

	public void setPaddingBottom(Byte val) {
		this._paddingBottom = val;
	}

	public Byte getSecondaryGroupId() {
		return _secondaryGroupId;
	}

	public Byte getValueFontStyle() {
		return _valueFontStyle;
	}

	public void setPaddingLeft(Byte val) {
		this._paddingLeft = val;
	}

	public byte getGroup() {
		return _group;
	}

	/**
	 * Unlike most getters here, getLabel, getTag and getTextAlt pass their field through
	 * StringUtil.nullToEmpty instead of returning it raw.
	 */
	public String getLabel() {
		return StringUtil.nullToEmpty(_label);
	}

	public void setPaddingRight(Byte val) {
		this._paddingRight = val;
	}

	public byte getSelection() {
		return _selection;
	}

	public Byte getValueHintTextFontSize() {
		return _valueHintTextFontSize;
	}

	public void setPaddingTop(Byte val) {
		this._paddingTop = val;
	}

	public byte getMaxLength() {
		return _maxLength;
	}

	public Byte getValueHintTextFontStyle() {
		return _valueHintTextFontStyle;
	}

	/**
	 * Takes a primitive, which is boxed into the Float field. After this call getMaxValue and
	 * getMaxValueText return a value, and no setter here puts the limit back to null.
	 */
	public void setMaxValue(float val) {
		this._maxValue = val;
	}

	public byte getNextIndex() {
		return _nextIndex;
	}

	public Byte getValueInfoAlignment() {
		return _valueInfoAlignment;
	}

	/**
	 * Boxes like setMaxValue, so after it runs the lower limit cannot be set back to null through
	 * this class.
	 */
	public void setMinValue(float val) {
		this._minValue = val;
	}

	public void markTouched() {
		this._isTouched = true;
	}

	public byte getShiftVal() {
		return _shiftVal;
	}

	public Integer getValueInfoColor() {
		return _valueInfoColor;
	}

	public byte getShiftTwo() {
		return _shiftTwo;
	}

	public Byte getValueInfoFontSize() {
		return _valueInfoFontSize;
	}

	public void setEnabled(boolean isEnabled) {
		this._isEnabled = isEnabled;
	}

	public byte getMinLength() {
		return _minLength;
	}

	public Byte getValueInfoFontStyle() {
		return _valueInfoFontStyle;
	}

	public void setVisible(boolean isVisible) {
		this._isVisible = isVisible;
	}

	public byte getStepSize() {
		return _stepSize;
	}

	public String getTag() {
		return StringUtil.nullToEmpty(_tag);
	}

	public void setMarginBottom(Byte val) {
		this._marginBottom = val;
	}

	public String getUpperCaseKey() {
		return _upperCaseKey;
	}

	public Byte getHintCode() {
		return _hintCode;
	}

	public void setMarginLeft(Byte val) {
		this._marginLeft = val;
	}

	public byte getSubtype() {
		return _subtype;
	}

	public void setMarginRight(Byte val) {
		this._marginRight = val;
	}

	public String getNote() {
		return _note;
	}

	public Byte getLevelCode() {
		return _levelCode;
	}

	public Byte getXAxisId() {
		return _xAxisId;
	}

	public void setMarginTop(Byte val) {
		this._marginTop = val;
	}

	public Byte getUpper() {
		return _upper;
	}

	public Byte getYAxisId() {
		return _yAxisId;
	}

	public void setPosition(short val) {
		// The position can change only when the record supplied a secondary group id. That field
		// is final, so whether this throws is fixed at construction.
		if (_secondaryGroupId == null) {
			throw new IllegalArgumentException("Position can only be changed on dialog answers.");
		}
		this._position = val;
	}

	public Integer getLabelColor() {
		return _labelColor;
	}

	/**
	 * Goes through setSelection and then raises the flag. The flag stays true until
	 * clearSelection, even if setSelection later changes the value.
	 */
	public void select(byte val) {
		setSelection(val);
		_wasSelected = true;
	}

	public void setRadioButtonGroupId(byte val) {
		this._radioButtonGroupId = val;
	}

	public Byte getLabelFontSize() {
		return _labelFontSize;
	}

	public boolean isChanged() {
		return _hasChanged;
	}

	public void setSizeCode(Byte val) {
		this._sizeCode = val;
	}

	public Byte getLabelFontStyle() {
		return _labelFontStyle;
	}

	public boolean isCompact() {
		return this._isCompact;
	}

	public void setColorCode(Byte val) {
		this._colorCode = val;
	}

	public Byte getLabelVerticalAlignment() {
		return _labelVerticalAlignment;
	}

	public boolean isSelected() {
		return _wasSelected;
	}

	public void setMarked(boolean isMark) {
		this._isMarked = isMark;
	}

	public Byte getPaddingBottom() {
		return _paddingBottom;
	}

	public boolean isRequired() {
		return _isRequired;
	}

	public void setFlagged(boolean flagged) {
		// The flag is kept in the reply text itself: "X" when set, null when cleared. hasReply and
		// getDisplayText therefore see it.
		if (flagged) {
			this.setReplyText("X");
		} else {
			this.setReplyText(null);
		}
	}

	public Byte getPaddingLeft() {
		return _paddingLeft;
	}

	public boolean isTouched() {
		return _isTouched;
	}

	public void setLevel(Byte val) {
		this._level = val;
	}

	public Byte getPaddingRight() {
		return _paddingRight;
	}

	public boolean isMarked() {
		return _isMarked;
	}

	public void setFactor(float val) {
		this._factor = val;
	}

	public Byte getPaddingTop() {
		return _paddingTop;
	}

	/**
	 * Reads the inherited replyText field directly, so it reflects setFlagged, copyFrom and reset
	 * as soon as they run.
	 */
	public boolean hasReply() {
		return !StringUtil.isBlank(replyText);
	}

	public void setSubLabelColor(Integer val) {
		this._subLabelColor = val;
	}

	public Float getMaxValue() {
		return _maxValue;
	}

	public boolean isOpen() {
		return _isOpen;
	}

	public void setSubLabelFontSize(Byte val) {
		this._subLabelFontSize = val;
	}

	@Override
	public int compareTo(Object o) {
		// Null or any object that is not a PreparedAnswer counts as equal. Which branch runs and
		// the key order both come from this object's fields only.
		if ((o == null) || !(o instanceof PreparedAnswer)) {
			return 0;
		}
		final PreparedAnswer ine = (PreparedAnswer) o;
		final short b = ine.getPosition();
		final short a = this.getPosition();
		
		final String strB = ine.getClientKey();
		final String strA = this.getClientKey();
		// Set-type answers skip position entirely. They are ordered by client key, and by column
		// index within equal keys.
		if (ByteCodeSets.isSetCode(_answerType)) {
			if (StringUtil.equalsNullSafe(strB, strA)) {
				// Same client key: the column indexes, widened to short, are subtracted. Example:
				// 5 - 2 = 3 places this answer after the other one.
				return ((short) this.getColIndex() - (short) (ine.getColIndex()));
			} else {
				// Different keys are ordered by their string comparison. A zero result falls
				// through to the final return 0.
				final int cmp = StringUtil.compareStrings(strA, strB);
				if (cmp != 0) {
					return cmp;
				}
			}
		} else {
			// Other answers sort by position first. Both positions are shorts widened to int, so a
			// - b cannot overflow. Example: 2 - 7 = -5 puts this answer first.
			if (b != a) {
				return a - b;
			}
			// Two passes break ties on equal positions: one on client keys and one on answer
			// texts. The first nonzero comparison decides.
			for (int j = 0; j < 2; j++) {
				String valB, valA;
				// With _sortItemsByClientKey true, pass 0 compares client keys and pass 1 compares
				// answer texts. With it false, pass 0 compares answer texts and pass 1 compares
				// client keys.
				boolean useClientKey = (_sortItemsByClientKey == (j == 0));
				if (useClientKey) {
					valB = ine.getClientKey();
					valA = this.getClientKey();
				} else {
					valB = ine.getAnswerText();
					valA = this.getAnswerText();
				}
				int cmp = StringUtil.compareStrings(valA, valB);
				if (cmp != 0) {
					return cmp;
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the value set by setMinValue. getFactor reads the value from setFactor.
	 */
	public Float getMinValue() {
		return _minValue;
	}

	/**
	 * The lower limit (getMinValue) as text, or null when none is set.
	 */
	public String getMinValueText() {
		return (_minValue != null) ? _minValue.toString() : null;
	}

	/**
	 * The upper limit (getMaxValue) as text, or null when none is set.
	 */
	public String getMaxValueText() {
		return (_maxValue != null) ? _maxValue.toString() : null;
	}

	public boolean isReadOnly() {
		return _isReadOnly;
	}

	public void setSubLabelFontStyle(Byte val) {
		this._subLabelFontStyle = val;
	}

	/**
	 * Returns the inherited clientKey field. The second constructor overwrites that field, so its
	 * key is the one returned here and used in compareTo.
	 */
	@Override
	public String getClientKey() {
		return clientKey;
	}

	public boolean isEnabled() {
		return _isEnabled;
	}

	public void markChanged() {
		this._hasChanged = true;
	}

	public void setTextAlt(String val) {
		this._textAlt = val;
	}

	public boolean isVisible() {
		return _isVisible;
	}

	/**
	 * Replaces the child array as given; unlike reset, null is not turned into an empty array.
	 */
	public void setChildren(final AnswerItem[] val) {
		this._children = val;
	}

	public void setBias(float val) {
		this._bias = val;
	}

	public byte getSourceIndex() {
		return _sourceIndex;
	}

	public void setAnswerText(final String val) {
		this._answerText = val;
	}

	public void setRepeatCount(byte val) {
		this._repeatCount = val;
	}

	public Byte getMarginBottom() {
		return _marginBottom;
	}

	public void setAxisDataType(byte val) {
		this._axisDataType = val;
	}

	public void setMaxCount(Integer val) {
		this._maxCount = val;
	}

	public Byte getMarginLeft() {
		return _marginLeft;
	}

	public void setAxisId(byte val) {
		this._axisId = val;
	}

	public void setHint(String hint) {
		this._hint = hint;
	}

	public Byte getMarginRight() {
		return _marginRight;
	}

	public void setExtraInt(Integer val) {
		this._extraInt = val;
	}

	public void setLocked(boolean isLocked) {
		this._isLocked = isLocked;
	}

	public Byte getMarginTop() {
		return _marginTop;
	}

	public void setIndex(byte val) {
		this._indexByte = val;
	}

	public void setEditable(boolean isEditable) {
		this._isEditable = isEditable;
	}

	public short getPosition() {
		return _position;
	}

	public void setXPos(Integer val) {
		this._xPos = val;
	}

	public void setValueColor(Integer val) {
		this._valueColor = val;
	}

	/**
	 * Clears only the children and the reply text. Layout fields, selection and the touched and
	 * changed flags keep their values.
	 */
	public void reset() {
		this._children = new AnswerItem[0];
		setReplyText(null);
	}

	public byte getAnswerType() {
		return _answerType;
	}

	public void setYPos(Integer val) {
		this._yPos = val;
	}

	public void setValueFontSize(Byte val) {
		this._valueFontSize = val;
	}

	/**
	 * Resets only the selected flag; the value last set stays in _selection, so getSelection still
	 * returns it.
	 */
	public void clearSelection() {
		_wasSelected = false;
	}

	public Byte getRadioButtonGroupId() {
		return _radioButtonGroupId;
	}

	public void setZPos(Integer val) {
		this._zPos = val;
	}

	public void setValueFontStyle(Byte val) {
		this._valueFontStyle = val;
	}

	public byte getAltId() {
		return _altId;
	}

	public Byte getSizeCode() {
		return _sizeCode;
	}

	public void setDepth(Byte val) {
		this._depth = val;
	}

	public void setLabel(String val) {
		this._label = val;
	}

	public AnswerItem[] getChildren() {
		return _children;
	}

	public Byte getColorCode() {
		return _colorCode;
	}

	public void setChartId(byte val) {
		this._chartId = val;
	}

	public void setValueHintTextFontSize(Byte val) {
		this._valueHintTextFontSize = val;
	}
	
	public String getAnswerText() {
		return this._answerText;
	}
	
	/**
	 * A blank reply falls back to the answer text from the record or from setAnswerText. Otherwise
	 * the reply text is shown.
	 */
	public String getDisplayText() {
		if (StringUtil.isBlank(replyText)) {
			return _answerText;
		}
		return replyText;
	}

	public void setDataColumnId(byte val) {
		this._dataColumnId = val;
	}

	public void setValueHintTextFontStyle(Byte val) {
		this._valueHintTextFontStyle = val;
	}

	public byte getBaseId() {
		return _baseId;
	}

	public Byte getLevel() {
		return _level;
	}

	public void setDateFormat(Byte val) {
		this._dateFormat = val;
	}

	public void setValueInfoColor(Integer val) {
		this._valueInfoColor = val;
	}

	public Byte getAxisDataType() {
		return _axisDataType;
	}

	/**
	 * The chart's width and height shares (ChartQuestion). The answer definition carries no such
	 * field, so both stay unset and the chart takes its default share.
	 */
	public Byte getChartWidthShare() {
		return null;
	}

	public Byte getChartHeightShare() {
		return null;
	}

	public Float getFactor() {
		return _factor;
	}

	/**
	 * Overrides the compact flag only; getExtFlags keeps the value computed from the attribute
	 * type.
	 */
	public void setCompact(boolean isCompact) {
		this._isCompact = isCompact;
	}

	public void setValueInfoFontSize(Byte val) {
		this._valueInfoFontSize = val;
	}

	public Byte getAxisId() {
		return _axisId;
	}

	public Byte getCategory() {
		return _category;
	}

	public void setGroup(byte val) {
		this._group = val;
	}

	public void setValueInfoFontStyle(Byte val) {
		this._valueInfoFontStyle = val;
	}

	/**
	 * Only the id, client key, answer text and reply text are printed; none of the layout fields
	 * are.
	 */
	@Override
	public String toString() {
		return "PreparedAnswer: answerId=" + (int) answerId 
				+ "; clientKey=" + clientKey 
				+ "; answerText=" + _answerText 
				+ "; replyText=" + replyText;
	}

	public Integer getExtraInt() {
		return _extraInt;
	}

	public Integer getSubLabelColor() {
		return _subLabelColor;
	}

	public void setSelection(byte val) {
		this._selection = val;
	}

	public void setTag(String val) {
		this._tag = val;
	}

	public byte getIndexByte() {
		return _indexByte;
	}

	public Byte getSubLabelFontSize() {
		return _subLabelFontSize;
	}

	public void setNextIndex(byte val) {
		this._nextIndex = val;
	}

	public void setHintCode(byte val) {
		this._hintCode = val;
	}

	public Integer getXPos() {
		return _xPos;
	}

	public Byte getSubLabelFontStyle() {
		return _subLabelFontStyle;
	}

	public void setShiftVal(byte val) {
		this._shiftVal = val;
	}

	public void setNote(String val) {
		this._note = val;
	}

	public Integer getYPos() {
		return _yPos;
	}

	public String getTextAlt() {
		return StringUtil.nullToEmpty(_textAlt);
	}

	public void setShiftTwo(byte val) {
		this._shiftTwo = val;
	}

	public void setXAxisId(byte val) {
		this._xAxisId = val;
	}

	public Integer getZPos() {
		return _zPos;
	}

	public Float getBias() {
		return _bias;
	}

	public void setMinLength(byte val) {
		this._minLength = val;
	}

	public void setYAxisId(byte val) {
		this._yAxisId = val;
	}

	public Byte getDepth() {
		return _depth;
	}

	public byte getRepeatCount() {
		return _repeatCount;
	}

	public void setStepSize(byte val) {
		this._stepSize = val;
	}

	/**
	 * Runs the record-based constructor first, then replaces its client key and answer text with
	 * the given ones. The upper-cased hotkey and every other field still come from the record.
	 */
	public PreparedAnswer(final byte answerType, final AnswerRecord descriptor, final String clientKey,
			final String answerText, final boolean sortItemsByClientKey) {
		this(answerType, descriptor, sortItemsByClientKey);
		this.clientKey = clientKey;
		this._answerText = answerText;
	}
}
