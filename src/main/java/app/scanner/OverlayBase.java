/*
 * Base view for scanner overlays: a full-size frame layout that OverlayManager adds to its
 * container and drives through empty start, stop, pause, frame and result hooks that subclasses
 * override. Each instance keeps its own list of ResultListener objects and refuses duplicates on
 * add. reset only empties that list.
 */
package app.scanner;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import scanner.DecodeResult;

public abstract class OverlayBase extends FrameLayout {

    public OverlayBase(Context context) {

        super(context);

        // FrameLayout skips onDraw by default, so this is turned off to let subclasses draw on the
        // overlay.
        this.setWillNotDraw(false);
    }

    public final void addResultListener(ResultListener listener) {

        if (!resultListeners.contains(listener)) {
            resultListeners.add(listener);
        }
    }

    public final void reset() {

        clearResultListeners();
    }

    /**
     * Forwards to the static OverlayManager.notifyCleared, so every registered OverlayListener
     * gets onCleared.
     */
    protected final void notifyCleared() {

        OverlayManager.notifyCleared();
    }

    protected void clearResultListeners() {

        resultListeners.clear();
    }

    public final List<ResultListener> getResultListeners() {

        return resultListeners;
    }

    public final void removeResultListener(ResultListener listener) {

        resultListeners.remove(listener);
    }

    // Event handlers

    protected void onPause() {

    }

    // receives a preview frame
    protected void onPreviewFrame(byte[] frame, int width, int height) {

    }

    // receives decode results
    protected void onResults(final DecodeResult[] results) {

    }

    protected void onStart() {

    }

    // cleanup
    protected void onStop() {

    }

    // Properties

    private List<ResultListener> resultListeners = new ArrayList<ResultListener>();

}
