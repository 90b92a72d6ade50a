/*
 * Abstract base for one tile: a vertical LinearLayout holding a one-line title, a one-line
 * subtitle and a weighted content area that each subclass fills. The constructor calls
 * buildLayout, which creates the three children, lets the subclass add its views in buildContent
 * and then runs bind, so those views exist before bindContent reads them. bind can run again for
 * another index on the same views; it sizes the tile from the model's spans, sets margins,
 * padding, texts and click handling, then hands over to bindContent.
 */
package tiles;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core2.ZenlaroClientProxy;
import app.form3.FormAttributes;
import app.model2.Border;
import app.model4.CellModel;
import app.model4.TextModel;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.ViewStyleHelper;

import com.zenlaro.client.android.app.demo.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCellView extends LinearLayout implements View.OnClickListener {
    /**
     * Assigned after buildLayout returns; onClick calls it with no null check, so a linked tile
     * built with a null listener throws NullPointerException when clicked.
     */
    private OnClickListener clickListener;
    /**
     * The inner-border padding in pixels from the last bind; the touch listener adds to these four
     * values and restores them.
     */
    protected int paddingLeft;
    protected int paddingTop;
    protected int paddingBottom;
    protected int paddingRight;
    protected int backgroundColor;
    /**
     * Tile size in pixels from bind: the scaled span minus the outer margins, so the padding still
     * lies inside it.
     */
    protected int contentHeight;
    protected int contentWidth;
    protected List<Bitmap> bitmaps;
    protected TextView titleView;
    protected TextView subtitleView;
    protected byte widthMode;
    protected byte heightMode;
    protected LinearLayout contentLayout;

    public BaseCellView(CellModel model, int index, int parentSize, OnClickListener clickListener) {
        super(ZenlaroClientProxy.getInstance().getActivity());
        this.bitmaps = new ArrayList<>();
        // Subclass buildContent and bindContent run here, inside the super constructor and before
        // subclass field initializers; subclass fields must therefore have no initializers, or
        // those would reset the views just built.
        this.buildLayout(model, index, parentSize);
        this.clickListener = clickListener;
    }

    /**
     * The title's bottom margin is zero under the same model.isSubtitleVisible condition that
     * shows the subtitle (see bind). The two then sit together; otherwise there is one spacing step below the title.
     */
    private void applyTitleMargin(CellModel model, int index) {
        LayoutParams labelParams = (LayoutParams) this.titleView.getLayoutParams();
        labelParams.bottomMargin = model.isSubtitleVisible(index) ? 0 : ViewStyleHelper.getSpacingPx((byte) 1);
    }

    /**
     * setLines fixes the label at exactly maxLines lines; longer text ends in an ellipsis.
     */
    protected TextView createLabel(int maxLines) {
        TextView label = new TextView(this.getContext());
        label.setLines(maxLines);
        label.setEllipsize(TextUtils.TruncateAt.END);
        return label;
    }

    /**
     * Recycles each tracked bitmap that is non-null and not yet recycled, then empties the list,
     * so a second call does nothing. Call it only once no view still draws these bitmaps, since
     * Android cannot draw a recycled bitmap.
     */
    public void recycleBitmaps() {
        for (int i = 0; i < this.bitmaps.size(); ++i) {
            Bitmap bitmap = this.bitmaps.get(i);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        this.bitmaps.clear();
    }

    /**
     * Children are added in display order because LinearLayout stacks them in the order they were
     * added.
     */
    protected void buildLayout(CellModel model, int index, int parentSize) {
        this.setOrientation(LinearLayout.VERTICAL);
        this.titleView = new TextView(this.getContext());
        LayoutParams labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.titleView.setLayoutParams(labelParams);
        this.applyTitleMargin(model, index);
        this.titleView.setLines(1);
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.addView(this.titleView);
        this.subtitleView = new TextView(this.getContext());
        LayoutParams subtitleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = ViewStyleHelper.getSpacingPx((byte) 1);
        subtitleParams.bottomMargin = ViewStyleHelper.getSpacingPx((byte) 1);
        this.subtitleView.setLayoutParams(subtitleParams);
        this.subtitleView.setLines(1);
        this.subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        this.addView(this.subtitleView);
        this.contentLayout = new LinearLayout(this.getContext());
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the content area take whatever height the title and subtitle
        // leave.
        LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
        contentParams.gravity = Gravity.CENTER;
        this.contentLayout.setGravity(Gravity.CENTER);
        this.contentLayout.setLayoutParams(contentParams);
        this.addView(this.contentLayout);
        this.buildContent(model, index);
        this.bind(model, index, parentSize);
    }

    public void bind(CellModel model, int index, int parentSize) {
        // Only linked tiles react to touch; unlinked ones get both listeners removed, so rebinding
        // from a linked index leaves no stale handler.
        if (model.isLinked(index)) {
            this.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent me) {
                    // A press adds 1dp to every side of the padding so the content shrinks inward
                    // as feedback; any other action, including moves, up and cancel, restores the
                    // stored padding.
                    if (me.getAction() == MotionEvent.ACTION_DOWN) {
                        int padding = (int) DisplayUtils.dpToPx(1.0f);
                        BaseCellView.this.setPadding(BaseCellView.this.paddingLeft + padding, BaseCellView.this.paddingTop + padding, BaseCellView.this.paddingRight + padding, BaseCellView.this.paddingBottom + padding);
                        BaseCellView.this.invalidate();
                    } else {
                        BaseCellView.this.setPadding(BaseCellView.this.paddingLeft, BaseCellView.this.paddingTop, BaseCellView.this.paddingRight, BaseCellView.this.paddingBottom);
                        BaseCellView.this.invalidate();
                    }
                    // Returning false leaves the event unconsumed, so the view's own touch
                    // handling still runs and fires the click listener.
                    return false;
                }
            });
            this.setOnClickListener(this);
        } else {
            this.setOnTouchListener(null);
            this.setOnClickListener(null);
        }
        // Lets the shared click listener tell which entry was clicked from the view it receives.
        this.setTag(R.id.tag_view_index, index);
        this.setBackgroundColor(model.getTileColor(index));
        this.backgroundColor = model.getTileColor(index);
        this.widthMode = model.getColumnSpan(index);
        this.heightMode = model.getRowSpan(index);
        // The outer border becomes the margins and the inner border the padding, both converted
        // from spacing steps to pixels.
        Border margin = model.getOuterBorder(index);
        Border padding = model.getInnerBorder(index);
        int spacingPxLeft = ViewStyleHelper.getSpacingPx(margin.getLeft());
        int spacingPxRight = ViewStyleHelper.getSpacingPx(margin.getRight());
        int spacingPxTop = ViewStyleHelper.getSpacingPx(margin.getTop());
        int spacingPxBottom = ViewStyleHelper.getSpacingPx(margin.getBottom());
        int spacingPxLeft2 = ViewStyleHelper.getSpacingPx(padding.getLeft());
        int spacingPxRight2 = ViewStyleHelper.getSpacingPx(padding.getRight());
        int spacingPxTop2 = ViewStyleHelper.getSpacingPx(padding.getTop());
        int spacingPxBottom2 = ViewStyleHelper.getSpacingPx(padding.getBottom());
        this.paddingLeft = spacingPxLeft2;
        this.paddingRight = spacingPxRight2;
        this.paddingTop = spacingPxTop2;
        this.paddingBottom = spacingPxBottom2;
        // For example, if scaleByLevel returns 300 and the margins are 8 and 8 pixels,
        // contentWidth is 284, and the tile plus its margins fills the full 300.
        this.contentWidth = FormAttributes.scaleByLevel(this.widthMode, parentSize) - spacingPxLeft - spacingPxRight;
        this.contentHeight = FormAttributes.scaleByLevel(this.heightMode, parentSize) - spacingPxTop - spacingPxBottom;
        LayoutParams layoutParams = new LayoutParams(this.contentWidth, this.contentHeight);
        layoutParams.setMargins(spacingPxLeft, spacingPxTop, spacingPxRight, spacingPxBottom);
        this.setLayoutParams(layoutParams);
        this.setPadding(spacingPxLeft2, spacingPxTop2, spacingPxRight2, spacingPxBottom2);
        this.titleView.setText(model.getTitle(index));
        // Reapplied because model.isSubtitleVisible can differ for the new index.
        this.applyTitleMargin(model, index);
        ViewStyleHelper.applyTextViewStyleAligned(this.titleView, model.getTitleStyle(index), model.getTitleAlignment(index));
        // GONE rather than INVISIBLE, so a hidden title frees its height for the content area.
        this.titleView.setVisibility(model.isTitleVisible(index) ? VISIBLE : GONE);
        this.subtitleView.setText(model.getSubtitle(index));
        ViewStyleHelper.applyTextViewStyleAligned(this.subtitleView, model.getSubtitleStyle(index), model.getSubtitleAlignment(index));
        this.subtitleView.setVisibility(model.isSubtitleVisible(index) ? VISIBLE : GONE);
        // Runs last so subclasses see contentWidth, widthMode and heightMode already updated for
        // this index.
        this.bindContent(model, index);
    }

    protected abstract void buildContent(CellModel model, int index);

    protected abstract void bindContent(CellModel model, int index);

    /**
     * A null view is skipped; isRequired false hides the view with GONE.
     */
    protected void bindText(TextView view, TextModel model, int index) {
        if (view != null) {
            view.setText(model.getSubtext(index));
            view.setLines(model.getRows(index));
            ViewStyleHelper.applyTextViewStyleAligned(view, model.getColor(index), model.getWeight(index));
            view.setVisibility(model.isRequired(index) ? VISIBLE : GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // bind registers this method only for linked tiles.
        this.clickListener.onClick(v);
    }
}
