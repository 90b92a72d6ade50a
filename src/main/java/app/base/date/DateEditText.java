package app.base.date;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import app.radio.InputValidator;
import app.radio.Refreshable;
import app.radio.ValueListener;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.edittext.CustomEditText;

import app.model2.Theme;
import app.model2.Canvas2;
import app.model2.ValueSource;
import app.model2.Color2;

import app.util.DateFormatUtils;
import app.util.StringUtil;

import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;

import app.text2.TextCodec;

import app.date.DateFormatMode;

import app.ui.helpers.ViewStyleHelper;
import app.ui.helpers.KeyboardHelper;

import app.ui.style.ViewFactory;

import calendar.CalendarUtils;

import accessibility.AccessibilityHelper;

import callbacks.ProgressListener;

import app.date.DateValue;


import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base class for an EditText that opens a date or time picker dialog when tapped.
 */
public abstract class DateEditText extends CustomEditText implements Refreshable, InputValidator, View.OnClickListener,
        View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener, ProgressListener {

    @SuppressWarnings("unused")
    private static final String TAG = DateEditText.class.getSimpleName();

    /**
     * Whether the field can be changed; null until the view is configured.
     */
    protected Boolean useDarkTheme = null;

    private String title = "";

    /**
     * Calendar holding the date of this view.
     */
    private final Calendar calendar;

    /**
     * Kind of value shown: 65 date, 66 time, 67 date and time.
     */
    final protected byte constraint;

    /**
     * Format passed to the localizer when the date or date-time is formatted.
     */
    private byte timeFormat;

    /**
     * Used to localize and format the values shown in this view.
     *
     * @see TextCodec
     */
    protected TextCodec strings;

    /**
     * Used for styling Hints for the EditText.
     */
    private Color2 style;

    /**
     * Icon shown at the end of the EditText.
     */
    private Drawable calendarIcon;

    private Theme resourceProvider;

    /**
     * Used for the background and the hint styling.
     */
    private Canvas2 formatter;


    /**
     * ValueSource for referencing drawables used in this UIComponent.
     */
    private ValueSource imageProvider;

    /**
     * Listener notified with the view index when a date is selected.
     */
    private ValueListener errorCallback;
    /**
     * Default locale at creation time.
     */
    private Locale locale;

    /**
     * If we have a valid date to display.
     */
    protected boolean hasDate;

    /**
     * Whether an empty date makes the input invalid.
     */
    private boolean enabled;

    /**
     * Dialog where the date selection should happen.
     */
    protected PickerDialog dialog;

    /**
     * Passed to the keyboard helper when Enter is pressed.
     */
    private screen.Refreshable keyHandler;

    /**
     * The field cannot be typed into; it only opens a picker. The calendar follows the default
     * locale at construction time.
     */
    public DateEditText(final Context context, final byte type, final byte timeFormat, final String title, final Color2 style, final screen.Refreshable handler, final Canvas2 formatter, final ValueSource imageProvider, final Theme resourceProvider) {
        super(context);
        this.strings = ZenlaroClientProxy.getInstance().getLocalizer();
        this.constraint = type;
        this.timeFormat = timeFormat;
        this.keyHandler = handler;
        this.title = title;
        this.formatter = formatter;
        this.imageProvider = imageProvider;
        this.resourceProvider = resourceProvider;
        this.style = style;

        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setKeyListener(null); /* makes the EditText non editable */
        setCursorVisible(false); /* no cursor will be shown in EditText */
        setClickable(true);
        setFocusable(true);
        // Because the view is focusable in touch mode, the first tap would only take focus.
        // onTouch turns that tap into a click.
        setFocusableInTouchMode(true);
        setOnTouchListener(this);
        locale = Locale.getDefault();
        calendar = CalendarUtils.getCalendarForLocale(locale);
    }

    @Override
    public void onProgress(DateValue util, long time) {
        hasDate = true;
        Date date = new Date(time);
        calendar.setTime(date);
        updateText();

        // Validate entry
        if (errorCallback != null) {
            final Integer index = (Integer) getTag(R.id.tag_view_index);
            // When the view has no index tag, the callback is not notified.
            if (index != null) {
                errorCallback.onValueSelected(index);
            }
        }
    }

    @Override
    public boolean isInvalid() {
        // getDateAsString is null both when no date is set and when the constraint is unknown.
        return enabled && StringUtil.isBlank(getDateAsString());
    }

    @Override
    public void refresh() {
        // After a short delay, take the focus and open the picker if the view is not focused yet.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!hasFocus()) {
                    requestFocus();
                    callOnClick();
                }
            }
        }, 200);
    }

    public void dismissPopup() {
        // If the dialog is showing, hide it.
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Set up the compound drawable to be used in the edittext.
     */
    protected void applyCompoundDrawable() {

        if (calendarIcon != null) {
            setCompoundDrawablesWithIntrinsicBounds(null, null, calendarIcon, null);
        }
    }

    /**
     * @return constraint type of this view
     */
    public int getConstraint() {
        return constraint;
    }

    /**
     * Return the date according to the format specified by constraint and the
     * current TimeZone.
     *
     * @return the date as a string
     */
    public String getDateAsString() {
        if (!hasDate) {
            return null;
        }
        // Conversion and formatting use the default time zone at call time, not the one at
        // creation.
        final Date date = DateFormatUtils.shiftToZone(calendar.getTime(), TimeZone.getDefault(), false);
        final TimeZone zone = TimeZone.getDefault();
        switch (constraint) {
            case 67:
                return DateFormatUtils.formatDateTime(date, zone, false);
            case 65:
                return DateFormatUtils.formatDate(date, zone, false);
            case 66:
                return DateFormatUtils.formatTime(date, zone, false);
            default:
                return null;
        }
    }

    /**
     * Update the text in the EditText based on the constraint.
     */
    public void updateText() {
        // The text stays empty for an unknown constraint or when formatting throws.
        String thing = "";
        try {
            final String dateString = getDateAsString();
            switch (constraint) {
                case 66:
                    // Time-only values are passed without timeFormat.
                    thing = strings.parse(dateString);
                    break;
                case 67:
                    thing = strings.pad(dateString, timeFormat);
                    break;
                case 65:
                    thing = strings.mask(dateString, timeFormat);
                    break;
                default:
                    break;
            }
        } catch (final Exception e) {
            // this can be safely ignored
        }
        // Always runs, so a failed format clears the old text instead of keeping it.
        setText(thing);
    }

    /**
     * Show the appropriate dialog based on the constraint.
     */
    protected void showDialog() {
        // Each call creates a new dialog. The picker starts at the calendar's time, which is the
        // current time when no value was configured.
        switch (constraint) {
            case 66:
                dialog = new DatePickerDialog(this, title, false, calendar.getTimeInMillis(), DateFormatMode.HOURS_MINS, resourceProvider);
                break;
            case 67:
                dialog = new DatePickerDialog(this, title, false, calendar.getTimeInMillis(), DateFormatMode.ALL, resourceProvider);
                break;
            case 65:
                dialog = new DatePickerDialog(this, title, false, calendar.getTimeInMillis(), DateFormatMode.YEAR_MONTH_DAY, resourceProvider);
                break;
            default:
                break;
        }
        // Dialog can be cancelled and is enabled.
        dialog.setCancelable(true);
        dialog.setEnabledState(true);
        // Clearing focus makes the next tap an unfocused ACTION_UP, so onTouch opens the picker
        // again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.i("movii", "onDismiss");
                if (!KeyboardHelper.needsSoftKeyboard(getContext())) {
                    clearFocus();
                }
            }

        });
        // Show the dialog.
        dialog.show();
    }

    /**
     * Configures the {@code DateEditText} based on the values passed. This method should be called
     * by all subclasses in order to properly initialize the {@code DateEditText}
     *
     * @param value           Current datetime value, or null if there is none.
     * @param hint            Hint text.
     * @param enabled         If an empty value makes the input invalid.
     * @param manipulatable   If the element can allow modifications.
     * @param highlight       If the UIC should be highlihted
     * @param highlightColor  If the UIC is to be highlighted, this defines the highlight color
     * @param rgba            Style of the text.
     * @param alignmentFlag   Alignment of the text.
     * @param accessibleLabel TalkBack element description.
     * @param mandatory       If an input is necessary for this UIC.
     */
    public void configure(final Date value, final String hint, final boolean enabled, final boolean manipulatable,
                          final boolean highlight, final int highlightColor, final Color2 rgba, final byte alignmentFlag,
                          final String accessibleLabel, final boolean mandatory) {
        // Must run before the first click or touch, because onClick and onTouch unbox
        // useDarkTheme.
        this.enabled = enabled;
        // Sets text style and alignment.
        ViewStyleHelper.setEditTextStyleWithGravity(this, rgba, alignmentFlag);

        if (value != null) {
            calendar.setTime(value);
            // For date-only fields the time of day is zeroed, for example 14:35:20 becomes
            // 00:00:00. Milliseconds are left unchanged.
            if (constraint == 65) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
            }
            hasDate = true;
        } else {
            // The calendar holds the current time so the picker opens on it. hasDate stays false,
            // so no date is reported and the text is empty.
            final Calendar now = CalendarUtils.getCalendar();
            calendar.setTime(now.getTime());
            hasDate = false;
        }

        if (value == null) {
            setText("");
        } else {
            updateText();
        }

        // Restyle only when the modifiable state changed.
        if (null == useDarkTheme || useDarkTheme != manipulatable) {
            useDarkTheme = manipulatable;
            // Set the editText focus behaviour based on the provided flag.
            ViewStyleHelper.setEditTextFocusable(this, manipulatable);
            // Sets the EditText background.
            ViewUtils.setBackgroundDrawable(this, ViewFactory.createTextFieldDrawable(formatter, highlight, highlightColor, manipulatable));
            // For an unknown constraint calendarIcon keeps its previous value.
            // applyCompoundDrawable skips a null icon.
            switch (constraint) {
                case 66:
                    calendarIcon = ViewStyleHelper.createBitmapDrawable((Bitmap) imageProvider.getTimeIcon(), useDarkTheme);
                    break;
                case 67:
                    calendarIcon = ViewStyleHelper.createBitmapDrawable((Bitmap) imageProvider.getDateTimeIcon(), useDarkTheme);
                    break;
                case 65:
                    calendarIcon = ViewStyleHelper.createBitmapDrawable((Bitmap) imageProvider.getDateIcon(), useDarkTheme);
                    break;
                default:
                    break;
            }
            applyCompoundDrawable();
        }
        // Applies style to hint text.
        ViewStyleHelper.setHintWithStyle(hint, formatter.getHintColor(), this, style);

        // Registered on every call; each call replaces the previous listener.
        setOnFocusChangeListener(this);
        setOnClickListener(this);
        setOnKeyListener(this);

        // Checks for accessibility support.
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            AccessibilityHelper.setDescription(this, useDarkTheme, accessibleLabel, mandatory);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // The picker opens only when the field is modifiable.
        if (useDarkTheme) {
            showDialog();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFocusChange(View v, final boolean hasFocus) {
        if (hasFocus) {
            // The value is never typed, so the soft keyboard is hidden on focus.
            KeyboardHelper.hideCurrentKeyboard();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (view.isInTouchMode()) {
            // In touch mode, keys are left to default handling.
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // The click fires only on key up, but key down is consumed too, so neither action
                // reaches other handlers.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    performClick();
                }
                // Consume the event.
                return true;

            case KeyEvent.KEYCODE_ENTER:
                return KeyboardHelper.handleKeyUp(view, event, keyHandler);

            default:
                return false;
        }
    }

    /**
     * @see View.OnTouchListener#onTouch(View, MotionEvent)
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Covers the first tap, which only gives focus. Once focused, the normal click path fires
        // instead. Returning false keeps default focus and press handling.
        if (event.getAction() == MotionEvent.ACTION_UP && useDarkTheme && !isFocused()) {
            performClick();
        }

        return false;
    }

    /**
     * Set the error callback value. This callback is notified with the view index
     * when a date is selected.
     *
     * @param callback the callback to notify
     */
    public void setInputErrorCallback(final ValueListener callback) {
        // Passing null stops the index notification.
        errorCallback = callback;
    }

}
