package app.ui3;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import accessibility.AccessibilityHelper;
import app.core2.ViewUtils;
import app.model2.Color2;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.ViewFactory;

/**
 * A picture tile of the tile menu: icon, title and subtitle on a background coloured by state,
 * with a divider line below. Spacing goes on the content layout, not on the tile itself.
 */
public class ListTileView extends LinearLayout {

    private final LinearLayout contentLayout;
    private final ImageView icon;
    private final TextView title;
    private final TextView subtitle;
    private final View divider;

    public ListTileView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setFocusable(true);
        setClickable(true);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(VERTICAL);
        contentLayout.setGravity(Gravity.CENTER);
        icon = new ImageView(context);
        icon.setAdjustViewBounds(true);
        title = new TextView(context);
        subtitle = new TextView(context);
        contentLayout.addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        contentLayout.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        contentLayout.addView(subtitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        divider = new View(context);
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, (int) DisplayUtils.dpToPx(1f)));
    }

    public LinearLayout getContentLayout() {
        return contentLayout;
    }

    /**
     * colors holds the resting and the pressed colour of the background; without them the tile
     * keeps its background. An absent icon or blank subtitle is hidden.
     */
    public void bind(boolean enabled, Bitmap image, boolean selected, int[] colors, String titleText,
                     Color2 titleStyle, byte titleAlign, String subtitleText, Color2 subtitleStyle,
                     byte subtitleAlign, int dividerColor, String description, boolean highlighted) {
        setEnabled(enabled);
        setSelected(selected);
        setActivated(highlighted);
        if (colors != null && colors.length >= 2) {
            ViewUtils.setBackgroundDrawable(this, ViewFactory.createColoredStateDrawable((byte) 0, colors, true));
        }
        icon.setImageBitmap(image);
        icon.setVisibility(image != null ? VISIBLE : GONE);
        title.setText(titleText);
        ViewStyleHelper.applyTextViewStyleAligned(title, titleStyle, titleAlign);
        subtitle.setText(subtitleText);
        ViewStyleHelper.applyTextViewStyleAligned(subtitle, subtitleStyle, subtitleAlign);
        subtitle.setVisibility(subtitleText == null || subtitleText.trim().length() == 0 ? GONE : VISIBLE);
        divider.setBackgroundColor(dividerColor);
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            AccessibilityHelper.setDescription(this, description, false);
        }
    }
}
