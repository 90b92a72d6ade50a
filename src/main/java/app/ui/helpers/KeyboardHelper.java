/*
 * Shows, hides and toggles the soft keyboard through the InputMethodManager of the proxy
 * singleton's current activity, and moves focus between EditText fields for next and previous
 * editor actions. Whether a field type opens the keyboard, and whether a soft keyboard is needed
 * at all, depends on an integer read from the private SharedPreferences file named after
 * OptionsStore under key "4". Each call fetches the activity from the proxy, so that activity must
 * be available.
 */
package app.ui.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.util.IMMResult;

import app.core.OptionsStore;
import app.core2.BaseSplashActivity;
import app.core2.ZenlaroClientProxy;
import app.ui.style.UiDimens;
import app.ui.util.FocusUtil;
import screen.Refreshable;

public class KeyboardHelper {
    public static int delayMs = 750;

    /**
     * Returns true for next and previous actions whether or not focus moved, and false for any
     * other action so the caller can handle it. The do-while(false) is only a block that the
     * breaks leave early.
     */
    public static boolean moveFocusToEditText(View currentView, int imeAction) {
        View nextView = null;
        if(imeAction == EditorInfo.IME_ACTION_NEXT || imeAction == EditorInfo.IME_ACTION_PREVIOUS) {
            int imeDirection = (imeAction == EditorInfo.IME_ACTION_NEXT) ? View.FOCUS_DOWN : View.FOCUS_UP;
            do {
                ViewGroup rootLayout = FocusUtil.findRootLayout(currentView);
                if (rootLayout == null) {
                    break;
                }
                // The first attempt stays inside the root layout, and only an EditText found there
                // receives focus.
                nextView = FocusFinder.getInstance().findNextFocus(rootLayout, currentView, imeDirection);
                if (nextView != null && nextView instanceof EditText) {
                    nextView.requestFocus();
                    break;
                }
                // Otherwise the search widens to the ancestor tagged as a screen view, stepping
                // from view to view in the same direction.
                ViewGroup screen = FocusUtil.findParentWithTag(currentView, R.id.tag_synevel_screen_view);
                if (screen == null) {
                    break;
                } else {
                    while (!(nextView instanceof EditText)) {
                        nextView = FocusFinder.getInstance().findNextFocus(screen, currentView, imeDirection);
                        if (nextView != null) {
                            currentView = nextView;
                        } else {
                            break;
                        }
                    }
                    // The walk ends either on an EditText or on null, and nothing is focused in
                    // the null case.
                    if (nextView != null && nextView.isFocusable()) {
                        nextView.requestFocus();
                    }
                    break;
                }
            } while (false);
            return true;
        }
        return false;
    }

    public static final void showKeyboard(final View focusedView) {
        final InputMethodManager imm = (InputMethodManager) ZenlaroClientProxy.getInstance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        IMMResult result = new IMMResult();
        // Result codes 1 and 3 fall through to a toggle as a second attempt; every other code
        // returns with no further action.
        imm.showSoftInput(focusedView, 2, result);
        switch (result.getResultCode()) {
            case -1:
            case 0:
            case 2:
            default:
                return;
            case 1:
            case 3:
                toggleKeyboard(focusedView);
                return;
        }
    }

    public static final void showKeyboardIfNeeded(View focusedView, byte fieldType) {
        // The stored state filters two groups of field types: the first group is skipped only when
        // the state is 2, the second when it is 1 or 2, and types in neither group never open the
        // keyboard.
        switch (fieldType) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 7:
            case 23:
                if (getStoredKeyboardState(ZenlaroClientProxy.getInstance().getActivity()) == 2) {
                    return;
                }
                break;
            case 2:
            case 5:
            case 21:
            case 24:
            case 35:
                int state = getStoredKeyboardState(ZenlaroClientProxy.getInstance().getActivity());
                if (state == 1 || state == 2) {
                    return;
                }
                break;
            default:
                return;
        }
        InputMethodManager imm = (InputMethodManager) ZenlaroClientProxy.getInstance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        IMMResult result = new IMMResult();
        imm.showSoftInput(focusedView, 2, result);
        switch (result.getResultCode()) {
            case -1:
            case 0:
            case 2:
            default:
                return;
            case 1:
            case 3:
                toggleKeyboard(focusedView);
                return;
        }
    }

    public static int getStoredKeyboardState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(OptionsStore.class.getSimpleName(),
                Context.MODE_PRIVATE);
        // Returns 0 when nothing has been stored under key "4".
        return prefs.getInt(String.valueOf(4), 0);
    }

    public static void performClickDelayed(final View view){
        if (view != null) {
            // The click runs 200 ms later on the view's own message queue; a null view is ignored.
            view.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     view.performClick();
                                 }
                             },
                    200);
        }
    }

    public static boolean handleKeyUp(View clickedButton, KeyEvent event, Refreshable parentScreen) {
        // The parent is refreshed on key-up only; a null button, a null screen or any other action
        // returns false.
        if(clickedButton == null) return false;
        else if (parentScreen != null && event.getAction() == KeyEvent.ACTION_UP) {
            parentScreen.refresh();
            return true;
        } else return false;
    }

    public static final void hideCurrentKeyboard() {
        View focusedView = ZenlaroClientProxy.getInstance().getActivity().getCurrentFocus();
        if(focusedView != null)
            hideKeyboard(focusedView);
    }

    public static final void hideKeyboard(View focusedView) {
        final InputMethodManager imm = (InputMethodManager) ZenlaroClientProxy.getInstance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing happens when the manager reports no active input or when the view is null.
        if (imm.isActive()) {
            if (focusedView != null) {
                // Posted to the view's queue, so the hide and restyle run after the current event.
                // The activity must be a BaseSplashActivity, or the cast throws.
                focusedView.post(new Runnable() {
                    public void run() {
                        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);

                        View splashView = ((BaseSplashActivity) ZenlaroClientProxy.getInstance().getActivity()).getSplashView();
                        KeyboardHelper.applyDefaultStyle(splashView);
                    }
                });
            }
        }

    }

    private static boolean isHardKeyboardExposed(Context context){
        Configuration config = context.getResources().getConfiguration();
        return config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    public static boolean needsSoftKeyboard(Context context){
        // Below Jelly Bean the answer is always false; from Jelly Bean on it is true when any
        // nonzero state is stored or a hardware keyboard is exposed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return false;
        else {
            boolean storedStateVerdict = getStoredKeyboardState(context) != 0;
            boolean isHardKeyboardExposed = isHardKeyboardExposed(context);
            return storedStateVerdict || isHardKeyboardExposed;
        }
    }

    private static void applyDefaultStyle(View splashView){
        if(splashView != null) {
            ViewStyleHelper.addSystemUiFlags(splashView, UiDimens.flagsDefault);
        }
    }

    /**
     * The view is not used; toggling acts on whichever window currently has input.
     */
    public static final void toggleKeyboard(View focusedView_ignored) {
        final InputMethodManager imm = (InputMethodManager) ZenlaroClientProxy.getInstance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

}
