/*
 * A slider that maps integer values from a minimum to a maximum in fixed steps onto a SeekBar,
 * with min, max and current-value labels inflated from a layout. configure converts the value to a
 * step index and sets the seek bar, the labels and the enabled or disabled colours. Dragging
 * rewrites the value label, and that label text is what getValue returns and what the selection
 * listener gets when a drag ends. onGlobalLayout, registered on both the seek bar and the label,
 * keeps the value label over the thumb; removeLayoutListeners unregisters it.
 */
package app.ui.fields;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.core2.ViewUtils;
import app.model2.Canvas2;
import app.model2.Color2;
import app.radio.BaseScreenView;
import app.radio.SelectionListener;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;
import app.util.StringUtil;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.CustomSeekBar;

public class SliderField extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener {
    private CustomSeekBar seekBar;
    private TextView valueLabel;
    private TextView minLabel;
    private TextView maxLabel;
    /**
     * Value shown at progress 0; the value for step index p is p * stepSize + minValue.
     */
    private int minValue;
    private int stepSize;
    private BaseScreenView touchListener;
    /**
     * Set on every progress change so that the next layout pass moves the value label over the
     * thumb.
     */
    private boolean firstLayout = true;
    /**
     * Step index, not the displayed value.
     */
    private int progress;
    private int maxProgress;
    /**
     * Seek bar width at the last label placement; a change forces repositioning.
     */
    private int lastWidth = 0;
    private LinearLayout.LayoutParams valueLayoutParams;
    private int initialProgress;
    private LayerDrawable pressedThumb;
    private LayerDrawable idleThumb;
    private StateListDrawable thumbDrawable;
    private final Canvas2 palette;
    private SelectionListener valueChangeListener;
    private boolean labelsHidden = false;

    public SliderField(Context context, int minValue, int maxValue, String value, int stepSize, Color2 color, Canvas2 palette, SelectionListener valueChangeListener, BaseScreenView touchListener, boolean isEnabled) {
        super(context);
        // Zero until configure sets the real minimum a few lines below.
        this.minValue = 0;
        this.valueChangeListener = valueChangeListener;
        this.touchListener = touchListener;
        this.palette = palette;
        setFocusable(false);
        setFocusableInTouchMode(false);
        LayoutInflater reader = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) reader.inflate(R.layout.slider, null);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        layout.setPadding(0, UiDimens.dashLengthMedium, 0, 0);
        seekBar = (CustomSeekBar) layout.findViewById(R.id.seekBar);
        valueLabel = (TextView) layout.findViewById(R.id.textView);
        minLabel = (TextView) layout.findViewById(R.id.minValue);
        maxLabel = (TextView) layout.findViewById(R.id.maxValue);
        idleThumb = (LayerDrawable) ViewUtils.loadDrawable(getContext(), R.drawable.seekbar_thumb_idle);
        pressedThumb = (LayerDrawable) ViewUtils.loadDrawable(getContext(), R.drawable.seekbar_thumb_pressed);
        addView(layout);
        applyThumb();
        applyProgressColors(palette.getAccentColor(), palette.getInactiveColor());
        // configure runs before the change listener is attached, so its setProgress call here is
        // not seen by that listener.
        configure(value, minValue, maxValue, stepSize, isEnabled, color);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                new StringBuilder().append("onProgressChanged() progress=").append(progress).append(" fromUser=").append(fromUser);
                // Only user drags update the label and the stored progress. Programmatic changes
                // from a later configure leave the label text that configure wrote.
                if (fromUser) {
                    if (!labelsHidden) {
                        valueLabel.setVisibility(View.VISIBLE);
                    }
                    // Example: minValue 10, stepSize 5 and progress 3 show "25".
                    valueLabel.setText(String.valueOf(SliderField.this.stepSize * progress + SliderField.this.minValue));
                    SliderField.this.progress = progress;
                }

                firstLayout = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (SliderField.this.touchListener != null) {
                    SliderField.this.touchListener.clearComponentFocus();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (SliderField.this.valueChangeListener != null) {
                    // Sends the label text, so the value sent is the last step the user dragged
                    // to, as a string.
                    SliderField.this.valueChangeListener.onItemSelected(SliderField.this, valueLabel.getText().toString());
                }
            }
        });
        seekBar.getViewTreeObserver().addOnGlobalLayoutListener(this);
        valueLabel.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private int parseValue(String value) {
        // Falls back to the current minValue when the text is null or not an integer. configure
        // sets minValue before calling this, so the new minimum is used.
        int result = minValue;
        try {
            result = Integer.parseInt(value);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Greys the idle thumb and all three labels with the inactive colour and disables the seek
     * bar; the pressed thumb is left as it is.
     */
    private void applyDisabledStyle() {
        ((GradientDrawable) idleThumb.findDrawableByLayerId(R.id.shapeBorder)).setColor(Color.TRANSPARENT);
        ((GradientDrawable) idleThumb.findDrawableByLayerId(R.id.shapeContent)).setColor(palette.getInactiveColor());
        valueLabel.setTextColor(palette.getInactiveColor());
        minLabel.setTextColor(palette.getInactiveColor());
        maxLabel.setTextColor(palette.getInactiveColor());
        seekBar.setEnabled(false);
    }

    /**
     * Colours the idle thumb and the value label with the accent colour and enables the seek bar.
     * The pressed thumb border keeps the accent RGB with its alpha ANDed to 0x2F, so an opaque
     * 0xFF1E88E5 becomes 0x2F1E88E5.
     */
    private void applyEnabledStyle() {
        ((GradientDrawable) idleThumb.findDrawableByLayerId(R.id.shapeBorder)).setColor(Color.TRANSPARENT);
        ((GradientDrawable) idleThumb.findDrawableByLayerId(R.id.shapeContent)).setColor(palette.getAccentColor());
        ((GradientDrawable) pressedThumb.findDrawableByLayerId(R.id.shapeBorder)).setColor(palette.getAccentColor() & 0x2FFFFFFF);
        ((GradientDrawable) pressedThumb.findDrawableByLayerId(R.id.shapeContent)).setColor(palette.getAccentColor());
        this.valueLabel.setTextColor(this.palette.getAccentColor());
        seekBar.setEnabled(true);
    }

    private void applyProgressColors(int startColor, int endColor) {
        GradientDrawable foreground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{startColor, startColor});
        foreground.setCornerRadius(5.0f);
        // The ClipDrawable shows the foreground from the left edge by its level. It is drawn over
        // a background inset by dashLengthLarge on each side.
        ClipDrawable progress = new ClipDrawable(foreground, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        final int margin = UiDimens.dashLengthLarge;
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{endColor, endColor});
        background.setCornerRadius(5.0f);
        InsetDrawable insetBackground = new InsetDrawable(background, margin, 0, margin, 0);

        Drawable[] layers = new Drawable[2];
        layers[0] = insetBackground;
        layers[1] = progress;
        LayerDrawable progressLayer = new LayerDrawable(layers);
        seekBar.setProgressDrawable(progressLayer);
    }

    private void applyThumb() {
        // The state list switches between the idle and pressed layer drawables, which the enabled
        // and disabled styles recolour in place.
        this.thumbDrawable = ViewFactory.createLayerStateDrawable(idleThumb, pressedThumb);
        seekBar.setThumb(thumbDrawable);
        int offset = 0;
        seekBar.setThumbOffset(offset);
    }

    public String getValue() {
        String value = null;
        try {
            // The value is the label text, not recomputed from progress; the minValue fallback
            // applies only if reading the text throws.
            value = valueLabel.getText().toString();
        } catch (Exception e) {
            value = String.valueOf(minValue);
        }

        return value;
    }

    public void updateLabelPosition() {
        valueLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centres the label over the thumb when it fits. Example: with a seek bar 300 px wide and
        // a label 40 px wide, a thumb centre at 290 gives left 270 and 30 px remaining, so the
        // label is right-aligned. A centre at 10 gives left −10, clamped to a 0 margin.
        int left = seekBar.getSeekBarThumb().getBounds().centerX() - valueLabel.getMeasuredWidth() / 2;
        int remainingWidth = seekBar.getMeasuredWidth() - left;
        if (remainingWidth > valueLabel.getMeasuredWidth()) {
            left = left < 0 ? 0 : left;
            valueLayoutParams.gravity = Gravity.LEFT;
            valueLayoutParams.setMargins(left, 0, 0, 0);
        } else {
            valueLayoutParams.leftMargin = 0;
            valueLayoutParams.gravity = Gravity.RIGHT;
        }

        valueLabel.setLayoutParams(valueLayoutParams);
    }

    public void removeLayoutListeners() {
        // Detaches the two listeners added in the constructor; without this call they stay
        // registered on those view tree observers.
        ViewUtils.removeOnGlobalLayoutListener(seekBar.getViewTreeObserver(), this);
        ViewUtils.removeOnGlobalLayoutListener(valueLabel.getViewTreeObserver(), this);
    }

    public void hideMinMaxLabels() {
        // Also keeps configure and drags from making the value label visible, but it does not hide
        // a value label already shown.
        labelsHidden = true;
        minLabel.setVisibility(View.INVISIBLE);
        maxLabel.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onGlobalLayout() {
        int width = seekBar.getWidth();
        // Repositions when the seek bar width changed, and again after any progress change through
        // firstLayout; both can run in one pass.
        if (width != lastWidth) {
            lastWidth = width;
            updateLabelPosition();
        }

        try {
            if (firstLayout) {
                firstLayout = false;
                updateLabelPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void configure(String currentValue, int minValue, int maxValue, int stepSize, boolean isEnabled, Color2 color) {
        // Disabled first; the style call at the end enables it again only when isEnabled is true.
        seekBar.setEnabled(false);
        this.minValue = minValue;
        this.stepSize = stepSize;
        // Integer division rounds toward zero, and stepSize must not be zero. Example: current
        // "55" with min 0, max 100 and step 10 gives progress 5 and max 10, and the label shows
        // "50".
        initialProgress = (parseValue(currentValue) - minValue) / stepSize;
        this.progress = this.initialProgress;
        this.maxProgress = (maxValue - minValue) / stepSize;
        new StringBuilder().append("currentValue: ").append(currentValue);
        new StringBuilder().append("minValue: ").append(minValue);
        new StringBuilder().append("maxValue: ").append(maxValue);
        new StringBuilder().append("stepSize: ").append(stepSize);
        new StringBuilder().append("_seekBarCurrentValue: ").append(this.initialProgress);
        new StringBuilder().append("_seekBarProgress: ").append(this.progress);
        new StringBuilder().append("_seekBarSetMaxValue: ").append(maxProgress);
        new StringBuilder().append("_seekBarText: ").append(String.valueOf(this.progress * stepSize + minValue));
        seekBar.setMax(maxProgress);
        seekBar.setProgress(progress);
        // The value label is shown only for a non-blank value while labels are not hidden.
        // Otherwise it stays invisible, though its text is still set.
        if (!StringUtil.isBlank(currentValue) && !labelsHidden) {
            valueLabel.setVisibility(VISIBLE);
        } else {
            valueLabel.setVisibility(INVISIBLE);
        }

        valueLabel.setText(String.valueOf(progress * stepSize + minValue));
        ViewStyleHelper.applyTextViewStyle(valueLabel, color);
        minLabel.setText(String.valueOf(minValue));
        ViewStyleHelper.applyTextStyleWithFallback(minLabel, color, color.getColor());
        maxLabel.setText(String.valueOf(maxValue));
        ViewStyleHelper.applyTextStyleWithFallback(maxLabel, color, color.getColor());
        // Both limit labels get 90% of the min label's styled text size, in pixels.
        float min = minLabel.getTextSize() * 0.9f;
        minLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, min);
        maxLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, min);
        if (!isEnabled) {
            applyDisabledStyle();
        } else {
            applyEnabledStyle();
        }
    }
}
