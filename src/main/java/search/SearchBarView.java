/*
 * A horizontal search bar that wraps a SearchEditText and forwards its queries to one outside
 * SearchListener. The bar registers itself as the edit text's listener, so every query passes
 * through onSearchQuery, which replaces the source view with the bar. A zero-size focusable view
 * is added first so the field does not take focus on load.
 */
package search;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import accessibility.AccessibilityHelper;

import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;

import screen.Refreshable;

public class SearchBarView extends LinearLayout implements SearchListener {

    private final SearchEditText editText;
    private final SearchListener listener;

    /**
     * Re-reports the query with the bar as the source view, so listeners never see the inner edit
     * text. When no listener is set, queries are dropped.
     */
    @Override
    public void onSearchQuery(View view, String query) {
        if (listener != null) {
            listener.onSearchQuery(this, query);
        }
    }

    public SearchBarView(Context context, boolean withBackground, boolean scannable, Color2 color, Canvas2 canvas, ValueSource valueSource, SearchListener listener, Refreshable keyHandler) {

        super(context);
        this.listener = listener;

        this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        // The same medium dash length is used as padding on all four sides.
        int padding = UiDimens.dashLengthMedium;
        this.setPadding(padding, padding, padding, padding);

        if (withBackground) {
             // The header background is applied only when the caller asks for it.
             ViewStyleHelper.applyBackground(canvas.getHeaderBackground(), this);
        }

        this.setContentDescription("SearchBar");


        //Removes focus from editText on load
        View focusGetter = new View(getContext());

        focusGetter.setFocusable(true);
        focusGetter.setFocusableInTouchMode(true);

        focusGetter.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        // This view is added before the edit text, so it is the first focusable child and takes
        // initial focus instead of the field.
        this.addView(focusGetter);

        final StateListDrawable dr = ViewFactory.createTextFieldDrawable(canvas, false, -1, true);

        editText = new SearchEditText(getContext());
        ViewUtils.setBackgroundDrawable(editText, dr);
        // Data type 0 falls to the default input type branch, and the empty text leaves the clear
        // icon hidden and sends no initial query.
        editText.initialize((byte)0, "", valueSource, keyHandler, scannable);
        editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


       editText.setHighlightColor(canvas.getHighlightColor());

            ViewStyleHelper.setEditTextStyle(editText, color);

        // Routes the field's queries through this bar's onSearchQuery.
        editText.setSearchBarListener(this);
        addView(editText);

        //Add hint to searchEditText
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            // The localized hint and description are set only when accessibility is on, so
            // otherwise the field has no hint.
            String hint = ZenlaroClientProxy.getInstance().getLocalizer().strip("search");
            AccessibilityHelper.setDescription(editText, hint, false);
            ViewStyleHelper.setHintWithStyle(hint, canvas.getHintColor(), editText, color);
        }


    }

    public void closeScanner() {
        editText.closeScanner();
    }

    /**
     * Acts only when the field is unfocused, so a repeat call does not toggle the keyboard a
     * second time.
     */
    public void focusAndShowKeyboard() {

        if (!editText.isFocused()) {
            editText.requestFocus();
            KeyboardHelper.toggleKeyboard(editText);
        }
    }

    public SearchEditText getSearchBarEditText() {
        return editText;
    }

    /**
     * Setting text fires the field's text watcher, so this starts the same delayed query as typing
     * would.
     */
    public void setSearchText(String search) {
        editText.setText(search);
    }

}
