/*
 * Lays out icon buttons in a horizontal row inside a FrameLayout header, placed by the gravity
 * passed in. Each add or remove ends with notifyCountChanged, which passes the current child count
 * to the title view.
 */
package app.ui.header;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenlaro.client.android.ui.commons.iconbutton.IconButton;
import com.zenlaro.client.android.ui.header.HeaderBarTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements the presentation of a set of IconButtons in the HeaderBar.
 */
public class HeaderIconBar extends LinearLayout {
    private final HeaderBarTextView titleView;

    /**
     * Kept in insertion order, so after addIconButtonAtStart it no longer matches the order of the
     * views on screen.
     */
    private final List<IconButton> iconButtons;

    public HeaderIconBar(Context context, HeaderBarTextView titleView, int gravity) {
        super(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = gravity;
        setLayoutParams(layoutParams);

        setGravity(gravity);

        setOrientation(LinearLayout.HORIZONTAL);

        iconButtons = new ArrayList<>();

        this.titleView = titleView;
    }

    private void notifyCountChanged() {
        titleView.setRightButtonCount(getChildCount());
    }

    public void addIconButton(IconButton iconButtonView) {
        // A button already shown is ignored, so adding it twice neither duplicates it nor changes
        // the count.
        for (int i = 0; i < this.getChildCount(); ++i) {
            if (this.getChildAt(i).equals(iconButtonView)) {
                return;
            }
        }

        iconButtons.add(iconButtonView);
        this.addView(iconButtonView);
        // Only this method sets the content description; buttons added at the start get none.
        iconButtonView.setContentDescription("HeaderIconBarIconButton");

        notifyCountChanged();
    }

    public void addIconButtonAtStart(IconButton iconButton) {
        for (int i = 0; i < this.getChildCount(); ++i) {
            if (this.getChildAt(i).equals(iconButton)) {
                return;
            }
        }

        iconButtons.add(iconButton);
        this.addView(iconButton, 0);
        notifyCountChanged();
    }

    public void removeIconButton(IconButton iconButtonView) {
        iconButtons.remove(iconButtonView);

        // Removing a button that is not shown leaves the views unchanged but still reports the
        // count.
        removeView(iconButtonView);

        notifyCountChanged();
    }
}
