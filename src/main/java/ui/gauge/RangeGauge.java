/*
 * Builds a horizontal range bar from an inflated layout. It holds a coloured bar whose width
 * follows the current value between min and max, a marker under it, a target/max marker with its
 * texts and description, and a trend icon beside the current value. setData only stores values and
 * adds a one-shot global layout listener. After measuring, updateLayout reads the width, computes
 * the bar width, looks up the child views, applies sizes, colours and texts, and then places the
 * value label (updateValueLayout) and the target marker (layoutTargetMarker). The child-view
 * fields are first assigned in updateLayout, so the two placement methods depend on it having run.
 */
package ui.gauge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.tiles.TrendView;

import app.model2.Color2;

import app.ui.helpers.ViewStyleHelper;

import app.ui.style.UiDimens;

import app.core2.ViewUtils;

import app.util.StringUtil;

import tiles.ValueFormatter;

public class RangeGauge extends LinearLayout {

    /**
     * Height of the rows that hold the current-value and target markers.
     */
    private final double markerHeight = UiDimens.dashLengthMedium;
    /**
     * The smallest bar width, and also the width of each marker view: two thirds of lineInset.
     */
    private final double minWidth = UiDimens.lineInset * 2.0 / 3.0;

    private float minValue, maxValue, currValue;
    private String minText, maxText, currText;
    private String unit, maxDescription;
    private boolean showSign;
    private Color2 currColor, maxColor;
    private int backgroundColor, trendColor;
    private byte trendMode;

    private LinearLayout progressBarTile, currValLayout, targetMarkerLayout, currValMarkerLayout, targetViewsLayout,
            mainTargetLayout, valueAndTrendLayout;
    private View targetMarkerView;

    private TextView currValueView;

    /**
     * layoutWidth is the measured width of this view; currValueWidth is the bar width in pixels
     * and can be larger than layoutWidth; barHeight is twice dashLengthXLarge.
     */
    private double layoutWidth, currValueWidth, barHeight;

    public RangeGauge(Context context) {
        super(context);
        this.barHeight = UiDimens.dashLengthXLarge * 2;
        this.layoutWidth = 0;
        this.currValueWidth = 0;

        // init default values
        this.unit = "";
        this.maxDescription = "";
        this.currColor = Color2.OPAQUE_DEFAULT;
        this.maxColor = Color2.OPAQUE_DEFAULT;
        this.backgroundColor = Color.GRAY;

        initViews();
    }


    private void initViews() {
        setOrientation(VERTICAL);

        LayoutInflater m_inflater  = LayoutInflater.from(getContext());
        // Inflated with no parent and then added, so every child lookup goes through
        // progressBarTile.
        progressBarTile = (LinearLayout) m_inflater.inflate(R.layout.progress_bar_tile_layout, null);
        addView(progressBarTile);
    }

    private void addLayoutListener() {
        // The listener removes itself on its first callback, so each setData call leads to one
        // updateLayout after the next layout pass.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing a listener through an observer that is no longer alive throws
                // IllegalStateException, hence the check.
                if(getViewTreeObserver().isAlive()) {
                    ViewUtils.removeOnGlobalLayoutListener(getViewTreeObserver(), this);
                }
                updateLayout();
            }
        });
        // Asks for a layout pass so that the listener fires even if nothing else changed.
        requestLayout();
    }


    private void updateCurrValueView(){
        // The cached view is read again by getTrendViewHeight, so this method must run before
        // updateValueLayout.
        currValueView = (TextView) progressBarTile.findViewById(R.id.currValTextView);
        currValueView.setText(ValueFormatter.format(currText, unit, showSign));
        ViewStyleHelper.applyTextStyleWithFallback(currValueView, currColor, currColor.getColor());
    }

    private void updateMaxDescription() {
        TextView maxDescView = (TextView) progressBarTile.findViewById(R.id.maxValueDescription);
        maxDescView.setText(maxDescription);
        ViewStyleHelper.applyTextStyleWithFallback(maxDescView, maxColor, maxColor.getColor());

        // do not show empty if there is no text
        maxDescView.setVisibility(!StringUtil.isBlank(maxDescription) ? View.VISIBLE : View.GONE);
    }

    private double getCurrValueViewWidth(){
        double ret;
        try {
            // The bar width is the value's fraction of the range times the full width: min 0, max
            // 200, current 50 and width 400 give 100. A current value above the maximum gives a
            // width past layoutWidth (300 gives 600). A negative result is made positive, and
            // anything under minWidth is raised to minWidth.
            ret = (Double.valueOf(currValue) - Double.valueOf(minValue)) / (Double.valueOf(maxValue) - Double.valueOf(minValue));
            ret = ret * layoutWidth;
            if (ret < 0) ret = ret * -1;
            if (ret < minWidth) {
                ret = minWidth;
            }
            return ret;
        } catch (Exception ignore) {}

        return 0;
    }

    private int getTrendViewHeight() {
        // When a trend is shown, its size matches the pixel height of the current value's rendered
        // text; trend mode 0 gives a zero-size trend view.
        if (trendMode != 0) {
            // set trend view size according to curr text view
            Rect measureBounds = new Rect();
            currValueView.getPaint().getTextBounds(currValueView.getText().toString(), 0, currValueView.getText().length(), measureBounds);
            return measureBounds.height();
        }
        return 0;
    }

    private void updateMaxValueView(){
        TextView maxValueView = (TextView) progressBarTile.findViewById(R.id.maxValueTextView);
        // Visibility depends on the formatted text, not the raw maxText.
        final String formattedText = ValueFormatter.format(maxText, unit, showSign);
        maxValueView.setText(formattedText);
        ViewStyleHelper.applyTextStyleWithFallback(maxValueView, maxColor, maxColor.getColor());

        // do not show empty if there is no text
        maxValueView.setVisibility(!StringUtil.isBlank(formattedText) ? View.VISIBLE : View.GONE);
    }


    private void layoutTargetMarker() {
        // set main target area size:
        mainTargetLayout.setLayoutParams(new LayoutParams((int)layoutWidth, LayoutParams.WRAP_CONTENT));

        // get space container for curr and target values view:
        targetMarkerLayout.setLayoutParams(new LayoutParams((int) layoutWidth, (int) markerHeight));

        // layout target marker view:
        LayoutParams targetViewParams = new LayoutParams((int) minWidth, (int) markerHeight);
        targetViewParams.gravity = Gravity.RIGHT;
        // If the bar overflows the width, the target position is scaled down by
        // layoutWidth/currValueWidth: width 400 and bar 600 give targetMarkerLeft 266.
        boolean isCurrentValueAfterMarker = currValueWidth > layoutWidth;
        if (isCurrentValueAfterMarker) {
            // find marker left side:
            int targetMarkerLeft = (int) (layoutWidth * layoutWidth / currValueWidth);
            // check if views fit in layout:
            targetViewsLayout.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            int targetViewsWidth = targetViewsLayout.getMeasuredWidth();
            LayoutParams targetViewsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The target texts are centred on the marker unless they would overflow. With texts
            // 100 wide, 266-50=216 is not above 400-100=300 and not at or below 0, so the centred
            // branch applies with a 216 left margin.
            if (targetMarkerLeft - targetViewsWidth/2 > layoutWidth-targetViewsWidth) {
                // layout text on right side:
                targetMarkerLayout.setLayoutParams(new LayoutParams(targetMarkerLeft, (int) markerHeight));
                mainTargetLayout.setGravity(Gravity.RIGHT);
                targetViewsLayout.setGravity(Gravity.RIGHT);
                targetMarkerLayout.setGravity(Gravity.RIGHT);
            } else if (targetMarkerLeft - targetViewsWidth/2 <= 0) {
                // layout text on left side:
                mainTargetLayout.setGravity(Gravity.LEFT);
                targetViewsLayout.setGravity(Gravity.LEFT);
                targetMarkerLayout.setGravity(Gravity.LEFT);
                targetViewParams.gravity = Gravity.LEFT;
            } else {
                // center texts and marker:
                targetMarkerLayout.setLayoutParams(new LayoutParams(targetMarkerLeft, (int) markerHeight));
                targetViewsParams.setMargins(targetMarkerLeft - targetViewsWidth/2, 0, 0, 0);
                targetViewsLayout.setLayoutParams(targetViewsParams);
                mainTargetLayout.setGravity(Gravity.LEFT);
                targetViewsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }
        // When the bar does not overflow, the marker keeps right gravity and sits at the end of
        // the full-width row.
        targetMarkerView.setLayoutParams(targetViewParams);
    }


    private void updateLayout(){
        // Read inside the layout callback, after measurement has produced a real width.
        layoutWidth = getMeasuredWidth();
        currValueWidth = getCurrValueViewWidth();

        mainTargetLayout = (LinearLayout) progressBarTile.findViewById(R.id.mainTargetLayout);
        targetViewsLayout = (LinearLayout) progressBarTile.findViewById(R.id.targetViewsLayout);
        currValLayout = (LinearLayout) progressBarTile.findViewById(R.id.currValLayout);

        // mainLayout
        final LinearLayout mainLayout = (LinearLayout) progressBarTile.findViewById(R.id.mainLayout);
        mainLayout.setLayoutParams(new LayoutParams((int) layoutWidth, (int) barHeight));

        // barView
        final View barView = progressBarTile.findViewById(R.id.barView);
        // Only the bar's own width changes with the value; mainLayout behind it keeps the full
        // width and the background colour.
        barView.setLayoutParams(new LayoutParams((int) currValueWidth, (int) barHeight));

        valueAndTrendLayout = (LinearLayout) progressBarTile.findViewById(R.id.valueAndTrendLayout);

        // curr value marker view:
        currValMarkerLayout = (LinearLayout) progressBarTile.findViewById(R.id.currValMarkerLayout);
        final View currValMarkerView = progressBarTile.findViewById(R.id.currValMarkerView);
        targetMarkerLayout = (LinearLayout) progressBarTile.findViewById(R.id.targetMarkerLayout);
        targetMarkerView = progressBarTile.findViewById(R.id.targetMarkerView);
        final View maxValueView = progressBarTile.findViewById(R.id.maxValueView);

        // sizes
        LayoutParams currMarkerViewParams = new LayoutParams((int) minWidth, (int)markerHeight);
        // The max marker fills its parent's height, is minWidth wide and aligns to the right edge.
        LayoutParams targetViewParams = new LayoutParams((int) minWidth, LayoutParams.MATCH_PARENT);

        currMarkerViewParams.gravity = Gravity.RIGHT;
        targetViewParams.gravity = Gravity.RIGHT;
        currValMarkerView.setLayoutParams(currMarkerViewParams);
        maxValueView.setLayoutParams(targetViewParams);

        currValMarkerView.setBackgroundColor(currColor.getColor());
        barView.setBackgroundColor(currColor.getColor());

        mainLayout.setBackgroundColor(backgroundColor);
        targetMarkerView.setBackgroundColor(maxColor.getColor());
        maxValueView.setBackgroundColor(maxColor.getColor());

        // The texts are set before the two placement methods measure their containers, so the
        // measured widths match the new content.
        updateMaxDescription();
        updateMaxValueView();
        updateCurrValueView();

        updateValueLayout();  // update currValLayout

        layoutTargetMarker(); // update targetMarkerLayout
    }

    private void setTrendView(int trendDiameter) {
        TrendView trendView = (TrendView) progressBarTile.findViewById(R.id.trendView);
        LayoutParams trendParams = new LayoutParams(trendDiameter, trendDiameter);
        trendParams.gravity = Gravity.CENTER_VERTICAL;
        // The trend icon is a square of the given size, centred vertically, with a lineInset gap
        // before it.
        trendParams.setMargins(UiDimens.lineInset, 0, 0, 0);
        trendView.setLayoutParams(trendParams);
        trendView.setColor(trendColor);
        trendView.setTrendMode(trendMode);
    }

    // API
    public void setData(float minValue, float maxValue, float currValue,
                        final String minText, final String maxText, final String currText,
                        String unit, String maxDescription, boolean showSign,
                        Color2 currColor, Color2 maxColor, int backgroundColor,
                        byte trendMode, int trendColor) {

        this.minValue = minValue;
        this.maxValue = maxValue;
        this.currValue = currValue;
        this.minText = minText;
        this.maxText = maxText;
        this.currText = currText;
        // A blank unit is stored as "".
        this.unit = StringUtil.isBlank(unit) ? "" : unit;
        this.maxDescription = maxDescription;
        this.showSign = showSign;
        this.currColor = currColor;
        this.maxColor = maxColor;
        this.backgroundColor = backgroundColor;
        this.trendMode = trendMode;
        this.trendColor = trendColor;

        // No views are touched here; all layout work waits for the listener.
        addLayoutListener();
    }

    /**
     * currValLayout, valueAndTrendLayout and currValueView must already be assigned by
     * updateLayout before this is called.
     */
    public void updateValueLayout() {
        currValLayout.setLayoutParams(new LayoutParams((int) layoutWidth, LayoutParams.WRAP_CONTENT));

        setTrendView(getTrendViewHeight());

        // An UNSPECIFIED measure gives the natural width of the value text plus the trend icon.
        valueAndTrendLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int valueLayoutWidth = valueAndTrendLayout.getMeasuredWidth();
        // The label is centred over the bar's end: bar 100 and label 60 give a margin of 70. The
        // label is right-aligned when the margin passes layoutWidth minus the label width
        // (400-60=340) and left-aligned when the margin is 0 or less.
        int leftMargin = ((int)currValueWidth) - (valueLayoutWidth/2);
        LayoutParams llParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (leftMargin > layoutWidth - valueLayoutWidth) {
            currValLayout.setGravity(Gravity.RIGHT);
        } else if (leftMargin <= 0) {
            currValLayout.setGravity(Gravity.LEFT);
        } else {
            llParams.setMargins(leftMargin, 0,0,0);
        }
        valueAndTrendLayout.setLayoutParams(llParams);

        // update marker:
        int currValueMarkerWidth = (currValueWidth < layoutWidth) ? (int)currValueWidth : (int)layoutWidth;
        LayoutParams markerParams = new LayoutParams(currValueMarkerWidth, (int)markerHeight);
        currValMarkerLayout.setLayoutParams(markerParams);
    }

}
