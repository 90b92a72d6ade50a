/*
 * Combined-chart renderer that rebuilds its sub-renderers so that each value drawn by any of them
 * is also reported to one optional listener. createRenderers walks the chart's draw order and adds
 * a bar, bubble, line, candle or scatter renderer for each kind that has data; each is an
 * anonymous subclass whose drawValue draws as usual and then passes the same arguments on. The
 * listener field is read on every draw rather than captured, so setDrawValueListener may be called
 * after construction, and a later call replaces the earlier listener.
 */
package app.chart;

import android.graphics.Canvas;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.renderer.BubbleChartRenderer;
import com.github.mikephil.charting.renderer.CandleStickChartRenderer;
import com.github.mikephil.charting.renderer.CombinedChartRenderer;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.renderer.ScatterChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class CombinedChartRenderer2 extends CombinedChartRenderer {

    /**
     * Receives the canvas, formatter, value, entry, indices and pixel position used for each drawn
     * value, after that value is drawn.
     */
    interface DrawValueListener {

        void onDrawValue(Canvas c, IValueFormatter formatter, float value, Entry e, int dataSetIndex, float x, float y, int pointIndex);
    }

    /**
     * Null until set; while null, values draw without any callback.
     */
    private DrawValueListener drawValueListener;

    /**
     * The base constructor builds the sub-renderers through the overridden createRenderers, before
     * any listener exists; forwarding still works because each renderer reads the field when it
     * draws.
     */
    public CombinedChartRenderer2(CombinedChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    /**
     * Passing null stops the forwarding.
     */
    public void setDrawValueListener(DrawValueListener listener) {
        this.drawValueListener = listener;
    }

    @Override
    public void createRenderers() {
        // Clearing first means a repeat call rebuilds the list instead of appending duplicates.
        this.mRenderers.clear();
        // The chart is held through a weak reference; if it is gone the list stays empty and
        // nothing is drawn.
        CombinedChart chart = (CombinedChart)this.mChart.get();
        if(chart == null) {
            return;
        }
        else {
            // Renderers are added in draw order and run in that order, so later kinds draw over
            // earlier ones; e.g. the order BAR, LINE puts lines on top of bars.
            CombinedChart.DrawOrder[] drawOrder = chart.getDrawOrder();

            for(int i = 0; i < drawOrder.length; ++i) {
                CombinedChart.DrawOrder order = drawOrder[i];
                switch(order) {
                    case BAR:
                        // A kind with null data gets no renderer, so the list can be shorter than
                        // the draw order.
                        if(chart.getBarData() != null) {
                            this.mRenderers.add(new BarChartRenderer(chart, this.mAnimator, this.mViewPortHandler) {

                                @Override
                                public void drawValue(Canvas c, IValueFormatter formatter, float value, Entry e, int dataSetIndex, float x, float y, int pointIndex) {
                                    // Drawing comes before the callback, so the listener runs once
                                    // the value is already on the canvas.
                                    super.drawValue(c, formatter, value, e, dataSetIndex, x, y, pointIndex);
                                    if(drawValueListener != null) {
                                        drawValueListener.onDrawValue(c, formatter, value, e, dataSetIndex, x, y, pointIndex);
                                    }
                                }
                            });
                        }
                        break;
                    case BUBBLE:
                        if(chart.getBubbleData() != null) {
                            this.mRenderers.add(new BubbleChartRenderer(chart, this.mAnimator, this.mViewPortHandler) {

                                @Override
                                public void drawValue(Canvas c, IValueFormatter formatter, float value, Entry e, int dataSetIndex, float x, float y, int pointIndex) {
                                    super.drawValue(c, formatter, value, e, dataSetIndex, x, y, pointIndex);
                                    if(drawValueListener != null) {
                                        drawValueListener.onDrawValue(c, formatter, value, e, dataSetIndex, x, y, pointIndex);
                                    }
                                }
                            });
                        }
                        break;
                    case LINE:
                        if(chart.getLineData() != null) {
                            this.mRenderers.add(new LineChartRenderer(chart, this.mAnimator, this.mViewPortHandler) {

                                @Override
                                public void drawValue(Canvas c, IValueFormatter formatter, float value, Entry e, int dataSetIndex, float x, float y, int pointIndex) {
                                    super.drawValue(c, formatter, value, e, dataSetIndex, x, y, pointIndex);
                                    if(drawValueListener != null) {
                                        drawValueListener.onDrawValue(c, formatter, value, e, dataSetIndex, x, y, pointIndex);
                                    }
                                }
                            });
                        }
                        break;
                    case CANDLE:
                        if(chart.getCandleData() != null) {
                            this.mRenderers.add(new CandleStickChartRenderer(chart, this.mAnimator, this.mViewPortHandler) {

                                @Override
                                public void drawValue(Canvas c, IValueFormatter formatter, float value, Entry e, int dataSetIndex, float x, float y, int pointIndex) {
                                    super.drawValue(c, formatter, value, e, dataSetIndex, x, y, pointIndex);
                                    if(drawValueListener != null) {
                                        drawValueListener.onDrawValue(c, formatter, value, e, dataSetIndex, x, y, pointIndex);
                                    }
                                }
                            });
                        }
                        break;
                    case SCATTER:
                        if(chart.getScatterData() != null) {
                            this.mRenderers.add(new ScatterChartRenderer(chart, this.mAnimator, this.mViewPortHandler) {

                                @Override
                                public void drawValue(Canvas c, IValueFormatter formatter, float value, Entry e, int dataSetIndex, float x, float y, int pointIndex) {
                                    super.drawValue(c, formatter, value, e, dataSetIndex, x, y, pointIndex);
                                    if(drawValueListener != null) {
                                        drawValueListener.onDrawValue(c, formatter, value, e, dataSetIndex, x, y, pointIndex);
                                    }
                                }
                            });
                        }
                        break;
                    // Any other draw-order value adds no renderer.
                    default:
                        break;
                }
            }

        }
    }
}
