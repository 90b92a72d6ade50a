/*
 * Hosts one chart from a QuizItemModel entry inside a vertical LinearLayout: the constructor reads
 * the entry's data type and x labels, builds title and subtitle views into mainLayout, sets
 * alignment and keeps the view invisible. The chart field is only read here, so it must be
 * assigned before addChartToLayout, setupMarker, setupLegend, setupXAxis or setupYAxis run; the
 * helpers build BarData from ChartPoint lists and style axes, legend and values. Sizing is
 * deferred: onSizeChanged posts layoutRunnable, which scales the parent size by the model's
 * ratios, subtracts margins and title height, sizes the chart, shows the view and applies the
 * background. The needsLayout flag links these steps, and visibleLabelIndices links
 * computeLabelCount to filterLabel.
 */
package app.chart;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.zenlaro.client.android.app.demo.R;

import app.core.SplashScreenPrefs;
import androidx.core.graphics.ColorUtils;
import app.model2.Color2;
import app.quiz.model.QuizItemModel;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.FontSizes;
import app.ui.style.UiDimens;
import app.util.StringUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public abstract class BaseChartView extends LinearLayout {

    protected final int chartWidth;
    protected final String logTag = "ClientCharts";
    /**
     * Sentinel extremes (plus and minus 2^30): a minimum or maximum equal to these is treated as
     * unset by setupXAxis and setupYAxis.
     */
    protected final int upperBound = 1073741824;
    protected final int lowerBound = -1073741824;
    /**
     * Positions in labels whose x labels stay visible; filled by computeLabelCount, and
     * filterLabel only filters when it holds more than one entry.
     */
    private List<Integer> visibleLabelIndices = new ArrayList<Integer>();
    /**
     * True while a resize is pending; it makes onSizeChanged schedule layoutRunnable even when the
     * width has not changed, and only layoutRunnable clears it.
     */
    private boolean needsLayout = true;
    /**
     * The no-argument Handler binds to the Looper of the thread constructing the view, so
     * layoutRunnable runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Reads the measured size when it runs, 50 ms after posting, so the chart is sized from the
     * latest layout pass rather than the size at posting time.
     */
    private Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            BaseChartView.this.needsLayout = false;
            BaseChartView.this.applySize(getMeasuredWidth(), getMeasuredHeight());
            BaseChartView.this.applyBackground();
        }
    };
    /**
     * Its measured height is subtracted from the chart height in computeChartRect.
     */
    private LinearLayout titleLayout;
    protected LinearLayout mainLayout;
    protected int chartId;
    /**
     * Looked up by chartId in the constructor; selects the x labels and the limit-line indexes.
     */
    protected byte dataType;
    protected Legend legend;
    protected List<String> labels;
    protected QuizItemModel dataSource;
    protected Chart chart;
    protected AxisLabelView chartWrapper;

    /**
     * dataSource must be assigned before buildTitles and setChartAlignment because both read it;
     * chartWrapper is created here but only attached to mainLayout in addChartToLayout.
     */
    public BaseChartView(Context context, int chartId, QuizItemModel quizItemModel, int chartWidth) {

        super(context);

        this.chartWidth = chartWidth;

        dataSource = quizItemModel;

        chartWrapper = new AxisLabelView(context);
        chartWrapper.setOrientation(LinearLayout.VERTICAL);

        this.chartId = chartId;

        dataType = quizItemModel.getChartItemId(chartId);
        // Must follow the dataType lookup, since the labels are fetched by that type.
        labels = loadValues(quizItemModel, dataType);

        setGravity(Gravity.CENTER_HORIZONTAL);

        setOrientation(LinearLayout.VERTICAL);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));


        // Adds mainLayout as this view's first child, with the titles at its top, so the chart
        // added later sits below them.
        buildTitles(chartId);


        // stays hidden until the chart has been sized
        setVisibility(View.INVISIBLE);

        setChartAlignment(chartId);
    }

    private void applySize(int parentWidth, int parentHeight) {
        Rect rect = computeChartRect(parentWidth, parentHeight);
        setChartSize(rect);
    }

    /**
     * Example: parentWidth 1000 with ratio 2 gives 500; height 900 with ratio 4 gives 675; margins
     * 16 left and right, 8 top and bottom, and a 100 px title give a Rect of 468 by 559 anchored
     * at the origin.
     */
    private Rect computeChartRect(int parentWidth, int parentHeight) {

        int height = parentHeight;

        // A full-screen entry replaces the parent height with the display height in pixels before
        // scaling.
        if (dataSource.isFullScreenHeight()) {
            height = getScreenHeight();
        }
        int layoutWidth = scaleByRatio(dataSource.getChartInnerG(), parentWidth);
        int layoutHeight =  scaleByRatio(dataSource.getChartInnerH(), height);

        int l = 0, t = 0, r = 0, b = 0;

        int titleVHeight = 0;
        // Stays 0 when there is no title layout or it has not been measured yet.
        if ((titleLayout != null)) {
            titleVHeight = titleLayout.getMeasuredHeight();
        }

        if (this.chartWrapper != null) {
            LinearLayout linWrapper = this.chartWrapper;

            // Null until chartWrapper has been added to a parent, in which case all margins count
            // as 0; negative margins are also treated as 0.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) linWrapper.getLayoutParams();

            if (params != null) {
                l =  (params.leftMargin >= 0) ? params.leftMargin : 0;
                t = (params.topMargin >= 0) ? params.topMargin : 0;
                r = (params.rightMargin >= 0) ? params.rightMargin : 0;
                b = (params.bottomMargin >= 0) ? params.bottomMargin : 0;
            }

        }

        int outerPadding = l + r;
        int maxWidth = layoutWidth - outerPadding;
        int maxHeight = layoutHeight - t - b - titleVHeight;
        return new Rect(0, 0, maxWidth, maxHeight);
    }

    private int getScreenHeight() {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        return displaymetrics.heightPixels;
    }

    /**
     * Builds one BarDataSet per group in groupList order by scanning every point for each group;
     * the set's colour and series name come from the last matching point. A group with no points
     * yields an empty set named "" with colour 0.
     */
    private BarData buildBarData(List<Integer> groupList, ArrayList<ChartPoint> chartPoints) {

        int groupSize = groupList.size();

        ArrayList<BarEntry> dataValueList = new ArrayList<BarEntry>();

        BarData finalData = new BarData();

        float xValue, yValue = 0;
        String label = "";

        for (int j = 0; j < groupSize; j++) {

            int group = groupList.get(j);
            int color = 0;
            String seriesName = "";

            for (int k = 0; k < chartPoints.size(); k++) {
                ChartPoint point = chartPoints.get(k);
                if (point.getGroup() == group) {

                    xValue = point.getX();

                    yValue = point.getY();

                    color = point.getColor();

                    seriesName = point.getSeriesName();

                    label = point.getLabel();

                    dataValueList.add(new BarEntry(xValue, yValue, label));
                }
            }


            // addEntryOrdered inserts each entry by x, so the set stays sorted even if matching
            // points are not.
            BarDataSet finalBarSet = new BarDataSet(new ArrayList<BarEntry>(), seriesName);

            for (int ii = 0; ii < dataValueList.size(); ii++) {
                finalBarSet.addEntryOrdered(dataValueList.get(ii));
            }

            finalBarSet.setDrawValues(true);
            finalBarSet.setColor(color);
            finalData.addDataSet(finalBarSet);

            // Reset so the next group's set does not inherit this group's entries.
            dataValueList = new ArrayList<BarEntry>();
        }
        return finalData;
    }

    /**
     * Consumes points in runs of groupList.size(); each full run becomes one stacked BarEntry at
     * the x of the run's last point. Example with two groups: points (0,3),(0,5),(1,2),(1,4) give
     * entries x=0 stack [3,5] and x=1 stack [2,4]. Leftover points that do not complete a run are
     * dropped.
     */
    private BarData buildStackedBarData(List<Integer> groupList, ArrayList<ChartPoint> chartPoints) {

        int numBars = groupList.size();
        ArrayList<BarEntry> dataValueList = new ArrayList<BarEntry>();

        float[] yValues = new float[numBars];
        float[] xValues = new float[numBars];
        float xValue = 0;
        float yValue = 0;
        String label = "";
        String[] labelList = new String[numBars];

        int color = 0;
        int[] colorList = new int[numBars];

        String seriesName = "";
        String[] seriesNameList = new String[numBars];
        List<IBarDataSet> chartDataSets = new ArrayList<IBarDataSet>();


        int k = 0;
        for (int i = 0; i < chartPoints.size(); i++) {
            ChartPoint point = chartPoints.get(i);

            xValue = point.getX();
            yValue = point.getY();
            color = point.getColor();
            seriesName = point.getSeriesName();
            label = point.getLabel();

            if (k < numBars) {
                // colorList and seriesNameList are never reallocated, so each run overwrites them
                // and the last run's colours and names label the stacks.
                colorList[k] = color;
                xValues[k] = xValue;
                yValues[k] = yValue;
                labelList[k] = label;
                seriesNameList[k] = seriesName;

                // Fresh arrays after each full run keep the entry just created from sharing its
                // stack values and labels with the next run.
                if (k == numBars - 1) {
                    dataValueList.add(new BarEntry(xValue, yValues, labelList));
                    xValues = new float[numBars];
                    yValues = new float[numBars];
                    labelList = new String[numBars];
                    k = 0;
                } else {
                    k++;
                }
            }
        }

        BarDataSet barDataSet = new BarDataSet(dataValueList, "");
        barDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);


        // Several stacks get one label per segment; a single stack uses its one series name as the
        // set label.
        if (numBars > 1) {
            barDataSet.setStackLabels(seriesNameList);
        } else {
            barDataSet.setLabel(seriesNameList[0]);
        }

        barDataSet.setColors(colorList);
        barDataSet.setDrawValues(true);
        // Values are enabled but painted transparent, so no value text is visible.
        barDataSet.setValueTextColor(Color.TRANSPARENT);

        chartDataSets.add(barDataSet);

        BarData barData = new BarData(chartDataSets);

        return barData;

    }

    /**
     * If the model lookup throws, the error is logged and an empty list is returned, so labels is
     * not left unassigned.
     */
    private ArrayList loadValues(QuizItemModel quizItemModel, byte dataType) {

        ArrayList valuesYAxis = new ArrayList<Float>();

        try {
            valuesYAxis = quizItemModel.getXLabels(dataType);
        } catch (Exception e) {
            Log.e(logTag, e.toString());
        }

        return valuesYAxis;
    }

    private void buildTitles(int chartId) {

        // Title views change the measured height used by computeChartRect, so a relayout is
        // requested.
        needsLayout = true;

        mainLayout = new LinearLayout(getContext());
        mainLayout.setContentDescription("MainChartLayout");
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        mainLayout.setLayoutParams(layoutParams);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);


        addView(mainLayout);

        titleLayout = new LinearLayout(getContext());
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        // Top padding keeps the title away from the view's upper edge and is part of the height
        // later subtracted.
        titleLayout.setPadding(0, UiDimens.dashLengthLarge, 0, 0);
        String title = dataSource.getName(chartId);

        // Blank titles and subtitles get no TextView, so titleLayout can be empty and measure only
        // its padding.
        if (!StringUtil.isBlank(title)) {

            Color2 style = dataSource.getTitleStyle(chartId);

            TextView titleView = new TextView(getContext());
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);
            titleView.setTypeface(ViewStyleHelper.getDefaultTypeface());
            int tempStyle = style.getColor();

            // The style's own colour is passed as the fallback colour.
            ViewStyleHelper.applyTextStyleWithFallback(titleView, style, tempStyle);
            titleLayout.addView(titleView);

        }

        String subTitle = dataSource.getSubtitle(chartId);

        if (!StringUtil.isBlank(subTitle)) {

            Color2 style = dataSource.getSubtitleStyle(chartId);

            TextView descriptionTV = new TextView(getContext());
            descriptionTV.setText(subTitle);
            descriptionTV.setGravity(Gravity.CENTER_HORIZONTAL);
            descriptionTV.setTypeface(ViewStyleHelper.getDefaultTypeface());

            int tempStyle = style.getColor();

            ViewStyleHelper.applyTextStyleWithFallback(descriptionTV, style, tempStyle);
            titleLayout.addView(descriptionTV);

        }

        mainLayout.addView(titleLayout);
    }

    /**
     * Maps the model's alignment bytes for this chart to gravity on this view, which positions
     * mainLayout.
     */
    private void setChartAlignment(int chartId) {
        byte alignH = dataSource.getHorizontalAlignment(chartId);
        byte alignV = dataSource.getVerticalAlignment(chartId);
        int gravityH = alignmentToGravity(alignH);
        int gravityV = alignmentToGravity(alignV);
        setHorizontalGravity(gravityH);
        setVerticalGravity(gravityV);
    }

    /**
     * 1 maps to RIGHT, 2 to CENTER, and 0 or any other value to LEFT.
     */
    private int alignmentToGravity(byte align) {
        switch (align) {
            case 1:
                return Gravity.RIGHT;
            case 2:
                return Gravity.CENTER;
            case 0:
            default:
                return Gravity.LEFT;
        }
    }

    /**
     * Gives the chart a fixed pixel size centred horizontally, and makes the whole view visible
     * even when no chart exists yet.
     */
    private void setChartSize(Rect rect) {

        LayoutParams layoutParams = new LayoutParams(rect.width(), rect.height());
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        if (chart != null) {
            chart.setLayoutParams(layoutParams);
        }
        setVisibility(View.VISIBLE);
    }

    /**
     * Paints mainLayout with the entry's colour and clears the background of every child, so the
     * titles and chart wrapper show the single main colour.
     */
    private void applyBackground() {

        if (dataSource.hasBackground(chartId)) {
            int bgColor = dataSource.getItemColor(chartId);
            mainLayout.setBackgroundColor(bgColor);

            int children = mainLayout.getChildCount();
            for (int i = 0; i < children; i++) {
                View child = mainLayout.getChildAt(i);
                child.setBackgroundColor(Color.TRANSPARENT);
            }
        }

    }

    /**
     * Needs chart to be set; the marker is bound to the chart before being installed on it.
     */
    private void setupMarker(){

        MarkerView marker = new ChartMarkerView(getContext(), R.layout.chart_marker_view);
        marker.setChartView(chart);
        chart.setMarker(marker);
    }

    /**
     * Stacked data is sorted by x first so consecutive points form the runs buildStackedBarData
     * groups into one bar; grouped data is sorted by index and value. The shared formatter,
     * typeface and transparent value text are applied afterwards to every data set.
     */
    protected BarData createChartData(boolean isStacked, List<Integer> groupList, ArrayList<ChartPoint> chartPoints) {

        BarData barData;

        if (isStacked) {
            ChartUtils.sortByX(chartPoints);
            barData = buildStackedBarData(groupList, chartPoints);
        } else {
            ChartUtils.sortByIndexAndValue(chartPoints);
            barData = buildBarData(groupList, chartPoints);
        }


        barData.setValueFormatter(new LargeValueFormatter());
        barData.setValueTypeface(ViewStyleHelper.getDefaultTypeface());
        barData.setDrawValues(true);
        barData.setValueTextColor(Color.TRANSPARENT);


        return barData;

    }

    protected abstract boolean hasLimitLines();

    /**
     * label is located in labels by string equality; a label not found gets index -1, which is
     * never visible, so it is also blanked whenever filtering is active.
     */
    protected String filterLabel(String label, HashMap<Float, String> labelsMap) {
        if (visibleLabelIndices.size() > 1) {

            int position = labels.indexOf(label);

            if (!visibleLabelIndices.contains(position)) {
                return "";
            }

            return label;
        }

        return label;
    }

    /**
     * 0 gives a quarter, 1 a third, 2 a half, 3 two thirds, 4 three quarters, and any other value
     * the full side. Integer division truncates: 1000 with ratio 3 gives 2000/3 = 666.
     */
    public int scaleByRatio(byte ratio, int side) {

        int result = side;

        switch (ratio) {
            case 1:
                result /= 3;
                break;
            case 2:
                result /= 2;
                break;
            case 3:
                result = result * 2 / 3;
                break;
            case 4:
                result = result * 3 / 4;
                break;
            case 0:
                result /= 4;
                break;
            default:
                break;
        }

        return result;
    }


    /**
     * Kind 2 formats the number with grouping and at most one decimal and appends B, kind 1 only
     * appends ms, kind 0 formats without suffix, and other kinds return the input. Example:
     * "1234.56" with kind 2 gives "1,234.6B" (separators follow the default locale). Kinds 0 and 2
     * throw NumberFormatException for non-numeric text.
     */
    protected String formatValue(String value,byte kind){

        if (kind == 2){
            DecimalFormat dFormat = new DecimalFormat("#,##0.#");
            value = dFormat.format(new BigDecimal(Double.valueOf(value)));
            value += "B";
        }else if (kind == 1){
            value += "ms";
        }else if (kind == 0){
            DecimalFormat dFormat = new DecimalFormat("#,##0.#");
            value = dFormat.format(new BigDecimal(Double.valueOf(value)));
        }

        return value;
    }

    /**
     * Nests chart in a LinearLayout, then a full-size RelativeLayout, then chartWrapper, which
     * goes into mainLayout after titleLayout; chart must already be assigned. The marker is
     * installed before ChartUtils receives the RelativeLayout for its marker views.
     */
    protected void addChartToLayout(boolean addMarkerView) {

        LinearLayout chartLayout = new LinearLayout(getContext());
        chartLayout.addView(chart);

        RelativeLayout wrapper = new RelativeLayout(getContext());
        wrapper.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );

        wrapper.addView(chartLayout);
        // Add wrapper with chart to axislabelview

        chartWrapper.addView(wrapper);

        setupMarker();

        Description description = chart.getDescription();
        // Turns off the chart's built-in description text.
        description.setEnabled(false);

        chartWrapper.setContentDescription("CHARTLAYOUT");
        mainLayout.addView(chartWrapper);

        ChartUtils.addMarkerViews(getContext(), chart,wrapper);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {

        // Flags a relayout so the next onSizeChanged reschedules sizing even if the width is
        // unchanged.
        needsLayout = true;

        if (chart != null) {
            // A 0 by 0 chart stops its old size from inflating the parent's measurement under the
            // new configuration.
            LinearLayout.LayoutParams params = new LayoutParams(0, 0);
            chart.setLayoutParams(params);
        }

        // resize chart to zero before handling the configuration change

        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH) {

        super.onSizeChanged(width, height, oldW, oldH);

        // recompute the chart size when a layout is pending or the width has changed

        Log.i("client", "onSizeChanged()  w = " + width + " h = " + height + "  oldw = " + oldW + " oldh = " + oldH);


        // Height-only changes after a completed layout are ignored. Removing the pending runnable
        // before posting debounces bursts of size changes into one sizing pass 50 ms after the
        // last.
        if ((needsLayout == true) || (width != oldW)) {

            handler.removeCallbacks(layoutRunnable);

            handler.postDelayed(layoutRunnable, 50);
        }
    }

    /**
     * The legend is enabled from the model flag for the given width byte; position 3 places it
     * right of the chart and anything else below on the left. A null legend style leaves the font
     * settings untouched.
     */
    protected void setupLegend(byte width) {
        legend = chart.getLegend();

        if (legend != null) {
            legend.setForm(Legend.LegendForm.SQUARE);
            legend.setWordWrapEnabled(true);//LegendLarge values are wrapped and placed on the next line if horizontally oriented
            legend.setEnabled(dataSource.hasEmptyLabel(width));

            int legendLocation = dataSource.getLegendPosition(chartId);

            switch (legendLocation) {
                case 3:
                    legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
                    break;
                default:
                    legend.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
                    break;
            }

            applyLegendStyle(legend, dataSource.getLegendStyle(width));
        }
    }

    /**
     * Only runs when the subclass reports limit lines. The local chartId shadows the field, so
     * value, colour, label and text colour come from each limit-line index, not from this view's
     * chart entry.
     */
    protected void addLimitLines(YAxis yAxis) {

        if (yAxis != null && hasLimitLines()) {

            QuizItemModel model = dataSource;

            LimitLine lineUp;
            int[] array = model.getLimitLineIndexes(dataType);
            int chartId;

            for (int i = 0; i < array.length; i++) {

                chartId = array[i];

                lineUp = new LimitLine(model.getFloatValue(chartId));
                lineUp.setLineColor(model.getItemColor(chartId));
                lineUp.setLineWidth(1.50f);
                lineUp.setLabel(model.getLabel(chartId));
                lineUp.setTextColor(model.getTextStyle(chartId).getColor());
                lineUp.setTypeface(ViewStyleHelper.getStyledTypeface(Color2.OPAQUE_DEFAULT));
                lineUp.setTextSize(10f);

                yAxis.addLimitLine(lineUp);
            }

        }
    }

    /**
     * Axis type 3 is treated as categorical: granularity 1, the given bounds ignored, and labels
     * looked up in xTicksMap by x value or passed through filterLabel. Other types use the bounds
     * unless they are null or the sentinels and format through the model.
     */
    protected void setupXAxis(HashMap<Float, String> xTicksMap, final int xStyleType, final byte xAxisType, Float minimum, Float maximum) {

        XAxis xAxis = chart.getXAxis();

        xAxis.setAxisLineWidth(2);
        xAxis.setTypeface(ViewStyleHelper.getStyledTypeface(Color2.OPAQUE_DEFAULT));
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Adds 0.1 on top of the current spacing, so each call widens the padding further.
        xAxis.setSpaceMin(xAxis.getSpaceMin() + 0.1f);
        xAxis.setSpaceMax(xAxis.getSpaceMax() + 0.1f);
        xAxis.setTextColor(dataSource.getTextStyle(xStyleType).getColor());
        xAxis.setAxisLineColor(dataSource.getAxisColor(xStyleType));

        if (xAxisType == 3) {
            xAxis.setGranularity(1);
        } else {
            // The Float is unboxed and compared with the int promoted to float; 2^30 is exactly
            // representable, so a sentinel passed in matches.
            if (minimum != null && minimum != lowerBound) {
                xAxis.setAxisMinimum(minimum);
            }

            if (maximum != null && maximum != upperBound) {
                xAxis.setAxisMaximum(maximum);
            }
        }

        // Runs before the formatter is installed and refills visibleLabelIndices, which
        // filterLabel reads when labels are drawn.
        computeLabelCount(xTicksMap, xStyleType, xAxisType, xAxis);

        xAxis.setValueFormatter(new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                if (xAxisType == 3) {
                    if ((xTicksMap != null) && xTicksMap.containsKey(value)) {
                        return xTicksMap.get(value);
                    } else {
                        return filterLabel(String.valueOf(value), xTicksMap);
                    }
                } else {
                    return dataSource.formatValue(xStyleType, value);
                }

            }
        });
    }

    /**
     * listValues must be non-empty because its first element is read after sorting, and the
     * caller's list is reordered in place. A line chart lowers its minimum only for negative data,
     * a bar chart starts at 0 or the smallest negative value, a combined chart keeps the defaults,
     * and any other chart type is left unstyled.
     */
    protected void setupYAxis(final int yStyleType, Float minimum, Float maximum, List<Float> listValues) {

        Collections.sort(listValues); // sort array in ascending order

        float minValue = listValues.get(0);

        YAxis yAxis = null;

        if (chart instanceof LineChart) {
            yAxis = ((LineChart) chart).getAxisLeft();

            if (minValue < 0) {
                yAxis.setAxisMinimum(minValue);
                yAxis.setDrawZeroLine(false);
            }

        } else if (chart instanceof BarChart) {

            yAxis = ((BarChart) chart).getAxisLeft();
            float minLine = 0;

            if (minValue < 0) {
                minLine = minValue;
            }

            yAxis.setAxisMinimum(minLine);

            yAxis.setYOffset(0);
        } else if (chart instanceof CombinedChart) {
            yAxis = ((CombinedChart) chart).getAxisLeft();
        } else {
            return;
        }

        yAxis.setDrawTopYLabelEntry(true);
        yAxis.setAxisLineWidth(2.0f);
        yAxis.setTypeface(ViewStyleHelper.getStyledTypeface(Color2.OPAQUE_DEFAULT));

        // Cleared before addLimitLines so repeated setup does not stack duplicate limit lines.
        yAxis.removeAllLimitLines();

        yAxis.setDrawLimitLinesBehindData(true);

        yAxis.setGridLineWidth(1f);
        // Dash length 1, gap 1 and phase 1, giving a dotted grid.
        yAxis.enableGridDashedLine(1f, 1f, 1f);
        // Alpha 63 of 255 makes the grid roughly a quarter as opaque as the axis line.
        yAxis.setGridColor(ColorUtils.setAlphaComponent(dataSource.getAxisColor(yStyleType), 63));
        yAxis.setAxisLineColor(dataSource.getAxisColor(yStyleType));
        yAxis.setTextColor(dataSource.getTextStyle(yStyleType).getColor());

        // An explicit bound overrides the data-derived minimum set above.
        if (minimum != null && minimum != lowerBound) {
            yAxis.setAxisMinimum(minimum);
        }

        if (maximum != null && maximum != upperBound) {
            yAxis.setAxisMaximum(maximum);
        }

        yAxis.setValueFormatter(new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return dataSource.formatValue(yStyleType, value);
            }
        });

        addLimitLines(yAxis);
    }

    /**
     * A null style changes nothing; otherwise needsLayout is set. Font style 1 is bold, 2 italic,
     * 3 bold italic and others normal, but a non-null FontSizes.iconTypeface replaces the typeface
     * in every case.
     */
    protected void applyValueStyle(ChartData data, Color2 style) {

        if (style == null) {
            return;
        } else {
            needsLayout = true;
        }


        byte variant = style.getFontSize();


        switch (style.getFontStyle()) {
            case 1:
                if (FontSizes.iconTypeface != null) {
                    data.setValueTypeface(FontSizes.iconTypeface);
                } else {
                    data.setValueTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
                break;
            case 2:
                if (FontSizes.iconTypeface != null) {
                    data.setValueTypeface(FontSizes.iconTypeface);
                } else {
                    data.setValueTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                }
                break;
            case 3:
                if (FontSizes.iconTypeface != null) {
                    data.setValueTypeface(FontSizes.iconTypeface);
                } else {
                    data.setValueTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                }
                break;
            default:
                if (FontSizes.iconTypeface != null) {
                    data.setValueTypeface(FontSizes.iconTypeface);
                } else {
                    data.setValueTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }
                break;
        }

        // The text size comes from the style's font size variant through SplashScreenPrefs.
        data.setValueTextSize(SplashScreenPrefs.getBaseTextSize(variant));

    }

    /**
     * Same typeface rules as applyValueStyle, plus the style's text colour; a null style leaves
     * the legend unchanged.
     */
    protected void applyLegendStyle(Legend legend, Color2 style) {

        if (style == null) {
            return;
        } else {
            needsLayout = true;
        }

        byte variant = style.getFontSize();

        switch (style.getFontStyle()) {
            case 1:
                if (FontSizes.iconTypeface != null) {
                    legend.setTypeface(FontSizes.iconTypeface);
                } else {
                    legend.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
                break;
            case 2:
                if (FontSizes.iconTypeface != null) {
                    legend.setTypeface(FontSizes.iconTypeface);
                } else {
                    legend.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                }
                break;
            case 3:
                if (FontSizes.iconTypeface != null) {
                    legend.setTypeface(FontSizes.iconTypeface);
                } else {
                    legend.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                }
                break;
            default:
                if (FontSizes.iconTypeface != null) {
                    legend.setTypeface(FontSizes.iconTypeface);
                } else {
                    legend.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }
                break;
        }

        legend.setTextSize(SplashScreenPrefs.getBaseTextSize(variant));
        legend.setTextColor(style.getColor());
    }

    /**
     * Example with 11 ticks and 11 labels, scale 4: label count becomes 10, step = 10/3 ≈ 3.33,
     * candidates [0,3,7,10], and visibleLabelIndices becomes [0,10,3,7], stopping once it holds
     * four. A scale of 1 or less, or one at least the tick count, leaves it empty so no label is
     * filtered.
     */
    protected void computeLabelCount(HashMap<Float, String> xTicksMap, int xStyleType, byte xAxisType, XAxis xAxis) {

        visibleLabelIndices.clear();
        // The scale is truncated to int; a value of 0 or less keeps the axis's existing label
        // count.
        int numberOfLabels = (int) dataSource.getAxisScale(xStyleType);

        xAxis.setLabelCount(numberOfLabels > 0 ? numberOfLabels : xAxis.getLabelCount());

        if (xAxisType == 3) {
            if (numberOfLabels <= 1 || numberOfLabels >= xTicksMap.size()) {
                return;
            }

            xAxis.setLabelCount(xTicksMap.size() - 1);

            double step = (xTicksMap.size() - 1) / (double) (numberOfLabels - 1);
            List<Integer> labelList = new ArrayList<Integer>();

            for (int i = 0; i < numberOfLabels; i++) {
                labelList.add((int) Math.round(i * step));
            }

            visibleLabelIndices.add(0);
            // First and last positions are always kept, so the loop starts at 1 and stops once
            // numberOfLabels entries exist.
            visibleLabelIndices.add(labels.size() - 1);

            for (int j = 1; j < labelList.size(); j++) {

                if (visibleLabelIndices.size() < numberOfLabels) {
                    visibleLabelIndices.add(labelList.get(j));
                } else {
                    break;
                }
            }
        }
    }
}
