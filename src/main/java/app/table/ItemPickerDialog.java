/*
 * Builds a list dialog with one clickable row for each ListItemData and reports the chosen row's
 * tag to an ItemSelectedListener. The constructor sets up or removes the header, then builds each
 * row as an ActionMenuItemView from a PresetOption and registers the dialog as that row's click
 * handler. A click gives focus to the row, closes the dialog and passes that row's tag to the
 * listener.
 */
package app.table;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;

import accessibility.AccessibilityHelper;
import app.dialog.ListViewDialog;
import app.list.ListItemData;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;
import app.radio.PresetOption;
import app.ui.style.UiDimens;
import app.util.StringUtil;
import app.widget.ActionMenuItemView;

import com.zenlaro.client.android.app.demo.R;

import java.util.ArrayList;

public class ItemPickerDialog extends ListViewDialog {
    private final ItemSelectedListener listener;

    public interface ItemSelectedListener {
        void onItemSelected(Object tagValue);
    }

    public ItemPickerDialog(String heading, Canvas2 canvas, ArrayList<ListItemData> itemList, ItemSelectedListener listener, Bitmap headerIcon, Color2 headerColor, Color2 itemColor, boolean singleLine, boolean wrap, ValueSource closeImageSource) {
        super(canvas, wrap, closeImageSource);
        this.listener = listener;

        // Because && binds tighter than ||, the header is shown when the dialog is single-line
        // with a non-blank heading, or whenever accessibility is enabled; for example, singleLine
        // false with accessibility on still gets the header.
        if (singleLine && !StringUtil.isBlank(heading) || AccessibilityHelper.isAccessibilityEnabled()) {
            setHeader(headerIcon, R.drawable.i77, heading, headerColor);
        } else {
            removeHeader();
        }

        LinearLayout item;
        int[] padding = {0, canvas.getSpacing(), canvas.getSpacing()};
        for (ListItemData listItemData : itemList) {
            // The last argument is true when the item's title equals its key, compared in a
            // null-safe way.
            PresetOption preset = new PresetOption(listItemData.getIcon(), listItemData.getTitle(), itemColor, listItemData.getKey(), StringUtil.equalsNullSafe(listItemData.getTitle(), listItemData.getKey()));
            item = new ActionMenuItemView(getContext(), padding, preset, -1);
            // This tag is the value onClick later hands to the listener, so it must identify the
            // item.
            item.setTag(listItemData.getTag());
            // Only the right padding is replaced, with UiDimens.textPaddingMedium; the other three
            // sides keep what ActionMenuItemView set.
            item.setPadding(item.getPaddingLeft(), item.getPaddingTop(), UiDimens.textPaddingMedium, item.getPaddingBottom());
            item.setOnClickListener(this);
            addItemView(item);
        }
    }

    @Override
    public void onClick(View v) {
        // Dismiss dialog and call callback's method onItemSelected
        v.requestFocus();
        // The dialog is closed before the callback runs, so the listener always sees the dialog
        // already dismissed.
        dismiss();
        listener.onItemSelected(v.getTag());
    }

}
