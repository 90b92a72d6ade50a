/*
 * Tile showing an ArcGauge over a one-line label; bindContent feeds the gauge the parsed value,
 * colors, a stroke width in pixels and display texts, then binds the label.
 */
package tiles;

import android.widget.TextView;

import app.model4.CellModel;
import app.model4.ValueCellModel;
import app.ui.helpers.ViewStyleHelper;
import ui.gauge.ArcGauge;

public class ValueCellView extends BaseCellView {
    private ArcGauge valueView;
    private TextView label;

    public ValueCellView(ValueCellModel model, int index, int size, OnClickListener clickListener) {
        super(model, index, size, clickListener);
    }

    @Override
    protected void buildContent(CellModel model, int index) {
        this.valueView = new ArcGauge(this.getContext());
        LayoutParams valueParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
        this.valueView.setLayoutParams(valueParams);
        this.contentLayout.addView(this.valueView);
        this.label = this.createLabel(1);
        this.contentLayout.addView(this.label);
    }

    @Override
    protected void bindContent(CellModel model, int index) {
        // The cast needs a ValueCellModel; the constructor accepts only that type, so it holds for
        // the model given at construction.
        ValueCellModel m = (ValueCellModel)model;
        // m.getStrokeWidth is a spacing step, converted to pixels before it reaches the gauge.
        this.valueView.setData(m.parseFloatValue(index), m.getGaugeColor(index), m.getTrackColor(index), ViewStyleHelper.getSpacingPx(m.getStrokeWidth(index)), m.getAnswerText(index), m.getDisplayText(index), m.getFormat(index), m.getTrendMode(index), m.getTextColor(index));
        this.bindText(this.label, m, index);
    }
}
