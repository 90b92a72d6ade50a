package app.quiz.model;

import app.form4.FormViewOptions;

import app.model4.Displayable;

import app.model4.Drawable;

import app.model4.Movable;

import app.model4.Visible;

/**
 * A movable, drawable block with identity and visibility.
 */
public interface QuizBlock  extends 
		FormViewOptions, QuizBase, Drawable, Movable, Visible, Displayable {
    int getItemCount();
    byte getItemType(int index);
    byte[] getMarginSpacing(int index);
    byte[] getPaddingSpacing(int index);
    int getScrollIndex();
}
