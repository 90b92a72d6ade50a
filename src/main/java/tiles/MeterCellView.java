/*
 * Tile showing a DialGauge that fills the content height above a one-line label; bindContent
 * passes the entry's colors, dial text and trend mode to the gauge and the text fields to the
 * label.
 */
package tiles;

import android.view.Gravity;
import android.widget.TextView;

import app.model4.CellModel;
import app.model4.MeterCellModel;
import ui.gauge.DialGauge;

public class MeterCellView extends BaseCellView {
    private DialGauge meterView;
    private TextView label;

    public MeterCellView(CellModel model, int index, int width, OnClickListener clickListener) {
        super(model, index, width, clickListener);
    }

    @Override
    protected void buildContent(CellModel model, int index) {
        this.meterView = new DialGauge(this.getContext());
        LayoutParams meterParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
        // Centres the dial inside the content area.
        meterParams.gravity = Gravity.CENTER;
        this.meterView.setLayoutParams(meterParams);
        this.contentLayout.addView(this.meterView);
        this.label = this.createLabel(1);
        this.contentLayout.addView(this.label);
    }

    @Override
    protected void bindContent(CellModel model, int index) {
        // The constructor accepts any CellModel, but this cast needs a MeterCellModel, so another
        // model type fails here with ClassCastException.
        MeterCellModel m = (MeterCellModel)model;
        this.meterView.setData(m.getDialColor(index), m.getMeterColor(index), m.getDialText(index), m.getTrendMode(index), m.getTextColor(index));
        this.bindText(this.label, m, index);
    }
}
