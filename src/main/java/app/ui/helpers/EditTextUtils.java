/*
 * Moves focus to the next usable form field, finds the action-mode menu view, drops focus and the
 * keyboard after a tap outside the focused field, inserts text at the selection, and sets input
 * types and numeric filters by field type id. Touch handling keeps state in static fields:
 * ACTION_DOWN stores time and position, ACTION_UP checks them in isTap, and only then does
 * clearFocusOutside run. Numeric field types go through setNumberInputType or setDecimalInputType,
 * which attach a regex InputFilter built by addNumberFilter and appendFilter.
 */
package app.ui.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

import accessibility.AccessibilityHelper;
import app.core.OptionsStore;
import app.form4.FormElement;
import app.quiz.model.QuizFull;
import app.ui5.PausableHandler;
import app.ui.fields.MultiInputField;
import app.util.StringUtil;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText2;
import app.core2.ZenlaroClientProxy;

public class EditTextUtils {

    /**
     * Position of the last ACTION_DOWN in view-relative coordinates, shared by every activity and
     * dialog routed through handleTouch.
     */
    private static float touchX;
    private static float touchY;

    /**
     * Wall-clock times of the last ACTION_DOWN and of the last ACTION_UP that passed the 500 ms
     * debounce. Both are static, so all screens share one timeline.
     */
    private static long lastDownTime;
    private static long lastUpTime;

    // Append the filter to the current filters defined for the TextView
    public static InputFilter[] appendFilter(TextView view, InputFilter filter) {

        // Returns a new array with filter appended last. The view keeps its old filters until the
        // caller passes this array to setFilters.
        final InputFilter[] currentFilters = view.getFilters();
        InputFilter[] newFilters = new InputFilter[currentFilters.length + 1];
        System.arraycopy(currentFilters, 0, newFilters, 0, currentFilters.length);
        newFilters[currentFilters.length] = filter;
        return newFilters;
    }

    public static void focusNext(final View focusedView, final ArrayList<View> allItems, Object container) {

        // The lookup uses equals. If focusedView is not in allItems, idx stays -1 and the method
        // ends by clearing focus and hiding the keyboard.
        int idx = -1;
        for (int i = 0, c = allItems.size(); i < c; i++) {
            View view = allItems.get(i);
            if (view.equals(focusedView)) {
                idx = i;
                break;
            }
        }

        // index of the view that received the focus, -1 if none
        int nextIdx = -1;
        if (idx != -1) {

            if (idx + 1 < allItems.size()) {
                for (int i = idx + 1, c = allItems.size(); i < c; i++) {

                    View view = allItems.get(i);
                    boolean grouped;
                    byte type;

                    if (container instanceof QuizFull) {

                        // Type and grouping come from the container by list index, so allItems
                        // must follow the container's field order. A container of any other kind
                        // gives type 0 and no grouping, leaving only focusability to decide.
                        type = ((QuizFull) container).getFieldType(i);
                        grouped = ((QuizFull) container).isGrouped(i);
                    } else if (container instanceof FormElement) {

                        type = ((FormElement) container).getFieldType(i);
                        grouped = ((FormElement) container).isGrouped(i);
                    } else {
                        grouped = false;
                        type = 0;
                    }
                    // A candidate qualifies when it is focusable and not of type 20, or when it is
                    // a grouped MultiInputField whether focusable or not. A MultiInputField
                    // receives focus through its first input box.
                    if ((view.isFocusable() && type != 20)
                            || (grouped && view instanceof MultiInputField)) {
                        if (view instanceof MultiInputField) {
                            TextItemEditText2 textItemEditText2 = ((MultiInputField) view).getInputBoxes().get(0);
                            textItemEditText2.requestFocus();
                        } else {
                            view.requestFocus();
                        }
                        nextIdx = i;
                        break;
                    }
                }
            } else {
                // The focused view is the last item, so there is no successor; nextIdx stays -1
                // and the keyboard is hidden below as well.
                focusedView.clearFocus();
            }
        }

        if (nextIdx != -1) {
            // Types 0 to 5, 7, 17, 21, 23, 24 and 35 keep the keyboard open, and any other type
            // hides it. A container that is neither QuizFull nor FormElement yields 0, which keeps
            // it open.
            byte fieldType = 0;
            if (container instanceof QuizFull) {
                fieldType = ((QuizFull) container).getFieldType(nextIdx);
            } else if (container instanceof FormElement) {
                fieldType = ((FormElement) container).getFieldType(nextIdx);
            }
            // keep the keyboard open only for field types that use it
            if (fieldType != 0 && fieldType != 1 && fieldType != 2 && fieldType != 3 && fieldType != 4
                    && fieldType != 5 && fieldType != 7 && fieldType != 17 && fieldType != 21
                    && fieldType != 35 && fieldType != 23 && fieldType != 24) {
                KeyboardHelper.hideKeyboard(focusedView);
            }
        } else {
            focusedView.clearFocus();
            KeyboardHelper.hideKeyboard(focusedView);
        }
    }

    public static View findActionMenu(ActionMode actionMode, Activity activity) {
        return findActionMenuView(actionMode, activity, null);
    }

    private static View findActionMenuView(ActionMode actionMode, Activity activity, Dialog dialog) {

        View toolbar = null;
        int buildVersion = Build.VERSION.SDK_INT;
        // On API 10 and below the search is skipped and null is returned.
        if (buildVersion > Build.VERSION_CODES.GINGERBREAD_MR1) {

            Menu menu = actionMode.getMenu();
            int menuItems = menu.size();
            int count = 0;
            // Items are tried in menu order. The first item whose view is found in the activity,
            // or else in the dialog, and whose parent's simple class name contains ActionMenu
            // decides the result; if none match, null is returned.
            do {
                // End if no more items
                if (count >= menuItems)
                    break;
                View view = null;
                MenuItem menuItem = menu.getItem(count);
                int menuItemId = menuItem.getItemId();
                if (activity != null) {
                    view = activity.findViewById(menuItemId);
                } else if (dialog != null) {
                    view = dialog.findViewById(menuItemId);
                }

                if (view != null) {
                    try {
                        // Found. Get action menu from parent
                        ViewParent parent = view.getParent();
                        if (parent.getClass().getSimpleName().contains("ActionMenu")) {
                            toolbar = (View) parent;
                            break;
                        }
                    } catch (Error e) {
                        Log.e("EditTextUtils", Log.getStackTraceString(e));
                    }
                }
                count++;
            } while (true);
        }

        return toolbar;

    }

    public static View findDialogActionMenu(ActionMode actionMode, Dialog dialog) {
        return findActionMenuView(actionMode, null, dialog);
    }

    private static Character getDecimalSeparator2() {
        Character separator = '.';
        // Uses the default locale's NumberFormat, so a German locale gives ','. The '.' default is
        // kept when the format is not a DecimalFormat.
        NumberFormat nf = NumberFormat.getInstance();
        if (nf instanceof DecimalFormat) {
            separator = ((DecimalFormat) nf).getDecimalFormatSymbols().getDecimalSeparator();
        }
        return separator;
    }

    private static boolean clearFocusOutside(MotionEvent ev, Activity activity, Dialog dialog, View rootView) {
        final float x = ev.getRawX();
        final float y = ev.getRawY();
        // A null rootView counts as a touch outside it.
        final boolean pointInsideView = rootView != null && isPointInsideView(x, y, rootView);
        View focusedView;
        if (activity != null) {
            focusedView = activity.getCurrentFocus();
        } else if (dialog != null) {
            focusedView = dialog.getCurrentFocus();
        } else {
            focusedView = null;
        }

        if (focusedView != null && focusedView instanceof EditText) {
            if (!pointInsideView) { // clear focus only if touch it outside activity view
                final int[] coordinates = new int[2];
                focusedView.getLocationOnScreen(coordinates);
                float relativeX = ev.getRawX() - coordinates[0];
                float relativeY = ev.getRawY() - coordinates[1];
                // Only an ACTION_UP outside the focused field's bounds continues. The bounds come
                // from raw screen coordinates taken relative to the field's on-screen location, so
                // touches on the field itself keep focus.
                if (ev.getAction() == MotionEvent.ACTION_UP &&
                        // check if touch is outside view boundaries
                        (relativeX < 0 || relativeX > (focusedView.getRight() - focusedView.getLeft()) ||
                                relativeY < 0 || relativeY > (focusedView.getBottom() - focusedView.getTop()))) {

                    final View.OnFocusChangeListener onFocusChangeListener = focusedView.getOnFocusChangeListener();
                    // Nothing happens when the field has no focus-change listener, because the
                    // delayed task calls that listener directly.
                    if (onFocusChangeListener != null) {

                        final View finalFocusedView = focusedView;
                        final PausableHandler handler = ZenlaroClientProxy.getInstance().getHostActivity().getNotifier();
                        // While the notifier is paused the touch is dropped at once, and the task
                        // checks this again when it runs.
                        if (handler.getPaused()) {
                            return true;
                        }
                        // The 300 ms delay lets the tap move focus first. The task acts only if
                        // focus did not land on a different EditText, so tapping from one field to
                        // another keeps the keyboard up.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (handler.getPaused()) {
                                    return;
                                }
                                View currentFocusedView;
                                if (activity != null) {
                                    currentFocusedView = activity.getCurrentFocus();
                                } else {
                                    currentFocusedView = dialog.getCurrentFocus();
                                }

                                if (!(currentFocusedView instanceof EditText) || finalFocusedView == currentFocusedView) {
                                    KeyboardHelper.hideKeyboard(finalFocusedView);
                                    finalFocusedView.getOnFocusChangeListener().onFocusChange(finalFocusedView, false);
                                    finalFocusedView.clearFocus();
                                }
                            }
                        }, 300);
                    }

                }
            }
        }

        // Every path returns true, so the result carries no information.
        return true;
    }

    private static void handleTouch(final Activity activity, final Dialog dialog, final MotionEvent ev, final View rootView) {
        // Only DOWN and UP are handled; other actions leave the stored touch state unchanged.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                {
                    lastDownTime = System.currentTimeMillis();
                    touchX = ev.getX();
                    touchY = ev.getY();
                }
            }
            break;

            case MotionEvent.ACTION_UP: {
                // An ACTION_UP within 500 ms of the last accepted one is ignored. An accepted UP
                // updates lastUpTime even when it turns out not to be a tap.
                if (System.currentTimeMillis() - lastUpTime > 500) {
                    lastUpTime = System.currentTimeMillis();
                    Log.i("client", "MotionEvent.ACTION_UP lastTouTime = " + lastDownTime);
                    final float upTouchX  = ev.getX();
                    final float upTouchY  = ev.getY();
                    final boolean isTap = isTap(touchX, upTouchX, touchY, upTouchY);
                    if(isTap) {
                        clearFocusOutside(ev, activity, dialog, rootView);
                    }
                }
            }
            break;

        }
    }

    public static void onActivityTouch(final Activity activity, final MotionEvent ev, final View rootView) {
        handleTouch(activity, null, ev, rootView);
    }

    public static void onDialogTouch(final Dialog dialog, final MotionEvent ev, final View rootView) {
        handleTouch(null, dialog, ev, rootView);
    }

    public static void insertText(String value, final EditText mEditText) {

        // A negative selection index is clamped to 0, and min/max order the ends so that a
        // selection made backwards still replaces the span between them.
        int start = Math.max(mEditText.getSelectionStart(), 0);
        int end = Math.max(mEditText.getSelectionEnd(), 0);
        mEditText.getText().replace(Math.min(start, end), Math.max(start, end),
                value, 0, value.length());

        // The caret goes to the original start plus 1; an IndexOutOfBoundsException for an
        // out-of-range position is swallowed.
        try {
            mEditText.setSelection(start + 1);
        } catch (IndexOutOfBoundsException ignored) {

        }
    }

    private static boolean isTap(final float downX,final float upX,final float downY,final float upY) {
        final float deltaX = Math.abs(downX - upX);
        final float deltaY = Math.abs(downY - upY);
        // For example, a down at (100, 200) and an up at (110, 205) within 300 ms is a tap. Moving
        // more than 15 px on either axis, or holding longer than 300 ms, is not. Duration is
        // measured when the UP is handled.
        final float touchThreshold = 15;
        final long duration = System.currentTimeMillis() - lastDownTime;

        if (deltaX > touchThreshold || deltaY > touchThreshold || duration > 300) {
            return false;
        }

        return true;
    }

    private static boolean isPointInsideView(float x, float y, View view) {
        try {
            // Bounds are exclusive, so a touch exactly on an edge counts as outside, and any
            // exception while measuring also reports outside.
            final int[] location = new int[2];
            view.getLocationOnScreen(location);
            final int viewX = location[0];
            final int viewY = location[1];
            final int width = view.getWidth();
            final int height = view.getHeight();

            // point is inside a view
            return ((x > viewX && x < (viewX + width)) && (y > viewY && y < (viewY + height)));
        } catch (Exception e) {
            Log.i("EditTextUtils", "Exception in isPointInsideView " + e.toString());
            return false;
        }
    }

    public static void applyInputType(EditText _editText, byte fieldTypeId) {
        final SharedPreferences shpref = _editText.getContext()
                .getSharedPreferences(OptionsStore.class.getSimpleName(), Context.MODE_PRIVATE);
        // The option stored under key "4" in the OptionsStore preference file decides whether a
        // field gets text selection and raw input type 0. It defaults to 0 when unset.
        int autoTab = shpref.getInt(String.valueOf(4), 0);

        switch (fieldTypeId) {
            case 1:
                _editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                // For the email, phone, URI and password types only value 1 triggers this, while
                // the numeric types and the default case also react to 2.
                if (autoTab == 1) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                        _editText.setTextIsSelectable(true);
                    }
                    _editText.setRawInputType(0);
                }
                break;

            case 3:
                _editText.setInputType(InputType.TYPE_CLASS_PHONE);
                if (autoTab == 1) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                        _editText.setTextIsSelectable(true);
                    }
                    _editText.setRawInputType(0);
                }
                break;

            case 4:
                _editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
                if (autoTab == 1) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                        _editText.setTextIsSelectable(true);
                    }
                    _editText.setRawInputType(0);
                }
                break;

            case 7:
                _editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                if (autoTab == 1) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                        _editText.setTextIsSelectable(true);
                    }
                    _editText.setRawInputType(0);
                    // With the raw input type set to 0, password masking is applied here through
                    // an explicit transformation method.
                    _editText.setTransformationMethod(new PasswordTransformationMethod());
                }
                break;

            case 2:
            case 35:
                setDecimalInputType(_editText);
                if (autoTab == 2 || autoTab == 1) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                        _editText.setTextIsSelectable(true);
                    }
                    _editText.setRawInputType(0);
                }
                break;

            case 5:
                // For this type, option 1 or 2 replaces the number input type entirely, so no
                // numeric filter is attached in that case.
                if (autoTab == 1 || autoTab == 2) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                        _editText.setTextIsSelectable(true);
                    }
                    _editText.setRawInputType(0);
                } else {
                    setNumberInputType(_editText);
                }
                break;

            default:
                _editText.setInputType(InputType.TYPE_CLASS_TEXT);
                if (autoTab == 2 || autoTab == 1) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                        _editText.setTextIsSelectable(true);
                    }
                    _editText.setRawInputType(0);
                }
                break;
        }

    }

    private static void addNumberFilter(final EditText editText, final String pattern, final
    Character separator) {
        // A blank pattern attaches nothing.
        if (!StringUtil.isBlank(pattern)) {
            editText.setFilters(appendFilter(editText, new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Each insertion is checked on its own, not the resulting text. When a
                    // separator is given, '.' and ',' are first mapped to it; the whole mapped
                    // chunk must then match the pattern, or an empty string is returned to reject
                    // it. With separator ',', typing "1.5" inserts "1,5" and typing "a" inserts
                    // nothing.
                    CharSequence mappedSource = source;
                    if (separator != null && !StringUtil.isBlank(separator.toString())) {
                        mappedSource = source.toString().replace(".", separator.toString())
                                .replace(",", separator.toString());
                    }
                    if (!Pattern.compile(pattern).matcher(mappedSource).matches()) {
                        return "";
                    }
                    return mappedSource;
                }
            }));
        }
    }

    public static void setNumberInputType(EditText editText) {
        // With accessibility on, a number keyboard with decimal and sign flags is used and no
        // filter is added.
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else {
            Character separator = getDecimalSeparator2();
            // Otherwise the phone class is used, and the filter limits input to digits, '-', ','
            // and '.', rewriting both separators to the locale's one. Every call appends another
            // filter to those already present.
            final int inputType = InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_DECIMAL |
                    InputType.TYPE_NUMBER_FLAG_SIGNED;
            editText.setInputType(inputType);
            editText.setRawInputType(inputType);
            addNumberFilter(editText, "^([\\d\\-\\,\\.])*$", separator);
        }

    }

    public static void setDecimalInputType(EditText editText) {
        // Uses the same phone-class keyboard and character filter, but without the decimal flag
        // and with separators left as typed.
        final int inputType = InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_SIGNED;
        editText.setInputType(inputType);
        editText.setRawInputType(inputType);
        addNumberFilter(editText, "^([\\d\\-\\,\\.])*$", null);
    }

}
