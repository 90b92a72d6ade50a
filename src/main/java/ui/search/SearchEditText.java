/*
 * A free-text search field that debounces its change notices. Each edit posts a delayed message on
 * a Handler, and only the last one still pending reaches the SelectionListener. setup must be
 * called before use: it sets the field type, input type, key and focus listeners and clear icon,
 * and attaches the view as its own TextWatcher. The cleared flag, recomputed in onTextChanged,
 * decides whether afterTextChanged schedules a delayed notice or cancels pending ones and sends ""
 * at once. Separator field types have typed separators rewritten, and getSearchValue turns commas
 * into dots.
 */
package ui.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import app.radio.SelectionListener;

import com.zenlaro.client.android.ui.commons.edittext.CustomEditText;

import app.util.StringUtil;

import app.codes.ByteCodeRules;
import app.model2.ValueSource;

import app.ui.helpers.EditTextUtils;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import app.ui.util.FocusUtil;
import app.ui.util.SeparatorUtils;
import screen.Refreshable;

public class SearchEditText extends CustomEditText
    implements TextWatcher, View.OnFocusChangeListener, View.OnKeyListener {

  /**
   * Replaced by any non-null right drawable passed to setCompoundDrawables; onTouchEvent reads its
   * bounds for the hit box.
   */
  private Drawable clearIcon;

  private byte fieldType;
  private SelectionListener valueChangeListener;
  private SearchFocusListener searchFieldFocusListener;
  private Refreshable keyHandler;
  /**
   * Text of exactly this length gets the longer debounce delay in afterTextChanged.
   */
  private final int minLength = 1;
  /**
   * Passed as the maximum text length in setup.
   */
  private final int maxAlpha = 255;
  private boolean consumeEvent = false;
  private int clickTolerance = 5;
  /**
   * Starts true so no notice is scheduled before the first edit. onTextChanged rewrites it on
   * every change.
   */
  private boolean cleared = true;
  /**
   * True once setup has attached this view as its own text watcher.
   */
  private boolean textWatcherAttached = false;

  public SearchEditText(Context context) {
    super(context);
  }

  private void removeIcons() {
    setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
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

  public void afterTextChanged(final Editable s) {
    // The watcher is removed before setText so the rewrite doesn't re-enter this method. The caret
    // position is saved first because setText moves the caret.
    if (ByteCodeRules.isSeparatorCode(fieldType)) {
      if (s != null && s.toString()
          .indexOf(SeparatorUtils.getSeparator()) > -1) {
        this.removeTextChangedListener(this);
        final int position = getSelectionStart();
        String newText = SeparatorUtils.replaceSeparator(getText().toString());
        setText(newText);
        setSelection(position);
        this.addTextChangedListener(this);
      }
    }
    if (!cleared) {
      // Each keystroke drops the pending notice and posts a new one, so only the text after the
      // last pause is sent. With KeyboardHelper.delayMs d, one character waits 2d and longer text waits d.
      handler.removeMessages(MSG_NOTIFY);
      // The message carries the text as it is now, so the listener later gets this snapshot.
      Message msg = Message.obtain(handler, MSG_NOTIFY, getText().toString());
      if (s != null && s.toString().length() == minLength) {
        handler.sendMessageDelayed(msg, KeyboardHelper.delayMs * 2);
      } else {
        handler.sendMessageDelayed(msg, KeyboardHelper.delayMs);
      }
    } else {
      // Text cleared to empty: any pending notice is dropped and "" is sent at once rather than
      // after a delay.
      handler.removeMessages(MSG_NOTIFY);
      if (valueChangeListener != null) {
        valueChangeListener.onItemSelected(this, "");
      }
    }
  }

  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // Runs before onTextChanged. When the field is empty the clear icon appears as the first
    // character arrives.
    if (getText().toString().length() == 0) {
      showClearIcon();
      cleared = true;
    }
  }

  public void setup(byte fieldType, String value, ValueSource resources, Refreshable keyHandler) {
    this.fieldType = fieldType;
    setSingleLine(true);
    setFocusable(true);
    setOnFocusChangeListener(this);
    setOnKeyListener(this);
    this.keyHandler = keyHandler;

    // Set before the value below so showClearIcon has an icon to show.
    clearIcon =
        ViewStyleHelper.createBitmapDrawable((Bitmap) resources.getClearIcon(),
            true);

    if (!StringUtil.isBlank(value)) {
      showClearIcon();
      // The initial value is set before the watcher is attached at the end, so it triggers no
      // notice.
      this.setText(value);
      cleared = false;
    }

    ViewStyleHelper.setMaxLength(this, maxAlpha);
    setConsumeEvent(true);
    ViewStyleHelper.setImeAction(this, EditorInfo.IME_ACTION_DONE);
    setCompoundDrawablePadding(UiDimens.iconPaddingSmall);

    // The switch below then picks the input type per code. Code 1 gets email with sentence caps, 3
    // phone, 4 URI, 7 password, 2, 16, 35 and 36 the number helper, 5 and 15 the decimal helper,
    // and anything else capitalised text.
    EditTextUtils.applyInputType(this, fieldType);
    switch (fieldType) {
      case 1:
        setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        break;
      case 2:
      case 16:
      case 35:
      case 36:
        EditTextUtils.setNumberInputType(this);
        break;
      case 3:
        setInputType(InputType.TYPE_CLASS_PHONE);
        break;
      case 4:
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        break;
      case 5:
      case 15:
        EditTextUtils.setDecimalInputType(this);
        break;
      case 7:
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        break;
      default:
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        break;
    }
    setCursorVisible(true);
    // Attached last, so nothing set during setup reaches afterTextChanged.
    this.addTextChangedListener(this);
    textWatcherAttached = true;
  }

  public String getSearchValue() {
    if (ByteCodeRules.isSeparatorCode(fieldType)) {
      // For example, "3,5" is returned as "3.5"; the shown text is not changed.
      return getText().toString().replace(",", ".");
    }
    return getText().toString();
  }

  protected void notifyValueChanged(String text) {
    if (valueChangeListener != null) {
      valueChangeListener.onItemSelected(this, text);
    }
  }

  /**
   * The only message code the handler acts on; removeMessages uses it to drop pending notices.
   */
  private static final int MSG_NOTIFY = 1;
  private static final String TAG = "SearchScreen";

  // Delivers the delayed value change notifications posted while typing.
  private final Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      if (msg.what == MSG_NOTIFY) {
        notifyValueChanged((String) msg.obj);
      }
    }
  };

  public void onFocusChange(View v, boolean hasFocus) {
    if (hasFocus && searchFieldFocusListener != null) {
      searchFieldFocusListener.onFocusChanged(v, hasFocus);
    }
    // Icons are removed only when focus leaves an empty field.
    if (!hasFocus && StringUtil.isBlank(this.getText().toString())) {
      removeIcons();
    }
  }

  /**
   * In touch mode all keys get default handling. Right and Left move the caret inside the text and
   * leave the field only from its end or start. Down always moves focus, on every event it
   * receives.
   */
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    if (v.isInTouchMode()) {
      return false;
    }

    switch (keyCode) {
      case KeyEvent.KEYCODE_ENTER:
        return KeyboardHelper.handleKeyUp(v, event, keyHandler);
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        if (event.getAction() == KeyEvent.ACTION_UP) {
          return true;
        }
        // Only with the caret at the end does Right leave the field. Otherwise false lets the
        // caret move one place.
        if (getSelectionEnd() == getText().length()) {
          View nextRight =
              FocusFinder.getInstance()
                  .findNextFocus(FocusUtil.getFocusRoot(SearchEditText.this), SearchEditText.this,
                      View.FOCUS_RIGHT);
          if (nextRight != null) {
            nextRight.requestFocus();
          }
          return true;
        }

        return false;

      case KeyEvent.KEYCODE_DPAD_DOWN:
        View nextDown =
            FocusFinder.getInstance()
                .findNextFocus(FocusUtil.getFocusRoot(SearchEditText.this), SearchEditText.this,
                    View.FOCUS_DOWN);
        if (nextDown != null) {
          nextDown.requestFocus();
        }
        return true;

      case KeyEvent.KEYCODE_DPAD_LEFT:
        if (event.getAction() == KeyEvent.ACTION_UP) {
          return true;
        }
        if (getSelectionStart() == 0) {
          View nextLeft =
              FocusFinder.getInstance()
                  .findNextFocus(FocusUtil.getFocusRoot(SearchEditText.this), SearchEditText.this,
                      View.FOCUS_LEFT);
          if (nextLeft != null) {
            nextLeft.requestFocus();
          }
          return true;
        }
        return false;

      default:
        return false;
    }
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Changes arrive in the order before, on, then after. For example, deleting the only character
    // gives start 0 and count 0 with empty text, so cleared is true and "" is sent at once. Typing
    // "a" into an empty field gives count 1, so cleared is false and a notice waits 2d.
    cleared =
        start == 0 && count == 0 && getText().toString().length() == 0;
  }

  public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {

      final int startY = (int) event.getX();
      final int endY = (int) event.getY();

      if (clearIcon != null && !StringUtil.isBlank(getText().toString())) {
        Rect bounds = clearIcon.getBounds();
        // Same hit box as SearchDateEditText.onTouch: startY holds x and endY holds y, each
        // widened by clickTolerance.
        if (startY >= getRight() - getLeft() - bounds.width() - clickTolerance &&
            startY <= (getRight() - getLeft() - getPaddingRight() + clickTolerance) &&
            endY >= getPaddingTop() - clickTolerance &&
            endY <= getHeight() - getPaddingBottom() + clickTolerance
            ) {
          this.requestFocus();
          // When the watcher is attached, this setText runs afterTextChanged, which sees cleared
          // true and sends "". The removeMessages call then drops anything left pending.
          setText("");
          handler.removeMessages(MSG_NOTIFY);
          if (!textWatcherAttached) {
            // Before setup has attached the watcher, the listener is told directly, so a clear
            // always ends in a "" notice.
            notifyValueChanged("");
          }
          if (consumeEvent) {
            event.setAction(MotionEvent.ACTION_CANCEL);
            // Returning false for a down event means this view receives none of the rest of the
            // gesture.
            return false;
          }
        }
      }
    }
    return super.onTouchEvent(event);
  }

  @Override
  public void setCompoundDrawables(Drawable left, Drawable top, Drawable right,
      Drawable bottom) {
    // setCompoundDrawablesWithIntrinsicBounds ends here too. So showClearIcon keeps clearIcon, and
    // removeIcons (null right) leaves the stored icon in place.
    if (right != null) {
      clearIcon = right;
    }
    super.setCompoundDrawables(left, top, right, bottom);
  }

  public void clearText() {
    // Once the watcher is attached, this sends the "" notice through afterTextChanged.
    this.setText("");
    removeIcons();
  }

  public void setSearchFieldFocusListener(SearchFocusListener listener) {
    this.searchFieldFocusListener = listener;
  }

  public void setValueChangeListener(SelectionListener valueChangeListener) {
    this.valueChangeListener = valueChangeListener;
  }
}
