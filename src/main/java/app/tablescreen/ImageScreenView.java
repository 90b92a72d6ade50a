/*
 * Builds a scrolling screen of items from a QuizBlock. Each item is either a progress view or a
 * text with an optional image, and images are decoded to fit a width taken from a Size2. Items are
 * created through addItem, which calls createItemView, which calls loadBitmap. The views and
 * bitmap holders live in lists kept parallel by item index, and updateItem, removeItem and
 * onScreenHidden walk those lists. Before any item is built, the summed image bytes are checked;
 * above maxDataBytes, images are turned off for the whole screen. Tapping an image finds its item
 * by view ID, so updateViewIds must renumber the IDs after items move.
 */
package app.tablescreen;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;

import java.util.ArrayList;
import java.util.List;

import accessibility.AccessibilityHelper;
import app.bitmap2.BitmapUtils;
import app.bitmap2.DecodeResult;
import app.bitmap2.RecyclableBitmap;
import app.bluetooth.callback.ConnectionCallback;
import app.bluetooth.callback.ReadCallback;
import app.bluetooth.callback.ShutdownCallback;
import app.callback.FlagListener;
import app.core2.ZenlaroClientProxy;
import app.error.ProtocolException;
import app.events3.ErrorLog;
import app.form4.FormViewOptions;
import app.quiz.model.QuizBlock;
import app.radio.BaseScreenView;
import app.screen2.ScrollingScreenView;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui4.ButtonView;
import app.ui7.ViewFactory;
import formatter.FieldFormatter;
import app.model2.Color2;
import screen.ScreenHandler;

/**
 * The screen reports itself as not interactive, always ready and always navigable, and its event
 * data is null.
 */
public class ImageScreenView extends ScrollingScreenView implements ConnectionCallback, ShutdownCallback, ReadCallback, FlagListener, View.OnClickListener {

    private static final String TAG = ImageScreenView.class.getSimpleName();

    /**
     * Supplies the width that loadBitmap decodes against; applyState replaces it, which affects
     * only bitmaps decoded afterwards.
     */
    private Size2 sizeSource;
    /**
     * Vertical layout whose children are the item views in item order, so updateItem can find an
     * item by its child index.
     */
    private ViewGroup itemsLayout;
    /**
     * Holds the label and itemsLayout; it is this view itself in dialog mode and the scroll view's
     * content otherwise.
     */
    private ViewGroup contentContainer;
    private final QuizBlock screenModel;

    /**
     * itemViews, itemTextViews and itemImageViews each hold one entry per item at the item's
     * index. Progress items put a placeholder TextView and the progress view itself into the text
     * and image lists, which keeps the indexes aligned.
     */
    private List<View> itemViews = new ArrayList<View>();
    private List<View> itemTextViews = new ArrayList<View>();
    private List<View> itemImageViews = new ArrayList<View>();
    /**
     * Upper bound on the summed byte length of all image data of the screen, checked once in
     * initItems.
     */
    private final int maxDataBytes = 26214400;
    /**
     * Cleared by initItems when the byte limit is exceeded; after that no item decodes an image,
     * including in updateItem.
     */
    private boolean imagesEnabled = true;


    /**
     * One holder per item index, holding null where no bitmap was decoded, so recycle and set by
     * index always find an entry.
     */
    private final List<RecyclableBitmap> bitmapHolders = new ArrayList<>();


    public ImageScreenView(View view, FormViewOptions options, boolean nullValues, ScreenHandler screenHandler, BaseScreenView screenView, ErrorLog errorLog, Size2 sizeSource) {
        super(view, options, nullValues, screenHandler, screenView, errorLog, false);
        // screenModel and sizeSource must be set before initItems, because building the items
        // decodes images from the model at the current width.
        this.screenModel = (QuizBlock) options;
        this.sizeSource = sizeSource;
        initItems();
        setContentDescription("ImageScreenView");
        // contentContainer is assigned only inside initItems, so the accessibility setup has to
        // come after it.
        if(AccessibilityHelper.isAccessibilityEnabled()) {
            AccessibilityHelper.makeAccessible(contentContainer);
        }
    }

    /**
     * Adds up the byte lengths of the non-null image arrays; for three items with 10 bytes, no
     * data and 20 bytes, the result is 30.
     */
    private int totalDataSize(QuizBlock data) {
        int size = 0;
        for (int i = 0; i < data.getItemCount(); i++) {
            if (data.getImageData(i) != null)
                size += data.getImageData(i).length;
        }
        return size;
    }

    /**
     * Decodes the image of item idx for the available width and turns every failing decode status
     * into a null result, reporting the failure as a side effect.
     */
    private Bitmap loadBitmap(int idx) {

        // Starts from the full width; for a width of 1080, items at position 3 or 4 decode against
        // 540 and all others against 1080.
        int mode = sizeSource.getWidth();

        int pos = screenModel.getImagePosition(idx);
        // Images left or right of the text get half the width
        if (pos == 3 ||
                pos == 4)
            mode = mode / 2;

        Bitmap bitmap;
        DecodeResult result = BitmapUtils.decodeWithTargetMode(screenModel.getImageData(idx), 2, mode);

        // Status 0 is the only success. Statuses 1 and 2 report a size-limit ProtocolException, 4
        // fails silently, 6 shows an out-of-memory dialog, and any other status reports corrupt
        // data. Every failure returns null, which makes the caller drop the image view.
        switch (result.getStatus()) {
            case 0:
                bitmap = result.getBitmap();
                break;
            case 1:
            case 2:
                viewCreator.handleException(new ProtocolException((short) 291, "The image provided exceeds the data size of 5242880 bytes or the dimension limit of 16058880 pixels per image", (byte) 2));
                bitmap = null;
                break;
            case 4:
                bitmap = null;
                break;
            case 6:

                ZenlaroClientProxy.showOutOfMemoryDialog("Image data too large", ZenlaroClientProxy.getInstance().getActivity());
                bitmap = null;
                break;
            default:
                viewCreator.handleException(new ProtocolException((short) 291, "The provided image data was corrupt and could not be loaded", (byte) 2));
                bitmap = null;
                break;
        }
        return bitmap;
    }

    /**
     * Builds the view for item idx and, on every path, inserts exactly one entry at idx into
     * itemTextViews, itemImageViews and bitmapHolders; addItem adds the matching itemViews entry.
     */
    private View createItemView(int idx) {
        byte type = screenModel.getItemType(idx);
        // Number-type items get a progress view with no image, so a null holder and an unused
        // TextView fill their slots in the parallel lists.
        if (FieldFormatter.isNumberType(type)) {

            ButtonView stateView = ViewFactory.createProgressView(this.getContext(), screenModel, idx);
            TextView nullTextView = new TextView(getContext());
            itemTextViews.add(idx, nullTextView);
            itemImageViews.add(idx, stateView);


            RecyclableBitmap recyclableBitmap = new RecyclableBitmap(null);
            bitmapHolders.add(idx,
                    recyclableBitmap);

            return stateView;
        } else {
            byte pos = screenModel.getImagePosition(idx);
            Color2 font = (screenModel.getTextStyle(idx));
            byte align = screenModel.getTextAlign(idx);
            String txt = screenModel.getAnswerText(idx);
            LinearLayout imageItemLayout;

            // The position picks the layout resource: 2, 3 and 4 map to the top, left and right
            // variants, and any other value maps to the bottom one.
            switch (pos) {
                default:
                    imageItemLayout = (LinearLayout) inflater.inflate(R.layout.synevel_image_screen_image_bottom, null);
                    break;
                case 2:
                    imageItemLayout = (LinearLayout) inflater.inflate(R.layout.synevel_image_screen_image_top, null);
                    break;
                case 3:
                    imageItemLayout = (LinearLayout) inflater.inflate(R.layout.synevel_image_screen_image_left, null);
                    break;
                case 4:
                    imageItemLayout = (LinearLayout) inflater.inflate(R.layout.synevel_image_screen_image_right, null);
                    break;
            }


            TextView textView = (TextView) imageItemLayout.findViewById(R.id.ImageItemTextView);

            itemTextViews.add(idx, textView);
            ViewStyleHelper.applyTextViewStyleAligned(textView, font, align);
            textView.setText(txt);
            ImageView imageView = (ImageView) imageItemLayout.findViewById(R.id.ImageItemImageView);
            imageView.setId(idx); // Item index added for image onClick-callback
            imageView.setOnClickListener(this);
            ViewStyleHelper.applyCompactPadding(imageView);
            // Stays invisible unless a bitmap is decoded below.
            imageView.setVisibility(View.INVISIBLE);
            itemImageViews.add(idx, imageView);

            if (imagesEnabled) {
                Bitmap bitmap = loadBitmap(idx);

                if (bitmap != null) {

                    RecyclableBitmap recyclableBitmap = new RecyclableBitmap(bitmap);
                    bitmapHolders.add(idx,
                            recyclableBitmap);
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);

                    // Side images narrower than half the width switch to wrap-content with a 6 dp
                    // margin: a right margin at position 3 and a left margin at position 4. For a
                    // width of 1080, a 400 px bitmap gets the margin, while a 600 px bitmap keeps
                    // the inflated layout params.
                    if (pos == 3 || pos == 4) {
                        // Width check
                        if (sizeSource.getWidth() / 2 > bitmap.getWidth()) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            int padding = (int) DisplayUtils.dpToPx(6.0F);
                            if (pos == 3) {
                                params.setMargins(0, 0, padding, 0);
                            } else {
                                params.setMargins(padding, 0, 0, 0);
                            }
                            imageView.setLayoutParams(params);
                        }
                    }

                } else {

                    // With no bitmap, the image view is taken out of the layout; updateItem later
                    // detects this through a null parent and puts the view back once an image
                    // loads.
                    RecyclableBitmap recyclableBitmap = new RecyclableBitmap(null);
                    bitmapHolders.add(idx,
                            recyclableBitmap);

                    imageItemLayout.removeView(imageView);
                }
            } else {

                // Images were disabled by the size check, so the item keeps only its text.
                RecyclableBitmap recyclableBitmap = new RecyclableBitmap(null);
                bitmapHolders.add(idx,
                        recyclableBitmap);

                imageItemLayout.removeView(imageView);
            }

            return imageItemLayout;
        }
    }

    /**
     * Builds the screen layout and creates the views of all items.
     */

    private void initItems() {

        // In dialog mode the items go straight into this view; otherwise a header and a scroll
        // view are added and the scroll content becomes the container.
        if (isDialog) {
            contentContainer = this;
            addHeaderButton(screenModel, this);
        } else {
            setupHeader(screenModel);
            View scroll = app.ui.style.ViewFactory.createSimpleScreenScrollView(screenModel);
            addView(scroll);
            contentContainer = (ViewGroup) scroll.findViewById(R.id.SynevelScreenContent);
        }

        int itemCount = screenModel.getItemCount();

        // Checked before any item is built so that imagesEnabled applies to every item; the error
        // is reported, but the texts are still shown.
        int totalDataSize = totalDataSize(screenModel);
        if (totalDataSize > maxDataBytes) {
            imagesEnabled = false;
            viewCreator.handleException(new ProtocolException((short) 291, "Max. data size limit of " + maxDataBytes + " bytes for all images per question is exceeded", (byte) 2));
        }

        addTextLabel(screenModel.getLabel(), contentContainer);

        itemsLayout = new LinearLayout(this.getContext());
        ((LinearLayout) itemsLayout).setOrientation(LinearLayout.VERTICAL);


        contentContainer.addView(itemsLayout);

        // The addToContainer flag is ignored by addItem here.
        for (int i = 0; i < itemCount; i++) {
            addItem(i, true);
        }

        // Picks up the model's scroll index after all item views exist.
        scrollIndex = screenModel.getScrollIndex();
    }


    /**
     * Re-assigns the IDs of the given views to their positions in the list.
     *
     * @param views list of item views
     */

    protected void resetIds(List<View> views) {
        // Sets each view's ID to its list position; for example, after item 1 of 3 is removed, the
        // former item 2 gets ID 1.
        for (int i = 0; i < views.size(); i++) {
            View viewAt = views.get(i);
            viewAt.setId(i);
        }
    }




    // ====================
    // === SYNEVEL HOOK ===
    // ====================

    @Override
    public void updateItem(int idx) {
        String msg = "updateItem(idx=" + idx + ")";

        msg = "numOfItems: " + screenModel.getItemCount();

        // The item is found by its child position in itemsLayout, which addItem and removeItem
        // keep equal to the item index.
        View view = itemsLayout.getChildAt(idx);

        // Progress items are rebound in place; every other child is treated as an image item
        // layout.
        if (view instanceof ButtonView) {
            ButtonView stateView = ((ButtonView) view);
            stateView.bindItem(screenModel, idx);

            ViewStyleHelper.applyMarginsToViews(screenModel.getMarginSpacing(idx), stateView);
            ViewStyleHelper.applyPaddingToViews(screenModel.getPaddingSpacing(idx), stateView);
        } else {
            LinearLayout imageItemLayout = (LinearLayout) view;

            TextView textView = (TextView) itemTextViews.get(idx);
            Color2 titleTextFont = screenModel.getTextStyle(idx);
            byte titleTextAlignment = screenModel.getTextAlign(idx);
            String label = screenModel.getAnswerText(idx);
            byte position = screenModel.getImagePosition(idx);
            ViewStyleHelper.applyTextViewStyleAligned(textView, titleTextFont, titleTextAlignment);
            textView.setText(label);

            ImageView imageView = (ImageView) itemImageViews.get(idx);

            // A null parent means the image view was removed earlier because no bitmap was
            // available.
            boolean visible = imageView.getParent() != null;

            // The view is cleared before the old holder is recycled, so it no longer refers to
            // that bitmap.
            imageView.setImageBitmap(null);

            bitmapHolders.get(idx).recycle();


            Bitmap bitmap = imagesEnabled ? loadBitmap(idx) : null;


            // The holder at idx is replaced rather than inserted, so the list length stays equal
            // to the item count.
            RecyclableBitmap recyclableBitmap = new RecyclableBitmap(bitmap);
            bitmapHolders.set(idx, recyclableBitmap);

            if (bitmap != null) {


                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);

                // Image was not shown before, so it is added to the layout again
                if (!visible) {
                    // Positions 2 and 3 insert the image at child index 0; position 4 and all
                    // other values insert it at child index 1.
                    switch (position) {
                        case 2:
                            imageItemLayout.addView(imageView, 0);
                            break;
                        case 3:
                            imageItemLayout.addView(imageView, 0);
                            break;
                        case 4:
                            imageItemLayout.addView(imageView, 1);
                            break;
                        default:
                            imageItemLayout.addView(imageView, 1);
                            break;
                    }


                }
            } else {
                // Without a new bitmap, the image is hidden and removed, matching the layout that
                // createItemView builds for a failed decode.
                imageView.setVisibility(View.INVISIBLE);
                imageItemLayout.removeView(imageView);
            }

            // Spacing goes on the whole item layout, as in addItem.
            ViewStyleHelper.applyMarginsToViews(screenModel.getMarginSpacing(idx), imageItemLayout);
            ViewStyleHelper.applyPaddingToViews(screenModel.getPaddingSpacing(idx), imageItemLayout);
        }

    }

    @Override
    public void applyUpdates() {

    }

    @Override
    public void onScreenHidden() {
        super.onScreenHidden();

        // Posted to run later on the view's message queue, after the superclass has handled the
        // hide; it empties itemsLayout without a layout pass and recycles every non-null holder.
        this.post(new Runnable() {
            @Override
            public void run() {

                itemsLayout.removeAllViewsInLayout();

                for (RecyclableBitmap bitmapHolder : bitmapHolders) {
                    if (bitmapHolder != null) {
                        bitmapHolder.recycle();
                    }
                }
            }
        });
        // Runs at once, without waiting for the posted cleanup.
        ZenlaroClientProxy.getInstance().cancelRequest(1);
    }

    @Override
    public void beginUpdates() {

    }

    @Override
    public void clearState() {

    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public boolean canNavigate(boolean forward) {
        return true;
    }

    @Override
    public Object getEventData() {
        return null;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onFlagChanged(boolean completelyDecoded) {

    }

    @Override
    public void updateViewIds() {

        // All three lists are renumbered because onClick reads the item index from the image
        // view's ID.
        resetIds(itemViews);
        resetIds(itemTextViews);
        resetIds(itemImageViews);
    }

    @Override
    public void removeItem(int index, boolean removeFromContainer) {

        String msg = "removeItem(idx=" + index + ", addToViewContainer=" + removeFromContainer;

        // The image is detached from its view before its bitmap is recycled. Items after index
        // shift down by one, and their IDs stay stale until updateViewIds resets them.
        View imageViewRemove = itemImageViews.get(index);
        if (imageViewRemove instanceof ImageView) {
            ((ImageView) imageViewRemove).setImageBitmap(null);
        }

        // The holder is recycled before it is removed, so the entry dropped from the list is the
        // one that was released.
        bitmapHolders.get(index).recycle();
        bitmapHolders.remove(index);

        // The item layout's children are removed before the layout is detached from itemsLayout at
        // the same index. The three lists then drop their entry, so every later index shifts down
        // by one.
        LinearLayout imageItemLayout = (LinearLayout) itemViews.get(index);
        imageItemLayout.removeAllViews();
        itemsLayout.removeViewAt(index);
        itemViews.remove(index);
        itemImageViews.remove(index);
        itemTextViews.remove(index);
    }

    @Override
    public void applyState(Size2 source) {
        // Only stored; existing items keep their bitmaps until updateItem decodes them again at
        // the new width.
        sizeSource = (source);
    }

    @Override
    public void addItem(int index, boolean addToContainer) {
        // The view is inserted at index in both itemViews and itemsLayout, so child position and
        // list position stay equal; later items move up by one.
        View view = createItemView(index);
        itemViews.add(index, view);
        itemsLayout.addView(view, index);
        ViewStyleHelper.applyMarginsToViews(screenModel.getMarginSpacing(index), view);
        ViewStyleHelper.applyPaddingToViews(screenModel.getPaddingSpacing(index), view);
    }

    @Override
    protected View getViewAt(int index) {
        return itemViews.get(index);
    }

    @Override
    protected int getViewOffset(View view) throws Exception {
        // Offset of the view within its parent's parent: a parent at top 200 and a view at top 50
        // give 250.
        return (((View) view.getParent()).getTop() + view.getTop());
    }

    @Override
    public void refreshView() {

    }


    @Override
    public void onClick(View imageView) {
        if (imageView != null) {
            // The ID set in createItemView or updateViewIds is the item index; tapping an item
            // without image data does nothing.
            int idx = imageView.getId();
            if (screenModel.getImageData(idx) != null) {
                ZenlaroClientProxy.getInstance().showFullSizeImage(screenModel.getImageData(idx), this);
            }
        }
    }
}
