/*
 * A single-line search field that turns typed text into delayed search queries and shows a left
 * search or scan icon and a right clear icon. initialize must run first, because it installs the
 * icons, listeners, input type and, last of all, the text watcher. Each edit posts a message with
 * what 1 to searchHandler and cancels the previous one, so only the last text in a pause reaches
 * the listener. Touches near the icons clear the text or start the barcode scanner, whose result
 * is posted back through mainHandler.
 */
package search;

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
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.core2.ZenlaroClientProxy;
import app.model2.ValueSource;
import app.ui.helpers.EditTextUtils;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;

import com.zenlaro.client.android.scanning.BarcodeScanner;
import com.zenlaro.client.android.scanning.ScanCallback;
import com.zenlaro.client.android.scanning.ScanException;
import com.zenlaro.client.android.ui.commons.edittext.CustomEditText;

import app.util.StringUtil;

import screen.Refreshable;

import app.ui.util.FocusUtil;

public class SearchEditText extends CustomEditText implements TextWatcher, View.OnFocusChangeListener, View.OnKeyListener, ScanCallback {

    private final int mode = 1;
    private final int alpha = 255;

    private boolean scannable;
    private SearchListener searchListener;
    private Drawable leftIcon;
    private Drawable rightIcon;
    private Drawable clearDrawable;
    private Refreshable keyHandler;
    /**
     * When true, a tap on the clear or scan icon is turned into a cancel and consumed, so the
     * field does not also handle it as a normal touch.
     */
    private boolean consumeTouch = true;

    /**
     * Pixels of slack added around each icon hit area in touch checks.
     */
    private int clickTolerance = 5;

    /**
     * Bound to the thread that builds the view; scan results are posted here before they touch the
     * text.
     */
    private Handler mainHandler = new Handler();

    /**
     * Set by beforeTextChanged and onTextChanged, and read by afterTextChanged to choose between a
     * delayed query and an immediate empty one.
     */
    protected boolean isEmpty = true;

    private static final String TAG = SearchEditText.class.getSimpleName();

    public SearchEditText(Context context) {
        super(context);
    }

    /**
     * Sets the text and shows the clear icon in one step, for use with scan results.
     */
    private void setTextSafely(final String content) {
        setText(content);
        setActionDrawableRight(rightIcon);
    }

    /**
     * Keeps the left icon and swaps only the right one; passing null hides the clear icon.
     */
    private void setActionDrawableRight(Drawable icon) {
        setCompoundDrawablesWithIntrinsicBounds(leftIcon, null, icon, null);
    }

    private void setClickTolerance(int width) {
        clickTolerance = width;
    }

    private void setConsumeEvent(boolean consume) {
        consumeTouch = consume;
    }

    /**
     * Each change cancels the pending query and schedules one with the current text. One character
     * waits twice the keyboard delay; longer text waits one delay. Typing "a" then "ab" inside
     * that window sends only "ab". When the field became empty, the pending query is dropped and
     * "" is reported at once.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (!isEmpty) {
            searchHandler.removeMessages(1);
            Message msg = Message.obtain(searchHandler, 1, getText().toString());
            if (s != null && s.toString().length() == 1) {
                searchHandler.sendMessageDelayed(msg, 2 * KeyboardHelper.delayMs);
            } else {
                searchHandler.sendMessageDelayed(msg, KeyboardHelper.delayMs);
            }
        } else {
            searchHandler.removeMessages(1);
            if (searchListener != null) {
                searchListener.onSearchQuery(this, "");
            }
        }
    }

    /**
     * Runs before a change to an empty field, so the clear icon appears as the first character
     * arrives. isEmpty is set true here and recomputed in onTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (getText().toString().length() == 0) {
            setActionDrawableRight(rightIcon);
            isEmpty = true;
        }
    }

    /**
     * The scanner may call back off the UI thread, so the text update is posted to mainHandler.
     */
    @Override
    public void onResult(final String content) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setTextSafely(content);
            }
        });
    }

    @Override
    public void onResultWithImage(String content, Bitmap image) {

    }

    /**
     * Only for scannable fields: finishes the activity started with the request code given here.
     */
    public void closeScanner() {
        if (scannable) {
            ZenlaroClientProxy.getInstance().getActivity().finishActivity(55555);
        }
    }

    /**
     * Must be called once before use. The text watcher is added at the very end, so the preset
     * text below does not trigger a query.
     */
    public void initialize(byte dataType, String text, ValueSource valueSource, Refreshable keyHandler, boolean scannable) {

        this.keyHandler = keyHandler;
        this.scannable = scannable;

        // Done clears focus, which hides the keyboard through onFocusChange. Other actions move
        // focus on. Returning false leaves the default handling in place.
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    clearFocus();
                } else {
                    KeyboardHelper.moveFocusToEditText(v, actionId);
                }
                return false;
            }
        });

        // prevents multiline input
        setSingleLine(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnFocusChangeListener(this);
        setOnKeyListener(this);

        setCursorVisible(true);
        setCompoundDrawablePadding(UiDimens.dashLengthLarge);

        // Scannable fields show the scan icon on the left; others show the search icon.
        Bitmap icon = null;
        if (this.scannable) {
            icon = (Bitmap) valueSource.getScanIcon();
        }
        else {
            icon = (Bitmap) valueSource.getSearchIcon();
        }
        if (icon != null) {
            leftIcon = ViewStyleHelper.createBitmapDrawable(icon, true);
            // Shows the left icon with no clear icon yet.
            setActionDrawableRight(null);
        }

        rightIcon = ViewStyleHelper.createBitmapDrawable((Bitmap) valueSource.getClearIcon(), true);
        setMinHeight(UiDimens.buttonMinHeight);

        // Preset non-blank text shows the clear icon at once and marks the field non-empty.
        if (!StringUtil.isBlank(text)) {
            setActionDrawableRight(rightIcon);
            setText(text);
            isEmpty = false;
        }

        ViewStyleHelper.setMaxLength(this, 255);
        setConsumeEvent(true);

        ViewStyleHelper.setImeAction(this, EditorInfo.IME_ACTION_DONE);

        EditTextUtils.applyInputType(this, dataType);

        // This switch overrides the input type from applyInputType for the listed codes. Types 2
        // and 35 both get decimal input, and unlisted codes such as 0 get plain capitalised text
        // without suggestions.
        switch (dataType) {
        case 1:
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            break;
        case 2:
            EditTextUtils.setDecimalInputType(this);
            break;
        case 3:
            setInputType(InputType.TYPE_CLASS_PHONE);
            break;
        case 4:
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            break;
        case 5:
            EditTextUtils.setNumberInputType(this);
            break;
        case 7:
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            break;
        case 35:
            EditTextUtils.setDecimalInputType(this);
            break;
        default:
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            break;
        }

        addTextChangedListener(this);
    }

    /**
     * Starts the scanner with this view as the callback, so a result arrives in onResult. If the
     * scanner cannot start, the exception is caught and the field stays as it was.
     */
    protected void openScanner() {
        try {
            BarcodeScanner.getInstance().start(this, false, "", false,
                    (byte) 25);
        } catch (ScanException e) {
        }
    }

    protected void notifyListener(String query) {

        if (searchListener != null) {
            searchListener.onSearchQuery(this, query);
        }
    }

    /**
     * On gaining focus outside touch mode, the keyboard is toggled unless the stored keyboard
     * state is 1.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (hasFocus && !v.isInTouchMode() && KeyboardHelper.getStoredKeyboardState(getContext()) != 1) {
            KeyboardHelper.toggleKeyboard(v);
        }

        // The clear icon follows the text when focus is gained. When focus is lost, it stays only
        // for non-blank text, and the keyboard is hidden.
        if (hasFocus && getText().toString().length() == 0) {
            setActionDrawableRight(null);
        } else if (hasFocus && getText().toString().length() > 0) {
            setActionDrawableRight(rightIcon);
        } else if (!hasFocus) {
            if (StringUtil.isBlank(getText().toString())) {
                setActionDrawableRight(null);
            }

            KeyboardHelper.hideKeyboard(this);
        }
    }

    /**
     * Key handling applies only outside touch mode.
     */
    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {

        if (v.isInTouchMode()) {
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // D-pad down moves focus to the next view below inside the focus root.
                final ViewGroup container = FocusUtil.getFocusRoot(SearchEditText.this);
                if (container != null) {
                    final View nextView = FocusFinder.getInstance().findNextFocus(container, SearchEditText.this, View.FOCUS_DOWN);
                    if (nextView != null) {
                        nextView.requestFocus();
                    }
                }
                // The key is consumed even when no next view is found.
                return true;
            case KeyEvent.KEYCODE_ENTER:
                return KeyboardHelper.handleKeyUp(v, event, keyHandler);
            default:
                return false;
        }

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // True only when the change leaves the field empty. For example, deleting the last
        // character gives start 0, count 0 and length 0.
        isEmpty = start == 0 && count == 0 && getText().toString().length() == 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only the initial press is hit-tested against the icons.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final int x = (int) event.getX();
            final int y = (int) event.getY();

            Rect bounds = null;
            if (leftIcon != null) {
                bounds = leftIcon.getBounds();
            }
            Rect boundsClear = null;
            if (clearDrawable != null) {
                boundsClear = clearDrawable.getBounds();
            }

            if (boundsClear != null && !StringUtil.isBlank(getText().toString())) {

                Rect clearIconBounds = clearDrawable.getBounds();

                // The clear area runs from the right edge minus the icon width minus the
                // tolerance, to the right padding plus the tolerance. With width 400, icon 48,
                // tolerance 5 and right padding 16, x must lie in 347 to 389. It is only live
                // while the text is not blank.
                if ((x >= getRight() - getLeft() - clearIconBounds.width() - clickTolerance) &&
                        (x <= getRight() - getLeft() - getPaddingRight() + clickTolerance) &&
                        (y >= getPaddingTop() - clickTolerance && y <= getHeight() - getPaddingBottom() + clickTolerance)) {
                    //clicked on clear button
                    requestFocus();
                    setText("");

                    // Clearing drops any pending query. The watcher has already reported "".
                    searchHandler.removeMessages(1);
                    if (consumeTouch) {
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        return true;
                    }
                }
            }

            // The scan area spans from the tolerance to the left icon's width plus the tolerance,
            // and is only live for scannable fields.
            if (bounds != null && scannable && (x >= clickTolerance && x <= bounds.width() + clickTolerance) && (y >= getPaddingTop() - clickTolerance && y <= getHeight() - getPaddingBottom() + clickTolerance)) {
                //clicked on scanner icon
                openScanner();
                if (consumeTouch) {
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    return true;
                }
            }
        }
        // Touches outside both icon areas, and icon taps when consumeTouch is false, go on to
        // normal text handling.
        return super.onTouchEvent(event);
    }

    /**
     * Messages with what 1 carry the text captured when they were sent; that text is passed to the
     * listener. The handler binds to the looper of the thread that constructs the view.
     */
    private final Handler searchHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1: {
                    String data = (String) msg.obj;
                    notifyListener(data);
                    break;
                }
            }
        }
    };

    /**
     * Remembers the last non-null right drawable as the clear icon used for hit testing. A null
     * right drawable leaves the stored one unchanged.
     */
    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {

        if (right != null) {
            clearDrawable = right;
        }

        super.setCompoundDrawables(left, top, right, bottom);

    }

    /**
     * Receives every debounced query and the immediate empty query.
     */
    public void setSearchBarListener(SearchListener listener) {
        searchListener = listener;
    }
}
