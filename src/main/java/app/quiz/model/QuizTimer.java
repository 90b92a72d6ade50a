package app.quiz.model;

import app.form4.FormViewOptions;

import app.model4.Displayable;

import app.model4.Drawable;

import app.model4.Resizable;

import app.model4.Styled;

import app.model4.Visible;

import app.form4.FormLayout;

/**
 * A resizable, styled, drawable timer element with form layout.
 */
public interface QuizTimer extends 
		FormViewOptions, QuizBase, Displayable, Drawable, Resizable, Styled,
		Visible, FormLayout {

	   

}
