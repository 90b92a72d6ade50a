package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CombinedChartRenderer2Test {

    @Test
    public void everyDrawnValueReachesTheListenerAtItsPlace() {
        CombinedChart chart = new CombinedChart(RuntimeEnvironment.getApplication());
        chart.setDrawOrder(new CombinedChart.DrawOrder[] {CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE});
        BarEntry bar1 = new BarEntry(0f, 10f, "bar 1");
        BarEntry bar2 = new BarEntry(1f, 30f, "bar 2");
        Entry point1 = new Entry(0f, 20f, "point 1");
        Entry point2 = new Entry(1f, 5f, "point 2");
        List<IBarDataSet> bars = new ArrayList<IBarDataSet>();
        bars.add(new BarDataSet(new ArrayList<BarEntry>(Arrays.asList(bar1, bar2)), "bars"));
        List<ILineDataSet> lines = new ArrayList<ILineDataSet>();
        lines.add(new LineDataSet(new ArrayList<Entry>(Arrays.asList(point1, point2)), "line"));
        CombinedData data = new CombinedData();
        data.setData(new BarData(bars));
        data.setData(new LineData(lines));
        chart.setData(data);

        CombinedChartRenderer2 renderer = new CombinedChartRenderer2(chart, chart.getAnimator(), chart.getViewPortHandler());
        final Map<Object, float[]> drawn = new HashMap<Object, float[]>();
        renderer.setDrawValueListener((c, formatter, value, e, dataSetIndex, x, y, pointIndex) -> drawn.put(e.getData(), new float[] {x, y}));
        chart.setRenderer(renderer);
        chart.layout(0, 0, 400, 300);
        chart.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));

        assertEquals(4, drawn.size());
        // higher values are drawn higher up, later x further right
        assertTrue(drawn.get("bar 2")[1] < drawn.get("bar 1")[1]);
        assertTrue(drawn.get("point 2")[0] > drawn.get("point 1")[0]);
        // a tap near a drawn bar value highlights that bar
        float[] at = drawn.get("bar 2");
        Highlight h = chart.getHighlightByTouchPoint(at[0], at[1] + 2);
        assertEquals("bar 2", h.getEntry().getData());
    }
}
