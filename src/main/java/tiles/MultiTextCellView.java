package tiles;

import app.model2.Color2;
import app.model4.CellModel;
import app.model4.MultiTextCellModel;
import ui.gauge.RangeGauge;

/**
 * Cell holding only a RangeGauge. It has no label, so bindText is never called.
 */
public class MultiTextCellView extends BaseCellView {
    private RangeGauge barView;

    public MultiTextCellView(CellModel model, int index, int size, OnClickListener clickListener) {
        super(model, index, size, clickListener);
    }

    @Override
    protected void buildContent(CellModel model, int index) {
        this.barView = new RangeGauge(this.getContext());
        this.contentLayout.addView(this.barView);
    }

    @Override
    protected void bindContent(CellModel model, int index) {
        MultiTextCellModel m = (MultiTextCellModel)model;
        Color2 foreground = m.r(index);
        int background = m.j0(index);
        float value = m.K7(index);
        float min = m.P4(index);
        float max = m.J0(index);
        String text = m.k2(index);
        String minText = m.g4(index);
        String maxText = m.c1(index);
        // The unit is passed only when m.T3 holds; otherwise the gauge gets null.
        String unit = m.T3(index) ? m.z3(index) : null;
        boolean showSign = m.j4(index);
        String desc = m.h2(index);
        Color2 color2 = m.p(index);
        int align = m.k3(index);
        byte labelSize = m.s2(index);
        this.barView.setData(min, max, value, minText, maxText, text, unit, desc, showSign, foreground, color2, background, labelSize, align);
    }
}
