/*
 * Shows a quiz answer screen where answer icons sit over a background image, and tapping one
 * records that answer. The constructor reads the background, and setupScreen then picks
 * screenMode. Mode 0 draws the icons on a generated menu bitmap, and mode 1 shows the image scaled
 * to the screen width. Mode 2 shows a scaled overview whose touch opens mode 3, a draggable
 * full-size image, and the switch button toggles between 2 and 3. Item views laid over the image
 * pass their touches to the image view, whose option callbacks turn a choice into an AnswerRecord
 * sent to eventSink. Bitmaps made along the way go into ownedBitmaps and are recycled when the
 * screen is hidden.
 */
package app.tablescreen;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import accessibility.AccessibilityHelper;
import app.bitmap2.BitmapCodec;
import app.bitmap2.BitmapUtils;
import app.bitmap2.RecyclableBitmap;
import app.bluetooth.callback.DisconnectCallback;
import app.bluetooth.callback.ReadCallback;
import app.bluetooth.callback.ShutdownCallback;
import app.codes.ByteCodeSets;
import app.core2.ZenlaroClientProxy;
import app.events3.ErrorLog;
import app.form4.AnswerRecord;
import app.form4.FormViewOptions;
import app.image.ImageBorders;
import app.quiz.model.QuizSection;
import app.radio.BaseScreenView;
import app.screen2.ScreenView;
import app.ui.header.SwitchViewHost;
import app.ui.header.SwitchViewListener;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;
import app.util.StringUtil;
import screen.ScreenHandler;
import ui.imagemenu.DraggableImageView;
import ui.imagemenu.ImageMenuListener;
import ui.imagemenu.ImageMenuOption;
import ui.imagemenu.ImageMenuView;
import ui.imagemenu.RowComparator;
import ui.imagemenu.YPositionComparator;

/**
 * This object is passed to ImageMenuView and DraggableImageView when they are built, to the
 * preview image as its touch listener and to the header as the switch button listener, so their
 * callbacks all land in the methods below.
 */
public class ImageMenuScreenView extends ScreenView implements DisconnectCallback, ShutdownCallback, ReadCallback, ImageMenuListener, View.OnTouchListener, SwitchViewListener, DraggableImageView.ScrollListener
{

    private final String className = ImageMenuScreenView.class.getSimpleName();

    // Tag key holding an item view's original position
    private final int pointTagKey = 50331648;

    // Tag key marking item views placed on the overlay
    private final int booleanTagKey = 67108864;

    private final String itemTag = "ImageMenuItem";

    /**
     * Current layout: -1 before setupScreen chooses one, 0 generated menu bitmap, 1 image scaled
     * to screen width, 2 scaled overview in previewImageView, 3 draggable detailView with item
     * views; applyState, reloadContent and resetScreen branch on it.
     */
    private int screenMode = -1;
    /**
     * Options rebuilt from settings by buildMenuItems or buildScaledItems; callers clear it first,
     * because both methods append and the dialog row grouping in buildMenuItems reads exactly
     * getAnswerCount entries.
     */
    private final ArrayList<ImageMenuOption> menuItems = new ArrayList<>();
    private ImageMenuView basicView;
    private DraggableImageView detailView;
    /**
     * Index of the answer last chosen or marked selected in settings, -1 when none;
     * updateTextLabel shows nothing while it is -1.
     */
    private int selectedIndex = -1;
    /**
     * Bitmaps this screen made or took over and must recycle; onScreenHidden recycles every entry
     * and clears the list.
     */
    private final List<RecyclableBitmap> ownedBitmaps = new ArrayList<>();
    /**
     * Background image in modes 1 to 3; in mode 0 it holds the generated menu bitmap instead.
     */
    private Bitmap sourceBitmap;
    private TextView textView;
    /**
     * Value of BitmapUtils.allocationSize for sourceBitmap when last checked, -1 when none is
     * recorded; updateSourceBitmap compares against it to decide whether the background changed.
     */
    private int sourceHash = -1;
    /**
     * Ratio of the shown image width to the source width, set by createBasicView and used by
     * buildScaledItems to shrink icons; 1.0 means no scaling.
     */
    private double scaleFactor = 1.0;

    /**
     * Built in a field initializer, which runs after the superclass constructor, so getContext
     * already works here; setupBasicMode and showPreviewMode replace it with new layouts.
     */
    private RelativeLayout overlayLayout = new RelativeLayout(getContext());
    /**
     * Transparent item views made by reloadDummyList, one per menu item, which refreshLayers adds
     * to overlayLayout.
     */
    private List<View> basicItemViews = new ArrayList<>();
    /**
     * Item views for mode 3, rebuilt by showPreviewMode; onScroll moves them with the dragged
     * image using the position stored under pointTagKey.
     */
    private List<View> previewItemViews = new ArrayList<>();
    private SwitchViewHost switchViewHost;

    private LinearLayout previewLayout;
    private ImageView previewImageView;
    private Bitmap previewBitmap;
    /**
     * Set by onScreenHidden so that later configuration changes no longer rebuild the screen.
     */
    private boolean destroyed;

    private final QuizSection settings;
    private boolean showTextLabel;
    /**
     * True when ByteCodeSets.isLinkCode accepts the selection type; it decides whether the
     * selection line with textView is kept, whether options draw as selected, and whether a choice
     * goes to onAction or onResult.
     */
    private final boolean isEditable;
    private Size2 screenSize;
    /**
     * Icon from getEmptyIcon(false), used for answers without an icon and as the size bound that
     * decides which icons are registered for recycling.
     */
    private final android.graphics.Bitmap emptyBitmap;
    /**
     * Icon from getEmptyIcon(true), used as the bordered icon for answers without one and as the
     * size bound for the icon in updateTextLabel.
     */
    private final android.graphics.Bitmap placeholderBitmap;
    /**
     * Scroll view holding the layout in modes 0 and 1; resetScreen and rebuildBasicMode remove it
     * from this view.
     */
    private ScrollView screenView;
    /**
     * Parent of the screen content: a view inside screenView in modes 0 and 1, and this view
     * itself in modes 2 and 3.
     */
    private ViewGroup contentContainer;

    /**
     * The fields must be set before updateSourceBitmap and setupScreen run, because both read
     * settings, and setupScreen picks the mode from sourceBitmap and the change flag
     * updateSourceBitmap returns.
     */
    public ImageMenuScreenView(View view, FormViewOptions options, boolean dialog, ScreenHandler handler, BaseScreenView parentView, ErrorLog errorLog, Size2 size) {
        super(view, options, dialog, handler, parentView, errorLog);

        this.settings = (QuizSection)options;
        this.showTextLabel = this.settings.showsTextLabel();
        this.isEditable = ByteCodeSets.isLinkCode(this.settings.getSelectionType());
        this.screenSize = size;
        this.emptyBitmap = (android.graphics.Bitmap)this.fieldConfig.getEmptyIcon(false);
        this.placeholderBitmap = (android.graphics.Bitmap)this.fieldConfig.getEmptyIcon(true);
        // On this first call sourceHash is -1, so this returns true whenever a background image
        // exists, letting setupScreen choose between modes 1 and 2.
        boolean sourceChanged = this.updateSourceBitmap();
        this.setupScreen(false, sourceChanged);
        this.setContentDescription("ImageScreenImageSelectScreenView");
    }

    /**
     * Called when an option is chosen in the image view. Editable screens send the answer as an
     * action event built from getAnswerEvent; others return it as the result for the target
     * screen. selectedIndex is set first because all three answer getters read it.
     */
    @Override
    public void onOptionSelected(ImageMenuOption selectedOption)
    {
        this.playSoundEffect(SoundEffectConstants.CLICK);
        if (this.isEditable)
        {
            this.notifyDone();
            this.selectedIndex = selectedOption.getIndex();
            AnswerRecord answer = new AnswerRecord(this.settings.getAnswerKey(this.selectedIndex), this.settings.getAnswerValue(this.selectedIndex), this.settings.getAnswerText(this.selectedIndex));
            this.eventSink.onAction(this.createEvent(this.settings.getAnswerEvent(this.selectedIndex), answer));
        }
        else
        {
            this.selectedIndex = selectedOption.getIndex();
            AnswerRecord answer = new AnswerRecord(this.settings.getAnswerKey(this.selectedIndex), this.settings.getAnswerValue(this.selectedIndex), this.settings.getAnswerText(this.selectedIndex));
            this.eventSink.onResult(answer, this.settings.getTargetScreen());
        }
    }

    /**
     * Marks the screen destroyed at once but defers teardown to a posted runnable that runs on the
     * UI thread. Views are removed before the bitmaps are released and recycled, so nothing still
     * attached draws a recycled bitmap.
     */
    @Override
    public void onScreenHidden()
    {
        this.destroyed = true;
        post(new Runnable()
        {
            @Override
            public void run()
            {
                ImageMenuScreenView.this.removeAllViewsInLayout();
                if (ImageMenuScreenView.this.detailView != null)
                {
                    ImageMenuScreenView.this.detailView.releaseBitmaps();
                }

                if (ImageMenuScreenView.this.basicView != null)
                {
                    ImageMenuScreenView.this.basicView.releaseBitmaps();
                }

                Iterator iterator = ImageMenuScreenView.this.ownedBitmaps.iterator();

                while (iterator.hasNext())
                {
                    RecyclableBitmap bitmap = (RecyclableBitmap)iterator.next();
                    if (bitmap != null)
                    {
                        bitmap.recycle();
                    }
                }

                ImageMenuScreenView.this.ownedBitmaps.clear();
                ImageMenuScreenView.this.basicView = null;

                // In modes 2 and 3 contentContainer is this view, which removeAllViewsInLayout has
                // already emptied.
                ImageMenuScreenView.this.contentContainer.removeAllViews();
                ImageMenuScreenView.this.contentContainer = null;
            }
        });
    }

    /**
     * Called by the draggable image as it moves. Each item view returns to its original position
     * from pointTagKey plus the offset, so the items follow the image: an item stored at (300,
     * 200) with offset (-100, -50) ends at (200, 150). Ids are reset to list order.
     */
    @Override
    public void onScroll(float x, float y)
    {
        for (int i = 0; i < this.previewItemViews.size(); i++)
        {
            View v = this.previewItemViews.get(i);
            Point p = (Point)v.getTag(pointTagKey);
            int xOffset = p.x;
            int yOffset = p.y;
            v.setX(xOffset + x);
            v.setY(yOffset + y);
            v.setId(i);
        }
    }

    /**
     * Stores the new screen size and redoes the layout the current mode needs; in mode -1 nothing
     * is rebuilt.
     */
    @Override
    public void applyState(Size2 size)
    {
        this.screenSize = size;
        switch (this.screenMode)
        {
            case 0 :
                this.reloadContent();
                break;
            case 1 :
                this.rebuildBasicMode();
                break;
            case 2 :
                this.showBasicPreview();
                break;
            case 3 :
                this.showPreviewMode();
        }
    }

    /**
     * Fetches the background again and rebuilds the whole screen through resetScreen; this is
     * skipped once the screen is hidden, since the posted teardown clears contentContainer.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        if (!this.destroyed)
        {
            this.updateSourceBitmap();
            this.resetScreen();
        }
    }

    /**
     * Only touches on previewImageView (mode 2) act: the touch is mapped into full-image
     * coordinates, detailView is centred there and mode 3 is shown. Returning false leaves the
     * event unconsumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        this.notifyDone();
        if (view.equals(this.previewImageView))
        {
            Point touchPoint = new Point((int)event.getX(), (int)event.getY());
            int measuredHeight = this.previewImageView.getMeasuredHeight();
            int measuredWidth = this.previewImageView.getMeasuredWidth();
            int intrinsicHeight = this.previewImageView.getDrawable().getIntrinsicHeight();
            int intrinsicWidth = this.previewImageView.getDrawable().getIntrinsicWidth();
            // The smaller of the two ratios decides the fit. Example: view 1080x1500 and image
            // 1080x540 give 1500/540, about 2.78, against 1080/1080 = 1, so the else branch yields
            // 1080x540.
            int imageWidth;
            int imageHeight;
            // Size of the image as actually shown inside the view
            if ((float)measuredHeight / (float)intrinsicHeight <= (float)measuredWidth / (float)intrinsicWidth)
            {
                imageWidth = intrinsicWidth * measuredHeight / intrinsicHeight;
                imageHeight = measuredHeight;
            }
            else
            {
                imageWidth = measuredWidth;
                imageHeight = intrinsicHeight * measuredWidth / intrinsicWidth;
            }

            StringBuilder widthText = new StringBuilder();
            widthText.append("iw=");
            widthText.append(imageWidth);
            StringBuilder heightText = new StringBuilder();
            heightText.append("ih=");
            heightText.append(imageHeight);
            // Removes the horizontal margin left when the shown image is narrower than the screen.
            // Example: screen 1080 and image 900 leave a 90 px margin, so a touch at x 540 becomes
            // 450.
            int offsetX = touchPoint.x - (this.screenSize.getWidth() - imageWidth) / 2;
            // Ratio of the full overlay to the shown image. Example: 2160/1080 gives 2, so
            // the touch point scales into full-image coordinates.
            float scaleX = (float)this.detailView.getOverlayBitmap().getWidth() / (float)imageWidth;
            float scaleY = (float)this.detailView.getOverlayBitmap().getHeight() / (float)imageHeight;
            this.detailView.centerOn((int)(scaleX * offsetX), (int)(scaleY * touchPoint.y));
            this.showPreviewMode();
            this.screenMode = 3;
        }

        return false;
    }

    /**
     * Fixed answers: the screen is always ready, reports itself non-interactive, has no event data
     * and allows navigation, and the update and state hooks do nothing.
     */
    @Override
    public boolean isReady()
    {
        return true;
    }

    @Override
    public boolean isInteractive()
    {
        return false;
    }

    @Override
    public void beginUpdates()
    {
    }

    @Override
    public Object getEventData()
    {
        return null;
    }

    @Override
    public void applyUpdates()
    {
    }

    @Override
    public void clearState()
    {
    }

    @Override
    public boolean canNavigate(boolean force)
    {
        return true;
    }

    /**
     * A tap records an answer only on non-editable screens, where the result is returned at once;
     * on editable screens it just plays the click, and the answer comes through onOptionSelected.
     */
    @Override
    public void onOptionTapped(ImageMenuOption option)
    {
        this.playSoundEffect(SoundEffectConstants.CLICK);
        if (!this.isEditable)
        {
            this.selectedIndex = option.getIndex();
            AnswerRecord answer = new AnswerRecord(this.settings.getAnswerKey(this.selectedIndex), this.settings.getAnswerValue(this.selectedIndex), this.settings.getAnswerText(this.selectedIndex));
            this.eventSink.onResult(answer, this.settings.getTargetScreen());
        }
    }

    @Override
    public void refreshView()
    {
    }

    /**
     * A changed background rebuilds everything through resetScreen. Otherwise the options are
     * rebuilt in place: mode 0 regenerates the menu bitmap and gives a copy to basicView, and the
     * other modes rebuild the scaled options for whichever view the mode shows.
     */
    @Override
    public void reloadContent()
    {
        boolean sourceChanged = this.updateSourceBitmap();
        if (sourceChanged)
        {
            this.resetScreen();
        }
        else
        {
            this.menuItems.clear();
            this.basicItemViews.clear();
            android.graphics.Bitmap menuBitmap;
            android.graphics.Bitmap source;
            android.graphics.Bitmap sourceCopy;
            if (this.isBasicMode())
            {
                menuBitmap = this.buildMenuItems();
                this.sourceBitmap = menuBitmap;
                // Records the generated bitmap's value in sourceHash, which later
                // updateSourceBitmap calls compare against.
                this.sourceHash = BitmapUtils.allocationSize(this.sourceBitmap);
                source = this.sourceBitmap;
                // basicView gets its own copy, registered in ownedBitmaps, so what it shows stays
                // apart from sourceBitmap, which updateSourceBitmap may recycle.
                sourceCopy = source.copy(BitmapUtils.configOf(source), false);
                this.ownedBitmaps.add(new RecyclableBitmap(sourceCopy));
                this.basicView.setImage(this.menuItems, sourceCopy);
            }
            else
            {
                this.buildScaledItems();
                switch (this.screenMode)
                {
                    case 0 :
                    case 1 :
                        this.basicView.setOptions(this.menuItems);
                        break;
                    case 2 :
                    case 3 :
                        this.detailView.setOptions(this.menuItems);
                }
            }

            if (this.isEditable)
            {
                // textView exists only on editable screens, where setup looked it up.
                this.updateTextLabel();
            }
        }

    }

    /**
     * Toggles between the overview (mode 2) and the draggable detail (mode 3); in modes 0 and 1
     * the button does nothing.
     */
    @Override
    public void onSwitchViewClicked()
    {
        switch (this.screenMode)
        {
            case 2:
                this.showPreviewMode();
                this.screenMode = 3;
                break;
            case 3:
                this.showBasicPreview();
                this.screenMode = 2;
        }
    }

    /**
     * Builds mode 2. It removes the label, preview image and overlay so that re-adding cannot add
     * them twice, and puts the label back on top only when there is question text. It then shows a
     * fresh copy of the overlay scaled to the screen width. The switch button gets its normal
     * icons here and the back icons in mode 3.
     */
    private void showBasicPreview()
    {
        this.previewLayout.removeView(this.label);
        this.previewLayout.removeView(this.previewImageView);
        this.previewLayout.removeView(this.overlayLayout);
        if (!StringUtil.isBlank(this.settings.getQuestionText()))
        {
            this.previewLayout.addView(this.label, 0);
        }

        this.previewBitmap = BitmapCodec.scaleToWidth(this.detailView.getOverlayBitmap(), this.screenSize.getWidth());
        this.previewImageView.setImageBitmap(this.previewBitmap);
        this.previewLayout.addView(this.previewImageView);
        this.previewLayout.invalidate();
        this.switchViewHost.setSwitchViewIcons((android.graphics.Bitmap)this.fieldConfig.getSwitchIcon(false), (android.graphics.Bitmap)this.fieldConfig.getSwitchIcon(true));
        this.switchViewHost.setSwitchViewButtonEnabled(true);
    }

    /**
     * Shows the selected answer's text and icon in textView. A null icon uses placeholderBitmap,
     * and an icon that fits inside placeholderBitmap is used as is. A larger one is scaled by
     * height: a 256 px tall icon with a 64 px placeholder scales by 0.25 to 64 px.
     */
    private void updateTextLabel()
    {
        if (!this.showTextLabel)
        {
            this.textView.setVisibility(View.GONE);
        }
        else
        {
            if (this.selectedIndex == -1)
            {
                return;
            }

            this.textView.setText(this.settings.getAnswerText(this.selectedIndex));
            android.graphics.Bitmap icon = (android.graphics.Bitmap)this.settings.getAnswerIcon(this.selectedIndex);
            if (icon == null)
            {
                BitmapDrawable placeholderDrawable = new BitmapDrawable(this.getResources(), this.placeholderBitmap);
                this.textView.setCompoundDrawablesWithIntrinsicBounds(placeholderDrawable, null, null, null);
            }
            else if (icon.getWidth() <= this.placeholderBitmap.getWidth() && icon.getHeight() <= this.placeholderBitmap.getHeight())
            {
                BitmapDrawable iconDrawable = new BitmapDrawable(this.getResources(), icon);
                this.textView.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
            }
            else
            {
                float scale = (float)this.placeholderBitmap.getHeight() / (float)icon.getHeight();
                android.graphics.Bitmap scaledIcon = BitmapCodec.scaleBy(icon, scale);
                BitmapDrawable scaledDrawable = new BitmapDrawable(this.getResources(), scaledIcon);
                this.textView.setCompoundDrawablesWithIntrinsicBounds(scaledDrawable, null, null, null);
            }

            this.textView.setCompoundDrawablePadding(UiDimens.iconPaddingSmall);
            ViewStyleHelper.applyTextViewStyleAligned(this.textView, this.settings.getAnswerTextStyle(this.selectedIndex), this.settings.getAnswerTextAlignment(this.selectedIndex));
            ViewStyleHelper.applyMarginsToViews(this.settings.getAnswerMargins(this.selectedIndex), this.textView);
            ViewStyleHelper.applyPaddingToViews(this.settings.getAnswerPadding(this.selectedIndex), this.textView);
        }
    }

    /**
     * Adds the current item views to overlayLayout; refreshLayers removes the old ones first, so
     * no item is added twice.
     */
    private void addOverlayViews()
    {
        for (int i = 0; i < this.basicItemViews.size(); i++)
        {
            View itemView = this.basicItemViews.get(i);
            this.overlayLayout.addView(itemView);
        }

    }

    // Forwards a touch on an item view to the image view below it, at the item's centre
    private void dispatchTouchToView(View view)
    {
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis() + 200L;
        Point position = (Point)view.getTag(this.pointTagKey);
        float left = (float)position.x;
        float top = (float)position.y;
        int width = view.getWidth();
        int height = view.getHeight();
        // Uses the stored original position, not the current one. Example: an item at (100, 40)
        // with width 60 and height 60 gives a centre of (130, 70); integer halving drops an odd
        // pixel.
        float centerX = left + (float)(width / 2);
        float centerY = top + (float)(height / 2);
        MotionEvent touchEvent;
        if (this.isDetailOrPreviewMode())
        {
            if (this.detailView != null)
            {
                // The draggable detail view gets ACTION_DOWN. The basic view below gets
                // ACTION_UP, with the event time 200 ms after the down time.
                touchEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, centerX, centerY, 0);
                this.detailView.dispatchTouchEvent(touchEvent);
            }
        }
        else if (this.basicView != null)
        {
            // The item views sit at image pixels; the basic view takes touches in its own
            // coordinates, where the image may be scaled.
            float[] point = {centerX, centerY};
            this.basicView.getImageMatrix().mapPoints(point);
            touchEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, point[0], point[1], 0);
            this.basicView.dispatchTouchEvent(touchEvent);
        }

    }

    /**
     * Makes a transparent square of side size at (x, y). It stores that position under pointTagKey
     * for scrolling and touch forwarding, and marks the view with booleanTagKey so
     * removeTaggedViews can find it. Focus is turned off, and setClickListener adds listeners that
     * send touches and clicks to dispatchTouchToView.
     */
    private View createItemView(int x, int y, int size, String description, String accessibilityText, boolean selected)
    {
        View itemView = new View(this.getContext());
        itemView.setContentDescription(description);
        if (AccessibilityHelper.isAccessibilityEnabled())
        {
            AccessibilityHelper.setDescription(itemView, true, accessibilityText, selected);
        }

        itemView.setX((float)x);
        itemView.setY((float)y);
        itemView.setTag(this.pointTagKey, new Point(x, y));
        itemView.setTag(this.booleanTagKey, Boolean.TRUE);
        itemView.setBackgroundColor(Color.TRANSPARENT);
        itemView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        itemView.setFocusableInTouchMode(false);
        itemView.setFocusable(false);
        itemView.setClickable(false);
        // View.setOnClickListener makes a view clickable again, so after this call the item view
        // does receive clicks.
        this.setClickListener(itemView);
        return itemView;
    }

    /**
     * Replaces basicItemViews with new item views for the current menuItems and re-layers
     * overlayLayout.
     */
    private void reloadDummyList()
    {
        this.basicItemViews = this.getDummyList();
        this.refreshLayers();
    }

    /**
     * True when the bitmap exceeds emptyBitmap in width or height. Only such icons are registered
     * in ownedBitmaps, so the option builders never register emptyBitmap or placeholderBitmap
     * themselves.
     */
    private boolean isLargerThanMenu(android.graphics.Bitmap bitmap)
    {
        return bitmap.getWidth() > this.emptyBitmap.getWidth() || bitmap.getHeight() > this.emptyBitmap.getHeight();
    }

    /**
     * Collects the marked children first and removes them afterwards, because removing inside the
     * first loop would shift the indexes it walks. Children without a true booleanTagKey tag, such
     * as the image views, stay.
     */
    private void removeTaggedViews()
    {
        int childCount = this.overlayLayout.getChildCount();
        List<View> taggedViews = new ArrayList<>();

        for (int i = 0; i < childCount; i++)
        {
            Object tag = this.overlayLayout.getChildAt(i).getTag(this.booleanTagKey);
            if (tag instanceof Boolean && (Boolean) tag)
            {
                taggedViews.add(this.overlayLayout.getChildAt(i));
            }
        }

        for (View taggedView : taggedViews)
        {
            this.overlayLayout.removeView(taggedView);
        }
    }

    /**
     * Moves basicView, or failing that detailView, to the last child position of overlayLayout so
     * it draws above the item views. A view is moved only when its parent is overlayLayout, and
     * once basicView is moved, detailView is not checked.
     */
    private void bringOverlaysToFront()
    {
        if (this.basicView != null)
        {
            ViewParent basicParent = this.basicView.getParent();
            RelativeLayout layout = this.overlayLayout;
            if (basicParent == layout)
            {
                layout.removeView(this.basicView);
                this.overlayLayout.addView(this.basicView);
                return;
            }
        }

        if (this.detailView != null)
        {
            ViewParent detailParent = this.detailView.getParent();
            RelativeLayout layout = this.overlayLayout;
            if (detailParent == layout)
            {
                layout.removeView(this.detailView);
                this.overlayLayout.addView(this.detailView);
            }
        }

    }

    /**
     * The order matters: the old item views go, the current ones are added, and then the image
     * view is moved back to the last place.
     */
    private void refreshLayers()
    {
        this.removeTaggedViews();
        this.addOverlayViews();
        this.bringOverlaysToFront();
    }

    /**
     * Builds one item view per option at the option's offset and size, with content description
     * ImageMenuItem plus its index and an id equal to that index.
     */
    private List<View> getDummyList()
    {
        ArrayList itemViews = new ArrayList();
        for (int i = 0; i < this.menuItems.size(); i++)
        {
            ImageMenuOption option = this.menuItems.get(i);
            StringBuilder description = new StringBuilder();
            description.append("ImageMenuItem");
            description.append(i);
            View itemView = this.createItemView(option.getOffsetX(), option.getOffsetY(), option.getSize(), description.toString(), option.getLabel(), option.isSelected());
            itemView.setId(i);
            itemViews.add(itemView);
        }

        return itemViews;
    }

    /**
     * Copies the source and, if it is wider than the screen, scales the copy to the screen width
     * and sets scaleFactor from the result; 1600 px on an 800 px screen gives 0.5. Outside mode 0
     * the options are then rebuilt at that scale, because mode 0 options come from buildMenuItems.
     * After an out-of-memory dialog it returns null.
     */
    private ImageMenuView createBasicView()
    {
        android.graphics.Bitmap scaledBitmap = null;
        android.graphics.Bitmap sourceCopy;
        try {
            sourceCopy = this.sourceBitmap.copy(BitmapUtils.configOf(this.sourceBitmap), false);
            this.ownedBitmaps.add(new RecyclableBitmap(sourceCopy));
            this.scaleFactor = 1.0;
            if (sourceCopy.getWidth() > this.screenSize.getWidth()) {
                scaledBitmap = BitmapCodec.scaleToWidth(sourceCopy, this.screenSize.getWidth());
                this.ownedBitmaps.add(new RecyclableBitmap(scaledBitmap));
                // The unscaled copy is recycled once the scaled one exists; only the scaled bitmap
                // is shown.
                sourceCopy.recycle();
                this.scaleFactor = (double) scaledBitmap.getWidth() / (double) this.sourceBitmap.getWidth();
                sourceCopy = scaledBitmap;
            }
        } catch (OutOfMemoryError e) {
            ZenlaroClientProxy.showOutOfMemoryDialog("Image data too large", ZenlaroClientProxy.getInstance().getActivity());
            return null;
        }

        if (!this.isBasicMode())
        {
            this.buildScaledItems();
        }

        android.graphics.Bitmap image = sourceCopy;
        if (scaledBitmap != null)
        {
            image = scaledBitmap;
        }

        return new ImageMenuView(this.getContext(), image, this.menuItems, this.screenSize.getWidth(), this);
    }

    /**
     * Gives DraggableImageView a full-size copy of the source and the options built at the current
     * scaleFactor; after an out-of-memory dialog it returns null.
     */
    private DraggableImageView createDetailView()
    {
        android.graphics.Bitmap sourceCopy;
        try
        {
            sourceCopy = this.sourceBitmap.copy(BitmapUtils.configOf(this.sourceBitmap), false);
            this.ownedBitmaps.add(new RecyclableBitmap(sourceCopy));
        }
        catch (OutOfMemoryError e)
        {
            ZenlaroClientProxy.showOutOfMemoryDialog("Image data too large", ZenlaroClientProxy.getInstance().getActivity());
            return null;
        }

        this.buildScaledItems();
        return new DraggableImageView(this.getContext(), sourceCopy, this.menuItems, this, this);
    }

    /**
     * Finds the question label in the given layout, stores it in the inherited label field, pads
     * it and calls applyTrailerLabel.
     */
    private void bindQuestionText(ViewGroup group, String questionText)
    {
        this.label = (TextView)group.findViewById(com.zenlaro.client.android.app.demo.R.id.SynevelScreensQuestionTextView);
        ViewStyleHelper.applyDefaultPadding(this.label);
        this.applyTrailerLabel();
    }

    /**
     * Builds the options for mode 0 and returns a generated bitmap to show them on, 95% of the
     * screen wide (1026 px on a 1080 px screen). Outside dialogs its height is the screen height
     * minus the icon-height rows the rest of the screen takes. In dialogs the option rows are
     * spread evenly and the bitmap is sized to fit them.
     */
    private android.graphics.Bitmap buildMenuItems()
    {
        this.selectedIndex = -1;
        int menuWidth = (int)((float)this.screenSize.getWidth() * 0.95F);
        int maxIconWidth = this.emptyBitmap.getWidth();
        int maxIconHeight = this.emptyBitmap.getHeight();
        int menuHeight;
        if (!this.isDialog)
        {
            // Rows of icon height taken by the rest of the screen
            int reservedRows = 6;
            if (StringUtil.isBlank(this.settings.getQuestionText()))
            {
                reservedRows = 5;
            }

            if (!this.isEditable)
            {
                reservedRows = reservedRows - 1;
            }
            // Example: screen height 1920, icon height 120, question present and editable gives 6
            // rows, so 1920 - 720 = 1200 px; with no question and not editable it is 4 rows,
            // leaving 1440.
            menuHeight = this.screenSize.getHeight() - reservedRows * maxIconHeight;
        }
        else
        {
            // Replaced below when the dialog has options; with none the bitmap is 1 px tall.
            menuHeight = 1;
        }

        int answerCount = this.settings.getAnswerCount();

        int iconHeight = 0;

        for (int index = 0; index < answerCount; index++)
        {
            boolean noIcon = this.settings.getAnswerIcon(index) == null;
            android.graphics.Bitmap icon;
            android.graphics.Bitmap borderedIcon;
            if (noIcon)
            {
                icon = this.emptyBitmap;
                borderedIcon = this.placeholderBitmap;
            }
            else
            {
                icon = (android.graphics.Bitmap)this.settings.getAnswerIcon(index);
                if (this.isDialog)
                {
                    if (icon.getWidth() > maxIconWidth || icon.getHeight() > maxIconHeight)
                    {
                        // In dialogs an icon larger than emptyBitmap in either dimension is scaled
                        // to emptyBitmap's width.
                        icon = BitmapCodec.scaleToWidth(icon, maxIconWidth);
                    }
                }

                borderedIcon = ImageBorders.addBorder(icon, true, this.settings.getBorderColor(), this.settings.getBorderWidth(), this.settings.getBorderStyle());
            }

            int borderedHeight = borderedIcon.getHeight();

            if (this.isLargerThanMenu(icon))
            {
                this.ownedBitmaps.add(new RecyclableBitmap(icon));
                this.ownedBitmaps.add(new RecyclableBitmap(borderedIcon));
            }

            int x = this.settings.getAnswerX(index);
            int y = this.settings.getAnswerY(index);
            boolean selected = this.settings.isAnswerSelected(index);
            if (selected)
            {
                // If several answers are marked selected, the last one wins.
                this.selectedIndex = index;
            }

            int iconWidth = icon.getWidth();
            boolean showSelected = false;
            if (this.isEditable)
            {
                showSelected = selected;
            }

            ImageMenuOption option = new ImageMenuOption(icon, borderedIcon, x, y, iconWidth, index, showSelected, this.settings.getAnswerLabel(index));
            // Only the last option's bordered height survives the loop; the dialog height below
            // uses it as the row height.
            iconHeight = borderedHeight;
            this.menuItems.add(option);
        }

        if (this.isDialog && this.menuItems.size() > 0)
        {
            // The second sort orders the options by y and, within a row, by x. Collections.sort is
            // stable, so options at the same place keep the order of the first sort.
            Collections.sort(this.menuItems, new RowComparator());
            Collections.sort(this.menuItems, new YPositionComparator());
            // Group the options into rows by their y position
            Hashtable rows = new Hashtable();

            // This loop runs over answerCount entries, so menuItems must hold exactly this call's
            // options; every caller clears it before calling.
            for (int index = 0; index < answerCount; index++)
            {
                ImageMenuOption option = this.menuItems.get(index);
                int rowY = option.getY();
                ArrayList row = (ArrayList)rows.get(new Integer(rowY));
                if (row == null)
                {
                    row = new ArrayList();
                }

                row.add(option);
                rows.put(new Integer(rowY), row);
            }

            // Hashtable keys come back in no set order, so they are collected and then sorted to
            // list the rows from top to bottom.
            Enumeration keys = rows.keys();
            int rowCount = rows.size();
            Integer[] rowKeys = new Integer[rowCount];
            int rowIndex = 0;

            while (keys.hasMoreElements())
            {
                rowKeys[rowIndex] = (Integer)keys.nextElement();
                rowIndex++;
            }

            Arrays.sort(rowKeys);
            // Example: 3 rows of 100 px bordered icons give 3 * 100 * 1.1 = 330 px.
            menuHeight = (int)(iconHeight * rowCount * 1.1F);
            // Spread the rows evenly over 1000 units
            int rowSpacing = (int)(1000.0f / (float)rowCount);
            int[] rowPositions = new int[rowCount];

            // Each row sits in the middle of its band: 4 rows give a spacing of 250 and positions
            // 125, 375, 625 and 875.
            for (int i = 0; i < rowCount; i++)
            {
                if (i == 0)
                {
                    rowPositions[i] = rowSpacing / 2;
                }
                else
                {
                    rowPositions[i] = rowPositions[i - 1] + rowSpacing;
                }
            }

            rowIndex = 0;
            for (int i = 0; i < rowCount; i++)
            {
                // Every option in a row gets the row's new y; the original y served only for
                // grouping and order.
                ArrayList row = (ArrayList)rows.get(rowKeys[i]);
                int rowSize = row.size();
                if (rowSize == 1)
                {
                    ((ImageMenuOption)row.get(0)).setY(rowPositions[rowIndex]);
                }
                else
                {
                    for (int j = 0; j < rowSize; j++)
                    {
                        ((ImageMenuOption)row.get(j)).setY(rowPositions[rowIndex]);
                    }
                }

                rowIndex++;
            }
        }

        // The bitmap comes from BitmapCodec.loadDummyIcon at the computed size and is registered
        // for recycling.
        android.graphics.Bitmap menuBitmap = BitmapCodec.loadDummyIcon(this.getContext(), menuWidth, menuHeight);
        this.ownedBitmaps.add(new RecyclableBitmap(menuBitmap));
        return menuBitmap;
    }

    /**
     * Takes the current background image from settings and reports whether the screen must be
     * rebuilt for it. A different bitmap object causes the old one to be recycled. The final
     * answer also compares allocationSize against sourceHash and counts a background that appears
     * or disappears as a change.
     */
    private boolean updateSourceBitmap()
    {
        boolean changed = false;
        android.graphics.Bitmap current = this.sourceBitmap;
        if (current == null)
        {
            this.sourceBitmap = (android.graphics.Bitmap)this.settings.getBackgroundImage();
            this.ownedBitmaps.add(new RecyclableBitmap(this.sourceBitmap));
            if (this.sourceBitmap != null)
            {
                changed = true;
            }
        }
        else if (current != null && !current.equals((android.graphics.Bitmap)this.settings.getBackgroundImage()))
        {
            // true ^ x is the negation of x, so changed is true when isSameBitmap reports that the
            // two differ.
            changed = true ^ BitmapUtils.isSameBitmap(this.sourceBitmap, (android.graphics.Bitmap)this.settings.getBackgroundImage());
            this.sourceBitmap.recycle();
            this.sourceBitmap = (android.graphics.Bitmap)this.settings.getBackgroundImage();
            this.ownedBitmaps.add(new RecyclableBitmap(this.sourceBitmap));
        }

        // In mode 0 with no background, for example when the generated menu bitmap was just
        // replaced by a null background above, nothing is reported, so reloadContent regenerates
        // the menu instead of resetting the screen.
        if (this.isBasicMode() && this.sourceBitmap == null)
        {
            return false;
        }
        else if (this.sourceHash == -1)
        {
            if (this.sourceBitmap != null)
            {
                this.sourceHash = BitmapUtils.allocationSize(this.sourceBitmap);
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (this.sourceBitmap == null)
        {
            this.sourceHash = -1;
            return true;
        }
        else
        {
            int hash = BitmapUtils.allocationSize(this.sourceBitmap);
            if (hash != this.sourceHash)
            {
                this.sourceHash = hash;
                return true;
            }
            else
            {
                return changed;
            }
        }
    }

    /**
     * Builds modes 0 and 1: a scroll view whose content holds the inflated layout, with the
     * question label and, on editable screens, the selection text, followed by overlayLayout
     * holding basicView. If createBasicView fails, setup stops before overlayLayout is replaced,
     * and no image view is added.
     */
    private void setupBasicMode()
    {
        this.screenView = ViewFactory.createScrollViewNoPadding(this.settings);
        this.addView(this.screenView);
        this.contentContainer = (ViewGroup)this.screenView.findViewById(com.zenlaro.client.android.app.demo.R.id.SynevelScreenContent);
        LinearLayout layout = (LinearLayout)this.inflater.inflate(com.zenlaro.client.android.app.demo.R.layout.synevel_image_menu_screen_scrollview, null);
        // Zero height with weight 1 lets the layout take the space left in its parent.
        layout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
        if (this.isDialog)
        {
            layout.setPadding(0, 0, 0, 0);
        }

        this.contentContainer.addView(layout);
        this.bindQuestionText(layout, this.settings.getQuestionText());
        if (!this.isEditable)
        {
            LinearLayout selectionLayout = (LinearLayout)layout.findViewById(com.zenlaro.client.android.app.demo.R.id.ImageMenuScreenSelection);
            layout.removeView(selectionLayout);
        }
        else
        {
            this.textView = (TextView)layout.findViewById(com.zenlaro.client.android.app.demo.R.id.ImageMenuScreenTextView);
        }


        this.basicView = this.createBasicView();
        if (this.basicView == null)
        {
            return;
        }
        this.basicView.setContentDescription("ImageMenuBasicView");
        if (this.isEditable)
        {
            this.updateTextLabel();
        }

        // A new overlay replaces the one from the field initializer or an earlier setup;
        // reloadDummyList then adds the item views to it.
        this.overlayLayout = new RelativeLayout(this.getContext());
        this.overlayLayout.setContentDescription("BasicMode");
        this.overlayLayout.setGravity(Gravity.CENTER);
        this.overlayLayout.addView(this.basicView);
        this.contentContainer.addView(this.overlayLayout);
    }

    /**
     * Builds options for modes 1 to 3 with icons scaled by scaleFactor; a 200 x 100 icon at 0.5
     * becomes 100 x 50. The bordered version is made from the original and then scaled the same
     * way. An exception while making an icon falls back to emptyBitmap and placeholderBitmap.
     * Options keep their positions from settings.
     */
    private void buildScaledItems()
    {
        this.selectedIndex = -1;
        int answerCount = this.settings.getAnswerCount();

        for (int index = 0; index < answerCount; index++)
        {
            boolean showSelected = false;
            boolean noIcon = this.settings.getAnswerIcon(index) == null;
            android.graphics.Bitmap icon;
            android.graphics.Bitmap borderedIcon;
            if (noIcon)
            {
                icon = this.emptyBitmap;
                borderedIcon = this.placeholderBitmap;
            }
            else if (this.scaleFactor != 1.0)
            {
                boolean filter = true;

                try
                {
                    android.graphics.Bitmap original = (android.graphics.Bitmap)this.settings.getAnswerIcon(index);
                    android.graphics.Bitmap bordered = ImageBorders.addBorder((android.graphics.Bitmap)this.settings.getAnswerIcon(index), filter, this.settings.getBorderColor(), this.settings.getBorderWidth(), this.settings.getBorderStyle());
                    int scaledWidth = (int)((double)original.getWidth() * this.scaleFactor);
                    int scaledHeight = (int)((double)original.getHeight() * this.scaleFactor);
                    icon = Bitmap.createScaledBitmap(original, scaledWidth, scaledHeight, filter);
                    scaledWidth = (int)((double)bordered.getWidth() * this.scaleFactor);
                    scaledHeight = (int)((double)bordered.getHeight() * this.scaleFactor);
                    borderedIcon = Bitmap.createScaledBitmap(bordered, scaledWidth, scaledHeight, filter);
                }
                catch (Exception e)
                {
                    icon = this.emptyBitmap;
                    borderedIcon = this.placeholderBitmap;
                }
            }
            else
            {
                try
                {
                    icon = (android.graphics.Bitmap)this.settings.getAnswerIcon(index);
                    borderedIcon = ImageBorders.addBorder((android.graphics.Bitmap)this.settings.getAnswerIcon(index), true, this.settings.getBorderColor(), this.settings.getBorderWidth(), this.settings.getBorderStyle());
                }
                catch (Exception e)
                {
                    icon = this.emptyBitmap;
                    borderedIcon = this.placeholderBitmap;
                }
            }

            if (this.isLargerThanMenu(icon))
            {
                this.ownedBitmaps.add(new RecyclableBitmap(icon));
                this.ownedBitmaps.add(new RecyclableBitmap(borderedIcon));
            }

            int x = this.settings.getAnswerX(index);
            int y = this.settings.getAnswerY(index);
            int iconWidth = icon.getWidth();
            if (this.settings.isAnswerSelected(index))
            {
                this.selectedIndex = index;
            }

            if (this.isEditable)
            {
                showSelected = this.settings.isAnswerSelected(index);
            }

            ImageMenuOption option = new ImageMenuOption(icon, borderedIcon, x, y, iconWidth, index, showSelected, this.settings.getAnswerLabel(index));
            this.menuItems.add(option);
        }

    }

    /**
     * Both a touch and a click on an item view go to dispatchTouchToView; the touch listener
     * returns false, so the view's own touch handling, which produces the click, still runs.
     */
    private void setClickListener(View view)
    {
        view.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View touchedView, MotionEvent event)
            {
                ImageMenuScreenView.this.dispatchTouchToView(touchedView);
                return false;
            }
        });
        view.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View clickedView)
            {
                ImageMenuScreenView.this.dispatchTouchToView(clickedView);
            }
        });
    }

    /**
     * Builds modes 2 and 3 directly in this view: contentContainer becomes this, the switch button
     * is enabled, and the inflated layout gets the question label, the selection line on editable
     * screens and previewImageView showing detailView's overlay scaled to the screen width.
     * detailView is placed later by showPreviewMode. Setup stops early if createDetailView fails.
     */
    private void setupDetailMode()
    {
        this.contentContainer = (this);
        this.switchViewHost.setSwitchViewIcons((android.graphics.Bitmap)this.fieldConfig.getSwitchIcon(false), (android.graphics.Bitmap)this.fieldConfig.getSwitchIcon(true));
        this.switchViewHost.setSwitchViewButtonEnabled(true);
        this.previewLayout = (LinearLayout)this.inflater.inflate(com.zenlaro.client.android.app.demo.R.layout.synevel_image_menu_screen_scrollview, null);
        this.previewLayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
        this.bindQuestionText(this.previewLayout, this.settings.getQuestionText());
        if (!this.isEditable)
        {
            LinearLayout selectionLayout = (LinearLayout)this.previewLayout.findViewById(com.zenlaro.client.android.app.demo.R.id.ImageMenuScreenSelection);
            this.previewLayout.removeView(selectionLayout);
        }
        else
        {
            this.textView = (TextView)this.previewLayout.findViewById(com.zenlaro.client.android.app.demo.R.id.ImageMenuScreenTextView);
        }

        this.detailView = this.createDetailView();
        if (this.detailView == null)
        {
            return;
        }
        this.detailView.setContentDescription("ImageMenuDetailView");
        if (this.isEditable)
        {
            this.updateTextLabel();
        }

        this.previewBitmap = BitmapCodec.scaleToWidth(this.detailView.getOverlayBitmap(), this.screenSize.getWidth());
        this.ownedBitmaps.add(new RecyclableBitmap(this.previewBitmap));
        this.previewImageView = new ImageView(this.getContext());
        this.previewImageView.setContentDescription("previewImageView");
        // Touches on the preview reach onTouch, which opens mode 3 at the touched point.
        this.previewImageView.setOnTouchListener(this);
        this.previewImageView.setImageBitmap(this.previewBitmap);
        this.previewLayout.addView(this.previewImageView);
        this.addView(this.previewLayout);
    }

    /**
     * Sets up the header once (refresh false), then picks the mode and builds it. A source within
     * BitmapUtils.isWithinLimit gives mode 1 in dialogs; outside dialogs a changed source gives
     * mode 2 if wider than 1.25 screens, else 1, and an unchanged one keeps the mode. Otherwise
     * mode 0 with a generated bitmap. So dialogs never reach modes 2 and 3, which use
     * switchViewHost.
     */
    private void setupScreen(boolean refresh, boolean sourceChanged)
    {
        if (!refresh)
        {
            android.graphics.Bitmap switchIcon = (android.graphics.Bitmap)this.fieldConfig.getSwitchIcon(false);
            android.graphics.Bitmap switchIconPressed = (android.graphics.Bitmap)this.fieldConfig.getSwitchIcon(true);
            if (this.isDialog)
            {
                // In dialogs the switch button exists only when there is a title.
                if (this.screenData.isScrollable())
                {
                    this.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                this.setOrientation(LinearLayout.VERTICAL);
                if (!StringUtil.isBlank(this.settings.getTitle()))
                {
                    this.switchViewHost = this.addButtonView(this, switchIcon, switchIconPressed, this);
                    this.switchViewHost.setSwitchViewButtonEnabled(false);
                }
            }
            else
            {
                this.switchViewHost = this.setupHeader(this.settings);
                this.switchViewHost.setSwitchViewIcons(switchIcon, switchIconPressed);
                this.switchViewHost.setSwitchViewButtonEnabled(false);
                this.switchViewHost.setSwitchViewButtonListener(this);
            }
        }

        if (this.sourceBitmap != null && BitmapUtils.isWithinLimit(this.sourceBitmap))
        {
            if (this.isDialog)
            {
                this.screenMode = 1;
            }
            else if (sourceChanged)
            {
                // Example: on a 1080 px screen the limit is 1350, so a 1400 px wide image opens in
                // mode 2 and a 1300 px one in mode 1.
                if (this.sourceBitmap.getWidth() > (int)((float)this.screenSize.getWidth() * 1.25F))
                {
                    this.screenMode = 2;
                }
                else
                {
                    this.screenMode = 1;
                }
            }
        }
        else
        {
            this.screenMode = 0;
            this.sourceBitmap = this.buildMenuItems();
        }

        if (this.isDetailOrPreviewMode())
        {
            this.setupDetailMode();
        }
        else
        {
            this.setupBasicMode();
        }

        // On a rebuild the switch button is enabled only in modes 2 and 3, where it toggles
        // between them.
        if (refresh && this.switchViewHost != null)
        {
            boolean switchEnabled = this.isDetailOrPreviewMode();
            this.switchViewHost.setSwitchViewButtonEnabled(switchEnabled);
        }

        // Runs last so the item views match the options that the chosen mode has just built.
        this.reloadDummyList();
    }

    private boolean isBasicMode()
    {
        return this.screenMode == 0;
    }

    private boolean isDetailOrPreviewMode()
    {
        int mode = this.screenMode;
        boolean detailOrPreview;
        if (mode != 2 && mode != 3)
        {
            detailOrPreview = false;
        }
        else
        {
            detailOrPreview = true;
        }

        return detailOrPreview;
    }

    /**
     * Clears the options and item views, removes the current layout, releases the image views'
     * bitmaps and rebuilds as if the source had changed, so the mode is picked again. In modes 2
     * and 3 contentContainer is this view, so all of its children are removed.
     */
    private void resetScreen()
    {
        this.menuItems.clear();
        this.basicItemViews.clear();
        int mode = this.screenMode;
        if (mode != 3 && mode != 2)
        {
            this.screenView.removeAllViewsInLayout();
            this.removeView(this.screenView);
        }
        else
        {
            this.contentContainer.removeAllViews();
        }

        if (this.detailView != null)
        {
            this.detailView.releaseBitmaps();
        }

        if (this.basicView != null)
        {
            this.basicView.releaseBitmaps();
        }

        this.setupScreen(true, true);
    }

    /**
     * Rebuilds mode 1 for a new size without treating the source as changed, so setupScreen keeps
     * the current mode.
     */
    private void rebuildBasicMode()
    {
        this.removeView(this.screenView);
        this.contentContainer.removeAllViewsInLayout();
        this.menuItems.clear();
        this.basicItemViews.clear();
        this.setupScreen(true, false);
    }

    /**
     * Builds mode 3. The preview image is taken out and its bitmap recycled, and a new
     * overlayLayout holds detailView plus one item view per option at its offset. These views go
     * into previewItemViews so onScroll can move them with the image. The question label is not
     * shown here, the switch button shows the back icons, and detailView is moved above the item
     * views last.
     */
    private void showPreviewMode()
    {
        this.previewLayout.removeView(this.label);
        this.previewLayout.removeView(this.previewImageView);
        this.previewLayout.removeView(this.overlayLayout);
        // The old overlay is emptied so its children, detailView among them, can join the new
        // overlay; a view that still has a parent cannot be added to another.
        this.overlayLayout.removeAllViews();
        if (this.previewBitmap != null)
        {
            // Recycled after the image view is removed, since mode 3 does not show it;
            // showBasicPreview makes a new one.
            this.previewBitmap.recycle();
            this.previewBitmap = null;
        }

        this.overlayLayout = new RelativeLayout(this.getContext());
        this.overlayLayout.setContentDescription("PreviewMode");
        this.overlayLayout.addView(this.detailView);
        this.previewItemViews = new ArrayList();

        for (int i = 0; i < this.menuItems.size(); i++)
        {
            ImageMenuOption option = this.menuItems.get(i);
            StringBuilder description = new StringBuilder();
            description.append("ImageMenuItem");
            description.append(i);
            View itemView = this.createItemView(option.getOffsetX(), option.getOffsetY(), option.getSize(), description.toString(), option.getLabel(), option.isSelected());
            this.previewItemViews.add(itemView);
            this.overlayLayout.addView(itemView);
            itemView.setId(i);
        }

        this.previewLayout.addView(this.overlayLayout);
        this.previewLayout.invalidate();
        this.switchViewHost.setSwitchViewIcons((android.graphics.Bitmap)this.fieldConfig.getSwitchBackIcon(false), (android.graphics.Bitmap)this.fieldConfig.getSwitchBackIcon(true));
        this.switchViewHost.setSwitchViewButtonEnabled(true);
        this.bringOverlaysToFront();
    }
}
