/*
 * Builds a dialog from an inflated layout in which subclasses stack item views, optionally under
 * an icon-and-title header, tinted by a Canvas2 theme. The constructor inflates the root and
 * colours the content area. When accessibility is enabled, it also adds a title close button and
 * padding. Subclasses then call setHeader or removeHeader, addItemView once per row and
 * showCloseAction. Non-button items route their clicks to the subclass's onClick. Every view
 * lookup goes through the root view kept by the constructor.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;

import accessibility.AccessibilityHelper;
import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;
import app.form3.PositionFactory;
import app.manager.ManagerFactory;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ValueSource;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;
import app.ui4.ButtonView;
import app.util.StringUtil;

/**
 * A base dialog that lists item views below an optional header
 * (icon and title).
 */
public abstract class ListViewDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Supplies the background, scrollbar and header colours; showCloseAction also reuses the
     * background colour.
     */
    private final Canvas2 theme;

    /**
     * Container that receives item views in the order addItemView is called.
     */
    private final LinearLayout content;

    /**
     * The inflated layout; header, icon, title, close button and close layout are all looked up
     * inside it.
     */
    private final View root;

    public ListViewDialog(Canvas2 theme, boolean wrap, ValueSource closeImageSource) {
        super(ZenlaroClientProxy.getInstance().getActivity());
        this.theme = theme;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the view is attached only by setContentView below.
        root = inflater.inflate(R.layout.listview_dialog, null);
        // init general layout
        content = ((LinearLayout) root.findViewById(R.id.ListViewDialogContent));
        // Color frame
        content.setBackgroundColor(theme.getBackgroundColor());
        setContentView(root);
        // Touches arriving while another window covers the dialog are discarded by the framework.
        root.setFilterTouchesWhenObscured(true);
        ViewStyleHelper.setDialogScrollBarStyle((ScrollView) root.findViewById(R.id.ListViewDialogScrollView), wrap, theme.getScrollbarColor());
        // Tapping outside the dialog or pressing back cancels it.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        // Only in accessibility mode does the dialog get a visible close button and 10dp padding
        // on the left, top and right; the bottom edge stays flush.
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            AccessibilityHelper.makeAccessible(root);
            setupTitleCloseButton(closeImageSource);
            int padding = (int) DisplayUtils.dpToPx(10.0f);
            content.setPadding(padding, padding, padding, 0);
        }
    }

    /**
     * Makes the window background transparent and shows the title close button, whose image has a
     * normal and a selected state, both from closeImageSource; clicking it dismisses the dialog.
     */
    private void setupTitleCloseButton(final ValueSource closeImageSource) {
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final ImageView closeButton = (ImageView) root.findViewById(R.id.ListViewDialogTitleCloseButton);
        Bitmap closeImage = (Bitmap) closeImageSource.getImage(false);
        Bitmap closeImageSelected = (Bitmap) closeImageSource.getImage(true);
        closeButton.setImageDrawable(ViewFactory.createBitmapStateDrawable(closeImage, closeImageSelected));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Reads font colour, style and size for the close text from preferences, parses each, and
     * builds a Color2 from them plus the host's option store, customization manager and profile. A
     * missing key reaches PositionFactory as null.
     */
    private void applyCloseTextStyle(TextView tv) {
        String fontC = ZenlaroClientProxy.getInstance().getPrefs().getString("CloseActionMenuFontColor", null);
        String fontS = ZenlaroClientProxy.getInstance().getPrefs().getString("CloseActionMenuFontStyle", null);
        String fontH = ZenlaroClientProxy.getInstance().getPrefs().getString("CloseActionMenuFontSize", null);

        Integer fontColor = parseColor(fontC, null);
        Byte fontStyle = parseByte(fontS, null);
        Byte fontSize = parseByte(fontH, null);

        ManagerFactory factory = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory();
        Color2 colorStyle = PositionFactory.createBoundsFromDefaults(fontStyle, fontSize, fontColor, factory.getOptionStore(), factory.getCustomizationManager(), factory.getPlatform().getProfile());
        ViewStyleHelper.applyTextStyleDefault(tv, colorStyle);
    }

    private Byte parseByte(String b, Byte defValue) {
        try {
            if (StringUtil.isBlank(b)) {
                return defValue;
            }
            // The int is narrowed to a byte, so values beyond -128..127 wrap: "300" becomes 44,
            // while "abc" falls back to defValue.
            return (byte) Integer.parseInt(b);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * Returns defValue for blank input or when parsing throws IllegalArgumentException.
     */
    private Integer parseColor(String i, Integer defValue) {
        try {
            if (StringUtil.isBlank(i)) {
                return defValue;
            }
            // Accepts strings such as "#FF0000", which yields 0xFFFF0000; unknown names or
            // malformed hex throw and fall back to defValue.
            return Color.parseColor(i);
        } catch (IllegalArgumentException e) {
            return defValue;
        }
    }

    /**
     * Only plain items get this dialog as their click listener. A ButtonView keeps its own
     * listener and gets the minimum height only while its SpacerTitleText child is not GONE.
     */
    protected void addItemView(View itemView) {
        boolean isButton = itemView instanceof ButtonView;
        // Non-buttons always count as having text; a ButtonView counts only if its title text view
        // is visible or invisible.
        boolean hasText = !isButton || ((TextView)itemView.findViewById(R.id.SpacerTitleText)).getVisibility() != View.GONE;
        if (hasText) {
            itemView.setMinimumHeight(UiDimens.buttonMinHeight);
        }
        if (!isButton) {
            itemView.setOnClickListener(this);
        }
        content.addView(itemView);
    }

    /**
     * The icon is chosen in order: bitmap if given, else the resource id, else the icon is hidden.
     * The title is capped at two lines with an end ellipsis.
     */
    protected void setHeader(Bitmap image,
                             Integer id,
                             String text, Color2 color2) {
        LinearLayout header = ((LinearLayout) root.findViewById(R.id.ListViewDialogHeader));
        header.setBackgroundColor(theme.getHeaderColor());
        header.setMinimumHeight(UiDimens.itemMinHeight);
        ImageView imageView = (ImageView) root.findViewById(R.id.ListViewDialogHeaderIcon);
        if (image == null) {
            if (id != null) {
                imageView.setImageResource(id);
            } else {
                imageView.setVisibility(View.GONE);
            }
        } else {
            imageView.setImageBitmap(image);
        }
        TextView textView = (TextView) root.findViewById(R.id.ListViewDialogHeaderTitle);
        textView.setText(text);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        ViewStyleHelper.applyTextStyleDefault(textView, color2);
        // ORs in vertical centering so the horizontal gravity set by the style is kept.
        textView.setGravity(textView.getGravity() | Gravity.CENTER_VERTICAL);
    }

    /**
     * Detaches the header from its parent. After this, findViewById can no longer reach it, so
     * setHeader must be called before this method, not after.
     */
    protected void removeHeader() {
        final LinearLayout mHeader = ((LinearLayout) root.findViewById(R.id.ListViewDialogHeader));
        ((ViewGroup) mHeader.getParent()).removeView(mHeader);

    }

    /**
     * Does nothing unless accessibility is enabled. Otherwise it reveals the close layout, styles
     * its text, pads it 10dp horizontally and 5dp vertically, and gives it a state background
     * built from colors. Clicking the layout dismisses the dialog.
     */
    protected void showCloseAction(int[] colors) {
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            // Changes the shared static OPAQUE_DEFAULT itself, so every later user of that
            // instance also sees font style 1.
            Color2.OPAQUE_DEFAULT.setFontStyle((byte) 1);

            LinearLayout closeLayout = (LinearLayout) root.findViewById(R.id.CloseLayout);
            closeLayout.setBackgroundColor(theme.getBackgroundColor());
            closeLayout.setVisibility(View.VISIBLE);

            TextView closeTextView = ((TextView) closeLayout.findViewById(R.id.CloseTextView));
            closeTextView.setMaxLines(1);
            closeTextView.setEllipsize(TextUtils.TruncateAt.END);
            applyCloseTextStyle(closeTextView);

            final int PADDING_LEFT = (int) DisplayUtils.dpToPx(10);
            final int PADDING_TOP = (int) DisplayUtils.dpToPx(5);
            LinearLayout closeLayoutTextparent = (LinearLayout) closeLayout.findViewById(R.id.TextViewParent);
            closeLayoutTextparent.setPadding(PADDING_LEFT, PADDING_TOP, PADDING_LEFT, PADDING_TOP);
            ViewUtils.setBackgroundDrawable(closeLayoutTextparent, ViewFactory.createDefaultStateDrawable((byte) 0, colors));

            // The voice-command text becomes the layout's content description even when blank. A
            // blank text removes the text view so only the description remains; other text is
            // shown upper-cased in the default locale.
            String closeText = ZenlaroClientProxy.getInstance().getTextProvider().getVoiceCommand("close-action-menu");
            AccessibilityHelper.setDescription(closeLayout, closeText, false);
            closeTextView.setMinimumHeight(UiDimens.buttonMinHeight);
            if (StringUtil.isBlank(closeText)) {
                closeLayout.removeView(closeTextView);
            } else {
                closeTextView.setText(closeText.toUpperCase());
            }
            closeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

        }

    }


}
