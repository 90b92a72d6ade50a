/*
 * Item info view for FormViewOptions with Lifecycle: labels, summary, caption, tint, index, key
 * and raw bytes, size, margins, border, span and flags, plus coverage and signature settings.
 */
package app.quiz.model;

import app.form4.FormViewOptions;

import app.model2.Border;

import app.model2.Color2;

import app.model4.Lifecycle;

public interface QuizItemInfo extends FormViewOptions, Lifecycle {

    String getLabelAt(int index);

    String getDescriptionText();

    String getSummary();

    String getCaption();

    Color2 getTint();

    int getIndex();

    byte[] getKeyBytes();

    int getHeightPx();

    int getWidthPx();

    short getSortOrder();

    byte[] getRawData();

    Border getBorder();

    short getSpanCount();

    boolean isHighlighted();

    boolean isActive();

    int getMarginX();

    int getMarginY();

	short getCoverageKey();
	String getCoverageEntryKey();
	String getFileName();
	int getItemCount();
	int getMinPixelCount();
	/**
	 * Signature type and data are byte arrays; stroke colour and width are ints, pad colour a
	 * Color2.
	 */
	byte[] getSignatureType();
	int getStrokeColor();
	int getStrokeWidth();
	Color2 getPadColor();
	int getPadHint();
	byte[] getSignatureData();
	short getSignatureKey();
	String getSignatureEntryKey();
	Border getState();
	boolean isEditable();
	boolean reportsCoverage();

	/**
	 * getLabel and getLabelAt both take an index as separate members.
	 */
	String getLabel(int index);
}
