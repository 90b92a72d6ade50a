/*
 * Static helpers that turn style model objects into Android view, paint and drawable settings:
 * text style, gravity, padding, margins, backgrounds and scroll bars. Text styling runs in layers:
 * typeface and size from the style's font fields, then gravity from a byte alignment code, then
 * colour, where a style colour of -1 means use a caller-supplied fallback. Small byte codes for
 * alignment and spacing are turned into Gravity flags or UiDimens pixel values by switch helpers
 * such as getCenterGravity and getSpacingPx, which the higher-level setters reuse. Backgrounds are
 * either solid colours or LinearGradient shaders that ShapeDrawable builds when the view's size is
 * known. The class keeps no state of its own but reads shared statics: FontSizes.iconTypeface,
 * UiDimens, SideBar.headerStartColor, ScreenManager.sideBarCollapsed and the ZenlaroClientProxy
 * singleton.
 */
package app.ui.helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.header.HeaderBar;

import app.bitmap2.BitmapCodec;
import app.colorpicker.OutlinedShapeDrawable;
import app.core.SplashScreenPrefs;
import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;
import app.hint.StyledHintSpan;
import app.model2.Border;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.ColorPair;
import app.model2.Theme;
import app.model2.ValueSource;
import app.radio.BaseScreenView;
import app.radio.BlendedColor;
import app.sidebar.SideBar;
import app.sidebar.SidebarListener;
import app.text2.TextCodec;
import app.ui.style.FontSizes;
import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;
import app.util.StringUtil;
import event.EventInfo;
import screen.ScreenManager;

import java.util.List;

/**
 * Handles EditText, RadioButton, TextView, Paint and background styling operations.
 */
public class ViewStyleHelper {

    /**
     * Sets scroll bar fading and tints the dialog scroll bar drawable; a non-ScrollView or null
     * view is ignored. Passing true for scrollbarHidden turns fading off, so the bar stays drawn
     * rather than fading out. A colour of 0 leaves the drawable's current colour unchanged, so 0
     * cannot be used to make the bar fully transparent.
     */
    public static void setDialogScrollBarStyle(View scrollView, boolean scrollbarHidden, int scrollbarColor) {
        if (scrollView != null && scrollView instanceof ScrollView) {
            scrollView.setScrollbarFadingEnabled(!scrollbarHidden);
            if (scrollbarColor != 0) {
                GradientDrawable gradient = (GradientDrawable) ViewUtils.loadDrawable(scrollView.getContext(), R.drawable.custom_dialog_vertical_scrollbar_drawable);
                gradient.setColor(scrollbarColor);
            }
        }
    }

    /**
     * Only IME_ACTION_NEXT and IME_ACTION_DONE are handled; any other action leaves the field's
     * IME options and label as they were. Nothing happens when the field or the client's localizer
     * is null. The label and the options are both set so the keyboard key shows localized text and
     * also reports the matching action id.
     */
    public static void setImeAction(EditText editText, int imeAction) {
        TextCodec textCodec = ZenlaroClientProxy.getInstance().getLocalizer();
        if (editText != null && textCodec != null) {
            switch (imeAction) {
                case EditorInfo.IME_ACTION_NEXT:
                    editText.setImeActionLabel(textCodec.strip("input-next"), EditorInfo.IME_ACTION_NEXT);
                    editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    break;
                case EditorInfo.IME_ACTION_DONE:
                    editText.setImeActionLabel(textCodec.strip("input-done"), EditorInfo.IME_ACTION_DONE);
                    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        }
    }

    /**
     * Focus, touch-mode focus and cursor visibility move together, so a field made non-focusable
     * also shows no blinking cursor.
     */
    public static void setEditTextFocusable(EditText editText, boolean focusable) {
        editText.setFocusable(focusable);
        editText.setFocusableInTouchMode(focusable);
        editText.setCursorVisible(focusable);
    }

    /**
     * Replaces any existing length limit instead of stacking a second one, so the newest maxLength
     * is the only limit in force. For example, filters [LengthFilter(10), AllCaps] with maxLength
     * 20 become [LengthFilter(20), AllCaps], with the caps filter kept in its place.
     */
    public static void setMaxLength(TextView textView, int maxLength) {
        InputFilter.LengthFilter newFilter = new InputFilter.LengthFilter(maxLength);
        InputFilter[] filters = textView.getFilters();
        boolean lengthFilterFound = false;

        // The loop does not stop at the first match, so every LengthFilter in the array is
        // replaced with the same new filter.
        for (int i = 0; i < filters.length; ++i) {
            if (filters[i] instanceof InputFilter.LengthFilter) {
                lengthFilterFound = true;
                filters[i] = newFilter;
            }
        }

        // With no length filter present, the array returned by EditTextUtils.appendFilter is used
        // instead of the one edited in place above.
        if (!lengthFilterFound) {
            filters = EditTextUtils.appendFilter(textView, newFilter);
        }

        // The filters are always set again, because editing the array from getFilters on its own
        // is not guaranteed to reach the view.
        textView.setFilters(filters);
    }

    /**
     * Hints are applied as a StyledHintSpan, so the hint can carry its own typeface style and size
     * apart from the field's text. A blank or null hint becomes the empty string.
     */
    public static void setHintWithStyle(String hint, int color, EditText editText, Color2 style) {
        String displayHint = StringUtil.isBlank(hint) ? "" : hint;
        Typeface typeface = editText.getTypeface();
        int fontStyle = getFontStyle(style);

        // Both branches give pixels. With a style, the base size is scaled by the system display
        // density, e.g. base 16 at density 2.0 gives 32 px. With no style, the field's current
        // text size is used, which getTextSize already reports in pixels.
        Float textSize = style != null ? Float.valueOf(SplashScreenPrefs.getBaseTextSize(style.getFontSize()) *
                Resources.getSystem().getDisplayMetrics().density) : Float.valueOf(editText.getTextSize());
        StyledHintSpan hintSpan = new StyledHintSpan(typeface, displayHint, fontStyle, textSize);
        editText.setHint(hintSpan);
        editText.setHintTextColor(color);
    }

    /**
     * Maps style font codes to Typeface constants for hints: 1 bold, 3 bold italic, 0 normal. Code
     * 2, any unknown code and a null style all fall through to italic.
     */
    private static int getFontStyle(Color2 style) {
        if (style != null) {
            switch (style.getFontStyle()) {
                case 1:
                    return Typeface.BOLD;
                case 3:
                    return Typeface.BOLD_ITALIC;
                case 0:
                    return Typeface.NORMAL;
            }
        } else {
            return Typeface.ITALIC;
        }

        return Typeface.ITALIC;
    }

    /**
     * Applies typeface and size, then gravity, then colour, in that order. A style colour of -1
     * means no colour was given, so defaultTextColor is used instead.
     */
    public static void applyTextStyleWithColor(TextView textView, Color2 style, byte textAlign, int defaultTextColor) {
        applyTextViewStyle(textView, style);
        setTextGravity(textView, textAlign);
        if (style.getColor() != -1) {
            textView.setTextColor(style.getColor());
        } else {
            textView.setTextColor(defaultTextColor);
        }
    }

    /**
     * Uses alignment 0, which getCenterGravity maps to left and vertically centred.
     */
    public static void applyTextStyleDefault(TextView textView, Color2 style) {
        applyTextViewStyleAligned(textView, style, (byte) 0);
    }

    /**
     * Sets typeface and size in dp units. The hint is captured before setTextSize and set again
     * after it, so the hint text stays the same once the size has changed.
     */
    public static void applyTextViewStyle(TextView textView, Color2 style) {
        textView.setTypeface(getStyledTypeface(style));
        CharSequence hint = textView.getHint();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SplashScreenPrefs.getBaseTextSize(style.getFontSize()));
        textView.setHint(hint);
    }

    /**
     * Same typeface and size rules as applyTextViewStyle, but leaves gravity, colour and hint
     * alone.
     */
    public static void applyRadioTextStyle(RadioButton radioButton, Color2 color2) {
        radioButton.setTypeface(getStyledTypeface(color2));
        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SplashScreenPrefs.getBaseTextSize(color2.getFontSize()));
    }

    /**
     * The style's own colour is passed as the fallback, so a style colour of -1 is still applied
     * as -1, which as an ARGB int is opaque white.
     */
    public static void applyTextViewStyleAligned(TextView textView, Color2 style, byte textAlign) {
        applyTextStyleWithColor(textView, style, textAlign, style.getColor());
    }

    /**
     * Radio variant of applyTextStyleWithColor: size and typeface first, then gravity, then the
     * style colour, or defaultTextColor when the style colour is -1.
     */
    public static void applyRadioButtonStyleWithColor(RadioButton radioButton, Color2 style, byte textAlign, int defaultTextColor) {
        applyRadioTextStyle(radioButton, style);
        setRadioGravity(radioButton, textAlign);
        if (style.getColor() != -1) {
            radioButton.setTextColor(style.getColor());
        } else {
            radioButton.setTextColor(defaultTextColor);
        }
    }

    /**
     * Also sets a minimum height so radio rows match the height of styled buttons.
     */
    public static void applyRadioButtonStyle(RadioButton radioButton, Color2 style, byte textAlign) {
        applyRadioButtonStyleWithColor(radioButton, style, textAlign, style.getColor());
        radioButton.setMinimumHeight(UiDimens.buttonMinHeight);
    }

    /**
     * Unlike applyTextStyleWithColor there is no -1 check, so the style colour is always applied
     * as given.
     */
    public static void applyTextViewStyleWithGravity(TextView textView, Color2 style, byte textAlign) {
        applyTextViewStyle(textView, style);
        setTextGravity(textView, textAlign);
        textView.setTextColor(style.getColor());
    }

    /**
     * Uses getCenterGravity, so text is always centred vertically and the alignment code only
     * picks the horizontal position.
     */
    public static void setTextGravity(TextView textView, byte textAlign) {
        textView.setGravity(getCenterGravity(textAlign));
    }

    /**
     * Same mapping as getCenterGravity: 0 and unknown codes give left, 1 right, 2 full centre.
     */
    public static void setRadioGravity(RadioButton radioButton, byte textAlign) {
        switch (textAlign) {
            case 0:
                radioButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
            case 1:
                radioButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
            case 2:
                radioButton.setGravity(Gravity.CENTER);
                break;
            default:
                radioButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * The style is applied first with alignment 0, then the gravity set below replaces it. Only a
     * horizontal gravity is left, with no vertical centring.
     */
    public static void setEditTextAlignment(EditText editText, Color2 style, byte textAlign) {
        applyTextStyleDefault(editText, style);
        // Codes 0 and unknown give left, 1 right, 2 centred horizontally.
        switch (textAlign) {
            case 0:
                editText.setGravity(Gravity.LEFT);
                break;
            case 1:
                editText.setGravity(Gravity.RIGHT);
                break;
            case 2:
                editText.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            default:
                editText.setGravity(Gravity.LEFT);
        }
    }

    /**
     * Shortcut for left-aligned, vertically centred edit text in the style's own colour.
     */
    public static void setEditTextStyle(EditText editText, Color2 style) {
        setEditTextStyleWithGravity(editText, style, (byte) 0);
    }

    /**
     * The height is fixed to the button minimum, so edit fields and buttons styled here line up in
     * a row.
     */
    public static void setEditTextStyleWithGravity(EditText editText, Color2 style, byte textAlign) {
        applyTextStyleWithColor(editText, style, textAlign, style.getColor());
        editText.setHeight(UiDimens.buttonMinHeight);
    }

    /**
     * Paints with the style's own colour, with no -1 fallback.
     */
    public static void applyPaintStyle(Paint paint, Color2 style) {
        applyPaintStyleWithColor(paint, style, style.getColor());
    }

    /**
     * Despite its name, defaultTextColor is always used as the paint colour; the style only
     * supplies the size and typeface.
     */
    public static void applyPaintStyleWithColor(Paint paint, Color2 style, int defaultTextColor) {
        // The dp size is turned into pixels, scaled to 85% and truncated by the int cast. For
        // example, if dpToPx returns 32.0, 32.0 × 0.85 = 27.2, which becomes 27.
        float textSizePx = (int) (DisplayUtils.dpToPx(SplashScreenPrefs.getBaseTextSize(style.getFontSize())) * 0.85F);
        Typeface typeface = getStyledTypeface(style);
        paint.setColor(defaultTextColor);
        paint.setTypeface(typeface);
        paint.setTextSize(textSizePx);
    }

    /**
     * Nothing happens unless the view is a ScrollView and eventInfo is non-null. It forwards the
     * event's scroll bar flag and style colour to setScrollBarStyle.
     */
    public static void applyScrollViewStyle(View scrollView, EventInfo eventInfo) {
        if (scrollView != null && scrollView instanceof ScrollView && eventInfo != null) {
            setScrollBarStyle(scrollView, eventInfo.isScrollBarEnabled(), eventInfo.getStyle().getScrollbarColor());
        }
    }

    /**
     * Forwards the theme's scroll bar flag and a metrics value to setDialogScrollBarStyle as the
     * colour argument; a value of 0 there leaves the drawable's colour as it was.
     */
    public static void setupScrollView(View scrollView, Theme theme) {
        if (scrollView != null && scrollView instanceof ScrollView && theme != null) {
            setDialogScrollBarStyle(scrollView, theme.isScrollBarEnabled(), theme.getMetrics().getHeight());
        }
    }

    /**
     * Tints the shared vertical scroll bar drawable with the event's colour, then applies
     * ScrollBarStyle to the context's theme.
     */
    public static void applyScrollBarTheme(Context context, EventInfo eventInfo) {
        GradientDrawable gradient = (GradientDrawable) ViewUtils.loadDrawable(context, R.drawable.custom_vertical_scrollbar_drawable);
        gradient.setColor(eventInfo.getStyle().getScrollbarColor());
        // With force set to true, the style's values replace any the theme already defines for the
        // same attributes.
        context.getTheme().applyStyle(R.style.ScrollBarStyle, true);
    }

    /**
     * Same logic as setDialogScrollBarStyle, but it tints the non-dialog vertical scroll bar
     * drawable.
     */
    public static void setScrollBarStyle(View scrollView, boolean scrollbarHidden, int scrollbarColor) {
        if (scrollView != null && scrollView instanceof ScrollView) {
            scrollView.setScrollbarFadingEnabled(!scrollbarHidden);
            if (scrollbarColor != 0) {
                GradientDrawable gradient = (GradientDrawable) ViewUtils.loadDrawable(scrollView.getContext(), R.drawable.custom_vertical_scrollbar_drawable);
                gradient.setColor(scrollbarColor);
            }
        }
    }

    /**
     * Finds the header inside parent by id and configures it from eventInfo. It assumes the view
     * exists and is a HeaderBar, since the cast runs before any check. Returns the same configured
     * header.
     */
    public static HeaderBar buildHeaderBar(View parent, EventInfo eventInfo, int headerId, SidebarListener sideBarListener, BaseScreenView baseScreenView) {
        HeaderBar headerBar = (HeaderBar) parent.findViewById(headerId);
        headerBar.setTitleAlignment(eventInfo.getColor(), eventInfo.getMode());
        headerBar.setSideBarEventListener(sideBarListener);
        headerBar.setClearFocusListener(baseScreenView);
        if (sideBarListener != null) {
            // Side bar icons are only loaded when there is a listener to react to the button; the
            // false and true arguments pick the two icon variants.
            headerBar.setSideBarButtonIcons((Bitmap) eventInfo.getFont().getSideBarIcon(false), (Bitmap) eventInfo.getFont().getSideBarIcon(true));
        }

        // The side bar button is shown only when the client mode is 2, the side bar is not
        // collapsed and a listener exists; if any of these is missing it is hidden.
        boolean showSideBarButton = ZenlaroClientProxy.getInstance().getMode() == 2 && !ScreenManager.sideBarCollapsed &&
                sideBarListener != null;
        headerBar.setSideBarButtonVisibility(showSideBarButton);
        // The event's value is expected to be a Bitmap here. A null value keeps whatever
        // screen-type icon the header already shows.
        Bitmap screenTypeBitmap = (Bitmap) eventInfo.getValue();
        if (screenTypeBitmap != null) {
            headerBar.setScreenTypeIconBitmap(screenTypeBitmap);
        }

        // A blank title leaves the header's current title in place instead of clearing it.
        String title = eventInfo.getTitle();
        if (!StringUtil.isBlank(title)) {
            headerBar.setScreenTitle(title);
        }

        // Mode 2 makes a gradient header start from SideBar.headerStartColor when that is set, so
        // the header gradient can follow on from the side bar.
        applyGradientBackground(eventInfo.getStyle().getHeaderBackground(), headerBar, 2);
        headerBar.setSeparatorStyle(eventInfo.getStyle().getHeaderSeparatorStyle(), eventInfo.getKind(), eventInfo.getAlign(),
                eventInfo.getStyle().getSeparatorColors(), eventInfo.isLocked());
        return headerBar;
    }

    /**
     * Applies the toolbar background, button text styles and separator style to the footer. When
     * the separator colour pair has weight 2, it later replaces the separator colour with one
     * blended from the pixel behind the footer.
     */
    public static void setupFooterBar(FooterBar footerBar, EventInfo eventInfo) {
        LinearLayout mainLayout = (LinearLayout) footerBar.findViewById(R.id.FooterBarMainLayout);
        applyBackground(eventInfo.getStyle().getToolBarColorPair(), mainLayout);
        footerBar.setButtonTextStyles(eventInfo.getForeground(), eventInfo.getBackground());
        final ColorPair separatorColorPair = eventInfo.getStyle().getSeparatorColors();
        footerBar.applySeparatorStyle(eventInfo.getStyle().getFooterSeparatorStyle(), eventInfo.getFlags(), eventInfo.getDepth(), separatorColorPair, eventInfo.isSelected());
        // The first separator style above is shown until layout finishes; only weight 2 triggers
        // the later sampling pass.
        if (separatorColorPair.getWeight() == 2) {
            // Once laid out, sample the colour behind the footer and blend it into the separator.
            footerBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so the sampling runs once and not on
                    // every later layout pass.
                    ViewUtils.removeOnGlobalLayoutListener(footerBar.getViewTreeObserver(), this);
                    View rootView = footerBar.getRootView();
                    rootView.setDrawingCacheEnabled(true);
                    rootView.buildDrawingCache();
                    Bitmap bitmap = rootView.getDrawingCache();
                    if (bitmap != null) {
                        // Samples the last pixel column at a row equal to the parent's height
                        // minus the footer's height. Bitmap.getPixel throws if these coordinates
                        // fall outside the cached bitmap.
                        int pixelColor = bitmap.getPixel(rootView.getWidth() - 1, ((View) footerBar.getParent()).getHeight() - footerBar.getHeight());
                        // The cache is turned off and the bitmap recycled as soon as the one pixel
                        // has been read, since only that value is used afterwards.
                        rootView.setDrawingCacheEnabled(false);
                        bitmap.recycle();
                        // Blends the separator's first colour with the sampled pixel using the
                        // pair's weight, then applies the separator style again with the blended
                        // colour.
                        BlendedColor blendedColorPair = new BlendedColor(separatorColorPair.getFirst(), pixelColor, separatorColorPair.getWeight());
                        footerBar.applySeparatorStyle(eventInfo.getStyle().getFooterSeparatorStyle(), eventInfo.getFlags(),
                                eventInfo.getDepth(), blendedColorPair, eventInfo.isSelected());
                    }
                }
            });
        }
    }

    /**
     * Rectangle drawable with the given paint colour and stroke width. borderStyle 1 draws only
     * the outline; any other value fills the shape as well.
     */
    public static Drawable createRectDrawable(int borderColor, byte borderStyle, int borderWidth) {
        ShapeDrawable strokeDrawable = new ShapeDrawable(new RectShape());
        Paint drawPaint = strokeDrawable.getPaint();
        drawPaint.setColor(borderColor);
        drawPaint.setStrokeWidth(borderWidth);
        if (borderStyle != 1) {
            drawPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            drawPaint.setStyle(Paint.Style.STROKE);
        }

        return strokeDrawable;
    }

    /**
     * Rectangle outline: stroke only, with the width given in dp and converted to pixels.
     */
    public static ShapeDrawable createStrokeDrawable(int color, float borderWidthDp) {
        ShapeDrawable roundRectDrawable = new ShapeDrawable();
        float cornerRadius = DisplayUtils.dpToPx(0);
        // RoundRectShape takes eight radii, an x and y pair for each of the four corners, so the
        // same value repeats eight times for even corners.
        float[] cornerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        float borderWidthPx = DisplayUtils.dpToPx(borderWidthDp);
        // With null inset and inner radii the shape has no hole cut out of it.
        RoundRectShape roundRectShape = new RoundRectShape(cornerRadii, null, null);
        roundRectDrawable.setShape(roundRectShape);
        Paint paint = roundRectDrawable.getPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidthPx);
        paint.setColor(color);
        return roundRectDrawable;
    }

    /**
     * Rounded box, filled and stroked in one colour with a 2 dp corner radius and a 2 dp stroke.
     */
    public static ShapeDrawable createFilledDrawable(int color) {
        ShapeDrawable paintBoxDrawable = new ShapeDrawable();
        float cornerRadius = DisplayUtils.dpToPx(2);
        float[] cornerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        float strokeWidth = DisplayUtils.dpToPx(2);
        RoundRectShape roundRectShape = new RoundRectShape(cornerRadii, null, null);
        paintBoxDrawable.setShape(roundRectShape);
        Paint paint = paintBoxDrawable.getPaint();
        // FILL_AND_STROKE paints the shape and also its centred stroke, so the coloured area
        // reaches half the stroke width past the shape edge.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        return paintBoxDrawable;
    }

    /**
     * Builds a rectangle OutlinedShapeDrawable. The border width is converted from dp before being
     * passed in, so callers give dp values.
     */
    public static ShapeDrawable createRoundRectDrawable(int innerColor, int strokeColor, float borderWidthDp) {
        float cornerRadius = DisplayUtils.dpToPx(0);
        float[] cornerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        float borderWidthPx = DisplayUtils.dpToPx(borderWidthDp);
        RoundRectShape roundRectShape = new RoundRectShape(cornerRadii, null, null);
        OutlinedShapeDrawable outlinedShapeDrawable = new OutlinedShapeDrawable(roundRectShape, innerColor, borderWidthPx);
        outlinedShapeDrawable.setFillColor(strokeColor);
        return outlinedShapeDrawable;
    }

    /**
     * Draws a 1 dp outline in the canvas border colour as the image view's background.
     */
    public static void setBorderDrawable(ImageView imageView, Canvas2 canvas) {
        ViewUtils.setBackgroundDrawable(imageView, createStrokeDrawable(canvas.getBorderColor(), 1.0F));
    }

    /**
     * ORs the new flags into the current system UI visibility, so flags already set stay set. A
     * null view is ignored.
     */
    public static void addSystemUiFlags(View view, int flags) {
        if (view != null) {
            view.setSystemUiVisibility(view.getSystemUiVisibility() | flags);
        }

    }

    /**
     * Builds a typeface for style codes 0 normal, 1 bold, 2 italic and 3 bold italic; unknown
     * codes give normal. FontSizes.iconTypeface is used as the family when set, otherwise the
     * platform default family.
     */
    public static Typeface getStyledTypeface(Color2 style) {
        byte fontKind = style.getFontStyle();
        Typeface textViewTypeface;
        switch (fontKind) {
            case 1:
                // Typeface.create with a style picks the matching style variant of the base family
                // where one exists.
                textViewTypeface = FontSizes.iconTypeface != null ? Typeface.create(FontSizes.iconTypeface, Typeface.BOLD) : Typeface.create(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
                break;
            case 2:
                textViewTypeface = FontSizes.iconTypeface != null ? Typeface.create(FontSizes.iconTypeface, Typeface.ITALIC) : Typeface.create(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
                break;
            case 3:
                textViewTypeface = FontSizes.iconTypeface != null ? Typeface.create(FontSizes.iconTypeface, Typeface.BOLD_ITALIC) : Typeface.create(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC), Typeface.BOLD_ITALIC);
                break;
            case 0:
            default:
                textViewTypeface = FontSizes.iconTypeface != null ? Typeface.create(FontSizes.iconTypeface, Typeface.NORMAL) : Typeface.create(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
        }

        return textViewTypeface;
    }

    /**
     * Returns FontSizes.iconTypeface unchanged when it is set, otherwise the platform default.
     */
    public static Typeface getDefaultTypeface() {
        Typeface regularTypeface = FontSizes.iconTypeface;
        return regularTypeface == null ? Typeface.DEFAULT : regularTypeface;
    }

    /**
     * Styles a Button with the pressed-colour text state list turned on.
     */
    public static void applyButtonStyle(Button button, byte roundingStyle, int[] stateListIds, Color2 textStyle, byte textAlign, int colorPressed) {
        applyButtonStyleFull(button, roundingStyle, stateListIds, textStyle, textAlign, true, colorPressed);
    }

    /**
     * Styles a LinearLayout button, which must contain a TextView with id buttonText; the
     * pressed-colour text state list is turned on.
     */
    public static void applyStyledButton(LinearLayout layout, byte roundingStyle, int[] stateListIds, Color2 textStyle, byte textAlign, int colorPressed) {
        applyButtonStyleFull(layout, roundingStyle, stateListIds, textStyle, textAlign, true, colorPressed);
    }

    /**
     * Shared body for Button and LinearLayout buttons: minimum height, padding, a state background
     * from ViewFactory, text style and text colour. Views of any other type get only the height,
     * padding and background.
     */
    public static void applyButtonStyleFull(View view, byte roundingStyle, int[] stateListIds, Color2 textStyle, byte textAlign, boolean enableRipple, int colorPressed) {
        view.setMinimumHeight(UiDimens.buttonMinHeight);
        view.setPadding(UiDimens.strokeInsetOuter, UiDimens.strokeInsetInner, UiDimens.strokeInsetStart, UiDimens.strokeInsetEnd);
        // enableRipple is also passed to the background factory, so one flag controls both the
        // background and whether text colour changes when pressed.
        Drawable backgroundDrawable = ViewFactory.createColoredStateDrawable(roundingStyle, stateListIds, enableRipple);
        ViewUtils.setBackgroundDrawable(view, backgroundDrawable);
        // Button is checked before LinearLayout; for the layout case the text settings go to the
        // child with id buttonText, and the layout's own gravity is set to match.
        boolean isButton = view instanceof Button;
        if (isButton) {
            applyTextViewStyleAligned((Button) view, textStyle, textAlign);
        } else if (view instanceof LinearLayout) {
            applyTextViewStyleAligned((TextView) view.findViewById(R.id.buttonText), textStyle, textAlign);
            ((LinearLayout) view).setGravity(getCenterGravity(textAlign));
        }

        ColorStateList colorStateList;
        // Both branches build the same list. A ColorStateList returns the colour of the first
        // state set that matches the view's state, so a pressed view gets colorPressed, an enabled
        // one the style colour, and the final empty set matches any other state.
        if (roundingStyle != 1) {
            colorStateList = new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {android.R.attr.state_enabled},
                    {android.R.attr.state_focused, android.R.attr.state_pressed}, {-android.R.attr.state_enabled}, new int[0]},
                    new int[]{colorPressed, textStyle.getColor(), colorPressed, textStyle.getColor(), textStyle.getColor()});
        } else {
            colorStateList = new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {android.R.attr.state_enabled},
                    {android.R.attr.state_focused, android.R.attr.state_pressed}, {-android.R.attr.state_enabled}, new int[0]},
                    new int[]{colorPressed, textStyle.getColor(), colorPressed, textStyle.getColor(), textStyle.getColor()});
        }

        // Without ripple the text gets one fixed colour and does not change when pressed.
        if (isButton) {
            if (enableRipple) {
                ((Button) view).setTextColor(colorStateList);
            } else {
                ((Button) view).setTextColor(textStyle.getColor());
            }
        } else if (view instanceof LinearLayout) {
            TextView textView = (TextView) view.findViewById(R.id.buttonText);
            if (enableRipple) {
                textView.setTextColor(colorStateList);
            } else {
                textView.setTextColor(textStyle.getColor());
            }
        }
    }

    /**
     * Sets left, right, top and bottom margins to the small, medium, tiny and tiniest text
     * paddings. Null params are ignored.
     */
    public static void applyDefaultMargins(LinearLayout.LayoutParams params) {
        if (params != null) {
            params.leftMargin = UiDimens.textPaddingSmall;
            params.rightMargin = UiDimens.textPaddingMedium;
            params.topMargin = UiDimens.textPaddingTiny;
            params.bottomMargin = UiDimens.textPaddingTiniest;
        }
    }

    /**
     * The same padding applyButtonStyleFull gives buttons, for views that need button spacing
     * without the button background.
     */
    public static void applyCompactPadding(View view) {
        view.setPadding(UiDimens.strokeInsetOuter, UiDimens.strokeInsetInner, UiDimens.strokeInsetStart, UiDimens.strokeInsetEnd);
    }

    /**
     * The same four dimensions as applyDefaultMargins, applied as padding in the same left, top,
     * right and bottom order.
     */
    public static void applyDefaultPadding(View view) {
        view.setPadding(UiDimens.textPaddingSmall, UiDimens.textPaddingTiny, UiDimens.textPaddingMedium, UiDimens.textPaddingTiniest);
    }

    /**
     * Replaces the view's layout params with new wrap-content ones, so any earlier weight, gravity
     * or vertical margins are lost.
     */
    public static void applyHorizontalMargins(View textView) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = UiDimens.textPaddingSmall;
        layoutParams.rightMargin = UiDimens.textPaddingMedium;
        textView.setLayoutParams(layoutParams);
    }

    /**
     * Code 0 centres vertically, 2 aligns to the bottom, and 1 or any other value aligns to the
     * top. A null layout is ignored.
     */
    public static void setLinearGravity(LinearLayout layout, byte alignment) {
        if (layout != null) {
            // The cast means the layout must already sit in a LinearLayout parent; other params
            // types throw ClassCastException.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
            switch (alignment) {
                case 0:
                    layoutParams.gravity = Gravity.CENTER_VERTICAL;
                    break;
                case 1:
                default:
                    layoutParams.gravity = Gravity.TOP;
                    break;
                case 2:
                    layoutParams.gravity = Gravity.BOTTOM;
            }

            layout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Same colour rule as applyTextStyleWithColor, but without setting gravity.
     */
    public static void applyTextStyleWithFallback(TextView textView, Color2 style, int color) {
        applyTextViewStyle(textView, style);
        if (style.getColor() != -1) {
            textView.setTextColor(style.getColor());
        } else {
            textView.setTextColor(color);
        }
    }

    /**
     * The return type varies by case, so callers must check it. A blended pair with weight 1 gives
     * a horizontal gradient PaintDrawable, a blended pair with any other weight gives
     * fallbackColor as a boxed Integer, and a non-blended pair gives its solid colour.
     */
    public static Object createBackground(ColorPair colorPair, int fallbackColor) {
        if (colorPair.isBlended()) {
            final int startColor = colorPair.getFirst();
            final int endColor = colorPair.getSecond();
            if (colorPair.getWeight() == 1) {
                ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
                    @Override
                    public Shader resize(int width, int height) {
                        // The gradient runs from the left edge to the right edge of whatever size
                        // the drawable is given; REPEAT only matters when drawing goes past that
                        // width.
                        Point start = new Point(0, 0);
                        Point end = new Point(width, 0);
                        return new LinearGradient(start.x, start.y, end.x, end.y, new int[]{startColor, endColor}, null, Shader.TileMode.REPEAT);
                    }
                };
                PaintDrawable backgroundDrawable = new PaintDrawable();
                backgroundDrawable.setShape(new RectShape());
                backgroundDrawable.setShaderFactory(shaderFactory);
                return backgroundDrawable;
            }
            // Only weight 1 is rendered as a gradient here, so other blended weights fall back to
            // a plain colour.
            return fallbackColor;
        }
        // Boxed into an Integer because the method returns Object.
        return colorPair.getSolid();
    }

    /**
     * A blended pair becomes a gradient background; otherwise the solid colour is set. A null pair
     * leaves the view's background unchanged. The mode value decides how the shader is sized and
     * where its start colour comes from.
     */
    public static void applyGradientBackground(ColorPair colorPair, View view, int mode) {
        if (colorPair != null) {
            if (colorPair.isBlended()) {
                final ColorPair colorPairCopy = colorPair;
                final int startColor = colorPair.getSecond();
                // Weight 1 gives a left-to-right gradient; any other weight gives a top-to-bottom
                // one.
                final byte gradientType = colorPair.getWeight();
                ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
                    @Override
                    public Shader resize(int width, int height) {
                        int widthActual;
                        // Mode 1 sizes the gradient to the root view's width, so side-by-side
                        // views can share one colour run across the screen. Other modes use the
                        // drawable's own width.
                        if (mode == 1) {
                            widthActual = view.getRootView().getWidth();
                        } else {
                            widthActual = width;
                        }

                        Point start;
                        Point end;
                        // A horizontal gradient uses the chosen width; a vertical one always uses
                        // the drawable's own height.
                        if (gradientType == 1) {
                            start = new Point(0, 0);
                            end = new Point(widthActual, 0);
                        } else {
                            start = new Point(0, 0);
                            end = new Point(0, height);
                        }

                        int startColorActual;
                        // Mode 2 starts from SideBar.headerStartColor unless it is -1. The static
                        // is read each time the shader is rebuilt, so a later change to it shows
                        // on the next resize.
                        if (mode == 2) {
                            startColorActual = SideBar.headerStartColor;
                            if (startColorActual == -1) {
                                startColorActual = colorPairCopy.getFirst();
                            }
                        } else {
                            startColorActual = colorPairCopy.getFirst();
                        }

                        // CLAMP holds the end colours outside the gradient line. This matters in
                        // mode 1, where the root width can differ from the drawable's width.
                        return new LinearGradient(start.x, start.y, end.x, end.y, new int[]{startColorActual, startColor}, null, Shader.TileMode.CLAMP);
                    }
                };
                PaintDrawable backgroundDrawable = new PaintDrawable();
                backgroundDrawable.setShape(new RectShape());
                backgroundDrawable.setShaderFactory(shaderFactory);
                ViewUtils.setBackgroundDrawable(view, backgroundDrawable);
            } else {
                view.setBackgroundColor(colorPair.getSolid());
            }

        }
    }

    /**
     * Mode 0: the gradient uses the view's own size and the pair's own first colour.
     */
    public static void applyBackground(ColorPair colorPair, View view) {
        applyGradientBackground(colorPair, view, 0);
    }

    /**
     * Delegates directly to setBackgroundDrawable with the same arguments.
     */
    public static void setBackgroundShape(View view, boolean enabled, int borderColor, byte borderStyle, int borderWidth) {
        setBackgroundDrawable(view, enabled, borderColor, borderStyle, borderWidth);
    }

    /**
     * A null view is ignored. When disabled, the background becomes transparent colour 0; when
     * enabled, it becomes the rectangle from createRectDrawable.
     */
    public static void setBackgroundDrawable(View view, boolean enabled, int borderColor, byte borderStyle, int borderWidth) {
        if (view == null) {
            return;
        }

        if (!enabled) {
            view.setBackgroundColor(0);
        } else {
            Drawable backgroundDrawable = createRectDrawable(borderColor, borderStyle, borderWidth);
            if (backgroundDrawable != null) {
                ViewUtils.setBackgroundDrawable(view, backgroundDrawable);
            }

        }
    }

    /**
     * Unlike setBackgroundDrawable, disabling removes the background drawable altogether instead
     * of painting colour 0. This method has no null check on the view.
     */
    public static void setBackgroundIfEnabled(View view, boolean enabled, int backgroundColor) {
        if (enabled) {
            view.setBackgroundColor(backgroundColor);
        } else {
            ViewUtils.setBackgroundDrawable(view, null);
        }
    }

    /**
     * Code 1 right, 2 centre, and 0 or any other value left.
     */
    public static void setContainerGravity(LinearLayout layout, byte alignment) {
        switch (alignment) {
            case 0:
            default:
                layout.setGravity(Gravity.LEFT);
                break;
            case 1:
                layout.setGravity(Gravity.RIGHT);
                break;
            case 2:
                layout.setGravity(Gravity.CENTER);
        }

    }

    /**
     * Alignment codes 0 and unknown give left, 1 right, 2 centre, always vertically centred. For
     * example, code 1 gives RIGHT | CENTER_VERTICAL.
     */
    public static int getCenterGravity(byte alignment) {
        switch (alignment) {
            case 0:
            default:
                return Gravity.LEFT | Gravity.CENTER_VERTICAL;
            case 1:
                return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            case 2:
                return Gravity.CENTER;
        }
    }

    /**
     * Same horizontal codes as getCenterGravity, pinned to the top.
     */
    public static int getTopGravity(byte alignment) {
        switch (alignment) {
            case 0:
            default:
                return Gravity.TOP | Gravity.LEFT;
            case 1:
                return Gravity.TOP | Gravity.RIGHT;
            case 2:
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }
    }

    /**
     * Same horizontal codes as getCenterGravity, pinned to the bottom.
     */
    public static int getBottomGravity(byte alignment) {
        switch (alignment) {
            case 0:
            default:
                return Gravity.BOTTOM | Gravity.LEFT;
            case 1:
                return Gravity.BOTTOM | Gravity.RIGHT;
            case 2:
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
    }

    /**
     * Turns a spacing code into pixels: codes 1 to 6 map to UiDimens values from lineInset up to
     * dashLengthMax, and 0 or any other code gives 0.
     */
    public static int getSpacingPx(byte alignment) {
        switch (alignment) {
            case 1:
                return UiDimens.lineInset;
            case 2:
                return UiDimens.dashLengthMedium;
            case 3:
                return UiDimens.dashLengthLarge;
            case 4:
                return UiDimens.dashLengthXLarge;
            case 5:
                return UiDimens.dashLengthXXL;
            case 6:
                return UiDimens.dashLengthMax;
            default:
                return 0;
        }
    }

    /**
     * Only codes 1 to 3 are recognised here, so codes 4 to 6, which getSpacingPx does support,
     * give 0 padding.
     */
    public static void setVerticalPadding(View view, byte spacing) {
        int padding = 0;
        switch (spacing) {
            case 1:
                padding = UiDimens.lineInset;
                break;
            case 2:
                padding = UiDimens.dashLengthMedium;
                break;
            case 3:
                padding = UiDimens.dashLengthLarge;
        }

        if (view != null) {
            // The same value is used for top and bottom, while the existing left and right padding
            // is kept.
            view.setPadding(view.getPaddingLeft(), padding, view.getPaddingRight(), padding);
        }
    }

    /**
     * The line height of a text size variant: 0 small, 2 large, 3 extra large, anything else,
     * including 1, normal.
     */
    public static int getThemeColor(byte alignment) {
        switch (alignment) {
            case 0:
                return FontSizes.lineHeightNormal;
            case 2:
                return FontSizes.lineHeightItalic;
            case 3:
                return FontSizes.lineHeightBoldItalic;
            default:
                return FontSizes.lineHeightBold;
        }
    }

    /**
     * Horizontal codes: 1 right, 2 centre, any other left. Vertical codes: 0 centre, 1 top, any
     * other bottom. For example, (2, 1) gives CENTER_HORIZONTAL | TOP.
     */
    public static void setLayoutGravity(LinearLayout.LayoutParams layoutParams, byte horizontalAlignment,
                                        byte verticalAlignment) {
        int horizontalGravity;
        switch (horizontalAlignment) {
            case 1:
                horizontalGravity = Gravity.RIGHT;
                break;
            case 2:
                horizontalGravity = Gravity.CENTER_HORIZONTAL;
                break;
            default:
                horizontalGravity = Gravity.LEFT;
        }

        int verticalGravity;
        switch (verticalAlignment) {
            case 0:
                verticalGravity = Gravity.CENTER_VERTICAL;
                break;
            case 1:
                verticalGravity = Gravity.TOP;
                break;
            default:
                verticalGravity = Gravity.BOTTOM;
        }

        // The two gravities combine without conflict because horizontal and vertical gravity use
        // separate bits.
        layoutParams.gravity = horizontalGravity | verticalGravity;
    }

    /**
     * Sets four margins from the border's spacing codes on the params object given. The object is
     * changed in place and is not set on any view, and params that are not margin params are
     * ignored.
     */
    public static void setMarginsFromSpacing(ViewGroup.LayoutParams layoutParams, Border border, Context context) {
        if (layoutParams != null) {
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginParams.setMargins(getSpacingPx(border.getLeft()), getSpacingPx(border.getTop()),
                        getSpacingPx(border.getRight()), getSpacingPx(border.getBottom()));
            }
        }
    }

    /**
     * Applies the same border margins to each view in turn; null views are skipped, and a null
     * border makes the whole call do nothing.
     */
    public static void applyMarginsToViews(Border border, View... views) {
        if (views != null) {
            for (View view : views) {
                if (view != null && border != null) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    // A view with no params gets margin params sized from its current width and
                    // height, which are 0 until the view has been laid out.
                    if (layoutParams == null) {
                        layoutParams = new ViewGroup.MarginLayoutParams(view.getWidth(), view.getHeight());
                    }
                    // Params that cannot hold margins, such as plain ViewGroup.LayoutParams, are
                    // left unchanged.
                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        int left = getSpacingPx(border.getLeft());
                        int top = getSpacingPx(border.getTop());
                        int right = getSpacingPx(border.getRight());
                        int bottom = getSpacingPx(border.getBottom());
                        ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(left, top, right, bottom);
                        view.setLayoutParams(layoutParams);
                    }
                }
            }
        }
    }

    /** Spacing codes as {top, right, bottom, left}, the order of Border's constructor. */
    public static void applyMarginsToViews(byte[] spacing, View... views) {
        if (spacing != null) {
            // The array must hold at least four codes, otherwise indexing throws
            // ArrayIndexOutOfBoundsException.
            applyMarginsToViews(new Border(spacing[0], spacing[1], spacing[2], spacing[3]), views);
        }
    }

    /** Spacing codes as {top, right, bottom, left}, the order of Border's constructor. */
    public static void applyPaddingToViews(byte[] spacing, View... views) {
        // The array must hold at least four codes; a null array does nothing.
        if (spacing != null) {
            applyPaddingToViews(new Border(spacing[0], spacing[1], spacing[2], spacing[3]), views);
        }
    }

    /**
     * Replaces every side's padding on each non-null view with pixels from getSpacingPx; a null
     * border skips all views.
     */
    public static void applyPaddingToViews(Border border, View... views) {
        if (views != null) {
            for (View view : views) {
                if (view != null && border != null) {
                    view.setPadding(getSpacingPx(border.getLeft()), getSpacingPx(border.getTop()),
                            getSpacingPx(border.getRight()), getSpacingPx(border.getBottom()));
                }
            }
        }
    }

    /**
     * Only the view is null-checked, so a non-null view with a null border throws when the border
     * is read.
     */
    public static void setPaddingFromSpacing(View view, Border border) {
        if (view != null) {
            view.setPadding(getSpacingPx(border.getLeft()), getSpacingPx(border.getTop()),
                    getSpacingPx(border.getRight()), getSpacingPx(border.getBottom()));
        }
    }

    /**
     * Format codes 1 to 7 pick the matching image from the value source; any other code returns
     * null. Images are always built in the enabled, fully opaque state.
     */
    public static Drawable createImageDrawable(Context context, ValueSource valueSource, byte formatType) {
        Drawable drawable = null;
        switch (formatType) {
            case 1:
                drawable = createBitmapDrawable((Bitmap) valueSource.getFirstImage(), true);
                break;
            case 2:
                drawable = createBitmapDrawable((Bitmap) valueSource.getSecondImage(), true);
                break;
            case 3:
                drawable = createBitmapDrawable((Bitmap) valueSource.getThirdImage(), true);
                break;
            case 4:
                drawable = createBitmapDrawable((Bitmap) valueSource.getFourthImage(), true);
                break;
            case 5:
                drawable = createBitmapDrawable((Bitmap) valueSource.getFifthImage(), true);
                break;
            case 6:
                drawable = createBitmapDrawable((Bitmap) valueSource.getSixthImage(), true);
                break;
            case 7:
                drawable = createBitmapDrawable((Bitmap) valueSource.getSeventhImage(), true);
        }

        return drawable;
    }

    /**
     * Returns null for a null bitmap. Otherwise it wraps a copy scaled by 0.95 through
     * BitmapCodec, using the client activity's resources for density.
     */
    public static BitmapDrawable createBitmapDrawable(Bitmap bitmap, boolean enabled) {
        BitmapDrawable bitmapDrawable = null;
        if (bitmap != null) {
            ZenlaroClientProxy client = ZenlaroClientProxy.getInstance();
            bitmap = BitmapCodec.scaleBy(bitmap, 0.95F);
            Resources resources = client.getActivity().getResources();
            bitmapDrawable = new BitmapDrawable(resources, bitmap);
            // Alpha 255 is fully opaque; a disabled image gets 128, about half opacity.
            bitmapDrawable.setAlpha(enabled ? 255 : 128);
        }

        return bitmapDrawable;
    }

    /**
     * Returns the largest value in the list. A null list gives 1.
     */
    public static byte getMaxByte(List<Byte> byteList) {
        if (byteList == null) {
            return 1;
        }
        // Starting from 0 means an empty list, or one with only negative values, gives 0. For
        // example, [3, -2, 7] gives 7. A null element throws NullPointerException when unboxed.
        byte maxByte = 0;
        for (int i = 0; i < byteList.size(); ++i) {
            if (byteList.get(i) > maxByte) {
                maxByte = byteList.get(i);
            }
        }

        return maxByte;
    }
}
