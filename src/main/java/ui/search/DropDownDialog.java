/*
 * Builds a cancelable dialog with no title bar. It shows a header (drop-down icon plus a styled
 * title) above a list of icon-and-text rows. The constructor inflates the layout, fills the
 * header, adds an IconTextListView sized from the given Canvas2, and loads the first rows.
 * setItems can later replace the rows while the same dialog instance is kept.
 */
package ui.search;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;

import app.core2.ViewUtils;
import app.list.IconTextListView;
import app.list.ItemClickListener;
import app.list.ListItemData;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;
import app.ui.helpers.ViewStyleHelper;

import java.util.ArrayList;

public class DropDownDialog extends Dialog {
  private final IconTextListView itemList;
  private final int textColor;

  public DropDownDialog(Context context, String title, Color2 titleStyle, byte gravity,
      ArrayList<ListItemData> items, ItemClickListener listener, Canvas2 dimens,
      ValueSource resources) {
    super(context, R.style.DialogThemeNoTitle);
    // textColor is final and must be set here, before setupTitle runs, because setupTitle reads it
    // to colour the title.
    textColor = ViewUtils.getColor(context, R.color.dialog_text);
    LinearLayout dialogContent;
    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = inflater.inflate(R.layout.dropdown_dialog, null);
    setContentView(v);
    // Android drops touches that arrive while another visible window covers this view.
    v.setFilterTouchesWhenObscured(true);

    setCancelable(true);
    setupTitle(v, title, titleStyle, gravity, resources);

    dialogContent = (LinearLayout) v.findViewById(R.id.DropDownDialogContent);
    int span = dimens.getSpanR();
    int activity = dimens.getAxisA();
    // Row clicks go straight to the caller's listener. This class never dismisses itself on a
    // click, so the listener has to do it, as DropDownEditText.onListItemClick does.
    itemList = new IconTextListView(getContext(), -1, titleStyle, null, null, span, activity, listener, R.layout.checkbox_search_dialog_icon_text_item);
    dialogContent.addView(itemList);

    setItems(items);
  }

  private void setupTitle(View v, String title, Color2 titleStyle, byte gravity,
      ValueSource resources) {
    ImageView logo = (ImageView) v.findViewById(R.id.OptionDialogLogo);
    // getDropDownIcon's result is cast to Bitmap, so a ValueSource that returns any other type
    // makes this throw ClassCastException.
    logo.setImageBitmap((Bitmap) resources.getDropDownIcon());
    TextView titleView = (TextView) v.findViewById(R.id.OptionDialogTitle);
    titleView.setText(title);
    ViewStyleHelper.applyTextStyleWithColor(titleView, titleStyle, gravity, textColor);
  }

  public void setItems(ArrayList<ListItemData> items) {
    // The list is emptied before the new rows are loaded, so the rows shown come only from the
    // list passed in.
    itemList.clearItems();
    itemList.setItems(items);
  }
}
