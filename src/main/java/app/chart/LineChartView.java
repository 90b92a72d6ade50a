/*
 * Builds a line chart for one chart item, with one styled line per series. initChart walks the
 * item's series. For each series, collectEntries turns the points into entries, labels keyed by x
 * and a shared list of y values, and createDataSet styles the resulting line. In stacked mode
 * (chart kind 86), running totals shared across series make each line sit on top of the previous
 * ones. The axes come from the axis levels and bounds of the last series, and the chart is wrapped
 * and added to the layout. Any exception is logged instead, and the chart is then not added.
 */
package app.chart;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import app.quiz.model.QuizItemModel;
import app.model2.Color2;
import app.ui.helpers.ViewStyleHelper;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Line chart rendering implementation for {@link BaseChartView}.
 */
public class LineChartView extends BaseChartView
{
    /**
     * Creates a chart view configured for line rendering.
     *
     * @param context  Android context.
     * @param chartId  Chart item id.
     * @param data     Quiz item model.
     * @param chartWidth    Width of the chart.
     */
    public LineChartView(final Context context, final int chartId, final QuizItemModel data, final int chartWidth) {
        super(context, chartId, data, chartWidth);
        initChart(chartId, data);
    }

    /**
     * Builds one styled line data set. Value labels stay enabled but are painted transparent, so
     * no value text shows. In stacked mode the area under the line is filled, and a fill alpha of
     * 55 out of 255 is about 22% opacity. When getChartKind for the item yields 91, the line is drawn as a
     * cubic Bezier.
     */
    private LineDataSet createDataSet(
            final QuizItemModel dataSource, final boolean isStacked, final int itemId,
            final int dataSetColor, final String dataSetName, final ArrayList<Entry> entries
    ) {
        final boolean drawValues = true;
        final LineDataSet lds = new LineDataSet(entries, dataSetName);
        lds.setDrawValues(drawValues);
        lds.setValueTextColor(Color.TRANSPARENT);
        lds.setColor(dataSetColor);
        lds.setValueTextSize(12e0f);
        lds.setValueTypeface(ViewStyleHelper.getStyledTypeface(Color2.OPAQUE_DEFAULT));
        lds.setLineWidth(2.0f);
        lds.setCircleRadius(3.5f);
        if (isStacked) {
            lds.setDrawFilled(true);
            lds.setFillColor(dataSetColor);
            lds.setFillAlpha(55);
        }
        if (dataSource.getChartKind(itemId) == 91) {
            lds.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        }
        return lds;
    }

    /**
     * itemId decides only whether the chart is stacked. The series list, x-axis level and legend
     * position come from the inherited dataType and chartId fields. Only the left y axis is shown,
     * so the chart wrapper receives -1 as the right index.
     */
    private void initChart(final int itemId, final QuizItemModel dataSource) {
        try {
            final ArrayList<Float> yValues = new ArrayList<>();
            final boolean isStacked = dataSource.getChartKind(itemId) == 86;
            final HashMap<Float, String> labelByX = new HashMap<>();
            this.chart = new LineChart(this.getContext());
            // A value of -1 for both dimensions is MATCH_PARENT, so the chart fills its parent.
            this.chart.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            ((LineChart)this.chart).setDrawGridBackground(false);
            ((LineChart)this.chart).setTouchEnabled(true);
            ((LineChart)this.chart).setDragEnabled(true);
            ((LineChart)this.chart).setScaleEnabled(true);
            ((LineChart)this.chart).setPinchZoom(true);
            ((LineChart)this.chart).getAxisRight().setEnabled(false);
            ((LineChart)this.chart).setDoubleTapToZoomEnabled(false);
            final int[] infoIds = dataSource.getSeriesIds(dataType);
            final int len = infoIds.length;
            final ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            int xAxisIndex = 0;
            byte xAxisValueType = 0;
            int yAxisIndex = 0;
            Float maxX = null;
            Float minX = null;
            Float maxY = null;
            Float minY = null;
            // Running totals per point index, shared across all series so stacked mode can stack
            // them.
            List<Float> prevValues = new ArrayList<>();
            for (int i = 0; i < len; ++i) {
                final int infoId = infoIds[i];
                final int seriesColor = dataSource.getItemColor(infoId);
                // The series name is shortened by ChartUtils.ellipsizeForWidth for the chart width
                // and legend position, and that text becomes the data set label.
                final String seriesLabel = ChartUtils.ellipsizeForWidth(this.getContext(), dataSource.getName(infoId), chartWidth, dataSource.getLegendPosition(chartId));
                final byte valueType = dataSource.getDataItemId(infoId);
                // The x-axis lookups depend only on dataType. The y-axis level and all bounds are
                // overwritten per series, so the axes follow the last series.
                xAxisIndex = dataSource.getXAxisLevelId(dataType);
                xAxisValueType = dataSource.getMeasurementLevel(xAxisIndex);
                yAxisIndex = dataSource.getYAxisLevelId(valueType);
                final byte yAxisValueType = dataSource.getMeasurementLevel(yAxisIndex);
                minY = dataSource.getMinValue(yAxisIndex);
                maxY = dataSource.getMaxValue(yAxisIndex);
                minX = dataSource.getMinValue(xAxisIndex);
                maxX = dataSource.getMaxValue(xAxisIndex);
                ArrayList<Entry> entries = collectEntries(dataSource, yValues, isStacked, labelByX, dataType, yAxisValueType, xAxisValueType, prevValues, i, valueType);
                ChartUtils.sortByX(entries);
                final LineDataSet ds = createDataSet(dataSource, isStacked, infoId, seriesColor, seriesLabel, entries);
                // Circle and hole share the series color, so each point marker is one solid color.
                ds.setCircleColor(seriesColor);
                ds.setCircleColorHole(seriesColor);
                dataSets.add(ds);
            }
            this.setupXAxis(labelByX, xAxisIndex, xAxisValueType, minX, maxX);
            // In stacked mode yValues holds the running totals, so the y range reaches the top of
            // the stack.
            this.setupYAxis(yAxisIndex, minY, maxY, yValues);
            this.chart.setData(new LineData(dataSets));
            this.setupLegend(dataType);
            this.chartWrapper.setData(this.dataSource, this.chart, xAxisIndex, yAxisIndex, -1, 12.0f, chartWidth);
            this.addChartToLayout(true);
        }
        catch (Exception e) {
            Log.e("AppCharts", Log.getStackTraceString(e));
        }
    }

    /**
     * Builds one series' entries. Level 3 places points at index j, and other levels parse the
     * point name as x. In stacked mode, each series after the first adds its value to the running
     * total at the same index. For example, series 0 with 2, 3 and series 1 with 4, 1 give lines
     * at 2, 3 and 6, 4, and prevValues becomes 6, 4. An index that earlier series did not reach
     * starts a new total from its own value.
     */
    private ArrayList<Entry> collectEntries(final QuizItemModel dataSource, final List<Float> yValues, final boolean isStacked, final HashMap<Float, String> labelByX, final byte xinfoType, final byte yAxisValueType, final byte xAxisValueType, final List<Float> prevValues, final int barChartCount, final byte valueType) {
        final int[] pointIds = dataSource.getPointIds(valueType);
        final int pointIdsLength = pointIds.length;
        final ArrayList<Entry> entries = new ArrayList<>();
        for (int j = 0; j < pointIdsLength; ++j) {
            final int pointId = pointIds[j];
            final String xValue = dataSource.getName(pointId);
            final String yValue = dataSource.getValue(pointId);
            final String descriptionText = dataSource.getDescription(pointId);
            final String labelEquivalent = dataSource.resolveLabel(xinfoType, xValue);
            final String valueX = this.formatValue(labelEquivalent, xAxisValueType);
            final String valueY = this.formatValue(yValue, yAxisValueType);
            // Tooltip text is the description on its own line when present, then "(x : y)" in the
            // axes' formats.
            final String description = (StringUtil.isBlank(descriptionText) ? "" : (descriptionText + '\n')) + '(' + valueX + " : " + valueY + ')';
            Float value;
            if (xAxisValueType == 3) {
                value = (float)j;
            }
            else {
                value = Float.parseFloat(xValue);
            }
            // A later point or series at the same x replaces the label stored for it.
            labelByX.put(value, labelEquivalent);
            // Stacked mode adds this series' value on top of the previous series at the same index
            if (isStacked && barChartCount > 0 && prevValues.size() > j) {
                final Float prevEntryVal = prevValues.get(j);
                final Float yValueFl = prevEntryVal + Float.parseFloat(yValue);
                entries.add(new Entry(value, yValueFl, description));
                prevValues.set(j, yValueFl);
                yValues.add(yValueFl);
            }
            else {
                entries.add(new Entry(value, Float.parseFloat(yValue), description));
                prevValues.add(j, Float.parseFloat(yValue));
                yValues.add(Float.parseFloat(yValue));
            }
        }
        return entries;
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
