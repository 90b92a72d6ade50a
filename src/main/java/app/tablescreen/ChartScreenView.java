/*
 * Builds a non-interactive screen that shows a list of charts taken from a QuizItemModel. The
 * constructor picks a container, which is the view itself in dialog mode and otherwise the content
 * area of a scroll view. It then adds the title label and one chart view per visible item,
 * choosing the chart class from the item's type and chart kind and passing each chart the width
 * from the Size2 holder. applyState swaps in a new holder, removes every BaseChartView child and
 * builds the charts again, so the title label stays in place. getEventData returns null, and
 * canNavigate and isReady always return true.
 */
package app.tablescreen;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenlaro.client.android.app.demo.R;

import app.screen2.ScreenView;
import app.ui.helpers.ViewTreeHelper;
import app.ui.helpers.Size2;
import app.ui.style.ViewFactory;
import app.radio.WrappingLayout;
import app.radio.BaseScreenView;
import app.events3.ErrorLog;
import app.form4.FormViewOptions;
import app.quiz.model.QuizItemModel;
import app.chart.BaseChartView;
import app.chart.BarChartView;
import app.chart.LineChartView;
import app.chart.PieChartView;
import app.chart.BubbleChartView;
import app.chart.CombinedChartView;
import screen.ScreenHandler;

/**
 * Container for {@link BarChartView}, {@link PieChartView}, and {@link LineChartView}.
 */
public class ChartScreenView extends ScreenView {

    /**
     * Same options object as the one passed to the superclass, cast once so the chart accessors
     * can be used; the constructor throws ClassCastException if the options are not a
     * QuizItemModel.
     */
    private final QuizItemModel model;
    /**
     * Supplies the width handed to every chart view; applyState replaces it before the charts are
     * rebuilt.
     */
    private Size2 chartModelHolder;
    /**
     * Parent of the title label and the charts; set once in initChartContainer and later searched
     * by applyState for old charts to remove.
     */
    private ViewGroup chartContainer;

    public ChartScreenView(View parent, FormViewOptions model, boolean isDialog, ScreenHandler screen, BaseScreenView callback, ErrorLog eventLog, Size2 chartDataHolder) {
        super(parent, model, isDialog, screen, callback, eventLog);
        this.chartModelHolder = chartDataHolder;
        this.model = (QuizItemModel) model;
        // Must run after the holder is stored, because the chart views read its width while they
        // are built.
        initChartContainer();
        setContentDescription("ChartScreenView");
    }

    /**
     * In dialog mode the charts are drawn into this view directly. Otherwise they go into the
     * content area of the scroll view from ViewFactory, found by R.id.SynevelScreenContent. In
     * both cases the title label is added before any chart.
     */
    private void initChartContainer() {
        if (isDialog) {
            chartContainer = this;
            addHeaderButton(model, this);
        } else {
            setupHeader(model);
            View footer = ViewFactory.createSimpleScreenScrollView(model);
            addView(footer);
            chartContainer = footer.findViewById(R.id.SynevelScreenContent);
            footer.setContentDescription("mainView");
            footer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The label is added before addChartItems, so it is always the first child ahead of every
        // chart.
        addTextLabel(model.getTitle(), chartContainer);
        addChartItems(chartContainer);
    }

    /**
     * Walks the items in index order and hands the index i to each chart view so it can read its
     * own data from the model. Any exception ends the loop and is only logged, so charts added
     * before the failure stay on screen and later ones are missing.
     */
    private void addChartItems(ViewGroup rootView){
        LinearLayout chartItem;

        try {
            for(int i = 0; i < model.getItemCount(); i++) {

                // Ignore invisible chart items
                if(!model.isItemVisible(i)) {
                    continue;
                }

                byte aItemType = model.getItemType(i);
                // Combined types are checked first and never reach the kind lookup below.
                if(model.isCombinedType(aItemType)) {
                    chartItem = new CombinedChartView(getContext(), i, model, chartModelHolder.getWidth());
                    chartItem.setBackgroundColor(model.getItemColor(i));
                    rootView.addView(chartItem);
                } else {
                    // Only the first kind of the item type selects the chart class; an empty array
                    // throws ArrayIndexOutOfBoundsException, which the catch below logs, ending
                    // the loop.
                    int[] cipKinds = model.getKinds(aItemType);
                    int cipKind = cipKinds[0];

                    // Kinds 88 and 89 give a pie chart, 90 and 91 a line chart, 92 a bar chart and
                    // 93 a bubble chart; any other value adds nothing for this item.
                    switch (model.getChartKind(cipKind)) {
                        case 88:
                        case 89:
                            chartItem = new PieChartView(getContext(), i, model, chartModelHolder.getWidth());
                            chartItem.setBackgroundColor(model.getItemColor(i));
                            rootView.addView(chartItem);
                            break;

                        case 90:
                        case 91:
                            chartItem = new LineChartView(getContext(), i, model, chartModelHolder.getWidth());
                            chartItem.setBackgroundColor(model.getItemColor(i));
                            rootView.addView(chartItem);
                            break;

                        case 92:
                            chartItem = new BarChartView(getContext(), i, model, chartModelHolder.getWidth());
                            chartItem.setBackgroundColor(model.getItemColor(i));
                            rootView.addView(chartItem);
                            break;

                        case 93:
                            chartItem = new BubbleChartView(getContext(), i, model, chartModelHolder.getWidth());
                            chartItem.setBackgroundColor(model.getItemColor(i));
                            rootView.addView(chartItem);
                            break;
                    }
                }
            }
        } catch(Exception e) {
            Log.e("ChartScreen", "Exception: " + Log.getStackTraceString(e));
        }
    }

    // ScreenView

    @Override
    public void onScreenHidden() { }

    /**
     * @return null: charts do not have event data to be sent
     */
    @Override
    public Object getEventData() {
        return null;
    }

    /**
     * Clears state of {@link ChartScreenView}, this is an empty implementation as the
     * {@link ChartScreenView} does not become interactive.
     */
    @Override
    public void clearState() { }

    /**
     * @return always _true_
     */
    @Override
    public boolean isReady() { return true;	}

    @Override
    public void applyState(Size2 payload) {
        // The holder is stored first because addChartItems reads its width. The loop runs from the
        // last child to the first so a removal never shifts an index still to be visited: with
        // children label, chart, chart at 0, 1 and 2, it removes 2, then 1, and keeps the label at
        // 0.
        this.chartModelHolder = payload;
        // clear current charts and add new (updated) ones
        for(int i = chartContainer.getChildCount() - 1; i >= 0; i--) {
            View c = chartContainer.getChildAt(i);
            if(c instanceof BaseChartView) {
                chartContainer.removeView(c);
            }
        }
        addChartItems(chartContainer);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // In dialog mode the view is set to fill its parent only once an enclosing WrappingLayout
        // exists and has been measured with a nonzero height; until then its layout params are
        // left unchanged.
        if(isDialog) {
            final View p = ViewTreeHelper.findAncestorByClass(this, WrappingLayout.class);
            if(p != null && p.getMeasuredHeight() > 0) {
                setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override public void refreshView() { }

    @Override
    public void applyUpdates() { }

    @Override
    public void beginUpdates() { }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public boolean canNavigate(boolean forward) {
        return true;
    }

}
