package app.quiz.model;

import app.form4.FormLayout;

import app.form4.FormViewOptions;

import app.model4.Aligned;

import app.model4.Animatable;

import app.model4.Bindable;

import app.model4.Clippable;

import app.model4.Colorable;

import app.model4.Countable;

import app.model4.Displayable;

import app.model4.Dividable;

import app.model4.Drawable;

import app.model4.Editable;

import app.model4.Filterable;

import app.model4.Focusable;

import app.model4.Groupable;

import app.model4.Grouped;

import app.model4.Highlightable;

import app.model4.Hintable;

import app.model4.Iconic;

import app.model4.ItemDataSource;

import app.model4.Labelled;

import app.model4.Navigable;

import app.model4.Ranged;

import app.model4.Resizable;

import app.model4.Scalable;

import app.model4.Scorable;

import app.model4.Scrollable;

import app.model4.Selectable;

import app.model4.Sized;

import app.index.Sortable;

import app.model4.Styled;

import app.model4.Tappable;

import app.model4.Timed;

import app.model4.Visible;

import app.model4.Weighted;

import app.state2.Openable;

/**
 * QuizSession implements this, so it must satisfy every listed capability. QuizTypeCheck
 * contributes isEnabledForType, which QuizSession answers from the reply state of the first-key
 * answer. Adding an interface here obliges QuizSession to implement it.
 */
public interface QuizFull extends FormViewOptions, QuizBase, Displayable, Timed, Hintable, Scorable, Drawable, Selectable, 
		Tappable, Groupable, ItemDataSource, Animatable, FormLayout, QuizTypeCheck, Dividable, Weighted, Ranged, Visible, 
		Resizable, Sized, Navigable, Aligned, Highlightable, Editable, Iconic, Colorable, Scrollable, Grouped, Focusable, 
		Bindable, Styled, Countable, Sortable, Clippable, Filterable, Labelled, Scalable, Openable {
	   
}
