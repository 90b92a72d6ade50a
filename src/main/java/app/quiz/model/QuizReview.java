/*
 * Review list view: per-item text, value, key, type, event id, description, colours, icon,
 * margins, padding, style and selection, with item count, scroll index, screen key and search
 * state, on top of selection, grouping, tapping, counting, binding and styling interfaces.
 */
package app.quiz.model;

import app.model4.SearchVisibility;
import app.model4.ProgressDataSource;
import app.model2.Border;
import app.model2.Color2;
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

public interface QuizReview 
		extends 
		FormViewOptions, QuizBase, Displayable, Selectable, Groupable, ItemDataSource, Tappable,
		Countable, Bindable, Visible, Drawable, Styled, Labelled, SearchVisibility, ProgressDataSource {

	String getDescriptionText(int index);
	byte getDescriptionImage(int index);
	Color2 getDescriptionColor(int index);
	String getItemAttributes(int index);
	/**
	 * getItemBackground gives a flag and getItemBackgroundStyle an int per item; getItemFormat is
	 * also a boolean.
	 */
	boolean getItemBackground(int index);
	int getItemBackgroundStyle(int index);
	Color2 getItemColor(int index);
	int getItemCount();
	byte getItemEventId(int index);
	boolean getItemFormat(int index);
	Object getItemIcon(int index);
	short getItemKey(int index);
	Border getItemMargins(int index);
	Border getItemPadding(int index);
	byte getItemStyle(int index);
	String getItemText(int index);
	byte getItemType(int index);
	String getItemValue(int index);
	String getLabelText();
	int getScreenKey();
	int getScrollIndex();
	/**
	 * getSearchText and isSearchActive give the search state; QuizGroup, QuizPage and QuizRule
	 * declare the same pair.
	 */
	String getSearchText();
	boolean isItemSelected(int index);
	boolean isSearchActive();
}
