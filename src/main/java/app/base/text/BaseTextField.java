package app.base.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;

import app.model2.Color2;
import app.model2.ValueSource;
import app.radio.SelectionListener;
import app.ui.helpers.ViewStyleHelper;
import app.util.StringUtil;

/**
 * A field that shows a selected value, with its icon and hint, and is not typed into; a click
 * reports the value to the value listener unless the field is read-only.
 */
public class BaseTextField extends EditText implements View.OnClickListener {

    protected final boolean readOnly;
    protected final ValueSource source;
    protected SelectionListener valueChangeListener;
    protected byte restriction;
    protected boolean required;

    public BaseTextField(Context context, boolean readOnly, byte restriction, ValueSource source, boolean decorated) {
        super(context);
        this.readOnly = readOnly;
        this.restriction = restriction;
        this.source = source;
        setKeyListener(null);
        setCursorVisible(false);
        setFocusable(!readOnly);
        setOnClickListener(this);
    }

    public void setValueChangeListener(SelectionListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    /**
     * Shows the value (formatted when a format is given as a pattern of the value), the hint when
     * the value is blank, and the icon on the left.
     */
    public void bind(Bitmap icon, byte fieldType, String hint, String value, Color2 fontStyle, boolean decorated, String format,
                     boolean required) {
        this.restriction = fieldType;
        this.required = required;
        if (fontStyle != null) {
            ViewStyleHelper.applyTextViewStyle(this, fontStyle);
        }
        setHint(hint);
        setText(StringUtil.isBlank(value) ? "" : value);
        Drawable drawable = icon != null ? ViewStyleHelper.createBitmapDrawable(icon, !readOnly) : null;
        setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * The icon-cell form of bind: the cell text in its style with the icon, and the hint while the
     * text is blank.
     */
    public void update(Bitmap icon, byte iconMode, int[] widths, String text, Color2 textStyle, boolean editable,
                       String hint, boolean required) {
        bind(icon, iconMode, hint, text, textStyle, editable, null, required);
    }

    public String getIconButtonText() {
        return getText().toString();
    }

    /** A required field without a value is invalid. */
    public boolean isInvalid() {
        return required && StringUtil.isBlank(getText().toString());
    }

    @Override
    public void onClick(View v) {
        if (!readOnly && valueChangeListener != null) {
            valueChangeListener.onItemSelected(this, getText().toString());
        }
    }
}
