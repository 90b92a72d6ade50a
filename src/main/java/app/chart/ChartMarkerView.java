/*
 * Marker popup shown at a highlighted chart value: it picks the text for the highlighted entry and
 * places itself centered above the touched point. The text depends on the entry type and the data
 * attached to it, and the base class refresh runs after the text is set.
 */
package app.chart;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.charts.MovPieEntry;

import app.model2.Color2;
import app.ui.helpers.ViewStyleHelper;

/**
 * Custom implementation of the MarkerView.
 *
 */
public class ChartMarkerView extends MarkerView {

    private TextView valueTextView;

    public ChartMarkerView (Context context, int layoutResource) {
        super(context, layoutResource);
        // The layout passed in must contain a TextView with this id; it gets the default style
        // with font size code 0.
        valueTextView = findViewById(R.id.markerTextView);
        Color2 color=new Color2(Color2.OPAQUE_DEFAULT.getFontStyle(), Color2.OPAQUE_DEFAULT.getFontSize(), Color2.OPAQUE_DEFAULT.getColor());
        color.setFontSize((byte) 0);
        ViewStyleHelper.applyTextStyleDefault(valueTextView, color);
    }

    @Override
    public MPPointF getOffset() {
        // Negative half width and full height put the marker's bottom center on the highlighted
        // point.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry markerEntry, Highlight highlight) {
        if (markerEntry instanceof CandleEntry) {
            CandleEntry ce = (CandleEntry) markerEntry;
            // Candle entries show their high with no decimals and with thousands grouped.
            valueTextView.setText("" + Utils.formatNumber(ce.getHigh(), 0, true));
        } else {
            Object data = markerEntry.getData();
            if(data!=null && data instanceof String) {
                String label = (String)data;
                // Entries of this pie type add a second line with value and tag, e.g. label "A",
                // value 4.0 and tag "2" give "A\n4.0 (2)".
                if(markerEntry instanceof MovPieEntry){
                    MovPieEntry movPieEntry=(MovPieEntry)markerEntry;
                    String value = String.valueOf(movPieEntry.getValue());
                    String quantity = movPieEntry.getTag();

                    value=value+" ("+quantity+")";

                    label=label+"\n"+value;
                }
                valueTextView.setText(label);
            }else if(data!=null && data instanceof String[]) {
                // For stacked values the stack index picks the label, and a negative index falls
                // back to the first one; an index past the array end leaves the previous text in
                // place.
                int stackIndex=highlight.getStackIndex();
                String[] labels = (String[])data;
                if(labels.length>stackIndex) {
                    String label=null;
                    if(stackIndex>=0) {
                        label=labels[stackIndex];
                    }else{
                        label=labels[0];
                    }
                    valueTextView.setText(label);
                }
            }else{
                // Entries without string data show their y value, formatted the same way as the
                // candle high.
                valueTextView.setText("" + Utils.formatNumber(markerEntry.getY(), 0, true));
            }
        }
        // Called last so the base class works from the new text.
        super.refreshContent(markerEntry, highlight);
    }
}
