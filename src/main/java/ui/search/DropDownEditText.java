/*
 * Turns an edit field into a three-state filter chooser. A click, or gaining focus in touch mode,
 * opens a DropDownDialog of rows built from options. Picking a row stores its index in filterMode.
 * filterMode then sets both the left icon (none, filter, clear) and the searchValue string read
 * through getSearchValue. The dialog is created on the first opening and reused afterwards, with
 * its rows rebuilt each time. searchValue stays null until a row is picked.
 */
package ui.search;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import app.radio.SelectionListener;

import com.zenlaro.client.android.ui.commons.edittext.CustomEditText;

import app.core2.ZenlaroClientProxy;
import app.list.ItemClickListener;
import app.list.ListItemData;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;
import app.ui.helpers.KeyboardHelper;
import screen.Refreshable;

import java.util.ArrayList;

public class DropDownEditText extends CustomEditText
    implements ItemClickListener, View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener {
  private String[] options;
  private SearchFocusListener searchFieldFocusListener;
  private SelectionListener valueChangeListener;

  private String title;
  private ValueSource resources;
  private Color2 titleStyle;
  private byte gravity;
  private Canvas2 dimens;
  private Color2 itemTextStyle;
  private byte iconStyle;
  private Drawable filterIcon;
  private Drawable clearIcon;
  private int filterMode;
  private Refreshable keyHandler;
  private String searchValue;
  /**
   * Stays null until the first showDialog, so dismissDialog checks it before use.
   */
  private DropDownDialog dropDownDialog;

  private void showDialog() {
    ArrayList<ListItemData> items = new ArrayList<>();

    // Only indices 0 to 2 get a row; any further options are skipped. Each row's code is its
    // index, so onListItemClick can index options with it. Row 0 has no icon, row 1 the unchecked box
    // and row 2 the checked box.
    for (int i = 0; i < options.length; i++) {
      switch (i) {
        case 0:
          items.add(new ListItemData(i, options[i], null, null, null, i, null, itemTextStyle,
              iconStyle, null));
          break;
        case 1:
          items.add(new ListItemData(i, options[i], null, null, null, i,
              (Bitmap) resources.getCheckboxUncheckedIcon(false), itemTextStyle, iconStyle, null));
          break;
        case 2:
          items.add(new ListItemData(i, options[i], null, null, null, i,
              (Bitmap) resources.getCheckedImage(), itemTextStyle, iconStyle, null));
          break;
      }
    }
    // Used as the dialog window's width on both paths below; the height wraps the rows.
    int boundedScreenSize = ZenlaroClientProxy.getInstance().getBoundedScreenSize();
    // The first opening builds the dialog with this field as the click listener. Later openings
    // only swap in the freshly built rows and reapply the width.
    if (dropDownDialog == null) {
      dropDownDialog =
          new DropDownDialog(getContext(), title, titleStyle, gravity, items, this, dimens,
              resources);
      dropDownDialog.getWindow()
          .setLayout(boundedScreenSize, LayoutParams.WRAP_CONTENT);
      dropDownDialog.setCancelable(true);
    } else {
      dropDownDialog.setItems(items);
      dropDownDialog.getWindow()
          .setLayout(boundedScreenSize, LayoutParams.WRAP_CONTENT);
    }
    if (dropDownDialog != null) {
      dropDownDialog.show();
    }
  }

  private void updateIcon() {
    // Any filterMode outside 0 to 2 leaves the current icons unchanged.
    switch (filterMode) {
      case 0:
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        break;
      case 1:
        setCompoundDrawablesWithIntrinsicBounds(filterIcon, null, null, null);
        break;
      case 2:
        setCompoundDrawablesWithIntrinsicBounds(clearIcon, null, null, null);
        break;
    }
  }

  /**
   * Maps each filterMode to the code string the search reads. For example, row 2 gives "X". Any
   * other mode leaves the previous searchValue in place.
   */
  private void updateSearchValue() {
    switch (filterMode) {
      case 0:
        searchValue = "CODE_CHKBOX_NOFILTER";
        break;
      case 1:
        searchValue = "CODE_CHKBOX_UNSELECTED";
        break;
      case 2:
        searchValue = "X";
        break;
    }
  }

  @Override
  public void onListItemClick(int code, Object object) {
    // Safe to dereference: this callback only comes from rows of the dialog created in showDialog.
    dropDownDialog.dismiss();
    // The row code is the option index. For example, picking row 1 sets filterMode 1, searchValue
    // "CODE_CHKBOX_UNSELECTED" and the filter icon on the left.
    filterMode = code;
    updateSearchValue();
    updateIcon();

    if (valueChangeListener != null) {
      // The listener receives the option's display text, not the code or searchValue.
      valueChangeListener.onItemSelected(this, options[code]);
    }
  }

  public void dismissDialog() {
    if (dropDownDialog != null && dropDownDialog.isShowing()) {
      dropDownDialog.dismiss();
    }
  }

  public String getSearchValue() {
    return searchValue;
  }

  protected DropDownEditText() {
    super(null);
  }

  public void onClick(View v) {
    showDialog();
  }

  /**
   * Losing focus does nothing; only gaining focus notifies the listener and may open the dialog.
   */
  public void onFocusChange(View v, boolean hasFocus) {
    if (hasFocus) {
      if (searchFieldFocusListener != null) {
        searchFieldFocusListener.onFocusChanged(v, hasFocus);
      }
      KeyboardHelper.hideCurrentKeyboard();
      // Under D-pad focus the dialog does not open on focus alone; it waits for a click.
      if (v != null && v.isInTouchMode()) {
        showDialog();
      }
    }
  }

  /**
   * In touch mode every key is left to default handling. Otherwise Enter is passed to
   * KeyboardHelper with keyHandler. Right, up and left are consumed so they neither edit nor move
   * focus, while down and other keys fall through.
   */
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    if (v.isInTouchMode()) {
      return false;
    }

    switch (keyCode) {
      case KeyEvent.KEYCODE_ENTER:
        return KeyboardHelper.handleKeyUp(v, event, keyHandler);
      case KeyEvent.KEYCODE_DPAD_RIGHT:
      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_DPAD_LEFT:
        return true;
      default:
        return false;
    }
  }

  public void setSearchFieldFocusListener(SearchFocusListener listener) {
    this.searchFieldFocusListener = listener;
  }

  public void setValueChangeListener(SelectionListener valueChangeListener) {
    this.valueChangeListener = valueChangeListener;
  }
}
