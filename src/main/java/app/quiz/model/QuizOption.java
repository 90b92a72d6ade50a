/*
 * Option view for FormViewOptions with Lifecycle and Openable: key and name, caption, help, icon
 * bytes, checked, default, visible and highlighted flags, colours and two borders, plus field,
 * input, header and camera or barcode settings.
 */
package app.quiz.model;

import app.model2.Canvas2;
import app.form4.FormViewOptions;

import app.model2.Border;

import app.model2.Color2;

import app.state2.Openable;

import app.model4.Lifecycle;

public interface QuizOption extends FormViewOptions, Lifecycle, Openable {
	/**
	 * A short key here, with getClientKey further down as the string key.
	 */
	public short getKey();
	public String getName();

	public String getCaption();
	public String getHelp();
	public byte[] getIconBytes();
	public boolean isChecked();

	public Color2 getForeground();
	public Color2 getBackground();
	public Border getBorder();
	/**
	 * getOuterBorder is separate from getBorder; getMargins and getPadding give two more Border
	 * values.
	 */
	public Border getOuterBorder();

	public boolean isDefault();
	public boolean isVisible();
	public boolean isHighlighted();

	public byte getKindCode();
	public byte getStyleIndex();

	byte getBarcodeType();
	byte[] getBitmapData();
	int getClickId();
	String getClientKey();
	byte getEventKind();
	Canvas2 getFieldBackground();
	Canvas2 getFieldStyle();
	String getHeaderText();
	String getIdentifier();
	Color2 getInputFont();
	byte getInputGravity();
	String getInputText();
	String getLabelText();
	Border getMargins();
	Border getPadding();
	String getScreenText();
	Color2 getTitleFont();
	boolean isActionVisible();
	boolean isCameraEnabled();
	boolean isEditable();
	boolean isFieldVisible();
	boolean isImageCaptured();
	boolean isSendDirect();
	boolean isTextVisible();
}
