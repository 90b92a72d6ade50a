/*
 * Shows one label as a padded, ellipsized TextView on a rounded background filled with the spec's
 * color. configure creates the TextView once and then calls bind. bind can be called again to
 * refresh it. It adds the text view only for a non-null, non-blank spec and leaves the container
 * empty otherwise.
 */
package app.ui.fields;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import accessibility.AccessibilityHelper;

import app.core2.ViewUtils;
import app.form4.LabelSpec;
import app.model2.Canvas2;
import app.model2.Color2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;

public class LabelView extends LinearLayout {
    private TextView labelView;

    public LabelView(Context context) {
        super(context);
    }

    /**
     * Gives all eight radius values the same size, one x and one y for each corner as
     * RoundRectShape expects. No inner shape is given, so the rounded rectangle is filled solid
     * with the color.
     */
    private void applyRoundBackground(int color) {
        int lx = UiDimens.sortIconSizeTiny;
        float[] outerRadii = new float[]{
                lx, lx, lx, lx, lx, lx, lx, lx
        };

        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        shapeDrawable.getPaint().setColor(color);
        ViewUtils.setBackgroundDrawable(labelView, shapeDrawable);
    }

    public void configure(Context context, Color2 style, byte gravity, LabelSpec labelSpec, Canvas2 loc) {
        setFocusable(true);
        setFocusableInTouchMode(false);

        Log.i("newUI", "labelAlign = " + gravity);
        // Code 1 aligns right, code 2 centers, and any other code aligns left.
        switch (gravity) {
            default:
                setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
            case 1:
                setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
            case 2:
                setGravity(Gravity.CENTER);
                break;
        }

        labelView = new TextView(context);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        int padding = UiDimens.dashLengthMedium;
        labelView.setPadding(padding, padding, padding, padding);
        setMinimumHeight(UiDimens.buttonMinHeight);

        bind(style, gravity, loc, labelSpec);
    }

    public void bind(Color2 style, byte align, Canvas2 loc, LabelSpec labelSpec) {
        // Removes the old text view so that a rebind never adds it twice.
        removeAllViewsInLayout();

        if (labelSpec != null && !labelSpec.isBlank()) {
            // The text style is always applied with alignment code 2, whatever align is passed in.
            ViewStyleHelper.applyTextViewStyleAligned(labelView, style, (byte) 2);

            labelView.setText(labelSpec.getLabel());
            applyRoundBackground(labelSpec.getBackgroundColor());
            labelView.setTextColor(labelSpec.getTextColor());

            addView(labelView);
        }

        // Accessibility is set up even when no label was added.
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            AccessibilityHelper.makeAccessible(this);
        }
    }

    public TextView getTextItemTextView() {
        return labelView;
    }
}
