/*
 * Button-group view with the same per-item getters as QuizGroup and QuizPage from getAnswerGroup
 * to getSource, adding Numbered, ButtonDataSource and a Canvas2 tile style.
 */
package app.quiz.model;

import app.model4.SearchVisibility;
import app.model4.ButtonDataSource;
import app.model4.ProgressDataSource;
import app.model4.GroupDataSource;
import app.model2.Canvas2;
import app.form4.FormViewOptions;

import app.model4.Displayable;

import app.model4.Drawable;

import app.model4.Numbered;

import app.model4.Styled;

import app.model4.Visible;

public interface QuizRule 
		extends 
		FormViewOptions, QuizBase, Displayable, Numbered,
		Drawable, Visible, Styled, SearchVisibility, ButtonDataSource, ProgressDataSource, GroupDataSource {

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
	 * The only member QuizRule adds to the shared block.
	 */
	Canvas2 getTileStyle();
}
