/*
 * Framed text view with progress: a question text and six list getters for count, scroll index and
 * each item's type, margins and padding, which QuizLink and QuizTimer declare identically.
 */
package app.quiz.model;

import app.model4.TextDataSource;
import app.model4.ProgressDataSource;
import app.model2.Border;
import app.form4.FormViewOptions;

import app.model4.Displayable;

import app.model4.Drawable;

import app.model4.Framed;

import app.model4.Visible;

public interface QuizHint 
		extends FormViewOptions, QuizBase, Drawable, Framed, Visible,
		Displayable, TextDataSource, ProgressDataSource {

	String getQuestionText();
	int getListItemCount();
	int getListScrollIndex();
	int getListItemType(int index);
	Border getListItemMargins(int index);
	Border getListItemPadding(int index);
}
