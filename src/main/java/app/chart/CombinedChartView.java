/*
 * Builds a combined chart for one chart item. Each series is drawn as a line or as bars, depending
 * on its own chart kind, on a left or right y axis. initCombinedChart walks the series in order.
 * For each series it first stores the x and y axis levels and bounds in fields and calls
 * updateAxisRange to choose the axis side. addSeries then reads those fields to route points into
 * line entries, bar points and per-side y-value lists. After the loop, each y axis is set up only
 * if it received values, bar and line data are merged into CombinedData, and the chart is wrapped
 * and added to the layout. Because addSeries and buildTooltip read fields that the loop writes
 * just before them, this per-series call order must be kept.
 */
package app.chart;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import app.quiz.model.QuizItemModel;
import app.ui.helpers.ViewStyleHelper;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Combined chart rendering implementation for {@link BaseChartView}.
 */
public class CombinedChartView extends BaseChartView
{
    /**
     * Axis level index of the left side, or -1 while no series has been placed there. It selects
     * the formatter for left-axis labels and goes to the chart wrapper unchanged.
     */
    private int leftIndex;
    /**
     * Axis level index of the right side, or -1 while unused. It works the same way as leftIndex
     * for the right axis.
     */
    private int rightIndex;
    /**
     * Model bounds of the left and right y-axis levels. When a minimum is null or equals
     * -1.07374182E9f, the axis minimum is derived from the data. When a maximum is null or equals
     * 1.07374182E9f, the top is left to the chart.
     */
    private Float leftMin;
    private Float rightMin;
    private Float leftMax;
    private Float rightMax;
    /**
     * Axis side applied to every bar data set. It is set by each series of kind 92, so all bars
     * follow the side of the last such series. It stays null when there is none.
     */
    private YAxis.AxisDependency axisDependency;
    /**
     * Bounds of the x-axis level, passed to setupXAxis after the loop.
     */
    private Float minValue;
    private Float maxValue;
    /**
     * Measurement levels of the x axis and of the current series' y axis. Level 3 on x places
     * points by index instead of parsing their names.
     */
    private byte xLabelType;
    private byte yLabelType;
    /**
     * Side of the current series' y axis as returned by getHorizontalAlignment. Value 0 means left
     * and 1 means right, and any other value feeds neither side.
     */
    private byte axisSide;

    /**
     * Creates a chart view configured for combined rendering.
     *
     * @param context Android context.
     * @param itemId  Chart item id.
     * @param data    Quiz item model.
     * @param chartWidth   Width of the chart.
     */
    public CombinedChartView(final Context context, final int itemId, final QuizItemModel data, final int chartWidth) {
        super(context, itemId, data, chartWidth);
        this.leftIndex = -1;
        this.rightIndex = -1;
        this.leftMin = null;
        this.rightMin = null;
        this.leftMax = null;
        this.rightMax = null;
        this.axisDependency = null;
        this.minValue = null;
        this.maxValue = null;
        this.xLabelType = 0;
        this.yLabelType = 0;
        this.initCombinedChart(itemId);
    }

    /**
     * Builds a point's tooltip: the point's description on its own line when not blank, then "(x :
     * y)". Each part is formatted by xLabelType and yLabelType, which the loop in
     * initCombinedChart sets before each series.
     */
    private String buildTooltip(final String value, final String label, final int itemId) {
        final String descriptionText = this.dataSource.getDescription(itemId);
        final String valueX = this.formatValue(label, this.xLabelType);
        final String valueY = this.formatValue(value, this.yLabelType);
        return (StringUtil.isBlank(descriptionText) ? "" : (descriptionText + '\n')) + "(" + valueX + " : " + valueY + ")";
    }

    /**
     * Adds one series. Chart kinds 90 and 91 produce line entries and 92 produces bar points. Any
     * other value plots nothing but still feeds the axis range. Y values go to the left list for
     * side 0, to the right list for side 1, and nowhere for other sides.
     */
    private void addSeries(final List<Float> leftYValues, final List<Float> rightYValues, final HashMap<Float, String> labelByX, final byte xType, final ArrayList<ChartPoint> barPoints, final ArrayList<ILineDataSet> lineDataSets, final List<Integer> barChartValTypesByY, final int seriesIndex, final byte valueType, final int seriesId) {
        final int color = this.dataSource.getItemColor(seriesId);
        final String seriesName = this.dataSource.getName(seriesId);
        final byte seriesChartType = this.dataSource.getChartKind(seriesId);
        final int[] pointIds = this.dataSource.getPointIds(valueType);
        final int pointIdsLength = pointIds.length;
        final ArrayList<Entry> entries = new ArrayList<Entry>();
        for (int j = 0; j < pointIdsLength; ++j) {
            final int pointId = pointIds[j];
            final String xAxisValue = this.dataSource.getName(pointId);
            final String yAxisValue = this.dataSource.getValue(pointId);
            final String xAxisValueEquivalent = this.dataSource.resolveLabel(xType, xAxisValue);
            Float xPosition;
            // Level 3 places points at their index j. Other levels parse the point's name as the
            // numeric x, which throws and aborts the chart if the name is not a number.
            if (this.xLabelType == 3) {
                xPosition = (float)j;
            }
            else {
                xPosition = Float.parseFloat(xAxisValue);
            }
            // A later series overwrites the label of any x position it shares with earlier series.
            labelByX.put(xPosition, xAxisValueEquivalent);
            final String description = this.buildTooltip(yAxisValue, xAxisValueEquivalent, pointId);
            switch (seriesChartType) {
                case 90:
                case 91: {
                    entries.add(new Entry(xPosition, Float.parseFloat(yAxisValue), description));
                    break;
                }
                case 92: {
                    barPoints.add(new ChartPoint(xPosition, Float.parseFloat(yAxisValue), seriesIndex, color, seriesName, description));
                    // Records each bar series index once, however many points it has, in
                    // first-seen order.
                    if (!barChartValTypesByY.contains(seriesIndex)) {
                        barChartValTypesByY.add(seriesIndex);
                    }
                    this.axisDependency = ((this.axisSide == 1) ? YAxis.AxisDependency.RIGHT : YAxis.AxisDependency.LEFT);
                    break;
                }
            }
            if (this.axisSide != 0) {
                if (this.axisSide == 1) {
                    rightYValues.add(Float.parseFloat(yAxisValue));
                }
            }
            else {
                leftYValues.add(Float.parseFloat(yAxisValue));
            }
        }
        // Called for every series. addLineDataSet adds nothing when entries is empty, as it is for
        // bar series.
        this.addLineDataSet(lineDataSets, color, seriesName, seriesChartType, this.axisSide, entries);
    }

    /**
     * Sides other than 0 and 1 leave the index and bounds of both sides unchanged. axisSide itself
     * is still updated, so the following addSeries call routes that series' values to neither
     * list.
     */
    private void updateAxisRange(final int yAxisIndex) {
        this.axisSide = this.dataSource.getHorizontalAlignment(yAxisIndex);
        if (this.axisSide == 1) {
            this.rightIndex = yAxisIndex;
            this.rightMin = this.dataSource.getMinValue(yAxisIndex);
            this.rightMax = this.dataSource.getMaxValue(yAxisIndex);
        }
        else if (this.axisSide == 0) {
            this.leftIndex = yAxisIndex;
            this.leftMin = this.dataSource.getMinValue(yAxisIndex);
            this.leftMax = this.dataSource.getMaxValue(yAxisIndex);
        }
    }

    private void initCombinedChart(final int itemId) {
        try {
            this.chart = new CombinedChart(this.getContext());
            ((CombinedChart)this.chart).setDrawGridBackground(false);
            ((CombinedChart)this.chart).setDrawBarShadow(false);
            ((CombinedChart)this.chart).setHighlightFullBarEnabled(false);
            ((CombinedChart)this.chart).setPinchZoom(true);
            ((CombinedChart)this.chart).setDoubleTapToZoomEnabled(false);
            final List<Float> leftYValues = new ArrayList<Float>();
            final List<Float> rightYValues = new ArrayList<Float>();
            // Kind 86 turns off bar grouping in setChartData and is also passed to
            // createChartData.
            final boolean isStacked = this.dataSource.getChartKind(itemId) == 86;
            final HashMap<Float, String> labelByX = new HashMap<Float, String>();
            final byte xType = this.dataSource.getChartItemId(itemId);

            // Bars are drawn first, so lines appear on top of them.
            final CombinedChart.DrawOrder[] order = { CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE };
            ((CombinedChart)this.chart).setDrawOrder(order);
            final ArrayList<ChartPoint> barPoints = new ArrayList<ChartPoint>();
            final ArrayList<ILineDataSet> lineDataSets = new ArrayList<ILineDataSet>();
            final List<Integer> barChartValTypesByY = new ArrayList<Integer>();
            final int[] seriesIds = this.dataSource.getSeriesIds(xType);
            final int len = seriesIds.length;
            int xAxisIndex = 0;
            for (int i = 0; i < len; ++i) {
                final int seriesId = seriesIds[i];
                final byte valueType = this.dataSource.getDataItemId(seriesId);
                // The x lookups depend only on xType, so each pass yields the same values.
                xAxisIndex = this.dataSource.getXAxisLevelId(xType);
                this.xLabelType = this.dataSource.getMeasurementLevel(xAxisIndex);
                final int yAxisIndex = this.dataSource.getYAxisLevelId(valueType);
                this.yLabelType = this.dataSource.getMeasurementLevel(yAxisIndex);
                this.minValue = this.dataSource.getMinValue(xAxisIndex);
                this.maxValue = this.dataSource.getMaxValue(xAxisIndex);
                // Must run before addSeries, which reads axisSide to route y values and to set the
                // bar axis dependency.
                this.updateAxisRange(yAxisIndex);
                this.addSeries(leftYValues, rightYValues, labelByX, xType, barPoints, lineDataSets, barChartValTypesByY, i, valueType, seriesId);
            }
            // Each axis is configured only if some series put values on it. An unused side keeps
            // the chart's default settings.
            if (rightYValues.size() > 0) {
                this.setRightAxis(rightYValues);
            }
            if (leftYValues.size() > 0) {
                this.setLeftAxis(leftYValues);
            }
            this.setupXAxis(labelByX, xAxisIndex, this.xLabelType, this.minValue, this.maxValue);
            final AxisBase xAxis = this.chart.getXAxis();
            // Leaves half an x unit of room at each end of the axis, so a bar centred on the first
            // or last position fits fully inside.
            xAxis.setSpaceMin(xAxis.getSpaceMin() + 0.5f);
            xAxis.setSpaceMax(xAxis.getSpaceMax() + 0.5f);
            final LineData lineData = new LineData(lineDataSets);
            // Bar data is always built, even with no bar points, but setChartData attaches it only
            // when points exist.
            final BarData barData = this.createChartData(isStacked, barChartValTypesByY, barPoints);
            // Must follow createChartData so that the bar sets exist to receive the dependency.
            this.setBarDataDependency(barData);
            final CombinedData combinedData = new CombinedData();
            this.setChartData(isStacked, barPoints, lineDataSets, lineData, barData, combinedData);
            this.chart.setData(combinedData);
            this.setupLegend(xType);
            this.chartWrapper.setData(this.dataSource, this.chart, xAxisIndex, this.leftIndex, this.rightIndex, 12.0f, this.chartWidth);
            this.chart.invalidate();
            this.addChartToLayout(true);
        }
        catch (Exception e) {
            Log.e("AppCharts", Log.getStackTraceString(e));
        }
    }

    /**
     * Sets every bar to width 0.9 first. With more than one bar data set and no stacking, the
     * width becomes 0.8/n, and groupBars starting at -0.5 fits each group of n bars plus spaces
     * into one x unit centred on the position. With 3 sets the width is about 0.267 and the group
     * space is 1 - 0.297 * 3 = 0.11, totalling 1.0 and spanning -0.5 to 0.5 for position 0. Bar
     * and line data are attached only when they have content.
     */
    private void setChartData(final boolean isStacked, final ArrayList<ChartPoint> barPoints, final ArrayList<ILineDataSet> lineDataSets, final LineData lineData, final BarData barData, final CombinedData combinedData) {
        final float barWidth = 0.9f;
        barData.setBarWidth(barWidth);
        if (barPoints.size() > 0) {
            combinedData.setData(barData);
            final int barDataCount = barData.getDataSetCount();
            if (barDataCount > 1 && !isStacked) {
                final float groupSpace = 0.8f / barDataCount;
                barData.setBarWidth(groupSpace);
                final float fromX = -0.5f;
                final float barSpace = 0.03f;
                barData.groupBars(fromX, 1.0f - (groupSpace + barSpace) * barDataCount, barSpace);
            }
        }
        if (lineDataSets.size() > 0) {
            combinedData.setData(lineData);
        }
    }

    /**
     * Builds one line data set for each non-empty series, on the side given by seriesAxis. Kind 91
     * draws a cubic Bezier, and other kinds keep the default straight segments. Value labels are
     * enabled but painted transparent, so none show.
     */
    private void addLineDataSet(final ArrayList<ILineDataSet> lineDataSets, final int seriesColor, final String seriesName, final byte seriesChartType, final byte seriesAxis, final ArrayList<Entry> entries) {
        if (entries.size() > 0) {
            // Line entries have to be in ascending x order
            Collections.sort(entries, new Comparator<Entry>() {
                @Override
                public int compare(Entry e1, Entry e2) {
                    return Float.compare(e1.getX(), e2.getX());
                }
            });
            final LineDataSet seriesDataSet = new LineDataSet(entries, seriesName);
            seriesDataSet.setLineWidth(2.0f);
            seriesDataSet.setAxisDependency((seriesAxis == 1) ? YAxis.AxisDependency.RIGHT : YAxis.AxisDependency.LEFT);
            switch (seriesChartType) {
                case 91: {
                    seriesDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                    break;
                }
            }
            seriesDataSet.setDrawValues(true);
            seriesDataSet.setValueTextColor(Color.TRANSPARENT);
            seriesDataSet.setValueTextSize(11.0f);
            seriesDataSet.setValueTypeface(ViewStyleHelper.getDefaultTypeface());
            seriesDataSet.setColor(seriesColor);
            seriesDataSet.setCircleColorHole(seriesColor);
            seriesDataSet.setCircleColor(seriesColor);
            lineDataSets.add(seriesDataSet);
        }
    }

    /**
     * When no series is of kind 92, axisDependency stays null and the bar sets keep the library
     * default.
     */
    private void setBarDataDependency(BarData barData) {
        if (axisDependency != null) {
            for (final IBarDataSet set : barData.getDataSets()) {
                set.setAxisDependency(axisDependency);
            }
        }
    }

    /**
     * Sorting ascending puts the smallest value first; the list is non-empty because
     * initCombinedChart checks its size. Without a usable model minimum, the axis starts at that
     * smallest value when it is negative and at 0 otherwise. For example, values 5, -2, 3 give -2,
     * and values 5, 3 give 0. A usable model maximum is applied; otherwise the chart picks the
     * top.
     */
    private void setLeftAxis(final List<Float> leftYValues) {
        Collections.sort(leftYValues);
        final float leftMinZero = leftYValues.get(0);
        final YAxis leftYAxis = ((CombinedChart)this.chart).getAxisLeft();
        leftYAxis.setDrawGridLines(false);
        leftYAxis.setTypeface(ViewStyleHelper.getDefaultTypeface());
        // Clears existing limit lines so the axis holds only those that addLimitLines adds at the
        // end.
        leftYAxis.removeAllLimitLines();
        leftYAxis.setDrawZeroLine(false);
        leftYAxis.setDrawLimitLinesBehindData(true);
        leftYAxis.setAxisLineWidth(2.0f);
        if (this.leftMin == null || this.leftMin == -1.07374182E9f) {
            if (leftMinZero < 0.0f) {
                leftYAxis.setAxisMinimum(leftMinZero);
            }
            else {
                leftYAxis.setAxisMinimum(0.0f);
            }
        }
        else {
            leftYAxis.setAxisMinimum(this.leftMin);
        }
        if (this.leftMax != null && this.leftMax != 1.07374182E9f) {
            leftYAxis.setAxisMaximum(this.leftMax);
        }
        leftYAxis.setValueFormatter(new IAxisValueFormatter() {
            public String getFormattedValue(final float value, final AxisBase axis) {
                // Reads leftIndex each time a label is formatted, so labels follow the field's
                // current value.
                return CombinedChartView.this.dataSource.formatValue(CombinedChartView.this.leftIndex, value);
            }
        });
        this.addLimitLines(leftYAxis);
    }

    /**
     * Applies the same min/max rules as setLeftAxis. It sets no typeface, zero-line settings or
     * limit lines, and formats label text with rightIndex.
     */
    private void setRightAxis(final List<Float> rightYValues) {
        Collections.sort(rightYValues);
        final float rightMinZero = rightYValues.get(0);
        final AxisBase rightYAxis = ((CombinedChart)this.chart).getAxisRight();
        rightYAxis.setDrawGridLines(false);
        rightYAxis.setAxisLineWidth(2.0f);
        if (this.rightMin == null || this.rightMin == -1.07374182E9f) {
            if (rightMinZero < 0.0f) {
                rightYAxis.setAxisMinimum(rightMinZero);
            }
            else {
                rightYAxis.setAxisMinimum(0.0f);
            }
        }
        else {
            rightYAxis.setAxisMinimum(this.rightMin);
        }
        if (this.rightMax != null && this.rightMax != 1.07374182E9f) {
            rightYAxis.setAxisMaximum(this.rightMax);
        }
        rightYAxis.setValueFormatter(new IAxisValueFormatter() {
            public String getFormattedValue(final float value, final AxisBase axis) {
                return CombinedChartView.this.dataSource.formatValue(CombinedChartView.this.rightIndex, value);
            }
        });
    }

    /**
     * Indicates that the provider should attach limit lines.
     *
     * @return {@code true} when limit lines apply.
     */
    @Override
    protected boolean hasLimitLines() {
        return true;
    }
}
