/*
 * Builds a full-width dialog anchored to the bottom of the screen, with a themed, scrolling text
 * list as its body and a header holding a title and a close button. The constructor inflates the
 * layout and styles the header through setupTitle. It then creates the list container and fills it
 * through setupList. Both helpers read the contentView and listView fields, so they only work
 * after those fields are assigned. The list container caps the window height whenever it is
 * resized, and show resets the window size and gravity each time the dialog opens.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;

import accessibility.AccessibilityHelper;
import app.core2.ZenlaroClientProxy;
import app.list.ItemClickListener;
import app.list.ListItemData;
import app.list.TextListViewContainer;
import app.model2.Theme;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.ViewFactory;
import app.util.StringUtil;

import java.util.ArrayList;

/**
 * Selection dialog showing a list of items.
 */
public class SelectionDialog extends Dialog {

    /**
     * Root of the inflated layout; setupTitle looks up the header views in it, so it must be
     * assigned before that call.
     */
    private final View contentView;

    private final TextListViewContainer listView;

    /**
     * Fraction of the screen height, not width, that onSizeChanged uses as the cap on the window
     * height.
     */
    private final double widthRatio = 0.7;

    /**
     * Construct, ex pects title, text alignment flags and list of items.
     */
    public SelectionDialog(final String title, final byte alignment, final ArrayList<ListItemData> items, final ItemClickListener listener, final Theme theme) {
        super(ZenlaroClientProxy.getInstance().getActivity(), R.style.DialogThemeNoTitleFullWidth);

        // Inflate content and setup root view.
        final LayoutInflater inflater = (LayoutInflater) ZenlaroClientProxy.getInstance().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.selection_dialog, null);
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            AccessibilityHelper.makeAccessible(contentView);
        }
        setContentView(contentView);
        // Android discards touches that arrive while another visible window covers this one.
        contentView.setFilterTouchesWhenObscured(true);
        setCancelable(true);

        setupTitle(title, alignment, theme);

        final LinearLayout content = (LinearLayout) contentView.findViewById(R.id.SelectionDialogContent);

        final int itemHeight = theme.getMetrics().getStride();
        final int lineHeight = theme.getMetrics().getSpacing();
        final int lineLength = theme.getMetrics().getPadding();

        final Context wrapper = new ContextThemeWrapper(getContext(), R.style.ScrollBarDialogStyle);
        // Anonymous subclass so the height cap is checked after every size change of the list.
        listView = new TextListViewContainer(wrapper, itemHeight, theme.getListBrush(), lineHeight, lineLength, listener) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                // Worked example: on a screen 2000 pixels tall the cap is 0.7 × 2000 = 1400. If
                // the decor view measures 1600, the window is set to full width and 1400 pixels
                // high; at 1200 the layout is left alone. A smaller height does not undo an
                // earlier cap here; only show resets the height to wrap content.
                int currentHeight = SelectionDialog.this.getWindow().getDecorView().getHeight();
                double maxHeight = (widthRatio * Resources.getSystem().getDisplayMetrics().heightPixels);
                if (currentHeight > maxHeight) {
                    SelectionDialog.this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) maxHeight);
                }
            }
        };

        content.addView(listView);
        // Must run after listView is assigned above, since setupList dereferences it.
        setupList(items, listener);
        ViewStyleHelper.setupScrollView(listView, theme);
    }

    public void setupTitle(final String title, byte alignment, Theme theme) {

        // setup header/title
        final LinearLayout dialogTitleLayout = (LinearLayout) contentView.findViewById(R.id.SelectionDialogTitleLayout);
        dialogTitleLayout.setBackgroundColor(theme.getMetrics().getOffsetX());
        final ImageView close = (ImageView) contentView.findViewById(R.id.SelectionDialogTitleCloseButton);
        // The close button's drawable combines the provider's image for false and its image for
        // true into one state drawable, and clicking the button dismisses the dialog.
        close.setImageDrawable(ViewFactory.createBitmapStateDrawable((Bitmap) theme.getProvider().getImage(false), (Bitmap) theme.getProvider().getImage(true)));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            dismiss();
            }
        });

        final TextView tv = (TextView) contentView.findViewById(R.id.SelectionDialogTitle);
        // The title is held to one line, and overflowing text is cut off with an ellipsis at the
        // end.
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setText(StringUtil.toStringOptionalUpper(title, theme.isFlagged()));
        ViewStyleHelper.applyTextViewStyleAligned(tv, theme.getTextBrush(), alignment);

        if (AccessibilityHelper.isAccessibilityEnabled()) {
            AccessibilityHelper.setDescription(close, ZenlaroClientProxy.getInstance().getTextProvider().getVoiceCommand("cancel"), false, false);
        }
    }

    /**
     * Replaces the list content: the listener is swapped and the old items are cleared before the
     * new ones are set, so a repeated call shows only the new items.
     */
    public void setupList(final ArrayList<ListItemData> items, final ItemClickListener listener) {
        listView.setListener(listener);
        listView.clearItems();
        listView.setItems(items);
    }

    @Override
    public void show() {
        setCancelable(true);
        // On every show the window is made full width and as tall as its content, anchored at
        // bottom centre; this also clears any height cap applied earlier by the list.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The fullscreen-layout call comes before super.show and the no-limits clear comes after
        // it, so the two calls bracket the moment the window is shown.
        DialogWindowHelper.enableFullscreenLayout(this);
        super.show();
        DialogWindowHelper.clearLayoutNoLimits(this);
    }
}
