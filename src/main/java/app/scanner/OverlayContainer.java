/*
 * Full-size frame layout that OverlayManager creates to host every overlay view, with drawing
 * enabled.
 */
package app.scanner;

import android.content.Context;
import android.widget.FrameLayout;

public class OverlayContainer extends FrameLayout {

    public OverlayContainer(Context context) {

        super(context);

        this.setWillNotDraw(false);
    }
}
