package app.quiz.model;

import app.form4.FormViewOptions;

import app.model4.Counted;

import app.model4.Displayable;

import app.model4.Labelled;

/**
 * A labelled, counted section with depth, style, payload and an expanded flag.
 */
public interface QuizSection  extends FormViewOptions, QuizBase, Displayable, Counted,
		Labelled {

	byte getDepthCode();
	Object getPayload();
	boolean isExpanded();
	byte getStyleCode();
	int getCount();
    Object getBackgroundImage();
    int getBorderColor();
    Object getBorderStyle();
    int getBorderWidth();
    String getQuestionText();
    byte getSelectionType();
    Object getTargetScreen();
    boolean showsTextLabel();
}
