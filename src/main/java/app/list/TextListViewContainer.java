/*
 * Fills a list container with text rows, one per bindItem call. Each row is inflated from a
 * layout, styled, given the item's id and tag, and reports clicks to the ItemClickListener. On
 * Jelly Bean and later, rows are focusable. Gaining focus in touch mode counts as a click, while
 * gaining focus by keys only marks the row selected.
 */
package app.list;

import android.content.Context;
import android.os.Build;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;

import accessibility.AccessibilityHelper;
import app.model2.Color2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import app.util.StringUtil;

public class TextListViewContainer extends ListViewContainer {

    public TextListViewContainer(final Context context, int sizeCode, Color2 listener, int borderLayoutId,
                                 int itemId, final ItemClickListener clickListener) {
        super(context, sizeCode, listener, null, borderLayoutId, itemId, clickListener);
        setContentDescription("TextListViewContainer");

        if (AccessibilityHelper.isAccessibilityEnabled()) {
            AccessibilityHelper.setAccessible(this, true, false);
        }
    }

    @Override
    public void bindItem(ListItemData item) {
        // Inflated with no parent; addRow attaches the row later.
        LinearLayout row = (LinearLayout) inflater.inflate(R.layout.listview_text_item, null);

        if (AccessibilityHelper.isAccessibilityEnabled()) {
            row.setPadding(UiDimens.dashLengthXLarge, 0, 0, 0);
        }
        row.setMinimumHeight(UiDimens.buttonMinHeight);
        TextView text = (TextView) row.findViewById(R.id.ListViewItemText);

        if (text != null) {
            ViewStyleHelper.applyTextViewStyleAligned(text, item.getListener(),
                    item.getType());
            text.setText(item.getTitle());
        }

        row.setId(item.getId());
        row.setTag(item.getTag());
        row.setOnClickListener(this);

        // Focus handling is added only from Jelly Bean on; older versions get plain click rows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            row.setFocusable(true);
            row.setFocusableInTouchMode(true);
            // A preselected item takes focus while it is bound.
            if (item.isSelected()) {
                row.setSelected(true);
                row.requestFocus();
            }
            row.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // In touch mode, focus arrives with the tap, so it is treated as the click
                        // and reported at once.
                        if (v.isInTouchMode()) {
                            playSoundEffect(SoundEffectConstants.CLICK);
                            clickListener.onListItemClick(v.getId(), v.getTag());
                        } else {
                            row.setSelected(true);
                        }
                    } else {
                        row.setSelected(false);
                    }
                }
            });
        }
        addRow(row, row);

        if (AccessibilityHelper.isAccessibilityEnabled()) {
            // The last flag is true when the title equals the key, compared null-safe.
            AccessibilityHelper.setDescription(row, true, item.getKey(), StringUtil.equalsNullSafe(item.getTitle(), item.getKey()));
        }
    }

    @Override
    public void onItemClick(View v) {
        playSoundEffect(SoundEffectConstants.CLICK);
        clickListener.onListItemClick(v.getId(), v.getTag());
    }

    /**
     * The focus listeners read this field when an event fires, so rows bound earlier also report
     * to the new listener.
     */
    public void setListener(ItemClickListener listener) {
        this.clickListener = listener;
    }
}
