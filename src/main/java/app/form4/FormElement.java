package app.form4;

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

/**
 * Every form element must implement all of these model capabilities. On top of them it adds
 * caption, tooltip, description, name, icon, size, requirement, and alignment and border specs.
 */
public interface FormElement extends Identifiable, Labeled, Styled, Positioned, UpdateRequest, Validated, Editable, Focusable, Selectable, Displayable, Sized, Scrollable, ItemDataSource, Collapsible, Navigable, Hintable, Bindable, Describable, Expandable, Toggleable, Annotated, Ordered, Theme, Openable {

    Canvas2 getAlignmentSpec();

    String getCaption();

    String getTooltip();

    String getDescription();

    boolean isRequired();

    int getSize();

    Object getIcon();

    ValueSource getBorderSpec();

    String getName();
}
