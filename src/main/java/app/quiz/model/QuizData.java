/*
 * Table model for a grid view, on top of FormViewOptions and Openable: cell text, values, colours,
 * borders, sizes, choices and flags, with column, row, header, search, selection and focus state.
 * Every member that addresses one cell, except measureCell, declares PositionException, so each
 * cell read must handle it, while column-only, row-only and table-wide members declare none.
 * Members up to getCellResize take (column, row); the block from allowsSelectionFallback on takes
 * (row, column), so moving a call between the blocks means swapping its arguments, as with
 * getValueAt(column, row) and getValue(row, column).
 */
package app.quiz.model;

import app.manager.AppSettings;
import app.model2.Canvas2;
import app.model2.ValueSource;
import app.form4.ChoiceOption;

import app.form4.FormViewOptions;

import app.form4.LabelSpec;

import app.index.ItemTree;

import app.model2.Border;

import app.model2.Color2;

import model.PositionException;

import model.Span;

import app.state2.Openable;

import app.text.TextWidthMeasurer;

public interface QuizData extends FormViewOptions, Openable {
	/**
	 * Cell getters in this block name the column first; a Color2 comes back for backgrounds here
	 * and for foregrounds and border colours below.
	 */
	public Color2 getBackgroundAt(int column, int row) throws PositionException;
	public String getFormatted(int column, int row) throws PositionException;
	/**
	 * All titles at once; getColumnTitle and getHeaderAt answer per column or index as separate
	 * members.
	 */
	public String[] getColumnTitles();
	public byte getCellHint(int column, int row) throws PositionException;
	/**
	 * getDefaultMode and getModeCode are separate bytes; getEditorMode and getLayoutMode further
	 * down add two more.
	 */
	public byte getDefaultMode();
	public boolean hasSelection();
	public byte getModeCode();
	public byte getColumnFlag(int column);
	public boolean isCellSelected(int column, int row) throws PositionException;
	public boolean isCellFocused(int column, int row) throws PositionException;
	public Border getBorderAt(int column, int row) throws PositionException;
	public Border getFocusBorderAt(int column, int row) throws PositionException;

	/**
	 * Per-cell size as int width and height and a float scale; getCellSizes and measureCell give
	 * int arrays instead.
	 */
	public int getCellWidth(int column, int row) throws PositionException;
	public int getCellHeight(int column, int row) throws PositionException;
	public float getCellScale(int column, int row) throws PositionException;
	public boolean isRowLocked(int row);
	public boolean isCellVisible(int column, int row) throws PositionException;
	/**
	 * createLabelSpec takes (column, row), while getLabelSpec in the later block returns the same
	 * type for (row, column).
	 */
	public LabelSpec createLabelSpec(int column, int row) throws PositionException;
	public Object getValueAt(int column, int row) throws PositionException;
	public byte getCellCode(int column, int row) throws PositionException;
	public byte getCellFlag(int column, int row) throws PositionException;
	public boolean isPaginated();

	public int[] getCellSizes(int column, int row) throws PositionException;
	/**
	 * The one cell member without PositionException; it measures with the TextWidthMeasurer the
	 * caller passes, as computeColumnWeights and computeColumnWidths do.
	 */
	public int[] measureCell(int column, int row, TextWidthMeasurer measurer);
	public byte getCellSkipCount(int column, int row) throws PositionException;
	
	public boolean isSorted();
	/**
	 * Column-wide flags take only the column and declare no PositionException; isColumnVisible,
	 * isColumnSortable and isSortable are further separate flags.
	 */
	public boolean isColumnHidden(int column);
	public boolean isRowVisible(int row);
	public String getHeaderAt(int index);
	public String getColumnTitle(int column);
	public String getRowHint(int row);
	public String getStringAt(int column, int row) throws PositionException;
	public String formatCellText(int column, int row, String text) throws PositionException;
	public int getColumnWidth(int column);
	public byte getColumnCode(int column);
	public byte getOptionCode(int column, int row) throws PositionException;
	public byte getColumnAlign(int column);
	public byte getCellKind(int column, int row) throws PositionException;
	public int getRowIndex(int row);
	public int getCellIndex(int column, int row) throws PositionException;
	public boolean isColumnSortable(int column);
	public boolean isColumnVisible(int column);
	public byte getCellMode(int column, int row) throws PositionException;
	public byte getCellGroup(int column, int row) throws PositionException;
	public String getCellCaption(int column, int row) throws PositionException;
	public byte getRowKind(int row);

	public boolean isCellEnabled(int column, int row) throws PositionException;
	public boolean isCellRequired(int column, int row) throws PositionException;
    /**
     * Choices for one cell, column first; getChoiceOptions(int) gives a column's choices, and its
     * two-index overload at the end takes the row first.
     */
    public ChoiceOption[] getOptionsAt(int column, int row) throws PositionException;
    public ChoiceOption[] getChoiceOptions(int column);
    public boolean isRowEnabled(int row);
	public byte getRowFlag(int row);
	public boolean hasFooter();
	public Color2 getBorderColor(int column, int row) throws PositionException;
	public Color2 getForegroundAt(int column, int row) throws PositionException;
	public byte getRowCode(int row);
	public byte getCellWeight(int column, int row) throws PositionException;
	public short getCellSpan(int column, int row) throws PositionException;
	public short getRowSpan(int row);
	/**
	 * isEmpty, hasHeader and hasFooter describe the whole table and take no index.
	 */
	public boolean isEmpty();
	public boolean hasHeader();
	public byte getCellStyle(int column, int row) throws PositionException;
	public boolean isCellEditable(int column, int row) throws PositionException;
	public boolean isRowSelected(int row);
	public byte getColumnState(int column);
	public boolean isDirty();
	public boolean isMultiSelect();
	public String getCellText(int column, int row) throws PositionException;
	public byte getCellState(int column, int row) throws PositionException;
	public byte getColumnKind(int column);
	public Object getSource();
	/**
	 * Span results, as also from getAnchor, getAnchorPosition, getFocusPosition and
	 * getPendingFocus; getSpan and getDefaultSpan return Border instead.
	 */
	public Span getVisibleSpan();
	public Span getSelectionSpan();

	public byte getCellPriority(int column, int row) throws PositionException;
	public float getCellRatio(int column, int row) throws PositionException;
	/**
	 * resetRow, removeRow, deselectRow, selectRow and onRowAdded are the only void members; every
	 * other member returns a value.
	 */
	public void resetRow(int row);
	public void removeRow(int row);
	public Color2 getColor(int column);
	public ItemTree getItemTree();
	public boolean isScrolling();
	public boolean isReady();
	public String getCellText2(int column, int row) throws PositionException;
	public String getCellTooltip(int column, int row) throws PositionException;

	public Color2 getDefaultColor();
	public byte getCellLevel(int column, int row) throws PositionException;
	public String getRowTitle(int row);
	
	/**
	 * Whole-table sizes and cursor as ints; getEntryCount and getFocusedPosition further down are
	 * separate ints.
	 */
	public int getColumnCount();
	public int getRowCount();
	public int getCursorRow();
	public int getCursorColumn();
	
	/** The colour this row is given, when hasRowColor says it has one. */
	public int getRowColor(int row);
	/**
	 * Row colours as Color2, separate from the int getRowColor; both take only the row and declare
	 * no PositionException.
	 */
	public Color2 getRowBackground(int row);
	public Color2 getRowTextColor(int row);
	public boolean isCellHandled(int column, int row) throws PositionException;
	public byte getRowPriority(int row);
	/**
	 * Per-cell overload of getColor(int column), column first and declaring PositionException.
	 */
	public Color2 getColor(int column, int row) throws PositionException;
	public byte getCellAlign(int column, int row) throws PositionException;
	public float getCellResize(int column, int row) throws PositionException;

	// Members the table views, KeyHandler, ItemTree, RowOrder, SafeValueReader and ScreenFilter call.
	boolean allowsSelectionFallback();
	/**
	 * Takes the available width, a margin or spacing and the caller's measurer and returns an int
	 * array, without PositionException.
	 */
	int[] computeColumnWeights(int width, int margin, app.text.TextWidthMeasurer measurer);
	int[] computeColumnWidths(int width, int spacing, app.text.TextWidthMeasurer measurer);
	/**
	 * Row first, then column, then the text; getOptionKey has the same shape.
	 */
	String convertValue(int row, int column, String value) throws PositionException;
	void deselectRow(int row);
	byte getAlignment(int row, int column) throws PositionException;
	String getAltValue(int row, int column) throws PositionException;
	Span getAnchor();
	Span getAnchorPosition();
	short getAnswerId(int row, int column) throws PositionException;
	short getAnswerKey(int row, int column) throws PositionException;
	Object getBitmap(int row, int column) throws PositionException;
	byte getBitmapWidth(int row, int column) throws PositionException;
	/**
	 * getByteValue, getSecondByte, getThirdByte, getStyleByte and getFlagByte each give one byte
	 * per cell.
	 */
	byte getByteValue(int row, int column) throws PositionException;
	Canvas2 getCanvas();
	/**
	 * getCellChoices, getCellOptions, getOptions and getChoiceOptions(row, column) are distinct
	 * per-cell choice getters, beside getOptionsAt(column, row) and the per-column
	 * getColumnOptions and getSearchChoices.
	 */
	ChoiceOption[] getCellChoices(int row, int column) throws PositionException;
	byte getCellConstraint(int row, int column) throws PositionException;
	byte getCellFormat(int column);
	byte getCellGravity(int row, int column) throws PositionException;
	byte getCellLayout(int column);
	ChoiceOption[] getCellOptions(int row, int column) throws PositionException;
	String getCellValue(int row, int column) throws PositionException;
	String getClientKey(int row, int column) throws PositionException;
	Color2 getColorScheme();
	int getColumnId(int column);
	byte getColumnAlignment(int column);
	String getColumnName(int column);
	ChoiceOption[] getColumnOptions(int column);
	Color2 getColumnStyle(int column);
	byte getColumnType(int column);
	String[] getCommands();
	byte getConstraint(int row, int column) throws PositionException;
	int getCount(int row, int column) throws PositionException;
	Border getDefaultSpan(int row, int column) throws PositionException;
	byte getEditorMode();
	int getEntryCount();
	byte getEntryType(int row, int column) throws PositionException;
	byte getEventType(int row, int column) throws PositionException;
	Color2 getFieldStyle(int row, int column) throws PositionException;
	byte getFlagByte(int row, int column) throws PositionException;
	/**
	 * getFlag gives a boolean and getFlagByte a byte for the same (row, column) address.
	 */
	boolean getFlag(int row, int column) throws PositionException;
	Span getFocusPosition();
	int getFocusedPosition();
	byte getFormatCode(int row, int column) throws PositionException;
	byte getGroupFlags(int row);
	String getGroupName(int row);
	int getGroupSortKey(int row);
	Color2 getGroupStyle(int row);
	byte getHeaderItemStyle(int column);
	Color2 getHeaderStyle();
	Color2 getHeaderTextStyle(int column);
	int getHighlightColor(int row, int column) throws PositionException;
	Color2 getHintStyle(int row, int column) throws PositionException;
	byte getIconMode();
	String getIconSize(int row, int column) throws PositionException;
	String getInfoText(int row, int column) throws PositionException;
	byte getInfoTextAlign(int row, int column) throws PositionException;
	Color2 getInfoTextStyle(int row, int column) throws PositionException;
	int getIntValue(int row, int column) throws PositionException;
	Color2 getItemStyle();
	String getKey(int row);
	String getKeyAt(int row);
	LabelSpec getLabelSpec(int row, int column) throws PositionException;
	String getLabelText(int column);
	byte getLayoutMode();
	Object getLock();
	/**
	 * getMargins, getPadding, getSpan and getDefaultSpan all return a Border for one cell.
	 */
	Border getMargins(int row, int column) throws PositionException;
	/**
	 * Per-cell bounds as primitive floats; getStepSize is also a float.
	 */
	float getMaxValue(int row, int column) throws PositionException;
	Color2 getMessageColor();
	Color2 getMessageStyle();
	float getMinValue(int row, int column) throws PositionException;
	String getOptionKey(int row, int column, String value) throws PositionException;
	ChoiceOption[] getOptions(int row, int column) throws PositionException;
	Border getPadding(int row, int column) throws PositionException;
	Canvas2 getPalette();
	Span getPendingFocus();
	/**
	 * Pending search values as a String array, one getter for the whole table.
	 */
	String[] getPendingSearchValues();
	int getQuestionId();
	byte getQuestionType();
	/**
	 * Key, client key and event type for a row, mirrored by getRowSelectionAnswerKey,
	 * getRowSelectionClientKey and getRowSelectionEventType.
	 */
	short getRowAnswerKey(int row);
	String getRowClientKey(int row);
	byte getRowEventType(int row);
	int getRowFilterIndex(int row);
	Color2 getRowNavigationStyle();
	Color2 getRowOptions();
	short getRowSelectionAnswerKey(int row);
	String getRowSelectionClientKey(int row);
	byte getRowSelectionEventType(int row);
	Color2 getRowStyle();
	int getScreenId();
	ChoiceOption[] getSearchChoices(int column);
	byte getSearchFormat(int column);
	/** The style of the column's search field. */
	Color2 getSearchHint(int column);
	byte getSearchType(int column);
	byte getSecondByte(int row, int column) throws PositionException;
	int getSelectedAnswer(int row, int column) throws PositionException;
	int getSelectedColumn();
	int getSelectedId();
	/**
	 * getSelectedRow, getSelectedRowIdx and getSelectedRowIndex are three separate int members,
	 * each implemented on its own.
	 */
	int getSelectedRow();
	int getSelectedRowIdx();
	int getSelectedRowIndex();
	Border getSpan(int row, int column) throws PositionException;
	byte getStatus(int row, int column) throws PositionException;
	String getStatusDetail(int row, int column) throws PositionException;
	byte getStepMode(int row, int column) throws PositionException;
	float getStepSize(int row, int column) throws PositionException;
	byte getStyleByte(int row, int column) throws PositionException;
	/**
	 * getStyles and getValueSource both return a ValueSource and are separate members.
	 */
	ValueSource getStyles();
	String getSubText(int column);
	byte getSubTextAlign(int column);
	Color2 getSubTextStyle(int column);
	byte getSuggestLimit(int row, int column) throws PositionException;
	/**
	 * getText, getTextLabel, getCellValue, getValueInfo and getInfoText are separate per-cell
	 * strings, next to getCellText, getCellText2 and getStringAt in the column-first block.
	 */
	String getText(int row, int column) throws PositionException;
	Color2 getTextColor();
	String getTextLabel(int row, int column) throws PositionException;
	/** Whether the text cells offer the barcode scanner. */
	boolean getTextSettings();
	Color2 getTextStyle(int row, int column) throws PositionException;
	byte getThirdByte(int row, int column) throws PositionException;
	byte getType(int row, int column) throws PositionException;
	String getValueInfo(int row, int column) throws PositionException;
	Color2 getValueInfoStyle(int row, int column) throws PositionException;
	ValueSource getValueSource();
	byte getVerticalAlign(int row, int column) throws PositionException;
	int[] getWidths(int row, int column) throws PositionException;
	/** The settings that give the table's even, odd and default row colours. */
	AppSettings getTheme();
	boolean hasAlternatingRows();
	boolean hasAnswer(int row, int column) throws PositionException;
	boolean hasDialogBar();
	boolean hasKeys();
	/**
	 * Per-row check that getRowColor's comment refers to.
	 */
	boolean hasRowColor(int row);
	boolean hasRowSelectionEvent(int row);
	boolean hasRowSelectionKey(int row);
	boolean hasScrollContainer();
	boolean hasSearchPanel();
	boolean hasSearchRow();
	boolean hasValue(int row, int column) throws PositionException;
	boolean isAllowEmpty();
	boolean isCellDefined(int column);
	/**
	 * Returns an int, not a boolean, although named like a check.
	 */
	int isCentered(int row, int column) throws PositionException;
	boolean isColumnEditable(int column);
	boolean isDescending(int column);
	boolean isDetailView();
	/**
	 * Per-cell checks; isEnabled(row, column) overloads the table-wide isEnabled().
	 */
	boolean isEditable(int row, int column) throws PositionException;
	boolean isEnabled();
	boolean isEnabled(int row, int column) throws PositionException;
	boolean isFocusedSearchColumn(int column);
	boolean isFullWidth(int row, int column) throws PositionException;
	boolean isGrouped();
	boolean isHeaderRowVisible();
	boolean isHighlighted(int row, int column) throws PositionException;
	boolean isRequired(int row, int column) throws PositionException;
	boolean isReversed();
	boolean isRowSelectable(int row);
	boolean isSearchColumn(int column);
	boolean isSearchRowVisible();
	boolean isSettingsEnabled();
	boolean isShowColumnHeaders();
	boolean isSortable(int column);
	boolean isStrict(int row, int column) throws PositionException;
	boolean isSwitchViewEnabled();
	boolean isToolbarVisible();
	void onRowAdded();
	void selectRow(int row);
	boolean shouldRegisterKeys();
	// Per-cell forms of the EventInfo/FormViewOptions getters.
	String getValue(int row, int column) throws PositionException;
	Color2 getLabelStyle(int row, int column) throws PositionException;
	byte getStyle(int row, int column) throws PositionException;
	byte getAlign(int row, int column) throws PositionException;
	String getHint(int row, int column) throws PositionException;
	byte getHeaderAlign(int column);
	/**
	 * Per-cell overload of the table-wide isDirty().
	 */
	boolean isDirty(int row, int column) throws PositionException;
	boolean isLocked(int row, int column) throws PositionException;
	/**
	 * Column-only overloads of the per-cell getCellKind and getCellMode, without
	 * PositionException.
	 */
	byte getCellKind(int column);
	byte getCellMode(int column);
	boolean isAutoFocus(int column);
	/**
	 * Per-cell overload of getChoiceOptions(int column), taking the row first.
	 */
	ChoiceOption[] getChoiceOptions(int row, int column) throws PositionException;
}
