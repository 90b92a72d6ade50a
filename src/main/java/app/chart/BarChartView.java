/*
 * Builds a bar chart for one chart item of a QuizItemModel and adds it to the layout. initChart
 * looks up the item's series. For each series, collectBarPoints turns its points into ChartPoint
 * records, an x-to-label map and a flat list of y values, and createChartData turns those points
 * into BarData. The axes, legend and chart wrapper are then set up from the axis levels of the
 * last series, and configureGrouping places several unstacked series side by side. Any exception
 * during the build is logged, and the chart is then not added.
 */
package app.chart;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarData;

import app.quiz.model.QuizItemModel;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Bar chart rendering implementation for {@link BaseChartView}.
 */
public class BarChartView extends BaseChartView
{
    /**
     * Set from getChartKind == 86 in initChart. When true, configureGrouping leaves bars ungrouped even when
     * there are several series.
     */
    private boolean isStacked;

    /**
	 * Creates a chart view configured for bar rendering.
	 *
	 * @param context Android context.
	 * @param chartId Chart item id.
	 * @param data Quiz item model.
	 * @param chartWidth Width of the chart.
	 */
    public BarChartView(final Context context, final int chartId, final QuizItemModel data, final int chartWidth) {
        super(context, chartId, data, chartWidth);
        initChart(chartId, data);
    }

    /**
     * Every step runs inside one try block, so a bad value, such as a point string that is not a
     * number, stops the build before addChartToLayout and only logs the stack trace.
     */
    private void initChart(final int chartId, final QuizItemModel itemModel) {
        try {
            byte dataType = itemModel.getChartItemId(chartId);
            this.chart = new BarChart(this.getContext());
            // A value of -1 for both dimensions is MATCH_PARENT, so the chart fills its parent
            // layout.
            this.chart.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            ((BarChart)this.chart).setDrawBarShadow(false);
            ((BarChart)this.chart).setDrawValueAboveBar(true);
            ((BarChart)this.chart).setPinchZoom(true);
            ((BarChart)this.chart).setDrawGridBackground(false);
            ((BarChart)this.chart).getAxisRight().setEnabled(false);
            ((BarChart)this.chart).setAutoScaleMinMaxEnabled(true);
            ((BarChart)this.chart).setFitBars(true);
            ((BarChart)this.chart).setDoubleTapToZoomEnabled(false);
            // Despite its name, this list gathers every y value of every series, and setupYAxis
            // receives it as the y data.
            final ArrayList<Float> xvalues = new ArrayList<Float>();
            final int[] itemIds = itemModel.getSeriesIds(dataType);
            final int idFinal = itemIds.length;
            this.isStacked = (itemModel.getChartKind(chartId) == 86);
            // Keyed by bar x position, each entry holds the label shown for that position, and
            // setupXAxis uses the map to label the x axis.
            final HashMap<Float, String> valueTypeByY = new HashMap<Float, String>();
            final ArrayList<ChartPoint> barPoints = new ArrayList<ChartPoint>();
            // Holds the series indexes 0 to n-1 in order, one per series, and goes to
            // createChartData together with the points.
            final List<Integer> valueTypesByYs = new ArrayList<Integer>();
            Float maxY = null;
            Float minY = null;
            Float minX = null;
            Float maxX = null;
            int yAxisIndex = 0;
            byte xAxisValueType = 0;
            int xAxisIndex = 0;
            // The axis indexes, measurement levels and min/max bounds are reassigned on every
            // pass, so after the loop they hold the values of the last series. The x-axis lookups
            // depend only on dataType and give the same result each time.
            for (int i = 0; i < idFinal; ++i) {
                valueTypesByYs.add(i);
                final int itemId = itemIds[i];
                final byte valueType = itemModel.getDataItemId(itemId);
                xAxisIndex = itemModel.getXAxisLevelId(dataType);
                xAxisValueType = itemModel.getMeasurementLevel(xAxisIndex);
                yAxisIndex = itemModel.getYAxisLevelId(valueType);
                final byte yAxisValueType = itemModel.getMeasurementLevel(yAxisIndex);
                minY = itemModel.getMinValue(yAxisIndex);
                maxY = itemModel.getMaxValue(yAxisIndex);
                minX = itemModel.getMinValue(xAxisIndex);
                maxX = itemModel.getMaxValue(xAxisIndex);
                this.collectBarPoints(xvalues, valueTypeByY, yAxisValueType, xAxisValueType, barPoints, i, valueType, itemId);
            }
            final BarData barChartData = this.createChartData(this.isStacked, valueTypesByYs, barPoints);
            // A width of 0.9 leaves a small gap between bars at unit spacing. configureGrouping
            // replaces this width when it groups bars.
            barChartData.setBarWidth(0.9f);
            this.setupXAxis(valueTypeByY, xAxisIndex, xAxisValueType, minX, maxX);
            this.setupYAxis(yAxisIndex, minY, maxY, xvalues);
            // Data must be attached before configureGrouping, because groupBars on the chart works
            // on the chart's current bar data.
            this.chart.setData(barChartData);
            this.setupLegend(dataType);
            // The right-axis index is -1 because this chart disables its right axis.
            this.chartWrapper.setData(this.dataSource, this.chart, xAxisIndex, yAxisIndex, -1, 12.0f, this.chartWidth);
            this.configureGrouping(itemIds, idFinal, barChartData);
            this.chart.invalidate();
            this.addChartToLayout(true);
        }
        catch (Exception e) {
            Log.e("AppCharts", Log.getStackTraceString(e));
        }
    }

    /**
     * Appends one ChartPoint per point of the series to barPoints, tagged with the series index,
     * color and name. For x measurement level 3, the x position is the point index j, so points
     * sit at 0, 1, 2 and so on. Otherwise the point's name is parsed as the numeric x. A later
     * point at the same x overwrites the earlier label in valueTypeByY. The tooltip is the
     * description on its own line, when not blank, followed by "(x : y)", each part formatted by
     * its axis level.
     */
    private void collectBarPoints(final List<Float> yValues, final HashMap<Float, String> valueTypeByY, final byte yAxisValueType, final byte xAxisValueType, final ArrayList<ChartPoint> barPoints, final int seriesIndex, final byte valueType, final int itemId) {
        final int color = this.dataSource.getItemColor(itemId);
        final String barChartName = this.dataSource.getName(itemId);
        final int[] pointIds = this.dataSource.getPointIds(valueType);
        for (int j = 0; j < pointIds.length; ++j) {
            final int pointId = pointIds[j];
            final String xValue = this.dataSource.getName(pointId);
            final String yValue = this.dataSource.getValue(pointId);
            final String descriptionText = this.dataSource.getDescription(pointId);
            final String labelEquivalent = this.dataSource.resolveLabel(this.dataType, xValue);
            final String valueX = this.formatValue(labelEquivalent, xAxisValueType);
            final String valueY = this.formatValue(yValue, yAxisValueType);
            final String description = (StringUtil.isBlank(descriptionText) ? "" : (descriptionText + '\n')) + "(" + valueX + " : " + valueY + ")";
            final float x = (xAxisValueType == 3) ? j : Float.parseFloat(xValue);
            valueTypeByY.put(x, labelEquivalent);
            // Float.valueOf and parseFloat throw on a value that is not a number, and that
            // exception ends the whole build in initChart.
            yValues.add(Float.valueOf(yValue));
            barPoints.add(new ChartPoint(x, Float.parseFloat(yValue), seriesIndex, color, barChartName, description));
        }
    }

    /**
     * Runs only for more than one series when not stacked. Each bar gets a width of 0.8/n, and
     * groupBars gets a group space of 1 - (width + 0.03) * n, so a group of n bars with their
     * spaces spans exactly one x unit. With 2 series the width is 0.4 and the group space is 1 -
     * 0.43 * 2 = 0.14, and 2 * 0.43 + 0.14 = 1.0. The x axis then runs from 0 to the first data
     * set's entry count, one unit per group, with labels centred between grid lines.
     */
    private void configureGrouping(final int[] itemIds, final int idFinal, final BarData barChartData) {
        final AxisBase xAxis = this.chart.getXAxis();
        if (itemIds.length > 1 && !this.isStacked) {
            final float groupSpace = 0.8f / idFinal;
            final float fromX = 0.0f;
            xAxis.setCenterAxisLabels(true);
            barChartData.setBarWidth(groupSpace);
            xAxis.setAxisMinimum(fromX);
            xAxis.setAxisMaximum(barChartData.getDataSets().get(0).getEntryCount());
            final float barSpace = 0.03f;
            ((BarChart) this.chart).groupBars(fromX, 1.0f - (groupSpace + barSpace) * idFinal, barSpace);
        }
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
