/*
 * Builds a clickable, non-focusable row from a FormItem by inflating actionmenu_item, filling in
 * the icon and label, removing whichever of the two is absent, then applying a pressed-state
 * background and accessibility settings.
 */
package app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;

import accessibility.AccessibilityHelper;

import app.core2.ViewUtils;

import app.form4.FormItem;

import app.ui.helpers.ViewStyleHelper;

import app.ui.style.UiDimens;

import app.ui.style.ViewFactory;

import app.util.StringUtil;

public class ActionMenuItemView extends LinearLayout {
    private static final String TAG = ActionMenuItemView.class.getSimpleName();

    public ActionMenuItemView(Context context, int[] pressedStates, FormItem item, int maxLines) {
        super(context);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setClickable(true);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root the inflated layout is detached, and it becomes this view's only child
        // through the addView call below.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.actionmenu_item, null);

        ImageView icon = layout.findViewById(R.id.ActionMenuItemIcon);
        Bitmap bitmap = (Bitmap) item.getIcon();
        if (bitmap != null) {
            icon.setImageBitmap(bitmap);
        } else {
            // The icon view is removed when there is no bitmap, so it takes up no space.
            layout.removeView(icon);
        }

        TextView text = layout.findViewById(R.id.ActionMenuItemText);

        // A maxLines of zero or less leaves the label unlimited, with no ellipsis.
        if (maxLines > 0) {
            text.setMaxLines(maxLines);
            text.setEllipsize(TextUtils.TruncateAt.END);
        }

        ViewStyleHelper.applyTextStyleDefault(text, item.getSource());

        text.setText(item.getLabel());
        text.setMinimumHeight(UiDimens.buttonMinHeight);

        // Styling runs first; a blank label then removes the text view entirely.
        if (StringUtil.isBlank(item.getLabel())) {
            layout.removeView(text);
        }

        ViewUtils.setBackgroundDrawable(this, ViewFactory.createDefaultStateDrawable((byte) 0, pressedStates));

        addView(layout);

        // Selected items are only made accessible, while other items get the hint and hidden flag
        // as their description.
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            if (item.isSelected()) {
                AccessibilityHelper.makeAccessible(this);
            } else {
                AccessibilityHelper.setDescription(this, true, item.getHint(), item.isHidden());
            }
        }
    }
}
