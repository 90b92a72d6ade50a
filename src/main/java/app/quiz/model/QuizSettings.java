/*
 * Settings view for FormViewOptions with Openable: key, name, title texts, colours, timeout, auto
 * advance, hints, retries, footer, frame, padding and mode, plus entry and field settings.
 */
package app.quiz.model;

import app.model2.Canvas2;
import app.model2.ValueSource;
import app.form4.FormViewOptions;

import app.model2.Border;

import app.model2.Color2;

import app.state2.Openable;

public interface QuizSettings extends FormViewOptions, Openable {
    public short getKey();
    public String getName();
    public String getTitleText();
    public String getSubtitleText();
    public boolean isEnabled();
    public Color2 getTextColor();
    public Color2 getLineColor();
    /**
     * Timeout as an int; retries come as a byte.
     */
    public int getTimeout();
    public boolean isAutoAdvance();
    public boolean isShowHints();
    public byte getRetries();
    public String getFooter();
    public Border getFrame();
    /**
     * Here padding is a single byte, where QuizFull's getPadding gives a byte array per index.
     */
    public byte getPadding();
    public boolean isCompact();
    public byte getModeCode();

	String getEntryKey();
	byte getEventId();
	Canvas2 getTextStyle();
	boolean isAnswerable();
	boolean isTextWatched();
	boolean isFieldBound();
	byte getFieldType();
	/** The text the field holds (getValue is the screen's header icon, EventInfo's). */
	String getEntryText();
	Color2 getFormatter();
	byte getAlignment();
	boolean isSecure();
	Canvas2 getCanvas();
	ValueSource getSource();
	String getHint();
	boolean isRequired();
	int getMaxLength();
	Color2 getHintStyle();
}
