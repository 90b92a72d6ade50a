/*
 * Wraps the focus listener of each focusable leaf view in a subtree, so that when one gains focus
 * the screen's gap and the answer id and title for that view's id go to the QuestionScreen
 * callback's onSubmit. The wrapper always calls the listener that was there before. That original
 * is kept in the view's tag 0x04000000, and each installed wrapper is kept in a list, so a repeat
 * attach and restoreListeners can find the original instead of wrapping a wrapper.
 */
package app.ui5;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.events2.FocusChangeData;
import app.form4.FormViewOptions;
import app.screen2.ScreenView;
import app.state.ScreenBase;
import screen.QuestionScreen;

import java.util.ArrayList;
import java.util.List;

public class FocusChainHelper {
    final String tag = this.getClass().getSimpleName();
    private QuestionScreen callback;
    private List<View> focusables;
    private final List<View.OnFocusChangeListener> wrappers = new ArrayList<View.OnFocusChangeListener>();

    public FocusChainHelper(QuestionScreen callback) {
        this.callback = callback;
        focusables = new ArrayList<View>();
    }

    private void collectFocusables(ViewGroup group, final ScreenBase screen) {
        // Children are visited last to first, so focusables ends up in reverse layout order; there
        // is no visibility check here.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                collectFocusables((ViewGroup) child, screen);
            }
            else if (child != null && child.isFocusable() && child.getClass() != View.class) {
                focusables.add(child);
                hookFocusListener(child, screen);
            }
        }
    }

    private void dispatchFocus(View focused, ScreenBase screen) {
        try {
            int id = focused.getId();
            Log.i(tag, "view index =  " + id);
            FocusChangeData data = new FocusChangeData(
                    screen.getGap(),
                    screen.getAnswerId(id),
                    screen.getAnswerTitle(id));
            // Any exception from the lookups or the callback is logged and dropped, so a failing
            // screen does not break focus handling.
            callback.onSubmit(data);
        } catch (Exception e) {
            Log.e(tag, "Exception in " + tag + ": " + e.toString());
        }
    }

    private void hookFocusListener(View child, final ScreenBase screen)  {
        final android.view.View.OnFocusChangeListener current = child.getOnFocusChangeListener();
        // Example: on the first hook the current listener L is not a wrapper, so L is kept; on a
        // second attach the current listener is wrapper W1, which is removed from the list and
        // replaced by L read from the tag, so the new wrapper again wraps L.
        final android.view.View.OnFocusChangeListener listener = wrappers.remove(current)
                ? (View.OnFocusChangeListener) child.getTag(0x04000000) : current;
        // Stores the original listener under the key that restoreListeners later reads.
        child.setTag(0x04000000, listener);
        View.OnFocusChangeListener wrapper = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                notifyFocus(v, hasFocus, listener, screen);
            }
        };
        wrappers.add(wrapper);
        child.setOnFocusChangeListener(wrapper);
    }

    private void notifyFocus(View v, boolean hasFocus, View.OnFocusChangeListener listener, ScreenBase screen)  {
        if (listener != null) {
            listener.onFocusChange(v, hasFocus);
        }
        if (v != null && hasFocus) {
            dispatchFocus(v, screen);
        }
    }

    public void attach(ViewGroup root, FormViewOptions options) {
        // Only the list is reset; views hooked by an earlier attach are rewrapped around their original listener.
        focusables.clear();
        if(options instanceof ScreenBase){
            collectFocusables(root, ((ScreenBase)options));
        }
    }

    public void requestInitialFocus(FormViewOptions options, ScreenView[] items) {

        ScreenView focusable = items[options.getGap()];
        if (options instanceof ScreenBase) {
            attach(focusable, options);
        }
    }

    /**
     * Only views from the latest attach are visited, and a view gets its original back only if its
     * current listener is still one of these wrappers.
     */
    public void restoreListeners() {
        for (View v : focusables) {
            View.OnFocusChangeListener original = (View.OnFocusChangeListener) v.getTag(0x04000000);
            if (wrappers.remove(v.getOnFocusChangeListener()))
                v.setOnFocusChangeListener(original);
        }
    }
}
