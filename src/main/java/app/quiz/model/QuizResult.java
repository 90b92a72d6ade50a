/*
 * Result tile view combining text, image, value, meter and icon cell models with a correctness
 * flag and per-item tile settings: type, event id, key, text, value, row and column spans and
 * breaks.
 */
package app.quiz.model;

import app.form4.FormViewOptions;

import app.model4.Displayable;

import app.model4.SingleImageCellModel;

import app.model4.ImageCellModel;

import app.model4.ValueCellModel;

import app.model4.MultiTextCellModel;

import app.model4.MeterCellModel;

import app.model4.CellModel;

import app.model4.Gradable;

import app.model4.TextModel;

import app.model4.IconCellModel;

import app.model4.ImageTextCellModel;

import app.model4.Labelled;

public interface QuizResult
	extends FormViewOptions, QuizBase, Displayable, ImageCellModel,
	SingleImageCellModel, ValueCellModel, MultiTextCellModel,
	ImageTextCellModel, MeterCellModel, CellModel, Gradable,
	TextModel, IconCellModel, Labelled {

	public boolean isCorrect();

	byte getActionCode();
	/**
	 * Spans are bytes per item; isRowBreak and isColumnBreak flag breaks per item, and
	 * isVerticalLayout applies to the whole view.
	 */
	byte getColumnSpan(int index);
	int getItemCount();
	/** The tile type of the item (101..106, see tiles.ValueFormatter.createTile). */
	byte getItemType(int index);
	byte getItemEventId(int index);
	short getItemKey(int index);
	String getItemText(int index);
	String getItemValue(int index);
	String getLabelText();
	byte getRowSpan(int index);
	int getScreenKey();
	int getTileSize();
	byte getTileStyle();
	boolean isColumnBreak(int index);
	boolean isRowBreak(int index);
	boolean isVerticalLayout();
}
