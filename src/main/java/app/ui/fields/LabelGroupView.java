/*
 * Lays out a row of label chips inside one flowing container. Each chip is a LabelView that always
 * centers its text. The align code sets the gravity of both the container and this view.
 * rebuildLabels clears the children and runs buildLabels again with the view's own context.
 */
package app.ui.fields;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import app.form4.LabelSpec;
import app.model2.Canvas2;
import app.model2.Color2;
import app.radio.FlowLayout;
import app.ui.style.UiDimens;


/**
 * Wraps non-blank labels in a single FlowLayout, each with FlowLayout params.
 */
public class LabelGroupView extends LinearLayout {
    public LabelGroupView(Context context) {
        super(context);
    }

    /**
     * Each call adds a fresh container, so calling it twice without clearing would stack two rows.
     * rebuildLabels clears first.
     */
    public void buildLabels(Context context, Color2 style, byte align, LabelSpec[] labels, Canvas2 loc) {
        setFocusable(true);
        setFocusableInTouchMode(false);

        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        setMinimumHeight(UiDimens.buttonMinHeight);

        FlowLayout container = new FlowLayout(context);

        // Code 1 aligns right, code 2 centers, and any other code aligns left. The same gravity is
        // applied to both the container and this view.
        switch (align) {
            default:
                container.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
            case 1:
                container.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
            case 2:
                container.setGravity(Gravity.CENTER);
                setGravity(Gravity.CENTER);
                break;
        }

        for (LabelSpec label : labels) {
            if (!label.isBlank()) {
                LabelView labelView = new LabelView(context);
                labelView.configure(context, style, (byte) 2, label, loc);
                labelView.setLayoutParams(new FlowLayout.FlowLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                // Resets the button-sized minimum height that configure set, so each chip can
                // shrink to the height of its text.
                labelView.setMinimumHeight(0);

                container.addView(labelView);
            }
        }

        addView(container);
    }

    public void rebuildLabels(Color2 style, byte align, LabelSpec[] labels, Canvas2 loc) {
        removeAllViews();

        buildLabels(getContext(), style, align, labels, loc);
    }
}
