/*
 * Block view with per-index answer text, image data and position, item type, margin and padding
 * spacing, alignment and text style, plus item count and scroll index, on top of drawing, moving,
 * visibility and data-source interfaces.
 */
package app.quiz.model;

import app.model4.ProgressDataSource;
import app.model4.ItemDataSource;
import app.model2.Color2;
import app.form4.FormViewOptions;

import app.model4.Displayable;

import app.model4.Drawable;

import app.model4.Movable;

import app.model4.Visible;

public interface QuizBlock  extends 
		FormViewOptions, QuizBase, Drawable, Movable, Visible, Displayable, ProgressDataSource, ItemDataSource {

	String getAnswerText(int index);
	byte[] getImageData(int index);
	byte getImagePosition(int index);
	int getItemCount();
	byte getItemType(int index);
	byte[] getMarginSpacing(int index);
	byte[] getPaddingSpacing(int index);
	int getScrollIndex();
	byte getTextAlign(int index);
	Color2 getTextStyle(int index);
}
