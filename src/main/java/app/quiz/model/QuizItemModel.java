/*
 * Model for chart-like items: palette and series colours, size bounds, allowed and combined item
 * types, per-item values, ranges, names and dimensions, axis and legend settings, and lookups
 * keyed by byte codes, on top of click, press, hover, expand, selection and grouping interfaces.
 */
package app.quiz.model;

import app.form4.FormViewOptions;

import app.model2.Color2;

import app.model4.Clickable;

import app.model4.Colorable;

import app.model4.Clippable;

import app.model4.Displayable;

import app.model4.Expandable;

import app.model4.Groupable;

import app.model4.Hoverable;

import app.model4.ItemDataSource;

import app.model4.Iconic;

import app.model4.Pressable;

import app.model4.Selectable;

import app.model4.Visible;

import app.model5.Bundled;

public interface QuizItemModel extends FormViewOptions, Clickable,
		Pressable, Hoverable, Expandable, QuizBase, ItemDataSource, Clippable, Iconic, Colorable,
		Visible, Groupable, Displayable, Selectable, Bundled {

	/**
	 * Colour by palette index as Color2, whereas getItemColor, getSeriesColor and getAxisColor
	 * give int colours.
	 */
	Color2 getPaletteColor(int colorIndex);
	byte getMaxSize();
 	/**
 	 * isAllowedType and isCombinedType test a byte item type, the same kind of value getItemType
 	 * returns per index.
 	 */
 	boolean isAllowedType(byte type);
	byte getMinSize();

	byte getChartKind(int kind);
	int getItemColor(int index);
	int getItemCount();
	byte getItemType(int index);
	/**
	 * getKinds, getPointIds, getSeriesIds and getLimitLineIndexes give int arrays keyed by a byte
	 * type or code; getXLabels gives a raw ArrayList.
	 */
	int[] getKinds(byte itemType);
	boolean isCombinedType(byte itemType);
	boolean isItemVisible(int index);
	String formatValue(int index, float number);
	byte getChartItemId(int index);
	byte getDataItemId(int index);
	String getDescription(int index);
	String getDimension(int index);
	/**
	 * Boxed Float bounds, unlike the primitive floats of getFloatValue and getAxisScale.
	 */
	Float getMaxValue(int index);
	byte getMeasurementLevel(int index);
	Float getMinValue(int index);
	String getName(int index);
	int[] getPointIds(byte code);
	int getSeriesColor(int index);
	int[] getSeriesIds(byte code);
	int getXAxisLevelId(byte code);
	java.util.ArrayList getXLabels(byte code);
	int getYAxisLevelId(byte code);
	String resolveLabel(byte code, String value);
	// chart view members (app.chart)
	String getValue(int index);
	String getLabel(int index);
	Color2 getTextStyle(int index);
	int getAxisColor(int index);
	float getAxisScale(int index);
	boolean isFullScreenHeight();
	byte getChartInnerG();
	byte getChartInnerH();
	Color2 getTitleStyle(int index);
	Color2 getSubtitleStyle(int index);
	String getSubtitle(int index);
	byte getHorizontalAlignment(int index);
	byte getVerticalAlignment(int index);
	boolean hasBackground(int index);
	byte getLegendPosition(int index);
	boolean hasEmptyLabel(byte code);
	Color2 getLegendStyle(byte code);
	int[] getLimitLineIndexes(byte code);
	float getFloatValue(int index);
}
