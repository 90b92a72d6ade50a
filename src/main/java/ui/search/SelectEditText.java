/*
 * A choice field built on RadioField for search screens. Each selection goes to a
 * SelectionListener as the chosen item's code. When iconsEnabled is set, the text is blanked and
 * state icons show the choice instead. Row codes 0, 1 and 2 show the dropdown icon alone, the
 * unchecked box with it, and the clear icon with it. D-pad left and right step through the choices
 * via RadioField until the first or last item is reached, then move focus to the neighbouring
 * view.
 */
package ui.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;

import app.form4.ChoiceOption;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Theme;
import app.model2.ValueSource;
import app.radio.SelectionListener;
import app.ui.fields.RadioField;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import app.ui.util.FocusUtil;
import screen.Refreshable;

public class SelectEditText extends RadioField {
  private SelectionListener valueChangeListener;
  private SearchFocusListener searchFieldFocusListener;

  private boolean iconsEnabled = false;
  private final Drawable clearIcon;
  private final Drawable unselectedIcon;
  private final Drawable dropdownIcon;

  public SelectEditText(Context context, boolean iconsEnabled, String fieldTitle, Color2 titleColor,
      byte titleAlign, String selectedValue, ChoiceOption[] options, boolean isBold,
      boolean enableAll, Color2 textColor, byte style, int type, Refreshable inputManager,
      Canvas2 dimens, final ValueSource resources, Theme theme) {
    super(context, fieldTitle, titleColor, titleAlign, selectedValue, options,
        isBold, enableAll, textColor, style, type, inputManager, dimens, resources, theme, null,
        false);
    this.iconsEnabled = iconsEnabled;
    // The state icons are built only when iconsEnabled and are null otherwise. onListItemClick reads
    // them only under the same flag. The dropdown icon is always built.
    clearIcon = iconsEnabled ?
        ViewStyleHelper.createBitmapDrawable(
        (Bitmap) resources.getClearIcon(), true
    ) : null;
    unselectedIcon = iconsEnabled ?
        ViewStyleHelper.createBitmapDrawable(
            (Bitmap) resources.getCheckboxUncheckedIcon(false), true
    ) : null;
    dropdownIcon = ViewStyleHelper.createBitmapDrawable(
        (Bitmap) resources.getDropDownIcon(), true
    );
  }

  @Override
  public void onListItemClick(int code, Object object) {
    // RadioField handles the selection first, so the icons and listener below act after it.
    super.onListItemClick(code, object);
    if (iconsEnabled) {
      // The text is blanked so only the icons mark the choice. Codes other than 0 to 2 leave the
      // icons unchanged.
      setText("");
      switch (code) {
        case 0:
          setCompoundDrawablesWithIntrinsicBounds(null, null, dropdownIcon, null);
          break;
        case 1:
          setCompoundDrawablesWithIntrinsicBounds(unselectedIcon, null, dropdownIcon, null);
          break;
        case 2:
          setCompoundDrawablesWithIntrinsicBounds(clearIcon, null, dropdownIcon, null);
          break;
      }
    }
    if (valueChangeListener != null) {
      // code is used as an index into items, and the listener receives that item's code rather
      // than its text.
      valueChangeListener.onItemSelected(this, items.get(code)
          .getCode());
    }
  }

  public boolean isIconsEnabled() {
    return iconsEnabled;
  }

  public void resetSelection() {
    // Resets to the first item without changing icons or notifying the listener.
    selectedIndex = 0;
    setText("");
  }

  public void onFocusChange(View v, boolean hasFocus) {
    if (hasFocus) {
      if (searchFieldFocusListener != null) {
        searchFieldFocusListener.onFocusChanged(v, hasFocus);
      }
      KeyboardHelper.hideCurrentKeyboard();
      // Only in touch mode does focus reach RadioField's handling; under D-pad focus nothing more
      // happens.
      if (v != null && v.isInTouchMode()) {
        super.onFocusChange(v, hasFocus);
      }
    }
  }

  public boolean onKey(View v, int keyCode, KeyEvent event) {
    if (v.isInTouchMode()) {
      return false;
    }

    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        if (event.getAction() == KeyEvent.ACTION_UP) {
          return true;
        }
        // Not on the last item, with no dialog yet or a showing one: RadioField handles the key.
        // On the last item, or with the dialog built but hidden, focus moves right. For example,
        // with 3 items and selectedIndex 2, focus moves right.
        if (selectedIndex != items.size() - 1) {
          if (dialog == null || dialog.isShowing()) {
            return super.onKey(v, keyCode, event);
          }
        }
        View nextRight =
            FocusFinder.getInstance()
                .findNextFocus(FocusUtil.getFocusRoot(SelectEditText.this), SelectEditText.this,
                    View.FOCUS_RIGHT);
        if (nextRight != null) {
          nextRight.requestFocus();
        }
        return true;
      case KeyEvent.KEYCODE_DPAD_UP:
        // Up reaches RadioField only while its dialog is showing; otherwise false gives default
        // handling.
        if (dialog != null && dialog.isShowing()) {
          return super.onKey(v, keyCode, event);
        }
        return false;
      case KeyEvent.KEYCODE_DPAD_DOWN:

        if (dialog != null && dialog.isShowing()) {
          return super.onKey(v, keyCode, event);
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
          return true;
        }
        View nextDown =
            FocusFinder.getInstance()
                .findNextFocus(FocusUtil.getFocusRoot(SelectEditText.this), SelectEditText.this,
                    View.FOCUS_DOWN);
        if (nextDown != null) {
          nextDown.requestFocus();
        }
        return true;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        if (event.getAction() == KeyEvent.ACTION_UP) {
          return true;
        }
        // At index 0 or -1, or with the dialog built but hidden, focus moves left; otherwise
        // RadioField handles the key.
        if (selectedIndex != 0 && selectedIndex != -1) {
          if (dialog == null || dialog.isShowing()) {
            return super.onKey(v, keyCode, event);
          }
        }
        View nextLeft =
            FocusFinder.getInstance()
                .findNextFocus(FocusUtil.getFocusRoot(SelectEditText.this), SelectEditText.this,
                    View.FOCUS_LEFT);
        if (nextLeft != null) {
          nextLeft.requestFocus();
        }
        return true;
      default:
        return super.onKey(v, keyCode, event);
    }
  }

  public void setSearchFieldFocusListener(SearchFocusListener listener) {
    this.searchFieldFocusListener = listener;
  }

  /**
   * Keeps the listener in this class's field only; the RadioField setter is not called.
   */
  @Override
  public void setValueChangeListener(SelectionListener valueChangeListener) {
    this.valueChangeListener = valueChangeListener;
  }
}
