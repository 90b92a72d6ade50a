/*
 * List view with check boxes: the six list getters it shares with QuizHint and QuizTimer, search
 * bar state, screen index, and per-index raw text, answer key, client key, event action and spoken
 * label.
 */
package app.quiz.model;

import app.model4.SearchVisibility;
import app.model4.CheckBoxDataSource;
import app.model4.ProgressDataSource;
import app.model2.Border;
import app.model2.Canvas2;
import app.model2.ValueSource;
import app.form4.FormViewOptions;

import app.model4.Displayable;

import app.model4.Drawable;

import app.model4.Labelled;

import app.model4.Positioned;

import app.model4.Styled;

import app.model4.Visible;

public interface QuizLink extends FormViewOptions, QuizBase, Displayable, Drawable, Styled, Positioned, Visible, Labelled, SearchVisibility, CheckBoxDataSource, ProgressDataSource {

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
	byte getEventAction(int index);
	ValueSource getValueSource();
	Canvas2 getCanvas();
	/**
	 * getSpokenLabel and isAlwaysAnnounced are per index; getValueSource and getCanvas apply to
	 * the whole view.
	 */
	String getSpokenLabel(int index);
	boolean isAlwaysAnnounced(int index);
}
