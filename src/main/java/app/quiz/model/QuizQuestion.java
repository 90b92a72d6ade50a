/*
 * Question view for FormViewOptions with Lifecycle: short key and number, colours, inner and outer
 * borders, level, kind and weight bytes, hint, title, name and enabled flag, plus event,
 * forwarding, label, value and padding settings.
 */
package app.quiz.model;

import app.form4.FormViewOptions;

import app.model2.Border;

import app.model2.Color2;

import app.model4.Lifecycle;

public interface QuizQuestion extends FormViewOptions, Lifecycle {
	   public short getKey();   
	   public short getQuestionNumber();
	   public Color2 getForeground();
	   public Color2 getBackground();
	   public Border getInnerBorder();
	   public Border getBorder();

	   public byte getLevel();
	   public byte getKindCode();
	   public byte getWeight();
	   public String getHint();
	   public String getTitle();
	   public String getName();
	   public boolean isEnabled();

	byte getEventType();
	int getForwardTarget();
	String getIdentifier();
	byte getLabelAlignment();
	String getLabelText();
	Border getMargins();
	/**
	 * Named getPaddings here, where QuizOption has getPadding.
	 */
	Border getPaddings();
	String getScreenText();
	short getUpdateInterval();
	byte getValueAlignment();
	boolean isEditable();

	// text styles of the title and of the coordinates, named as in QuizOption
	Color2 getTitleFont();
	Color2 getInputFont();
}
