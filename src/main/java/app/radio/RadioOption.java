/*
 * Provides a radio button row whose look comes from a themed state drawable, a style helper and an
 * optional left icon, and whose clicks go to a SelectionListener. bind must run before clicks are
 * reported, since it installs both this row as click handler and the listener that receives them.
 */
package app.radio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RadioButton;

import app.model2.Color2;
import app.model2.ValueSource;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.ViewFactory;

/**
 * <p/>
 * The RadioButton Option used in RadioGroups
 */
public class RadioOption extends RadioButton implements View.OnClickListener {
    private SelectionListener callback;

    public RadioOption(Context context) {
        super(context);
    }

    public void bind(Bitmap icon, boolean isSelected, boolean isEnabled, boolean useMonochrome, String text,
                     Color2 color, byte gravity, ValueSource theme, SelectionListener listener) {
        setButtonDrawable(ViewFactory.createImageStateDrawable(getContext(), theme, useMonochrome));
        setOnClickListener(this);
        this.callback = listener;

        updateView(icon, isSelected, isEnabled, text, color, gravity);
    }

    public void updateView(Bitmap icon, boolean isSelected, boolean isEnabled, String text,
                           Color2 color, byte gravity) {
        // Selection is held in the view's selected state, which onClick reads, not in its checked
        // state.
        setSelected(isSelected);
        setEnabled(isEnabled);
        setText(text);

        ViewStyleHelper.applyRadioButtonStyle(this, color, gravity);

        Drawable drawable = ViewStyleHelper.createBitmapDrawable(icon, isEnabled);
        setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        setCompoundDrawablePadding(0);
    }

    @Override
    public void onClick(View v) {
        // Clicks on a row that is already selected are ignored. The info value is a fixed marker;
        // the group identifies the row by its tag instead.
        if (callback != null && !isSelected()) {
            callback.onItemSelected(this, "X");
        }
    }
}
