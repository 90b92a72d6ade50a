/*
 * Title bar for a complex screen: a title label flanked by an optional action button and an
 * optional switch-view button, styled from FormViewOptions. The constructor inflates the layout,
 * sets up each button and its icons, then calls applyState(). applyState() sets colors, text and
 * alignment, and hides the whole bar when it would show nothing. Most visibility changes end in
 * updatePadding(), which sizes the label's side padding so text does not run under a visible icon.
 * Clicks are routed to the SignatureCallback or SwitchViewListener registered through the setters.
 */
package app.ui.complex;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.iconbutton.IconButton;
import com.zenlaro.client.android.ui.header.HeaderBarTextView;

import accessibility.AccessibilityHelper;
import app.bitmap2.BitmapCodec;
import app.form4.FormViewOptions;
import app.icon.IconSize;
import app.ui.action.ScreenContentView;
import app.ui.action.SignatureCallback;
import app.ui.header.SwitchViewHost;
import app.ui.header.SwitchViewListener;
import app.ui.helpers.ViewStyleHelper;
import app.ui.helpers.ViewTreeHelper;
import app.ui.style.UiDimens;
import app.util.StringUtil;

public class ComplexTitleBar extends FrameLayout implements IconButton.OnIconButtonClickListener, SwitchViewHost, ScreenContentView {
    private IconButton actionButton;
    private IconButton switchButton;
    private HeaderBarTextView titleView;
    private SignatureCallback actionListener;
    private SwitchViewListener switchListener;
    /**
     * Copy of FormViewOptions.getAlign(); the value 2 selects symmetric title padding in
     * updatePadding().
     */
    private byte layoutMode;

    public ComplexTitleBar(Context context, FormViewOptions formViewOptions) {
        this(context, formViewOptions, null, null, null, null, null);
    }

    public ComplexTitleBar(Context context, FormViewOptions formViewOptions,
                           Bitmap switchViewNormalIcon, Bitmap switchViewPressedIcon,
                           Bitmap actionButtonNormalIcon, Bitmap actionButtonPressedIcon, String actionButtonDescription) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.synevel_complex_screen_titlebar, this);

        setContentDescription("ComplexScreenTitleBar");
        titleView = (HeaderBarTextView) findViewById(R.id.ComplexScreenViewScreenTitle);

        // Scrollable forms let the title wrap to two lines, otherwise it stays on one; in both
        // cases overflow ends with an ellipsis.
        if (formViewOptions.isScrollable()) {
            titleView.setMaxLines(2);
        } else {
            titleView.setSingleLine(true);
        }

        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setAlignment(formViewOptions.getAlign());

        actionButton = (IconButton) findViewById(R.id.ComplexScreenViewTitlebarActionButton);
        actionButton.setType(IconButton.ButtonType.ACTION);
        actionButton.setOnIconButtonClickListener(this);
        actionButton.setContentDescription("COMPLEX_TITLE_ACTION");
        // Icons are set before applyState() so it sees which buttons ended up visible when it
        // decides whether to hide the bar.
        setActionButtonIcons(actionButtonNormalIcon, actionButtonPressedIcon);

        switchButton = (IconButton) findViewById(R.id.ComplexScreenViewTitlebarButton);
        switchButton.setType(IconButton.ButtonType.SWITCHVIEW);
        switchButton.setOnIconButtonClickListener(this);
        switchButton.setContentDescription("COMPLEX_TITLE_SWITCH");
        setSwitchViewIcons(switchViewNormalIcon, switchViewPressedIcon);

        applyState(formViewOptions);
        titleView.applyPadding();
    }

    /**
     * Fixes the padding of the title label. This prevents the label from overlapping with the icons.
     * When fewer icons are present more space is given to the label.
     */
    private void updatePadding() {
        boolean actionButtonVisible = actionButton.getVisibility() == VISIBLE;
        boolean switchDrawableVisible = switchButton.getVisibility() == VISIBLE;

        int leftPadding;
        int rightPadding;

        // Align value 2 pads both sides equally. Each side reserves one icon width if either
        // button shows, so both sides match whichever button is visible.
        if (layoutMode == 2) {
            if (actionButtonVisible || switchDrawableVisible) {
                leftPadding =
                        UiDimens.textPaddingSmall + IconSize.sizeR1
                        .scale(getContext().getResources().getDisplayMetrics().density);
            } else {
                leftPadding = UiDimens.textPaddingSmall;
            }
            rightPadding = leftPadding;
        } else {

            // Otherwise each side is sized for its own button: left for the action button, right
            // for the switch button. For example, with textPaddingSmall of 8 px and an icon
            // scaling to 48 px, a visible action button gives left padding 8*2+48 = 64 px, and a
            // hidden one gives just 8 px.
            if (actionButtonVisible) {
                leftPadding =
                        UiDimens.textPaddingSmall * 2 + IconSize.sizeR1
                        .scale(getContext().getResources().getDisplayMetrics().density);
            } else {
                leftPadding = UiDimens.textPaddingSmall;
            }

            if (switchDrawableVisible) {
                rightPadding =
                        UiDimens.textPaddingMedium * 2 + IconSize.sizeR1
                        .scale(getContext().getResources().getDisplayMetrics().density);
            } else {
                rightPadding = UiDimens.textPaddingMedium;
            }

        }

        // Top and bottom padding are kept as they are.
        titleView.setPadding(leftPadding, titleView.getPaddingTop(), rightPadding,
                titleView.getPaddingBottom());
    }

    @Override
    public void setActionButtonVisible(boolean show, String actionButtonText) {
        if (actionButton == null) {
            return;
        }

        actionButton.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);

        updatePadding();

        // Descriptions change only while accessibility is on. Hiding the button clears its
        // description, so a hidden button keeps no stale text.
        if (AccessibilityHelper.isAccessibilityEnabled()) {
            if (show)
                AccessibilityHelper.setDescription(actionButton, actionButtonText,
                        false, false);
            else {
                AccessibilityHelper.clearDescription(actionButton);
            }
        }
    }

    @Override
    public void setSwitchViewButtonVisible(boolean show) {
    }

    @Override
    public void setSwitchViewIcons(Bitmap normal, Bitmap pressed) {
        // Both bitmaps are required; if either is null, the switch button is hidden instead.
        if ((normal != null) && (pressed != null)) {
            switchButton.setIcons(normal, pressed);
            switchButton.setVisibility(VISIBLE);
        } else {
            switchButton.setVisibility(GONE);
        }
        updatePadding();
    }

    @Override
    public void setActionButtonIcons(Bitmap normal, Bitmap pressed) {
        if (actionButton == null) {
            return;
        }

        IconSize actionButtonIconSize = IconSize.sizeR1;

        if ((normal != null) && (pressed != null)) {
            // The factor comes from the normal icon's width and is applied to both bitmaps. For
            // example, a 32 px wide icon and a target of 64 px give 2.0, which doubles each
            // bitmap.
            float zoomFactor =
                    (float) actionButtonIconSize.scale(getResources().getDisplayMetrics().density) / normal.getWidth();

            normal = BitmapCodec.scaleBy(normal, zoomFactor);
            pressed = BitmapCodec.scaleBy(pressed, zoomFactor);
            actionButton.setIcons(normal, pressed);
        } else {
            actionButton.setVisibility(GONE);
        }
    }

    public void applyState(FormViewOptions formViewOptions) {
        // layoutMode must be set before the updatePadding() call at the end, which branches on it.
        layoutMode = formViewOptions.getAlign();
        setBackgroundColor(formViewOptions.getStyle().getBackgroundColor());
        titleView.setText(formViewOptions.getTitle());

        ViewStyleHelper
                .applyTextStyleWithColor(titleView, formViewOptions.getColor(),
                        formViewOptions.getAlign(), formViewOptions.getStyle().getHeaderTextColor());

        boolean hasIconButtons = actionButton.getVisibility() == VISIBLE || switchButton.getVisibility() == VISIBLE;

        // The bar collapses only when the title is blank and no IconButton is visible.
        if (StringUtil.isBlank(formViewOptions.getTitle()) && !hasIconButtons) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }

        updatePadding();
    }

    @Override
    public void onIconButtonClick(IconButton button) {
        // The listeners are called without a null check, so the matching setter must run before
        // that button can be clicked.
        if (button.equals(actionButton))
            actionListener.clearState();
        else if (button.equals(switchButton))
            switchListener.onSwitchViewClicked();
    }

    @Override
    public void setActionButtonListener(SignatureCallback listener) {
        actionListener = listener;
    }

    @Override
    public void setSwitchViewButtonEnabled(boolean enabled) {
        // Shows or hides the switch button without changing its icons, then refits the title
        // padding.
        switchButton.setVisibility(enabled ? VISIBLE : GONE);
        updatePadding();
    }

    @Override
    public void setSwitchViewButtonListener(SwitchViewListener listener) {
        switchListener = listener;
    }
}
