/*
 * Tile whose content is a single RangeGauge; bindContent reads the value, its bounds, their
 * formatted texts and the colors from the model entry and hands them all to the gauge in one
 * setData call.
 */
package tiles;

import app.model2.Color2;
import app.model4.CellModel;
import app.model4.MultiTextCellModel;
import ui.gauge.RangeGauge;

public class MultiTextCellView extends BaseCellView {
    private RangeGauge barView;

    public MultiTextCellView(CellModel model, int index, int size, OnClickListener clickListener) {
        super(model, index, size, clickListener);
    }

    @Override
    protected void buildContent(CellModel model, int index) {
        this.barView = new RangeGauge(this.getContext());
        // No params are set, so the vertical contentLayout gives the gauge LinearLayout's
        // defaults: full width, wrapped height.
        this.contentLayout.addView(this.barView);
    }

    @Override
    protected void bindContent(CellModel model, int index) {
        MultiTextCellModel m = (MultiTextCellModel)model;
        Color2 foreground = m.getFormat(index);
        int background = m.getGaugeColor(index);
        float value = m.parseFloatValue(index);
        float min = m.getMinValue(index);
        float max = m.getMaxValue(index);
        String text = m.getAnswerText(index);
        String minText = m.formatMin(index);
        String maxText = m.formatMax(index);
        // The unit is passed only when m.isFixed holds; otherwise the gauge gets null.
        String unit = m.isFixed(index) ? m.getFootnote(index) : null;
        boolean showSign = m.isEnabled(index);
        // This tile does not call bindText; the subtext reaches the gauge as desc instead.
        String desc = m.getSubtext(index);
        Color2 color2 = m.getColor(index);
        int align = m.getTextColor(index);
        byte labelSize = m.getTrendMode(index);
        this.barView.setData(min, max, value, minText, maxText, text, unit, desc, showSign, foreground, color2, background, labelSize, align);
    }
}
