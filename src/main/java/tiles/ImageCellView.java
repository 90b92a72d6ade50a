/*
 * Tile showing one image above a one-line caption: buildContent adds both views once, and each
 * bind swaps in a thumbnail of the model's attachment sized to the tile width.
 */
package tiles;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import app.bitmap2.BitmapCodec;
import app.model4.CellModel;
import app.model4.SingleImageCellModel;

public class ImageCellView extends BaseCellView {
    private ImageView image;
    private TextView caption;

    public ImageCellView(SingleImageCellModel model, int index, int parentSize, OnClickListener clickListener) {
        super(model, index, parentSize, clickListener);
    }

    @Override
    protected void buildContent(CellModel model, int index) {
        this.image = new ImageView(this.getContext());
        this.image.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        this.contentLayout.addView(this.image);
        this.caption = this.createLabel(1);
        this.contentLayout.addView(this.caption);
    }

    @Override
    protected void bindContent(CellModel model, int index) {
        Bitmap orig = (Bitmap) ((SingleImageCellModel) model).getAttachment(index);
        // One pixel narrower than contentWidth; each thumbnail goes into bitmaps for
        // recycleBitmaps, while the original bitmap is not tracked.
        Bitmap thumb = BitmapCodec.thumbnailOfWidth(orig, this.contentWidth - 1);
        this.image.setImageBitmap(thumb);
        this.bindText(this.caption, model, index);
        this.bitmaps.add(thumb);
    }
}
