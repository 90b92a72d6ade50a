/*
 * A form element contract that aggregates the model, theme and open-state interfaces. It adds
 * element-wide accessors for caption, tooltip, description, required flag, size, icon, alignment
 * and border specs. It also has per-item getters that take an index and return that item's
 * alignment, answer id, client key, value limits, options, hints, colours and state. Callers query
 * the element as a whole or address a single item by its index.
 */
package app.form4;

import app.model2.Border;

import app.model2.Color2;
import app.model2.Metrics;

import app.model2.Canvas2;
import app.model2.Theme;
import app.model2.ValueSource;
import app.model4.Annotated;
import app.model4.Bindable;
import app.model4.Collapsible;
import app.model4.Describable;
import app.model4.Displayable;
import app.model4.Editable;
import app.model4.Expandable;
import app.model4.Focusable;
import app.model4.Hintable;
import app.model4.Identifiable;
import app.model4.ItemDataSource;
import app.model4.Labeled;
import app.model4.Navigable;
import app.model4.Ordered;
import app.model4.Positioned;
import app.model4.Scrollable;
import app.model4.Selectable;
import app.model4.Sized;
import app.model4.Styled;
import app.model4.Toggleable;
import app.model4.UpdateRequest;
import app.model4.Validated;
import app.state2.Openable;

public interface FormElement extends Identifiable, Labeled, Styled, Positioned, UpdateRequest, Validated, Editable, Focusable, Selectable, Displayable, Sized, Scrollable, ItemDataSource, Collapsible, Navigable, Hintable, Bindable, Describable, Expandable, Toggleable, Annotated, Ordered, Theme, Openable, app.model4.SimpleLabelDataSource, app.model4.DetailDataSource, app.model4.AnswerSet {

    Canvas2 getAlignmentSpec();

    String getCaption();

    String getTooltip();

    String getDescription();

    boolean isRequired();

    int getSize();

    Object getIcon();

    ValueSource getBorderSpec();

    String getName();
    /**
     * Each getter from here down except getMetrics takes an item index; valid ranges and
     * out-of-range behaviour rest with the implementation.
     */
    byte getAlignment(int index);
    short getAnswerId(int index);
    String getClientKey(int index);
    byte getColumnSizeType(int index);
    String getDefaultValue(int index);
    String getFormat(int index);
    int getHighlightColor(int index);
    String getHint(int index);
    String[] getHints(int index);
    byte getInputMode(int index);
    int[] getLengths(int index);
    Border getMargins(int index);
    int getMaxValue(int index);
    Metrics getMetrics();
    int getMinValue(int index);
    ChoiceOption[] getOptions(int index);
    Border getPaddings(int index);
    String getPlaceholder(int index);
    Object getStep(int index);
    Color2 getValueColor(int index);
    byte getValueSize(int index);
    boolean isDisabled(int index);
    boolean isGrouped(int index);
    boolean isHighlighted(int index);
}
