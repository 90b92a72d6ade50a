package app.quiz.model;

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

/**
 * Grid model addressed by column and row. Every per-cell accessor declares PositionException for a
 * position it cannot serve. Column-only and row-only accessors, measureCell and getColor(int)
 * declare none, so callers handle errors differently for the two kinds.
 */
public interface QuizData extends FormViewOptions, Openable {
	public Color2 getBackgroundAt(int column, int row) throws PositionException;
	public String getFormatted(int column, int row) throws PositionException;
	public String[] getColumnTitles();
	public byte getCellHint(int column, int row) throws PositionException;
	public byte getDefaultMode();
	public boolean hasSelection();
	public byte getModeCode();
	public byte getColumnFlag(int column);
	public boolean isCellSelected(int column, int row) throws PositionException;
	public boolean isCellFocused(int column, int row) throws PositionException;
	public Border getBorderAt(int column, int row) throws PositionException;
	public Border getFocusBorderAt(int column, int row) throws PositionException;

	public int getCellWidth(int column, int row) throws PositionException;
	public int getCellHeight(int column, int row) throws PositionException;
	public float getCellScale(int column, int row) throws PositionException;
	public boolean isRowLocked(int row);
	public boolean isCellVisible(int column, int row) throws PositionException;
	public LabelSpec createLabelSpec(int column, int row) throws PositionException;
	public Object getValueAt(int column, int row) throws PositionException;
	public byte getCellCode(int column, int row) throws PositionException;
	public byte getCellFlag(int column, int row) throws PositionException;
	public boolean isPaginated();

	public int[] getCellSizes(int column, int row) throws PositionException;
	/**
	 * Measures through the passed TextWidthMeasurer and, unlike the other cell accessors, declares
	 * no PositionException.
	 */
	public int[] measureCell(int column, int row, TextWidthMeasurer measurer);
	public byte getCellSkipCount(int column, int row) throws PositionException;
	
	public boolean isSorted();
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
	 * The visible and selection ranges are reported as Span values rather than cell positions.
	 */
	public Span getVisibleSpan();
	public Span getSelectionSpan();

	public byte getCellPriority(int column, int row) throws PositionException;
	public float getCellRatio(int column, int row) throws PositionException;
	/**
	 * resetRow and removeRow are the only mutators in this otherwise read-only contract.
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
	 * The grid size and cursor position bound the column and row arguments used by the cell
	 * accessors.
	 */
	public int getColumnCount();
	public int getRowCount();
	public int getCursorRow();
	public int getCursorColumn();
	
	public Color2 getRowColor(int row);
	public Color2 getRowBackground(int row);
	public Color2 getRowTextColor(int row);
	public boolean isCellHandled(int column, int row) throws PositionException;
	public byte getRowPriority(int row);
	public Color2 getColor(int column, int row) throws PositionException;
	public byte getCellAlign(int column, int row) throws PositionException;
	public float getCellResize(int column, int row) throws PositionException;
}
