/*
 * Answer-level view contract that QuizSession implements, joining more than forty model
 * interfaces, including QuizBase and QuizTypeCheck, with per-index getters for type, value,
 * labels, choices, layout, colours and editability. In QuizSession each index is resolved through
 * its answer lookup, and many getters delegate to one another, so getType and getFieldType both
 * return getItemType, getButtonStyle returns the weight and getFocusIndex the scroll index.
 */
package app.quiz.model;

import app.model4.DetailDataSource;
import app.model4.SimpleLabelDataSource;
import app.model4.SearchVisibility;
import app.model4.ProgressDataSource;
import app.model4.IconDataSource;
import app.model4.TextFieldDataSource;
import app.model4.ValueDataSource;
import app.model2.Canvas2;
import app.form4.ChoiceOption;
import app.model2.Border;
import app.model2.Color2;
import app.form4.LabelSpec;
import app.model2.ValueSource;

import app.form4.FormLayout;

import app.form4.FormViewOptions;

import app.model4.Aligned;

import app.model4.AnswerSet;

import app.model4.Animatable;

import app.model4.Bindable;

import app.model4.Clippable;

import app.model4.Colorable;

import app.model4.Countable;

import app.model4.Displayable;

import app.model4.Dividable;

import app.model4.Drawable;

import app.model4.Editable;

import app.model4.Filterable;

import app.model4.Focusable;

import app.model4.Groupable;

import app.model4.Grouped;

import app.model4.Highlightable;

import app.model4.Hintable;

import app.model4.Iconic;

import app.model4.ItemDataSource;

import app.model4.Labelled;

import app.model4.Navigable;

import app.model4.Ranged;

import app.model4.Resizable;

import app.model4.Scalable;

import app.model4.Scorable;

import app.model4.Scrollable;

import app.model4.Selectable;

import app.model4.Sized;

import app.index.Sortable;

import app.model4.Styled;

import app.model4.Tappable;

import app.model4.Timed;

import app.model4.Visible;

import app.model4.Weighted;

import app.state2.Openable;

public interface QuizFull extends FormViewOptions, QuizBase, Displayable, Timed, Hintable, Scorable, Drawable, Selectable, 
		Tappable, Groupable, ItemDataSource, Animatable, FormLayout, QuizTypeCheck, Dividable, Weighted, Ranged, Visible, 
		Resizable, Sized, Navigable, Aligned, Highlightable, Editable, Iconic, Colorable, Scrollable, Grouped, Focusable, 
		Bindable, Styled, Countable, Sortable, Clippable, Filterable, Labelled, Scalable, Openable, SearchVisibility, ProgressDataSource, IconDataSource, TextFieldDataSource, ValueDataSource, AnswerSet, DetailDataSource, SimpleLabelDataSource {
    short getAnswerId(int index);
    int getBackgroundColor(int index);
    /**
     * QuizSession ignores the index and returns the style builder's line colour.
     */
    int getBorderColor(int index);
    /**
     * In QuizSession this is the answer's weight, 5 when it lies outside 1 to 10.
     */
    int getButtonStyle(int index);
    Canvas2 getCanvas();
    String getChoiceKey(int index, String value);
    ChoiceOption[] getChoiceOptions(int index);
    /**
     * QuizSession's getChoices returns getChoiceOptions, and getChoiceKey finds the value of the
     * option with the given label among them.
     */
    ChoiceOption[] getChoices(int index);
    byte getColumnSizeType(int index);
    String getConcatPropertyName(int index);
    Color2 getErrorColor(int index);
    byte getEventId(int index);
    byte getFieldType(int index);
    int getFocusIndex();
    String getFormat(int index);
    String getHintText(int index);
    Object getIcon(int index);
    Object getImage(int index);
    Byte getValueTextAlignment(int index);
    Byte getLabelTextAlignment(int index);
    String[] getInputCaptions(int index);
    boolean getInputConfig();
    String getItemLabel(int index);
    /**
     * QuizSession reports 15 and 16 as 8 and gives 0 when no answer exists at the index.
     */
    byte getItemType(int index);
    byte getKeyboardType(int index);
    Color2 getLabelColor(int index);
    /**
     * QuizSession returns null unless the item type is 19 for getLabelSpec, or 22 for
     * getLabelSpecs, which gives one spec per choice option.
     */
    LabelSpec getLabelSpec(int index);
    LabelSpec[] getLabelSpecs(int index);
    Border getMargins(int index);
    /** Spacing codes as {top, right, bottom, left}. */
    byte[] getPadding(int index);
    String getRadioLabel(int index);
    int getScreenId();
    String getScreenText();
    int getScrollIndex();
    boolean getSecuredInputs(int index);
    byte getSelectionMode(int index);
    /**
     * QuizSession returns the reply for editable answers, else the display text with replacements
     * applied.
     */
    String getStringValue(int index);
    Color2 getTitleColor(int index);
    byte getType(int index);
    ValueSource getValueSource();
    boolean hasBackground(int index);
    boolean hasBackgroundColor(int index);
    boolean hasSubgroup(int index);
    boolean isCharArray(int index);
    /**
     * QuizSession requires its request flag and an enabled answer; isDisplayInput further requires
     * that the answer is not read-only.
     */
    boolean isClickable(int index);
    boolean isDisplayInput(int index);
    boolean isMultiline(int index);
    boolean isMutable(int index);
    Object prepareValue(int index);

	Color2 getColor(int index);
}
