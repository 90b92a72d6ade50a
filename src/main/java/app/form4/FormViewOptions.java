/*
 * Extends the view with selection settings: multi-select, minimum and maximum choices, page size,
 * gap, row height, header, body and footer layouts and borders, label and value styles, and input,
 * focus, scroll and visibility flags.
 */
package app.form4;

import app.model2.Border;
import app.model2.Color2;

public interface FormViewOptions extends FormView {

    public boolean containsValue(String selectionText);

    /** Whether an answer of the screen has this hotkey value. */
    public boolean hasValue(String value);

    public boolean isMultiSelect();

    public byte getMinChoices();

    public Color2 getHeaderLayout();

    public int getPageSize();

    public byte getMaxChoices();

    public byte getMinWidth();

    public Color2 getFooterLayout();

    public byte getPriority();

    public byte getLabelStyle();

    public byte getValueStyle();

    public Border getHeaderAlign();

    public int getGap();

    public Border getFooterAlign();

    public boolean isAutoFocus();

    public boolean isScrollable();

    public Color2 getBodyLayout();

    public int getLabelBytes();

    public boolean isOptional();

    public byte getRowHeight();

    public Border getBodyAlign();

    public String getTrailer();

    public Border getSubtitleAlign();

    public boolean isInputEnabled();

    public boolean isVisible2();


}
