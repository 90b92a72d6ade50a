/*
 * Builds and refreshes the View for one table cell from the column's CategoryFlags and the row's
 * DataStore. The type from the flags picks one of three shapes: 12 is a picture in a LinearLayout,
 * 19 is a LabelView, and every other type is formatted text. createView always builds a new view.
 * updateView reuses the passed cell when its R.id.tag_constraint tag shows a compatible kind and
 * otherwise builds a new one. Both finish with KeyHandler.setStateTags, and TableRowAdapter reads
 * those tags on the next bind to choose between updating and recreating a cell.
 */
package app.table;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.label.ValueTextView;
import app.events3.ErrorLog;
import app.form4.LabelSpec;
import app.format.TextFormatter;
import app.layout.Model;
import app.menu.model.CategoryFlags;
import app.menu.model.DataStore;
import app.menu.model.PreparedSynevelWithFlags;
import app.model2.Canvas2;
import app.model2.Color2;
import app.tablefield.event.KeyHandler;
import app.ui.fields.LabelView;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.FontSizes;

import com.zenlaro.client.android.app.demo.R;

public class TableCellFactory {

    /**
     * Always returns a new view, filled with the current data for this column of the given row.
     */
    public static View createView(Context context, MainTableView cellSettings, Model model, DataStore dataStore, int row, PreparedSynevelWithFlags mvltWithFlags, int columnNumber, ErrorLog errorLog) {
        // common
        CategoryFlags flags = mvltWithFlags.getFlags();
        Color2 background = model.getCellTextStyle();
        // For pictures this byte is the alignment: 0 is left, 1 is right, 2 is centre, and any
        // other value falls back to left; the other types pass it on as is.
        byte columns = flags.getColumns();
        // When false, label cells are forced to a single line that is cut with an ellipsis.
        boolean multiLine = flags.isFlagged();
        byte type = flags.getType();
        Canvas2 canvas = model.getStyle();
        View view;
        LinearLayout linearLayout;
        // type specific
        switch (type) {
            case 12:
                // Picture
                Bitmap bitmap = null;
                try {
                    // Any failure, including a ClassCastException when the stored item is not a
                    // Bitmap, leaves bitmap null, so the cell shows an empty ImageView instead of
                    // failing the row.
                    bitmap = (Bitmap) dataStore.getItem(flags.getName());
                } catch (Exception ex) {
                    // the cell stays without picture
                }
                linearLayout = new LinearLayout(context);
                ImageView singlePhoto = new ImageView(context);
                linearLayout.addView(singlePhoto);
                // The container must not take focus; the row, not the cell, handles interaction.
                linearLayout.setFocusable(false);
                if (bitmap != null) {
                    singlePhoto.setImageBitmap(bitmap);
                }
                switch (columns) {
                    case 0:
                        linearLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        break;
                    case 1:
                        linearLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        break;
                    case 2:
                        linearLayout.setGravity(Gravity.CENTER);
                        break;
                    default:
                        linearLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        break;
                }
                view = linearLayout;
                break;
            case 19:
                LabelSpec entry = dataStore.createEntry(flags.getName());
                LabelView sectionLabelView = new LabelView(context);
                view = sectionLabelView;
                sectionLabelView.configure(context, background, columns, entry, canvas);
                sectionLabelView.setMinimumHeight(FontSizes.lineHeightBold);
                // Horizontal scrolling with one line and END ellipsis keeps long text on a single
                // line ending in "…" instead of wrapping and growing the row.
                if (!multiLine) {
                    sectionLabelView.getTextItemTextView().setHorizontallyScrolling(true);
                    sectionLabelView.getTextItemTextView().setLines(1);
                    sectionLabelView.getTextItemTextView().setEllipsize(TextUtils.TruncateAt.END);
                }
                break;
            default:
                // The text is produced by TextFormatter from the store, the flags and the sort
                // order; createTextCell then applies alignment and the line mode.
                String value = TextFormatter.format(dataStore, flags, type, null, flags.getSortOrder());
                view = KeyHandler.createTextCell(context, background, columns, multiLine, canvas, value);
                break;
        }

        /*
           The view needs a tag for determine if it is compatible with the type of cell being updated.
        */
        KeyHandler.setStateTags(view, false, false, true, type);

        // horizontal padding
        if (view instanceof TextView) {
            // Horizontal padding applies only when the built view is a TextView; the picture
            // container is left alone.
            TextView tv = (TextView) view;
            // dpToPx turns 5 dp into pixels for the screen density; at density 2.0 this is 10 px
            // on each side.
            int py = (int) DisplayUtils.dpToPx(5);
            tv.setPadding(py, tv.getPaddingTop(), py, tv.getPaddingBottom());
        }

        return view;
    }

    /**
     * Returns either the passed cell, refilled in place, or a new view when the cell is null or
     * its constraint tag does not match the needed kind. Callers must check whether the returned
     * view is the same instance.
     */
    public static View updateView(View cell, Context context, MainTableView cellSettings, Model model, DataStore dataStore, int row, PreparedSynevelWithFlags mvltWithFlags, int columnNumber, ErrorLog errorLog) {
        ValueTextView textView;
        View view;
        // if view is same type, we can update the content without creation of a new view.
        Byte cellContraint = null;
        // A null cell leaves the constraint null, and each branch below then builds a new view.
        if (cell != null)
            cellContraint = (Byte) cell.getTag(R.id.tag_constraint);

        // common
        CategoryFlags flags = mvltWithFlags.getFlags();
        Color2 background = model.getCellTextStyle();
        byte columns = flags.getColumns();
        byte type = flags.getType();
        boolean multiLine = flags.isFlagged();
        Canvas2 canvas = model.getStyle();

        // type specific
        switch (type) {
            case 12:
                // Picture
                ImageView singlePhoto = null;
                LinearLayout linearLayout = null;
                // Reuse needs both a LinearLayout and a tag of 12; the ImageView is expected as
                // child 0, which is where both factory methods put it.
                if (cell instanceof LinearLayout && cellContraint == 12) {
                    linearLayout = (LinearLayout) cell;
                    view = linearLayout;
                    singlePhoto = (ImageView) linearLayout.getChildAt(0);
                } else {
                    linearLayout = new LinearLayout(context);
                    view = linearLayout;
                    singlePhoto = new ImageView(context);
                    linearLayout.addView(singlePhoto);
                }
                Bitmap b = null;
                try {
                    b = (Bitmap) dataStore.getItem(flags.getName());
                } catch (Exception e) {
                    // the cell stays without picture
                }
                // Unlike createView, this also runs when the bitmap is null, so a reused cell
                // clears the previous row's picture instead of showing it again.
                singlePhoto.setImageBitmap(b);
                linearLayout.setFocusable(false);
                switch (columns) {
                    case 0:
                        linearLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        break;
                    case 1:
                        linearLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        break;
                    case 2:
                        linearLayout.setGravity(Gravity.CENTER);
                        break;
                    default:
                        linearLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        break;
                }
                break;
            case 19:
                LabelView sectionLabelView;
                // A cell tagged 19 is reused as a LabelView; a new one gets the minimum height,
                // while a reused one keeps what it already has.
                if (cell != null && cellContraint == 19) {
                    sectionLabelView = (LabelView) cell;
                    view = sectionLabelView;
                } else {
                    sectionLabelView = new LabelView(context);
                    view = sectionLabelView;
                    sectionLabelView.setMinimumHeight(FontSizes.lineHeightBold);
                }
                LabelSpec entry = dataStore.createEntry(flags.getName());
                sectionLabelView.configure(context, background, columns, entry, canvas);
                if (!multiLine) {
                    sectionLabelView.getTextItemTextView().setHorizontallyScrolling(true);
                    sectionLabelView.getTextItemTextView().setLines(1);
                    sectionLabelView.getTextItemTextView().setEllipsize(TextUtils.TruncateAt.END);
                }
                break;
            default:
                // The old cell is reused as a ValueTextView only when its tag is one of 8, 15, 16,
                // 36, 25, 26 or 27; any other tag, or a null cell, gets a new ValueTextView.
                if (cell == null || cellContraint != 8 && cellContraint != 15 &&
                        cellContraint != 16 && cellContraint != 36 &&
                        cellContraint != 25 && cellContraint != 26 &&
                        cellContraint != 27) {
                    textView = new ValueTextView(context);
                    view = textView;
                    textView.setMinimumHeight(FontSizes.lineHeightBold);
                } else {
                    textView = (ValueTextView) cell;
                    view = textView;
                }
                ViewStyleHelper.applyTextViewStyleAligned(textView, background, columns);
                textView.setText(TextFormatter.format(dataStore, flags, type, null, flags.getSortOrder()));
                // The multi-line branch resets minLines, maxLines and ellipsize because a reused
                // view may still carry setLines(1) and END ellipsis from an earlier single-line
                // binding.
                if (!multiLine) {
                    textView.setLines(1);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                } else {
                    textView.setMinLines(0);
                    textView.setMaxLines(Integer.MAX_VALUE);
                    textView.setEllipsize(null);
                }
                int px = (int) DisplayUtils.dpToPx(5);
                textView.setPadding(px, textView.getPaddingTop(), px, textView.getPaddingBottom());
                break;
        }

        /*
            The view needs a tag for determine if it is compatible with the type of cell being updated.
         */
        KeyHandler.setStateTags(view, false, false, true, type);

        // horizontal padding
        if (view instanceof TextView && !(view instanceof EditText)) {
            TextView tv = (TextView) view;
            int py = (int) DisplayUtils.dpToPx(5);
            tv.setPadding(py, tv.getPaddingTop(), py, tv.getPaddingBottom());
        }

        return view;
    }
}
