/*
 * Draws up to three axis titles over a chart: one centered under the plot, one rotated along the
 * left edge and one rotated along the right edge. setData must run first; it reads the label,
 * dimension and series color for each chosen index from the quiz model, records which titles have
 * text, and widens the chart's bottom, left and right extra offsets to give the titles room.
 * onDraw then draws each present title, placing it from those same offsets, the chart size and the
 * legend's size and position, read through getLegendXOffset and getLegendYOffset. The chart and
 * legend references are shared state written by setData and read on every draw.
 */
package app.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.utils.FSize;

import app.model2.Color2;
import app.quiz.model.QuizItemModel;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.ViewStyleHelper;
import app.util.StringUtil;

public class AxisLabelView extends LinearLayout {
    /**
     * Each title has its text, color and presence flag; setData recomputes the flags and onDraw
     * draws only the titles whose flag is set.
     */
    private String xLabelText;
    private int xLabelColor;
    private boolean hasXLabel;

    private String yLabelText;
    private int yLabelColor;
    private boolean hasYLabel;

    private String rightLabelText;
    private int rightLabelColor;
    private boolean hasRightLabel;

    /**
     * Text size in pixels, converted from the dp value given to setData.
     */
    private float labelTextSize;

    /**
     * Both are set by setData; before that call every flag is false, so onDraw draws nothing and
     * never reads them.
     */
    private Chart chart;
    private Legend legend;
    /**
     * Copy of the default style with font size code 1, used only to measure a title that has to be
     * ellipsized.
     */
    private Color2 fontStyle;

    public AxisLabelView(Context context) {
        super(context);
        // A LinearLayout is a ViewGroup, which skips onDraw unless this flag is cleared, so
        // without it no title would appear.
        setWillNotDraw(false);
        fontStyle=new Color2(Color2.OPAQUE_DEFAULT.getFontStyle(), Color2.OPAQUE_DEFAULT.getFontSize(), Color2.OPAQUE_DEFAULT.getColor());
        fontStyle.setFontSize((byte) 1);
    }

    private void drawXLabel(Canvas canvas){
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(xLabelColor);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTypeface(ViewStyleHelper.getStyledTypeface(Color2.OPAQUE_DEFAULT));
        paint.setTextSize(labelTextSize);
        paint.setFakeBoldText(true);

        Rect bounds = new Rect();
        paint.getTextBounds(xLabelText, 0, xLabelText.length(), bounds);

        // The free width is the chart width less both extra offsets and any legend on the right;
        // for example width 1000, left 30, right 10 and legend 0 give 960.
        float extraLeftOff=chart.getExtraLeftOffset();
        float extraRightOff=chart.getExtraRightOffset();
        int xLegendOffSet = getLegendXOffset();
        int rightMaxValueTextWidth = (int) (chart.getWidth() - extraLeftOff - extraRightOff - xLegendOffSet);
        // A wider title is cut with a trailing ellipsis and measured again so the centering uses
        // its new width; the field is overwritten, so later draws start from the shortened string.
        if (bounds.width() > rightMaxValueTextWidth) {
            xLabelText= ChartUtils.ellipsizeText(xLabelText,rightMaxValueTextWidth, fontStyle);
            paint.getTextBounds(xLabelText, 0, xLabelText.length(), bounds);
        }

        // Centers the text in the free span: with 960 free and a 200-px title, x = 30 + (480 -
        // 100) = 410, both halves using integer division.
        int x=(int) (extraLeftOff+(rightMaxValueTextWidth / 2 - bounds.width() / 2));
        // The baseline sits halfway into the bottom offset and moves up by the legend's needed
        // height when the legend is shown, keeping the title above it.
        int y=(int) (chart.getHeight()-(chart.getExtraBottomOffset()/2));

        if(legend.isEnabled()){
            y-=legend.mNeededHeight;
        }

        canvas.drawText(xLabelText, x, y, paint);
    }

    private void drawYLabel(Canvas canvas){
        // Saved so restore can undo the rotation below and the right title drawn next is not
        // rotated.
        canvas.save();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(yLabelColor);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTypeface(ViewStyleHelper.getStyledTypeface(Color2.OPAQUE_DEFAULT));
        paint.setTextSize(labelTextSize);
        paint.setFakeBoldText(true);

        // The left offset sets the x position, while the available length runs up the canvas from
        // the bottom offset and the legend offset.
        float textYBottomLimit=chart.getExtraLeftOffset();
        float extraRightOff=chart.getExtraBottomOffset();

        int legendYOffset=getLegendYOffset();

        Rect bounds = new Rect();
        paint.getTextBounds(yLabelText, 0, yLabelText.length(), bounds);
        // For example canvas height 800, bottom offset 40 and legend offset 60 leave 700 px for
        // the title.
        int rightMaxValueTextWidth=(int) (canvas.getHeight() - extraRightOff-legendYOffset);
        if (bounds.width() > rightMaxValueTextWidth) {
            yLabelText= ChartUtils.ellipsizeText(yLabelText,rightMaxValueTextWidth, fontStyle);
            paint.getTextBounds(yLabelText, 0, yLabelText.length(), bounds);
        }

        // The baseline x is half of the left offset plus the text height, keeping the rotated text
        // inside the left margin.
        int x=(int) ((textYBottomLimit+bounds.height())/2f);
        // The start point is raised by half the unused length: with 700 free and a 300-px title, y
        // = 800 - 40 - 60 - (350 - 150) = 500, so the rotated text runs from 500 up to 200,
        // centered in 0..700.
        int y=(int) (canvas.getHeight()-extraRightOff-legendYOffset-(rightMaxValueTextWidth / 2 - bounds.width() / 2));
        // Rotating -90 degrees around the start point makes the text read from bottom to top.
        canvas.rotate(-90f,x,y);

        canvas.drawText(yLabelText, x, y, paint);
        canvas.restore();
    }

    private void drawRightLabel(Canvas canvas){
        canvas.save();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(rightLabelColor);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTypeface(ViewStyleHelper.getStyledTypeface(Color2.OPAQUE_DEFAULT));
        paint.setTextSize(labelTextSize);
        paint.setFakeBoldText(true);

        Rect bounds = new Rect();
        paint.getTextBounds(rightLabelText, 0, rightLabelText.length(), bounds);

        // The baseline sits inside the right extra offset, measured in from the chart's right
        // edge; this title is drawn at full length with no ellipsizing.
        int x=chart.getWidth()-(int) ((chart.getExtraRightOffset()+bounds.height())/2f);
        // Rotated +90 degrees around (x, y) the text reads top to bottom from y; height 800 and
        // text width 200 give y = 200, so it runs down to 400.
        int y=canvas.getHeight()/2-bounds.width();
        canvas.rotate(90f,x,y);

        canvas.drawText(rightLabelText, x, y, paint);
        canvas.restore();
    }

    /**
     * Returns the horizontal room the legend takes: zero unless it sits right of the chart, then
     * the widest computed label width plus the legend's x offset, each truncated to int.
     */
    private int getLegendXOffset(){
        Legend.LegendPosition legendPositionEnum = legend.getPosition();

        int xLegendOffSet = 0;

        if(legendPositionEnum==Legend.LegendPosition.RIGHT_OF_CHART){
            FSize[] calculatedSizes = legend.getCalculatedLabelSizes();
            int maxWidth=0;
            for(FSize calculatedSize : calculatedSizes){
                if(calculatedSize.width>maxWidth){
                    maxWidth=(int) calculatedSize.width;
                }
            }
            xLegendOffSet = (int) (maxWidth+legend.getXOffset());
        }

        return xLegendOffSet;
    }

    /**
     * Returns the vertical room the legend takes: zero when it sits right of the chart, otherwise
     * its needed height plus 5 dp of spacing.
     */
    private int getLegendYOffset(){
        Legend.LegendPosition legendPositionEnum = legend.getPosition();

        int yLegendOffSet = 0;

        if(legendPositionEnum==Legend.LegendPosition.RIGHT_OF_CHART){
            yLegendOffSet=0;
        }else{
            yLegendOffSet=(int)(legend.mNeededHeight+DisplayUtils.dpToPx(5));
        }

        return yLegendOffSet;
    }

    /**
     * Titles read "label (dimension)" when the dimension isn't blank, e.g. label Speed and
     * dimension km/h give "Speed (km/h)". A negative index leaves that title's earlier text and
     * color untouched, so its flag still reflects the previous call.
     */
    public void setData(QuizItemModel model, Chart chart, int xLabelIndex, int yLabelIndex, int rightLabelIndex, float textSizeDp, int maxWidth) {
        this.chart=chart;
        this.legend = chart.getLegend();

        if(xLabelIndex>=0) {
            String label=model.getLabel(xLabelIndex);
            String dimension=model.getDimension(xLabelIndex);
            if(!StringUtil.isBlank(dimension)){
                label+=" ("+dimension+")";
            }
            this.xLabelText=label;
            this.xLabelColor=model.getSeriesColor(xLabelIndex);
        }
        hasXLabel=!StringUtil.isBlank(this.xLabelText);

        if(yLabelIndex>=0) {
            String label=model.getLabel(yLabelIndex);
            String dimension=model.getDimension(yLabelIndex);
            if(!StringUtil.isBlank(dimension)){
                label+=" ("+dimension+")";
            }
            this.yLabelText=label;
            this.yLabelColor=model.getSeriesColor(yLabelIndex);
        }
        hasYLabel=!StringUtil.isBlank(this.yLabelText);

        if(rightLabelIndex>=0) {
            String label=model.getLabel(rightLabelIndex);
            String dimension=model.getDimension(rightLabelIndex);
            if(!StringUtil.isBlank(dimension)){
                label+=" ("+dimension+")";
            }
            this.rightLabelText=label;
            this.rightLabelColor=model.getSeriesColor(rightLabelIndex);
        }
        hasRightLabel=!StringUtil.isBlank(this.rightLabelText);

        this.labelTextSize=DisplayUtils.dpToPx(textSizeDp);

        // Offsets scale with textSizeDp; for 12 this gives bottom 48 with an x title or 12
        // without, left 36, and right 36 or 0.
        if(hasXLabel){
            // The bottom and right offsets are always set. The left offset changes only when
            // that title exists.
            chart.setExtraBottomOffset(textSizeDp*4);
        }else{
            chart.setExtraBottomOffset(textSizeDp*1);
        }

        if(hasYLabel){
            chart.setExtraLeftOffset(textSizeDp*3);
        }

        if(hasRightLabel){
            chart.setExtraRightOffset(textSizeDp*3);
        }else{
            chart.setExtraRightOffset(0);
        }

        // Runs after the right offset is set, so the extra step adds to either 0 or 3 times
        // textSizeDp, e.g. 36 + 12 = 48 for size 12.
        Legend.LegendPosition legendPositionEnum = legend.getPosition();
        if(legendPositionEnum==Legend.LegendPosition.RIGHT_OF_CHART && legend.isEnabled()) {
            chart.setExtraRightOffset(chart.getExtraRightOffset()+textSizeDp);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Titles are drawn in the order x, y, right; each rotated draw saves and restores the
        // canvas itself.
        if(hasXLabel) {
            drawXLabel(canvas);
        }
        if(hasYLabel) {
            drawYLabel(canvas);
        }
        if(hasRightLabel) {
            drawRightLabel(canvas);
        }

    }
}
