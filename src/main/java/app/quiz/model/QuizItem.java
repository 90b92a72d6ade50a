/*
 * Calendar-style item view with labels, colours, texts, spans, alignment, icon and an
 * AppointmentProvider, plus start, end and selected dates as strings, view and week settings and
 * paired keys for its answer, additional, text and per-index entries.
 */
package app.quiz.model;


import app.calendar2.AppointmentProvider;

import app.form4.FormViewOptions;

import app.model2.Color2;

import app.model4.Displayable;

import app.model4.Labelled;

public interface QuizItem extends FormViewOptions, QuizBase, Displayable, Labelled {
	public String getLabelAt(int index);
	public Color2 getBackgroundColor();
	public Color2 getAccentColor();
	public String getTooltip();
	public String getShortLabel();
	public String getHelpText();

	public boolean isSelectable();
	/**
	 * setCaption and setSelectedDateString are the only setters; every other member reads.
	 */
	void setCaption(String caption);
	public short getOrderIndex();
	public short getRowSpan();
	public short getColumnSpan();
	public byte getPriorityCode();

	public String getFooterText();
	public boolean isMultiline();
	public boolean isPinned();
	public boolean isRequired();

	public byte getAlignCode();
	public byte getAnchorCode();
	public String getIconName();

	public String getSubtitle();
	public String getStatusText();

	public AppointmentProvider getAppointmentProvider();

	/**
	 * Each short key comes with a String client key: additional, answer, text and, per index,
	 * item.
	 */
	short getAdditionalKey();
	String getAdditionalClientKey();
	short getAnswerKey();
	String getAnswerClientKey();
	int getClickId();
	/**
	 * Dates are plain strings, as is the selected date read and written through the pair below.
	 */
	String getStartDate();
	String getEndDate();
	String getHeaderText();
	short getItemKey(int index);
	String getItemClientKey(int index);
	byte getItemEventKind(int index);
	String getItemText(int index);
	String getNavigationTitle();
	String getSelectedDateString();
	void setSelectedDateString(String date);
	byte getSwitchViewType();
	short getTextKey();
	String getTextClientKey();
	byte getViewType();
	boolean isActionBarVisible();
	boolean isEventEnabled();
	boolean isSwitchViewVisible();
	boolean shouldScrollToCurrentTime();
	Color2 getCalendarStyle();
	Color2 getTextStyle();
	byte getWeekStartMode();
	boolean isAppointmentListHidden();
}
