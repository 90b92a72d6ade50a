/*
 * A date search field built on DateEditText. It shows a clear icon at the right edge once a date
 * is present and reports every change to a SelectionListener. A date chosen in the picker
 * (onProgress) shows the icon and sends the date string. A touch on the icon empties the field,
 * resets hasDate and sends an empty string. Gaining focus opens the picker unless it is already
 * showing. D-pad keys move focus to neighbouring views unless the picker is open.
 */
package ui.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.radio.SelectionListener;

import app.util.StringUtil;

import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Theme;
import app.model2.ValueSource;
import app.ui.util.FocusUtil;
import app.date.DateValue;
import screen.Refreshable;

import java.util.Date;

public class SearchDateEditText extends app.base.date.DateEditText {
  private SelectionListener valueChangeListener;
  private SearchFocusListener searchFieldFocusListener;

  private boolean consumeEvent = false;
  /**
   * Extra pixels of slack added on every side of the clear icon's hit box in onTouch.
   */
  private int clickTolerance = 5;
  private Drawable clearIcon;

  public SearchDateEditText(Context context, byte fieldType, byte alignment, Refreshable inputManager,
      String format, Color2 style, Canvas2 dimens, ValueSource resources, Theme theme) {
    // normalizeFieldType is static so it can run inside the super call, before the object exists.
    super(context, normalizeFieldType(fieldType), alignment, format, style, inputManager, dimens,
        resources, theme);
    clearIcon = new BitmapDrawable(getResources(), (Bitmap) resources.getClearIcon());
    // With this set, a touch on the clear icon is consumed rather than handed to the base touch
    // handling.
    setConsumeEvent(true);
  }

  private void showClearIcon() {
    setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
  }

  private void setClickTolerance(int tolerance) {
    clickTolerance = tolerance;
  }

  private void setConsumeEvent(boolean consume) {
    this.consumeEvent = consume;
  }

  @Override
  public void onProgress(DateValue item, long dialogId) {
    super.onProgress(item, dialogId);
    showClearIcon();
    if (valueChangeListener != null) {
      valueChangeListener.onItemSelected(this, getDateAsString());
    }
  }

  /**
   * Resets the text, icon and hasDate, but unlike a clear-icon touch it does not notify
   * valueChangeListener.
   */
  public void clearText() {
    this.setText("");
    applyCompoundDrawable();
    hasDate = false;
  }

  public void setDate(Date date, String format, Color2 textColor, byte fieldType) {
    super.configure(date, format, false, true, false, -1, textColor, fieldType, null, false);
    // A null date puts back the base drawable; a real date shows the clear icon.
    if (date != null) {
      showClearIcon();
    } else {
      applyCompoundDrawable();
    }
    // Registers this view as its own click listener so every click goes through onClick and opens
    // the picker.
    this.setOnClickListener(this);
  }

  public void onClick(View v) {
    if (v != null) {
      showDialog();
    }
  }

  public void onFocusChange(View v, boolean hasFocus) {
    if (hasFocus) {
      if (searchFieldFocusListener != null) {
        searchFieldFocusListener.onFocusChanged(v, hasFocus);
      }
      // Empty text gets the base drawable; any text gets the clear icon.
      if (getText().toString()
          .length() == 0) {
        applyCompoundDrawable();
      } else if (getText().toString()
          .length() > 0) {
        showClearIcon();
      }
      // Guards against opening a second picker when focus returns while one is still showing.
      if (dialog == null || !dialog.isShowing()) {
        showDialog();
      }
    } else {
      // On losing focus, blank text restores the base drawable; non-blank text keeps the clear
      // icon.
      if (StringUtil.isBlank(getText().toString())) {
        applyCompoundDrawable();
      }
    }
  }

  public boolean onKey(View v, int keyCode, KeyEvent event) {
    if (v.isInTouchMode()) {
      return false;
    }

    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        // The key-up half of the press is consumed without acting, so focus moves once per press,
        // on key down.
        if (event.getAction() == KeyEvent.ACTION_UP) {
          return true;
        }
        View nextRight =
            FocusFinder.getInstance().findNextFocus(FocusUtil.getFocusRoot(this), SearchDateEditText.this,
                View.FOCUS_RIGHT);
        if (nextRight != null) {
          nextRight.requestFocus();
        }
        return true;

      case KeyEvent.KEYCODE_DPAD_UP:
        // Up goes to the superclass only while the picker is showing; otherwise false leaves it to
        // default handling.
        if (dialog != null && dialog.isShowing()) {
          return super.onKey(v, keyCode, event);
        }
        return false;

      case KeyEvent.KEYCODE_DPAD_DOWN:

        // With the picker open, Down is passed to the superclass, as Up is. Otherwise it moves
        // focus to the view below.
        if (dialog != null && dialog.isShowing()) {
          return super.onKey(v, keyCode, event);
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
          return true;
        }
        View nextDown =
            FocusFinder.getInstance().findNextFocus(FocusUtil.getFocusRoot(this), SearchDateEditText.this,
                View.FOCUS_DOWN);
        if (nextDown != null) {
          nextDown.requestFocus();
        }
        return true;

      case KeyEvent.KEYCODE_DPAD_LEFT:
        if (event.getAction() == KeyEvent.ACTION_UP) {
          return true;
        }
        View nextLeft =
            FocusFinder.getInstance().findNextFocus(FocusUtil.getFocusRoot(this), SearchDateEditText.this,
                View.FOCUS_LEFT);
        if (nextLeft != null) {
          nextLeft.requestFocus();
        }
        return true;

      default:
        return super.onKey(v, keyCode, event);
    }
  }

  /**
   * startY holds the touch x and endY the touch y. The box spans from the view width minus the
   * icon width minus the tolerance, to the width minus right padding plus the tolerance. For
   * example, width 300, icon 40, padding 10 and tolerance 5 give x from 255 to 295.
   */
  public boolean onTouch(View v, MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {

      final int startY = (int) event.getX();
      final int endY = (int) event.getY();

      if (clearIcon != null && !StringUtil.isBlank(getText().toString())) {
        Rect bounds = clearIcon.getBounds();
        if (startY >= getRight() - getLeft() - bounds.width() - clickTolerance &&
            startY <= (getRight() - getLeft() - getPaddingRight() + clickTolerance) &&
            endY >= getPaddingTop() - clickTolerance &&
            endY <= getHeight() - getPaddingBottom() + clickTolerance
            ) {
          setText("");
          hasDate = false;
          applyCompoundDrawable();
          if (valueChangeListener != null) {
            valueChangeListener.onItemSelected(this, "");
          }
          if (consumeEvent) {
            // The event is marked cancelled and true is returned, so the superclass never sees
            // this press.
            event.setAction(MotionEvent.ACTION_CANCEL);
            return true;
          }
        }
      }
    }
    // Touches outside the icon, and all non-down actions, go to the normal touch handling.
    return super.onTouchEvent(event);
  }

  public void setSearchFieldFocusListener(SearchFocusListener listener) {
    this.searchFieldFocusListener = listener;
  }

  public void setValueChangeListener(SelectionListener valueChangeListener) {
    this.valueChangeListener = valueChangeListener;
  }

  // Maps the search field types to the field types used by the picker.
  private static byte normalizeFieldType(byte fieldType) {
    // Codes other than 25, 26 and 27 pass through unchanged. For example, 26 becomes 65 and 25
    // becomes 67.
    byte result = fieldType;
    switch (fieldType) {
      case 26:
        result = 65;
        break;
      case 25:
        result = 67;
        break;
      case 27:
        result = 66;
        break;
    }
    return result;
  }
}
