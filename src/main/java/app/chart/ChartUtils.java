/*
 * Static helpers for chart views: shortening text measured with app text styles, sorting entry
 * lists, and placing tappable transparent markers over each data point. addMarkerViews adds one
 * small view per entry to a container and installs a renderer whose drawValue hook moves each view
 * onto its point as values are drawn; tapping a view toggles the chart highlight at that view's
 * position. The entry-to-view table is the state shared between the click handlers and the
 * renderer.
 */
package app.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.renderer.PieChartRenderer;

import app.core2.ZenlaroClientProxy;
import app.model2.Color2;
import app.ui.helpers.ViewStyleHelper;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class ChartUtils {

    /**
     * Measures with a throwaway TextView created on the application context and styled from color,
     * then cuts the end with an ellipsis so the text fits maxWidth pixels; text that already fits
     * comes back unchanged.
     */
    public static String ellipsizeText(String text, float maxWidth, Color2 color) {
        TextView helperTextView =new TextView(ZenlaroClientProxy.getInstance().getAppContext());
        ViewStyleHelper.applyTextStyleDefault(helperTextView, color);
        return TextUtils.ellipsize(text, helperTextView.getPaint(), maxWidth, TextUtils.TruncateAt.END).toString();
    }

    /**
     * Clears all highlights when the value under the view is already highlighted, otherwise
     * highlights it; the view's left and top coordinates serve as the touch point.
     */
    private static void toggleHighlight(View view, Entry entry, Chart chart) {
        if(isHighlighted(view.getX(),view.getY(),chart)){
            chart.highlightValue(null);
        }else{
            chart.highlightValue(chart.getHighlightByTouchPoint(view.getX(),view.getY()));
        }
    }


    /**
     * Asks the highlighter for the highlight nearest the point and reports whether any current
     * highlight matches it by equalTo; no current highlights, or no value near the point, give
     * false.
     */
    private static boolean isHighlighted(float x, float y, Chart chart) {
        Highlight markerRound = chart.getHighlighter().getHighlight(x,y);
        Highlight[] highlighted= chart.getHighlighted();
        boolean isHighlighted=false;
        if(highlighted!=null) {
            for(int i=0;i<highlighted.length;i++){
                Highlight h=highlighted[i];
                if(markerRound!=null){
                    if(markerRound.equalTo(h)){
                        isHighlighted=true;
                        break;
                    }
                }
            }
        }
        return isHighlighted;
    }

    /**
     * Centers the entry's view on the drawn value position, e.g. a 10-px view for a value at (100,
     * 50) moves to (95, 45); entries with no view are ignored.
     */
    private static void positionLabelView(Entry entry, float x, float y, Hashtable<Entry, View> labelViews) {
        View label = labelViews.get(entry);
        if(label!=null) {
            float left = x - (label.getWidth() / 2);
            float top = y - (label.getHeight() / 2);
            label.setX(left);
            label.setY(top);
        }
    }

    /**
     * The chart must already have data. Each entry gets a 10 by 10 pixel transparent view in the
     * container, and the views stay unplaced until the renderer draws values.
     */
    public static void addMarkerViews(Context context,Chart chart, final RelativeLayout markerRound) {
        final Hashtable<Entry, View> roundMarkers = new Hashtable<>();

        List dataSets = chart.getData().getDataSets();
        for(int idSet = 0; idSet<dataSets.size(); idSet++) {
            DataSet dataSet = (DataSet) dataSets.get(idSet);
            for (int idEntry = 0; idEntry < dataSet.getEntryCount(); idEntry++) {
                final Entry entry = dataSet.getEntryForIndex(idEntry);

                final View roundMarker = new View(context);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(10, 10);
                roundMarker.setLayoutParams(params);
                roundMarker.setBackgroundColor(Color.TRANSPARENT);
                roundMarker.setContentDescription("ViewId"+idSet+idEntry);

                // The listener captures the chart and this view, so each tap acts on the view's
                // position at that moment.
                roundMarker.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        toggleHighlight(roundMarker, entry, chart);
                    }
                });

                roundMarkers.put(entry, roundMarker);
                markerRound.addView(roundMarker);
            }

            // Runs once per data set, each time installing a new renderer that shares the same
            // table, so the last one installed sees every entry.
            setLabelRenderer(chart, roundMarkers);
        }
    }

    /**
     * The Pie, Bar and Line renderers call the normal value drawing first and then move the
     * matching view, so views move only for values the renderer actually draws. Combined charts
     * use CombinedChartRenderer2 and its listener, which runs after the value is drawn; charts of
     * any other type keep their renderer.
     */
    private static void setLabelRenderer(Chart chart, final Hashtable<Entry, View> labelViews) {
        if(chart instanceof PieChart) {
            chart.setRenderer(new PieChartRenderer((PieChart)chart, chart.getAnimator(), chart.getViewPortHandler()) {

                @Override
                public void drawValue(Canvas c, IValueFormatter formatter, float value, Entry e, int dataSetIndex, float x, float y, int pointIndex) {
                    super.drawValue(c, formatter, value, e, dataSetIndex, x, y, pointIndex);

                    positionLabelView(e,x,y,labelViews);
                }
            });
        }else if(chart instanceof BarChart) {
            chart.setRenderer(new BarChartRenderer ((BarChart)chart, chart.getAnimator(), chart.getViewPortHandler()) {

                @Override
                public void drawValue(Canvas c, IValueFormatter formatter, float value, Entry e, int dataSetIndex, float x, float y, int pointIndex) {
                    super.drawValue(c, formatter, value, e, dataSetIndex, x, y, pointIndex);

                    positionLabelView(e,x,y,labelViews);
                }
            });
        }else if(chart instanceof LineChart) {
            chart.setRenderer(new LineChartRenderer ((LineChart)chart, chart.getAnimator(), chart.getViewPortHandler()) {

                @Override
                public void drawValue(Canvas c, IValueFormatter formatter, float value, Entry e, int dataSetIndex, float x, float y, int pointIndex) {
                    super.drawValue(c, formatter, value, e, dataSetIndex, x, y, pointIndex);

                    positionLabelView(e,x,y,labelViews);
                }
            });
        }else if(chart instanceof CombinedChart) {
            CombinedChartRenderer2 renderer = new CombinedChartRenderer2((CombinedChart)chart, chart.getAnimator(), chart.getViewPortHandler());
            renderer.setDrawValueListener(new CombinedChartRenderer2.DrawValueListener() {
                @Override
                public void onDrawValue(Canvas c, IValueFormatter formatter, float value, Entry e, int dataSetIndex, float x, float y, int pointIndex) {
                    positionLabelView(e,x,y,labelViews);
                }
            });

            chart.setRenderer(renderer);
        }
    }

    /**
     * Only position code 3 with non-blank text is shortened, to a third of maxWidth using integer
     * division, e.g. 301 gives 100 pixels; any other input returns the text as given.
     */
    public static String ellipsizeForWidth(Context context, String text, int maxWidth, byte position){
        String value = text;
        if(position== 3 && !StringUtil.isBlank(value)) {
            int percentWidth=3;
            float rightMaxValueTextWidth = maxWidth/percentWidth;
            Paint paint=new Paint();
            paint.setTextSize(12);

            Color2 color=new Color2(Color2.OPAQUE_DEFAULT.getFontStyle(), Color2.OPAQUE_DEFAULT.getFontSize(), Color2.OPAQUE_DEFAULT.getColor());
            paint.setTypeface(ViewStyleHelper.getStyledTypeface(color));
            paint.setAntiAlias(true);

            TextView helperTextView =new TextView(context);
            color.setFontSize((byte) 0);
            // The measuring TextView uses the default style with font size code 0.
            ViewStyleHelper.applyTextViewStyle(helperTextView, color);

            value= TextUtils.ellipsize(value, helperTextView.getPaint(), (int)rightMaxValueTextWidth, TextUtils.TruncateAt.END).toString();
        }
        return value;
    }

    /**
     * Every element must be a ChartPoint. Sorts by group, then by x, both ascending; e.g. (1, 5),
     * (0, 9), (1, 2) become (0, 9), (1, 2), (1, 5).
     */
    public static void sortByIndexAndValue(ArrayList entries) {
        Collections.sort(entries, new Comparator<ChartPoint>() {
            @Override
            public int compare(ChartPoint o1, ChartPoint o2) {
                int comparison=Integer.valueOf(o1.getGroup()).compareTo(o2.getGroup());
                if(comparison==0){
                    comparison=Float.valueOf(o1.getX()).compareTo(Float.valueOf(o2.getX()));
                }
                return comparison;
            }
        });
    }

    /**
     * The comparator is chosen from the first element's type, so every element must share that
     * type; an empty list or a list of other types is left in its order.
     */
    public static void sortByX(ArrayList entries) {
        if(entries.size()>0) {
            if (entries.get(0) instanceof Entry) {
                Collections.sort(entries, new Comparator<Entry>() {
                    @Override
                    public int compare(Entry o1, Entry o2) {
                        return Float.compare(o1.getX(), o2.getX());
                    }
                });
            } else if (entries.get(0) instanceof ChartPoint) {
                Collections.sort(entries, new Comparator<ChartPoint>() {
                    @Override
                    public int compare(ChartPoint o1, ChartPoint o2) {
                        return Float.compare(o1.getX(), o2.getX());
                    }
                });
            }
        }
    }

}
