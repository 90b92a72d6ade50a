/*
 * List view with pictures: the question text and list getters shared with QuizHint and QuizLink,
 * the search bar, screen index and per-index key getters shared with QuizLink, and per-index group
 * membership.
 */
package app.quiz.model;

import app.model4.SearchVisibility;
import app.model4.PictureDataSource;
import app.model4.ProgressDataSource;
import app.model4.GroupDataSource;
import app.model2.Border;
import app.form4.FormViewOptions;

import app.model4.Displayable;

import app.model4.Drawable;

import app.model4.Resizable;

import app.model4.Styled;

import app.model4.Visible;

import app.form4.FormLayout;

public interface QuizTimer extends 
		FormViewOptions, QuizBase, Displayable, Drawable, Resizable, Styled,
		Visible, FormLayout, SearchVisibility, PictureDataSource, ProgressDataSource, GroupDataSource {

	String getQuestionText();
	int getListItemCount();
	int getListScrollIndex();
	int getListItemType(int index);
	Border getListItemMargins(int index);
	Border getListItemPadding(int index);
	boolean isSearchBarShown();
	String getSearchBarText();
	int getScreenIndex();
	String getRawAnswerText(int index);
	short getAnswerKey(int index);
	String getClientKey(int index);
	/**
	 * Group header, member and byte group id per list index, members QuizLink lacks.
	 */
	boolean isGroupHeaderAt(int index);
	boolean isGroupMemberAt(int index);
	byte getGroupIdAt(int index);
}
