/*
 * Builds a bubble chart from the series, points and axis settings held in a QuizItemModel. The
 * constructor runs setupChart once. It creates the chart and turns each series id into one
 * BubbleDataSet. It then sets the data on the chart and only afterwards sets up the legend, the x
 * axis and the left axis, then adds the chart to the layout. The chart lives in the inherited
 * chart field, so each step casts it to BubbleChart.
 */
package app.chart;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.quiz.model.QuizItemModel;
import app.ui.helpers.ViewStyleHelper;

import com.github.mikephil.charting.charts.BubbleChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.data.BubbleDataSet;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.LargeValueFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BubbleChartView extends BaseChartView {

    public BubbleChartView(Context context, int chartId, QuizItemModel item, int chartWidth) {
        super(context, chartId, item, chartWidth);
        setupChart(chartId, item);
    }

    /**
     * Collects every plotted y value and a map from x position to label across all series, for
     * later use by the axis setup. The measurement levels and min/max ranges are overwritten on
     * each pass of the series loop, so the axes use the values read for the last series.
     */
    private void setupChart(int chartId, final QuizItemModel item) {
        final List<Float> plotedDataYValues = new ArrayList<Float>();
        HashMap<Float, String> plotedDataXValues = new HashMap<Float, String>();
        byte lowerChartItemId = item.getChartItemId(chartId);

        chart = new BubbleChart(getContext());
        chart.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ((BubbleChart) chart).setDrawGridBackground(false);

        ((BubbleChart) chart).setTouchEnabled(true);
        ((BubbleChart) chart).setDragEnabled(true);
        ((BubbleChart) chart).setScaleEnabled(true);
        ((BubbleChart) chart).setPinchZoom(true);

        ((BubbleChart) chart).getAxisRight().setEnabled(false);
        ((BubbleChart) chart).setDoubleTapToZoomEnabled(false);

        // xLabels from model
        final List<String> xLabels = item.getXLabels(lowerChartItemId);
        // There is one data set per id returned here; with zero ids the chart gets empty data and
        // the axis arguments keep their defaults.
        int[] lowerChartItemIds = item.getSeriesIds(lowerChartItemId);
        int seriesCount = lowerChartItemIds.length;
        BubbleData data = new BubbleData();
        data.setValueFormatter(new LargeValueFormatter());
        data.setValueTypeface(ViewStyleHelper.getDefaultTypeface());
        // Value labels are drawn in a transparent colour, so they take up no visible space even
        // though createDataSet turns value drawing on.
        data.setValueTextColor(Color.TRANSPARENT);
        data.setHighlightCircleWidth(1.5f);

        // These defaults of zero and null reach the axis setup only when there are no series.
        int xMeasurementLevelId = 0, yMeasurementLevelId = 0, xMeasurementLevel = 0, yMeasurementLevel = 0;
        Float yRangeMin = null;
        Float yRangeMax = null;
        Float xRangeMin = null;
        Float xRangeMax = null;

        for (int signatureIdx = 0; signatureIdx < seriesCount; signatureIdx++) {

            int signatureId = lowerChartItemIds[signatureIdx];

            int color = item.getItemColor(signatureId);
            String legend = item.getName(signatureId);
            byte measurementLevelItemId = item.getDataItemId(signatureId);
            xMeasurementLevelId = item.getXAxisLevelId(lowerChartItemId);
            xMeasurementLevel = item.getMeasurementLevel(xMeasurementLevelId);
            yMeasurementLevelId = item.getYAxisLevelId(measurementLevelItemId);
            yMeasurementLevel = item.getMeasurementLevel(yMeasurementLevelId);
            yRangeMin = item.getMinValue(yMeasurementLevelId);
            yRangeMax = item.getMaxValue(yMeasurementLevelId);
            xRangeMin = item.getMinValue(xMeasurementLevelId);
            xRangeMax = item.getMaxValue(xMeasurementLevelId);

            int[] pointIds = item.getPointIds(measurementLevelItemId);
            ArrayList<BubbleEntry> entries = new ArrayList<BubbleEntry>();
            for (int pointIdx = 0; pointIdx < pointIds.length; pointIdx++) {
                int pointId = pointIds[pointIdx];
                String xValue = item.getName(pointId);
                String yValue = item.getValue(pointId);
                String text = item.getDescription(pointId);

                String xLabel = item.resolveLabel(lowerChartItemId, xValue);
                int index = xLabels.indexOf(xLabel);
                // At measurement level 3, x is the label's position in xLabels; otherwise the raw
                // name is parsed as a number. For example, with xLabels ["low","mid","high"] and
                // label "mid", x is 1. A label missing from the list gives -1.
                float x = xMeasurementLevel == 3 ? index : Float.parseFloat(xValue);
                // Points that share an x value overwrite one another's label, so the last label
                // seen for that x is kept.
                plotedDataXValues.put(x, xLabel);
                // The bubble size is read from the point's max value, not from a value of its own.
                float z = item.getMaxValue(pointId);
                entries.add(new BubbleEntry(x, Float.parseFloat(yValue), z, text));
                plotedDataYValues.add(Float.valueOf(yValue));
            }
            // MPAndroidChart looks up entries in a data set assuming x ascends, so entries are put
            // in x order before the set is built.
            ChartUtils.sortByX(entries);
            data.addDataSet(createDataSet(color, legend, entries));
        }

        // set the data sets on the chart
        chart.setData(data);

        // These run after setData so the axes and legend work on data already attached to the
        // chart.
        setupLegend(lowerChartItemId);
        setupXAxis(plotedDataXValues, xMeasurementLevelId, (byte) xMeasurementLevel, xRangeMin, xRangeMax);
        configureLeftAxis(item, yRangeMin, yRangeMax, yMeasurementLevelId, plotedDataYValues);
        addChartToLayout(true);
    }

    /**
     * Sets the left axis floor to the smallest plotted y when that value is negative, and to 0
     * otherwise. For example, values [3, -2, 5] sort to [-2, 3, 5], which gives a floor of -2. A
     * model range min or max, when present and not equal to the sentinel compared below, then
     * overrides the computed bound.
     */
    private void configureLeftAxis(final QuizItemModel item, Float rangeMin, Float rangeMax, final int measurementLevelID, final List<Float> plotedDataYValues) {
        float plotValue = 0f;
        // Sorting ascending puts the smallest value at index 0, which is the only one read below.
        Collections.sort(plotedDataYValues);

        if (plotedDataYValues != null && !plotedDataYValues.isEmpty() && plotedDataYValues.get(0) < 0) {
            plotValue = plotedDataYValues.get(0);
        }
        YAxis leftAxis = ((BubbleChart) chart).getAxisLeft();
        leftAxis.setTypeface(ViewStyleHelper.getDefaultTypeface());
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawTopYLabelEntry(true);
        leftAxis.setYOffset(0f);
        leftAxis.setAxisLineWidth(1f);
        if (plotValue < 0) {
            leftAxis.setAxisMinimum(plotValue);
        } else {
            leftAxis.setAxisMinimum(0f);
        }
        // This check runs after the computed minimum, so an explicit range minimum always wins
        // over it.
        if (rangeMin != null && rangeMin.floatValue() != -1.0737418E09F) {
            leftAxis.setAxisMinimum(rangeMin);
        }
        if (rangeMax != null && rangeMax.floatValue() != 1.0737418E09F) {
            leftAxis.setAxisMaximum(rangeMax);
        }
        // Tick labels are formatted by the model using the y measurement level id, not the raw
        // float.
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return item.formatValue(measurementLevelID, value);
            }
        });

    }

    private BubbleDataSet createDataSet(int xAxisColor, String legend, ArrayList<BubbleEntry> entries) {

        BubbleDataSet dataSet = new BubbleDataSet(entries, legend);
        // With size normalisation off, the library draws bubble radii from the raw z values rather
        // than scaling them against the largest bubble in the set.
        dataSet.setNormalizeSizeEnabled(false);
        dataSet.setDrawValues(true);
        dataSet.setValueTextColor(Color.TRANSPARENT);
        dataSet.setColor(xAxisColor);
        dataSet.setDrawIcons(false);

        return dataSet;
    }

    /**
     * Returns false so this chart draws no limit lines.
     */
    @Override
    protected boolean hasLimitLines() {
        return false;
    }
}
