/*
 * Builds a horizontal bar with one equally wide button per MainMenuItem, in list order. Each
 * button draws a state drawable made from the item's normal and selected icons. Every button
 * shares this bar as its click handler, which passes the item's id to a single MainMenuListener.
 * Until setMainMenuToolBarListener is called, clicks do nothing.
 */
package app.table;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import accessibility.AccessibilityHelper;
import app.core2.ViewUtils;
import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;
import app.ui.style.ViewFactory;

import java.util.ArrayList;

public class MainMenuToolBar extends LinearLayout implements View.OnClickListener{
    private final ArrayList<MainMenuItem> items;
    private final Context context;
    private MainMenuListener listener;

    public MainMenuToolBar(Context context, ArrayList<MainMenuItem> items) {
        super(context);
        this.context = context;
        this.items = items;

        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        for (int i = 0; i < this.items.size(); i++)
        {
            MainMenuItem item = this.items.get(i);
            LinearLayout container = new LinearLayout(this.context);
            // Zero width with weight 1 gives each container an equal share of the bar, so four
            // items each get a quarter of the width.
            container.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
            container.setGravity(Gravity.CENTER);

            ZenlaroCompoundButton compoundButton = new ZenlaroCompoundButton(this.context);
            // Position-based description, such as MAIN_MENU_BUTTON_0 for the first button.
            compoundButton.setContentDescription("MAIN_MENU_BUTTON_" + i);
            ViewUtils.setBackgroundDrawable(compoundButton, ViewFactory.createBitmapStateDrawable(item.getIcon(), item.getSelectedIcon()));
            container.addView(compoundButton);

            compoundButton.setOnClickListener(this);
            // The tag holds the item's id, which onClick unboxes, while the view id is the list
            // position, so the two can differ.
            compoundButton.setTag(Integer.valueOf(item.getId()));
            compoundButton.setId(i);

            addView(container);
            if (AccessibilityHelper.isAccessibilityEnabled()) {
                AccessibilityHelper.setDescription(compoundButton, item.getDescription(), false, false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from other views, or before a listener is set, are dropped. The Integer cast
        // relies on the tag set in the constructor.
        if (v != null && v instanceof ZenlaroCompoundButton && listener != null) {
            v.setPressed(true);
            listener.onMenuItemSelected((Integer) v.getTag());
        }
    }

    public void setMainMenuToolBarListener (MainMenuListener listener) {
        this.listener = listener;
    }
}
