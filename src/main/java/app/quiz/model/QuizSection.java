/*
 * Section view with depth, style, expanded state, count and payload, and per-answer text, value,
 * label, key, event, icon, spacing, alignment, style and positions, plus border, background and
 * question settings.
 */
package app.quiz.model;

import app.model2.Border;
import app.model2.Color2;
import app.form4.FormViewOptions;

import app.model4.Counted;

import app.model4.Displayable;

import app.model4.Labelled;

public interface QuizSection  extends FormViewOptions, QuizBase, Displayable, Counted,
		Labelled {

	byte getDepthCode();
	Object getPayload();
	boolean isExpanded();
	byte getStyleCode();
	int getCount();

	int getAnswerCount();
	byte getAnswerEvent(int index);
	Object getAnswerIcon(int index);
	short getAnswerKey(int index);
	String getAnswerLabel(int index);
	Border getAnswerMargins(int index);
	Border getAnswerPadding(int index);
	String getAnswerText(int index);
	byte getAnswerTextAlignment(int index);
	Color2 getAnswerTextStyle(int index);
	String getAnswerValue(int index);
	/**
	 * Positions per answer are ints, separate from margins and padding.
	 */
	int getAnswerX(int index);
	int getAnswerY(int index);
	Object getBackgroundImage();
	int getBorderColor();
	int getBorderWidth();
	byte getBorderStyle();
	String getQuestionText();
	byte getSelectionType();
	int getTargetScreen();
	boolean isAnswerSelected(int index);
	boolean showsTextLabel();
}
