/*
 * Tile showing a size-capped image above a one-line caption. buildContent fixes the image's
 * maximum size once; bindContent shows or hides the image row for the payload bitmap and adjusts
 * the caption's line count and gravity to match.
 */
package tiles;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.icon.IconSize;
import app.model4.CellModel;
import app.model4.ImageCellModel;
import app.radio.BoundedImageView;
import app.util.StringUtil;

public class ScaledImageCellView extends BaseCellView {
    private BoundedImageView image;
    private LinearLayout imageRow;
    private TextView caption;

    public ScaledImageCellView(ImageCellModel model, int index, int parentSize, OnClickListener clickListener) {
        super(model, index, parentSize, clickListener);
    }

    @Override
    protected void buildContent(CellModel model, int index) {
        this.imageRow = new LinearLayout(this.getContext());
        // Weight 2 for the image row and 1 for the caption split the content height two to one.
        LayoutParams imageRowParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 2.0f);
        this.imageRow.setLayoutParams(imageRowParams);
        this.imageRow.setGravity(Gravity.CENTER);
        this.imageRow.setOrientation(LinearLayout.VERTICAL);
        this.contentLayout.addView(this.imageRow);
        this.image = new BoundedImageView(this.getContext());
        // The image gets the same params object as the row, so a change to one affects both.
        this.image.setLayoutParams(imageRowParams);
        this.imageRow.addView(this.image);
        // The cap is the sizeR1 icon size scaled by screen density, times 1.25; adjustViewBounds
        // keeps the image's aspect ratio within it.
        int maxSize = (int) (IconSize.sizeR1.scale(this.getContext().getResources().getDisplayMetrics().density) * 1.25F);
        this.image.setMaxWidth(maxSize);
        this.image.setMaxHeight(maxSize);
        this.image.setAdjustViewBounds(true);
        this.caption = this.createLabel(1);
        this.caption.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        this.contentLayout.addView(this.caption);
    }

    @Override
    protected void bindContent(CellModel m, int index) {
        Bitmap bmp = (Bitmap) ((ImageCellModel) m).getPayload(index);
        this.image.setImageBitmap(bmp);
        boolean hasImage = bmp != null;
        // A null bitmap hides the row with GONE, leaving the caption as the only weighted child,
        // so it takes the whole content height.
        this.imageRow.setVisibility(hasImage ? LinearLayout.VISIBLE : LinearLayout.GONE);
        // The image is centred when there is no caption text; otherwise it is pushed down toward
        // the caption.
        this.imageRow.setGravity(StringUtil.isBlank(m.getSubtext(index)) ? Gravity.CENTER : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        this.bindText(this.caption, m, index);
        // With an image the caption gets one line at the top; without one it gets two lines,
        // centred.
        this.caption.setMaxLines(hasImage ? 1 : 2);
        // The OR keeps whatever gravity bits the caption already has.
        this.caption.setGravity(this.caption.getGravity() | (hasImage ? Gravity.TOP : Gravity.CENTER));
    }
}
