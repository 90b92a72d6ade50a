/*
 * Page view declaring the same fourteen per-item members as QuizGroup; the two differ only in
 * super-interfaces, QuizPage taking Highlightable and TextFieldDataSource where QuizGroup takes
 * Scalable and IconDataSource.
 */
package app.quiz.model;

import app.model4.SearchVisibility;
import app.model4.TextFieldDataSource;
import app.model4.ProgressDataSource;
import app.model4.GroupDataSource;
import app.form4.FormLayout;

import app.form4.FormViewOptions;

import app.model4.Drawable;

import app.model4.Displayable;

import app.model4.Highlightable;

import app.model4.Styled;

import app.model4.Visible;

public interface QuizPage extends
		FormViewOptions, QuizBase, Displayable, Highlightable, Drawable,
		Visible, FormLayout, Styled, SearchVisibility, TextFieldDataSource, ProgressDataSource, GroupDataSource {

	/**
	 * Item getters take an index; getItemCount, getScrollIndex, isSearchActive, getSearchText and
	 * getSource concern the whole page.
	 */
	short getAnswerGroup(int index);
	String getAnswerValue(int index);
	String getAnswerText(int index);
	int getItemCount();
	byte getItemType(int index);
	byte[] getMarginSpacing(int index);
	byte[] getPaddingSpacing(int index);
	int getScrollIndex();
	boolean isSearchActive();
	String getSearchText();
	int getSource();

	byte getItemId(int index);
	boolean isEditable(int index);
	boolean isHidden(int index);
}
