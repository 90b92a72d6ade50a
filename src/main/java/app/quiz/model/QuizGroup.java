/*
 * Group view: per-item answer group, value, text, type, spacing, id, editable and hidden state,
 * with item count, scroll index, search state and source, on top of grouping, icon and progress
 * data sources.
 */
package app.quiz.model;

import app.model4.SearchVisibility;
import app.model4.IconDataSource;
import app.model4.ProgressDataSource;
import app.model4.GroupDataSource;
import app.form4.FormLayout;

import app.form4.FormViewOptions;

import app.model4.Displayable;

import app.model4.Drawable;

import app.model4.Scalable;

import app.model4.Styled;

import app.model4.Visible;

public interface QuizGroup extends FormViewOptions,
		QuizBase, Displayable, Scalable, Drawable, Visible, Styled, FormLayout, SearchVisibility, IconDataSource, ProgressDataSource, GroupDataSource {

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

	/**
	 * getItemId, isEditable and isHidden extend the eleven getters QuizRule shares.
	 */
	byte getItemId(int index);
	boolean isEditable(int index);
	boolean isHidden(int index);
}
