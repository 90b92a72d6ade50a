/*
 * Builds a pie chart for one chart item, drawn as a donut when the last series has chart kind 89.
 * Each series becomes one PieDataSet whose points are MovPieEntry slices colored by getItemColor,
 * while getTextStyle supplies value text colors. After all sets are added, the text colors of the
 * last series and the style of its last point are applied. A formatter then shows each slice as a
 * percentage and stores that text on the entry. Exceptions are logged, and the chart is then not
 * added.
 */
package app.chart;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.zenlaro.client.android.ui.charts.MovPieEntry;

import app.model2.Color2;
import app.quiz.model.QuizItemModel;
import app.ui.helpers.ViewStyleHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Pie chart rendering implementation for {@link BaseChartView}.
 */
public class PieChartView extends BaseChartView
{
    /**
     * Creates a chart view configured for pie rendering.
     *
     * @param context  Android context.
     * @param itemId   Chart item id.
     * @param data     Quiz item model.
     * @param chartWidth    Width of the chart.
     */
    public PieChartView(final Context context, final int itemId, final QuizItemModel data, final int chartWidth) {
        super(context, itemId, data, chartWidth);
        this.initPieChart(itemId, data);
    }

    private void initPieChart(final int itemId, final QuizItemModel model) {
        try {
            // A rotation of -90 degrees puts the start of the first slice at the top, and users
            // cannot spin the chart. setUsePercentValues makes the chart pass each slice's share
            // of the total, not its raw value, to the formatter.
            this.chart = new PieChart(this.getContext());
            ((PieChart)this.chart).setRotationAngle(-90.0f);
            ((PieChart)this.chart).setRotationEnabled(false);
            ((PieChart)this.chart).setHighlightPerTapEnabled(true);
            ((PieChart)this.chart).setUsePercentValues(true);
            ((PieChart)this.chart).setEntryLabelTypeface(ViewStyleHelper.getDefaultTypeface());
            ArrayList<Integer> usedColors = null;
            ((PieChart)this.chart).highlightValues(null);
            ((PieChart)this.chart).setDrawHoleEnabled(false);
            ((PieChart)this.chart).setDrawEntryLabels(false);
            final byte dataType = model.getChartItemId(itemId);
            final int[] infoIds = model.getSeriesIds(dataType);
            final int len = infoIds.length;
            PieData pieData = new PieData();
            Color2 lastColor = null;
            boolean isDonutChart = false;
            for (int i = 0; i < len; ++i) {
                final int infoId = infoIds[i];
                final byte yAxisValueType = model.getDataItemId(infoId);
                final String yAxisName = model.getName(infoId);
                final int[] pointIds = model.getPointIds(yAxisValueType);
                final int pointIdsLength = pointIds.length;
                final ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
                ArrayList<Integer> colorList = new ArrayList<Integer>();
                // Recreated for every series, so after the loop it holds only the last series'
                // text colors, which setValueTextColors applies to all sets.
                usedColors = new ArrayList<Integer>();
                for (int j = 0; j < pointIdsLength; ++j) {
                    final int pointId = pointIds[j];
                    final String yAxisValue = model.getValue(pointId);
                    final String descriptionText = model.getDescription(pointId);
                    // Slice colors come from getItemColor and value text colors from getTextStyle.
                    final int prim = model.getItemColor(pointId);
                    lastColor = model.getTextStyle(pointId);
                    usedColors.add(lastColor.getColor());
                    // The value is parsed as a float, and a value that is not a number throws and
                    // ends the build.
                    entries.add(new MovPieEntry(Float.parseFloat(yAxisValue), descriptionText, descriptionText));
                    colorList.add(prim);
                }
                ChartUtils.sortByX(entries);
                final PieDataSet set = this.createPieDataSet(colorList, yAxisName, entries);
                pieData.addDataSet(set);
                final byte chartType = model.getChartKind(infoId);
                // Only the last series decides whether the hole is drawn
                isDonutChart = chartType == 89;
            }
            // The hole is filled transparent so the background shows through the centre of the
            // donut.
            if (isDonutChart) {
                ((PieChart)this.chart).setDrawHoleEnabled(true);
                ((PieChart)this.chart).setHoleColor(Color.TRANSPARENT);
            }
            pieData.setValueTextColors(usedColors);
            this.applyValueStyle(pieData, lastColor);
            this.chart.setData(pieData);
            this.setupLegend(dataType);
            // Must follow setData because it installs the formatter on the chart's current data.
            this.setValueFormatter(true);
            ((PieChart)this.chart).setTransparentCircleAlpha(0);
            this.addChartToLayout(false);
        }
        catch (Exception e) {
            Log.e("AppCharts", Log.getStackTraceString(e));
        }
    }

    private void setValueFormatter(final boolean isPercent) {

        // Formats with one decimal place and thousands separators, then appends " %", so a share
        // of 33.333 becomes "33.3 %". The same text is stored on MovPieEntry entries through
        // setTag.
        final IValueFormatter formatter = (value, entry, dataSetIndex, viewPortHandler) -> {
            final DecimalFormat format = new DecimalFormat("###,###,##0.0");
            String formattedValue = format.format(value);

            if (isPercent) {
                formattedValue += " %";
            }

            if (entry instanceof MovPieEntry) {
                final MovPieEntry pieEntry = (MovPieEntry) entry;
                pieEntry.setTag(formattedValue);
            }

            return formattedValue;
        };

        this.chart.getData().setValueFormatter(formatter);
    }

    /**
     * The list passed as usedColors supplies the slice colors in entry order. Slices are separated
     * by 3 dp and shift out by 5 dp when selected.
     */
    private PieDataSet createPieDataSet(final ArrayList<Integer> usedColors, final String yAxisName, final ArrayList<PieEntry> entries) {
        final PieDataSet set = new PieDataSet(entries, yAxisName);
        set.setLabel(yAxisName);
        set.setDrawIcons(false);
        set.setSliceSpace(3.0f);
        set.setSelectionShift(5.0f);
        set.setColors(usedColors);
        return set;
    }

    /**
     * Indicates that the provider should attach limit lines.
     *
     * @return {@code true} when limit lines apply.
     */
    @Override
    protected boolean hasLimitLines() {
        // A pie chart has no y axis to carry limit lines.
        return false;
    }
}
