/*
 * Tile with a row holding a thumbnail and a LabelView, above a one-line label. buildContent makes
 * the views once; bindContent scales the payload bitmap, switches the row between horizontal and
 * vertical, fills the LabelView and then sets the label's share of the height and its gravity from
 * the tile's row span.
 */
package tiles;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bitmap2.BitmapCodec;
import app.model4.CellModel;
import app.model4.ImageTextCellModel;
import app.ui.helpers.ViewStyleHelper;
import ui.gauge.LabelView;

public class ImageDetailCellView extends BaseCellView {
    private LabelView detailView;
    private TextView label;
    private ImageView thumbnail;
    private LinearLayout row;
    private LayoutParams labelParams;

    public ImageDetailCellView(ImageTextCellModel model, int index, int parentSize, OnClickListener clickListener) {
        super(model, index, parentSize, clickListener);
    }

    @Override
    protected void buildContent(CellModel model, int index) {
        this.row = new LinearLayout(this.getContext());
        this.row.setOrientation(LinearLayout.HORIZONTAL);
        // The row has weight 3 and the label weight 2, so the label gets 2/5 of the content height
        // until bindContent changes its weight.
        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 3.0f);
        this.row.setLayoutParams(rowParams);
        int spacing = ViewStyleHelper.getSpacingPx((byte) 1);
        // The margins go onto the params object after it was attached; the row keeps that same
        // object, so the spacing still applies.
        rowParams.setMargins(0, spacing, 0, spacing);
        this.contentLayout.addView(this.row);
        this.thumbnail = new ImageView(this.getContext());
        LayoutParams thumbnailParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.thumbnail.setLayoutParams(thumbnailParams);
        this.row.addView(this.thumbnail);
        this.detailView = new LabelView(this.getContext());
        // Width 0 with weight 1 lets the detail view take the row width the thumbnail leaves.
        LayoutParams detailViewParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
        this.detailView.setLayoutParams(detailViewParams);
        this.row.addView(this.detailView);
        this.label = this.createLabel(1);
        this.labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 2.0f);
        this.labelParams.gravity = Gravity.TOP;
        this.label.setLayoutParams(this.labelParams);
        this.contentLayout.addView(this.label);
    }

    @Override
    protected void bindContent(CellModel model, int index) {
        ImageTextCellModel m = (ImageTextCellModel) model;
        Bitmap bmp = (Bitmap) m.getPayload(index);
        // Scaled to three quarters of its size; this bitmap is not added to bitmaps.
        Bitmap sized = BitmapCodec.scaleBy(bmp, 0.75f);
        this.thumbnail.setImageBitmap(sized);
        // GONE lets the detail view take the space a hidden thumbnail frees.
        this.thumbnail.setVisibility(m.isOptional(index) ? VISIBLE : GONE);
        ((LayoutParams) this.row.getLayoutParams()).gravity = ViewStyleHelper.getCenterGravity(m.getAlignment(index));
        // When m.isLocked holds, the row stacks vertically and the detail view fills the remaining
        // height instead of the remaining width.
        if (m.isLocked(index)) {
            this.row.setOrientation(LinearLayout.VERTICAL);
            LayoutParams detailViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
            this.detailView.setLayoutParams(detailViewParams);
        } else {
            this.row.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams detailViewParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
            this.detailView.setLayoutParams(detailViewParams);
        }
        this.row.setOrientation(m.isLocked(index) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // CENTER_VERTICAL, combined with the model's horizontal alignment.
        this.row.setGravity(ViewStyleHelper.getCenterGravity(m.getAlignment(index)) | Gravity.CENTER_VERTICAL);
        // The detail view's labels are hidden only for height code 2.
        boolean labelsVisible = this.heightMode != 2;
        if (this.heightMode == 0) {
            byte currentWidthMode = this.widthMode;
        }

        this.detailView.setData(m.getFormat(index), m.getAnswerText(index), m.getDisplayText(index), m.getTrendMode(index), m.getTextColor(index), m.getAlignment(index), (byte) 0, labelsVisible, m.isEnabled(index));
        this.bindText(this.label, m, index);
        // For example, row span 1 gives the label weight 3 against the row's 3, half the content
        // height, with bottom gravity; span 2 keeps 2 of 5 with top gravity.
        switch(model.getRowSpan(index)) {
            case 1:
                this.labelParams.weight = 3.0f;
                this.label.setGravity(ViewStyleHelper.getBottomGravity(m.getWeight(index)));
                break;
            case 2:
                this.labelParams.weight = 2.0f;
                this.label.setGravity(ViewStyleHelper.getTopGravity(m.getWeight(index)));
                break;
            default:
                this.labelParams.weight = 3.0f;
                this.label.setGravity(ViewStyleHelper.getCenterGravity(m.getWeight(index)));
                // The two-step right margin is set only in this branch, with a bitmap and a column
                // span of 2 or more; spans 1 and 2 leave the margin as a previous bind set it.
                if (sized != null && model.getColumnSpan(index) >= 2) {
                    ((LayoutParams) this.thumbnail.getLayoutParams()).rightMargin = ViewStyleHelper.getSpacingPx((byte) 2);
                } else {
                    ((LayoutParams) this.thumbnail.getLayoutParams()).rightMargin = 0;
                }
        }

        // Reassigning the params makes the layout pick up the weight changed in place above.
        this.label.setLayoutParams(this.labelParams);
    }
}
