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

/**
 * A result cell that combines several cell-model shapes. isCorrect is the only member added here.
 */
public interface QuizResult
	extends FormViewOptions, QuizBase, Displayable, ImageCellModel,
	SingleImageCellModel, ValueCellModel, MultiTextCellModel,
	ImageTextCellModel, MeterCellModel, CellModel, Gradable,
	TextModel, IconCellModel, Labelled {

	public boolean isCorrect();
	

}
