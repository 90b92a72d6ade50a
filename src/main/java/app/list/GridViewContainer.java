/*
 * Lays out list items as a scrollable grid of cells, each with an icon and a label, inside a
 * single vertical row container, and reports cell clicks to an ItemClickListener with the cell's
 * index and tag. setItems builds every row and cell at once and composes each icon with drawBadge.
 * Later focus changes and touches call updateIcon, which redraws the cell's badge over the other
 * background bitmap. setMarginAndPadding stores the per-cell margin and padding that setItems
 * reads, so it has to run before setItems for them to apply. setItems appends to the rows already
 * present, so clearItems comes first when the items change.
 */
package app.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;

import app.layout.Lookup;
import app.model2.Border;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import app.util.StringUtil;

import java.util.ArrayList;

public class GridViewContainer extends ScrollView implements View.OnClickListener , View.OnTouchListener {

    /**
     * Sole child of the ScrollView; each child it holds is one inflated row of cells.
     */
    private final LinearLayout rowContainer;
    private final ItemClickListener clickListener;
    private final int spacing = 12;
    private final LayoutInflater inflater;
    private final String tag = GridViewContainer.class.getSimpleName();
    /**
     * Holds the list passed to setItems itself, not a copy, and cell view ids are indexes into it.
     */
    private ArrayList<ListItemData> items = new ArrayList<ListItemData>();
    private final Canvas2 badgeStyle;
    private final Color2 textStyle;
    private final Color2 textColorStyle;
    /**
     * Badge backgrounds: the getItemImage(false) bitmap is drawn when a cell is built and when it
     * loses focus or a touch ends, the other while it has focus or is pressed.
     */
    private final Bitmap focusedBitmap;
    private final Bitmap unfocusedBitmap;
    /**
     * When false, cells are built with no icon bitmap and updateIcon draws nothing.
     */
    private boolean showIcons;
    /**
     * Set by setMarginAndPadding from item index 0 and null until that call.
     */
    private Border topMargin, bottomMargin;

    public GridViewContainer(Context context, Canvas2 badgeStyle, ValueSource v , Color2 textStyle , Color2 textColorStyle, ItemClickListener clickListener, boolean showIcons) {
        super(context);

        rowContainer = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        rowContainer.setLayoutParams(layoutParams);
        rowContainer.setOrientation(LinearLayout.VERTICAL);
        rowContainer.setFocusableInTouchMode(false);
        rowContainer.setFocusable(false);
        addView(rowContainer);

        this.textStyle = textStyle;
        this.textColorStyle = textColorStyle;
        this.showIcons = showIcons;
        focusedBitmap = (Bitmap) v.getItemImage(false);
        unfocusedBitmap = (Bitmap) v.getItemImage(true);

        this.clickListener = clickListener;
        this.badgeStyle = badgeStyle;

        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentDescription("GridViewContainer");
    }

    /**
     *  Create a badged icon for the graphical grid list menu entries.
     * @param overlay The overlay icon, may be null
     * @param background The background bitmap for the whole icon
     * @param count An optional overlay text (e.g. counter)
     * @return the composed bitmap
     */
    private Bitmap drawBadge(Bitmap overlay, Bitmap background, String count, Canvas2 style) {
        // Paint definitions
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Paint iconPaint = new Paint();
        iconPaint.setAntiAlias(true);

        // basic sizing
        final int width = background.getWidth();
        final int height = background.getHeight();
        // The canvas is widened by padding on both sides and heightened by padding on top only,
        // with padding derived from width: for a 60x60 background, padding is 10 and the result is
        // 80x70. The background is drawn at (10,10), which leaves a 10px strip on the right for
        // the counter.
        final int padding = width / 6;
        final int backgroundWidth = width + 2 * (width / 6);
        final int backgroundHeight = 1 * (width / 6) + height;

        Bitmap result = Bitmap.createBitmap(backgroundWidth, backgroundHeight, conf);
        Canvas canvas = new Canvas(result);

        // draw background as the main backing
        canvas.drawBitmap(background, padding, padding, iconPaint);

        // draw overlay icon from center of background
        if (overlay != null) {
            // Centers the overlay on the background and then shifts it by padding, so a 30x30
            // overlay on a 60x60 background lands at (25,25).
            final float overlayLeft = (width - overlay.getWidth()) / 2.0f;
            final float overlayTop = (height - overlay.getHeight()) / 2.0f;
            canvas.drawBitmap(overlay, overlayLeft + padding, overlayTop + padding,
                    iconPaint);
        }

        // draw optional count annotation on top right of background
        if (!StringUtil.isBlank(count)) {

            // The counter box uses style.getSpanT() for both its fill and its outline, while the
            // text uses textColorStyle.
            Paint outlinePaint = new Paint();
            outlinePaint.setColor(style.getSpanT());
            outlinePaint.setAntiAlias(true);

            Paint trButtonPaint = new Paint();
            trButtonPaint.setAntiAlias(true);
            trButtonPaint.setColor(textColorStyle.getColor());
            // 12dp converted to pixels, so the badge text scales with screen density.
            trButtonPaint.setTextSize(DisplayUtils.dpToPx(12.0f));
            trButtonPaint.setTextAlign(Paint.Align.RIGHT);
            trButtonPaint.setTypeface(Typeface.create(trButtonPaint.getTypeface(), Typeface.BOLD));

            // Anchor at the background's top-right corner, which is (70,10) for a 60px background
            // with padding 10.
            final PointF textCorner = new PointF(width + padding ,  padding);

            final float textWidth = trButtonPaint.measureText(count);
            final float digitWidth = trButtonPaint.measureText("0"); // use single digit for best center
            final float textHeight = Math.abs(trButtonPaint.getFontMetrics().ascent);

            // rounded rectangle behind the text
            final RectF handle = new RectF(textCorner.x - textWidth, textCorner.y - 0.6f
                    * textHeight, textCorner.x + digitWidth, textCorner.y
                    + 0.6f * textHeight);

            // The box runs from textWidth left of the anchor to one digit's width right of it, and
            // 0.6 of the ascent above and below it. It is filled first with the paint's default
            // fill style and then stroked in the same color.
            canvas.drawRoundRect(handle, 2f, 2f, outlinePaint);

            // draw outline
            outlinePaint.setStyle(Paint.Style.STROKE);
            // After this stroke, the count is drawn right-aligned ending at x = anchor + padding/2
            // with its baseline at 1.5 × padding, which gives (75,15) for padding 10.
            canvas.drawRoundRect(handle, 2f, 2f, outlinePaint);

            // draw text counter
            canvas.drawText(count, textCorner.x + padding * 0.5f, padding * 1.5f,
                    trButtonPaint);
        }

        return result;
    }

    /**
     * Redraws a cell's badged icon, and the view's id must be an index into items. With unFocus
     * true, focusedBitmap is used; with false, unfocusedBitmap is used; both only when icons are shown.
     * Nothing is drawn if the item has no icon or no backing bitmap.
     */
    private void updateIcon(View v, boolean unFocus) {
        LinearLayout ll = (LinearLayout) v;

        // Expects the view to be a LinearLayout whose first child is the cell's ImageView.
        ImageView newImg = (ImageView) ll.getChildAt(0);
        Bitmap src = items.get(v.getId()).getIcon();

        final Bitmap drawIcon;
        if (unFocus) {
            drawIcon = (showIcons) ? focusedBitmap : null;
        } else {
            drawIcon = (showIcons) ? unfocusedBitmap : null;
        }

        if (src != null && drawIcon != null) {
            newImg.setImageBitmap(drawBadge(src, drawIcon, items.get(v.getId()).getCount(), badgeStyle));
            newImg.invalidate();
        }
    }

    /**
     * Builds ceil(size / cols) rows of cols cells; cols must be positive or the division throws.
     * For 7 items in 3 columns, 7 / 3 = 2 with remainder 1, giving 3 rows and 9 cells, and indices
     * 7 and 8 become blank cells that can't take focus.
     */
    public void setItems(int cols, ArrayList<ListItemData> listItemData) {
        this.items = listItemData;
        int rows =  listItemData.size() / cols;
        if (listItemData.size() % cols > 0) {
            rows++;
        }
        for (int i = 0; i < rows; i++) {

            // Rows and cells are inflated without a parent, so they get layout params only from
            // code or when added.
            LinearLayout rowLayout = (LinearLayout)inflater.inflate(R.layout.main_menu_category_gridview_row, null);
            rowLayout.setFocusable(false);
            for (int j = 0; j < cols; j++) {
                final   LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.main_menu_category_gridview_icon, null);

                // Zero width with weight 1 splits each row evenly among its cols cells.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                layout.setLayoutParams(params);
                layout.setFocusable(true);
                // topMargin becomes each cell's margins and bottomMargin its padding, both as last
                // set by setMarginAndPadding.
                ViewStyleHelper.applyMarginsToViews(topMargin, layout);
                ViewStyleHelper.applyPaddingToViews(bottomMargin, layout);

                LinearLayout l = (LinearLayout) layout.findViewById(R.id.MainMenuCategoryScreenGridViewIcon);
                ImageView imageView = (ImageView)layout.findViewById(R.id.MainMenuCategoryScreenGridViewIconImage);
                TextView textView = (TextView)layout.findViewById(R.id.MainMenuCategoryScreenGridViewIconText);
                ViewStyleHelper.applyTextViewStyleAligned(textView, textStyle, (byte) 2);
                textView.setGravity(textView.getGravity() | Gravity.TOP);

                // Gaining focus redraws the badge over the focused-state background, and losing
                // focus restores the other one through updateIcon.
                layout.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            updateIcon(v, true);
                        } else{
                            updateIcon(v, false);
                        }
                    }
                });

                textView.setLines(2);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                // Row-major order: cell j of row i shows items[cols * i + j].
                int index = cols * i + j;
                ListItemData item = null;
                String text = null;
                Bitmap icon = null;
                if (index < items.size()) {
                    item = items.get(index);
                    text = item.getLabel();
                    // Badges are first composed over focusedBitmap, the same background updateIcon
                    // restores when a cell loses focus.
                    if (showIcons) {
                        Bitmap iconSrc = item.getIcon();
                        icon = drawBadge(iconSrc, focusedBitmap, item.getCount(), badgeStyle);
                    }
                }

                if (item != null) {
                    imageView.setImageBitmap(icon);
                    textView.setText(text);

                    // Click, touch and key handling, the index id and the tag all go on the inner
                    // icon layout, so onClick reports the item's index and tag from that view.
                    l.setOnClickListener(GridViewContainer.this);
                    l.setOnTouchListener(GridViewContainer.this);

                    l.setOnKeyListener(new OnKeyListener() {
                        @Override
                        public boolean onKey(final View keyView, int keyCode, KeyEvent keyEvent) {
                            // Space and D-pad center consume the key and post a click 200 ms
                            // later; any other key returns false so normal handling continues.
                            switch (keyCode){
                                case KeyEvent.KEYCODE_SPACE:
                                case KeyEvent.KEYCODE_DPAD_CENTER:
                                    keyView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            keyView.performClick();
                                        }
                                    }, 200);
                                    break;
                                default:
                                    return false;
                            }
                            return true;
                        }
                    });
                    l.setId(index);
                    l.setTag(item.getTag());
                } else {
                    // Blank filler cell: icon is still null here, and the cell can't take focus.
                    imageView.setImageBitmap(icon);
                    textView.setText("");
                    layout.setFocusable(false);
                }
                rowLayout.addView(layout);
            }
            rowContainer.addView(rowLayout);
        }
    }

    /**
     * Removes every row without requesting a layout pass and leaves items as it was.
     */
    public void clearItems() {
        rowContainer.removeAllViewsInLayout();
    }

    /**
     * Focuses the first cell of the first row, and does nothing before setItems has added rows.
     * The cell is focusable in touch mode only when KeyboardHelper reports that a soft keyboard is
     * needed.
     */
    public void requestInitialFocus() {
        if (rowContainer.getChildCount() > 0) {
            LinearLayout firstRow = (LinearLayout)rowContainer.getChildAt(0);
            View firstView = firstRow.getChildAt(0);
            firstView.setFocusable(true);
            firstView.setFocusableInTouchMode(KeyboardHelper.needsSoftKeyboard(getContext()));
            firstView.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        // Forwards the clicked cell's id, which is its item index, and its tag to the listener.
        if (v != null) {
            clickListener.onListItemClick(v.getId(), v.getTag());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v != null) {
            // A press draws the pressed-state badge, and a release, cancel or outside touch
            // restores the other. Returning false leaves the event to normal click handling.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    updateIcon(v, false);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    updateIcon(v, true);
            }
        }
        return false;	
    }
    
    /**
     * Keeps item index 0's margin and padding for cells built later and applies the header borders
     * to the row container right away, so it must run before setItems.
     */
    public void setMarginAndPadding(Lookup lookup) {
    	topMargin = lookup.getItemMargin(0);
        bottomMargin = lookup.getItemPadding(0);
        ViewStyleHelper.applyMarginsToViews(lookup.getLeftHeader(), rowContainer);
        ViewStyleHelper.applyPaddingToViews(lookup.getRightHeader(), rowContainer);
    }
}
