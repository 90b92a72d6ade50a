package app.quiz.model;

import app.form4.FormViewOptions;

import app.model4.Bindable;

import app.model4.Countable;

import app.model4.Displayable;

import app.model4.Drawable;

import app.model4.ItemDataSource;

import app.model4.Labelled;

import app.model4.Selectable;

import app.model4.Tappable;

import app.model4.Visible;

import app.model4.Groupable;

import app.model4.Styled;

/**
 * A selectable, groupable, countable review element. It binds to an item data source and can be
 * tapped.
 */
public interface QuizReview 
		extends 
		FormViewOptions, QuizBase, Displayable, Selectable, Groupable, ItemDataSource, Tappable,
		Countable, Bindable, Visible, Drawable, Styled, Labelled {
 
	

}
