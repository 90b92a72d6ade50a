package app.ui5;

import android.view.View;

import java.util.List;

/**
 * A focus group of a screen: its focusable views, its navigation mode and its group id.
 */
public class FocusGroupEntry {

    private final List<View> focusables;
    private final int mode;
    private final int id;

    public FocusGroupEntry(List<View> focusables, int mode, int id) {
        this.focusables = focusables;
        this.mode = mode;
        this.id = id;
    }

    public List<View> getFocusables() {
        return focusables;
    }

    public int getMode() {
        return mode;
    }

    public int getId() {
        return id;
    }
}
