/*
 * Lays out QuizResult items as tiles in a TileLayout wrapped in a HorizontalScrollView. Nothing is
 * built in the constructor; setup waits for the first global layout because the column count
 * depends on measured widths. At that point initWithModel casts the model, chooses list mode,
 * computes columns and builds the views. addItem, removeItem and updateViewIds only set dirty, and
 * applyUpdates then rebuilds every tile, while updateItem re-formats one tile in place only when
 * no rebuild is pending. Configuration changes and applyState schedule a new column computation
 * and full rebuild for the next layout pass.
 */
package app.tablescreen;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

import com.zenlaro.client.android.app.demo.R;

import app.bluetooth.callback.ConnectionCallback;
import app.bluetooth.callback.ReadCallback;
import app.bluetooth.callback.ShutdownCallback;
import app.codes.ByteCodeSets;
import app.core2.ViewUtils;
import app.form4.AnswerRecord;
import app.form4.FormViewOptions;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewTreeHelper;
import app.events3.ErrorLog;
import app.quiz.model.QuizResult;
import app.radio.BaseScreenView;
import screen.ScreenHandler;
import app.screen2.ScrollingScreenView;
import tiles.BaseCellView;
import tiles.TileLayout;
import tiles.ValueFormatter;
import app.ui.style.ViewFactory;

import java.util.ArrayList;
import java.util.List;

public class TileScreenView extends ScrollingScreenView
        implements ConnectionCallback, ShutdownCallback,
        ReadCallback, View.OnClickListener {

    /**
     * Stays null until the first layout pass runs initWithModel.
     */
    private QuizResult model;

    private TileLayout tileContainer;
    /**
     * One entry per model index, including null entries for tiles that were not created, so a list
     * position always equals a model index.
     */
    private List<View> tiles;

    /**
     * Set by add, remove and id changes to request a full rebuild in applyUpdates.
     */
    private boolean dirty;

    /**
     * Its width is passed to the column calculation.
     */
    private Size2 layoutState;
    private int columnCount;
    /**
     * Chosen from the model's action code; decides whether clicks are sent as results or as
     * actions.
     */
    private boolean listMode;

    public TileScreenView(View view,
                          FormViewOptions options,
                          boolean isDialog,
                          ScreenHandler screenHandler,
                          BaseScreenView screenView,
                          ErrorLog errorLogger,
                          Size2 layoutState) {

        // This view always uses the non-compact layout.
        super(view, options, isDialog, screenHandler, screenView, errorLogger, false);

        tiles = new ArrayList<>();

        // Wait until the entire view has been created before
        // proceeding to create the tiles view
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on the first call so setup runs only once;
                        // the isAlive check is needed because a dead ViewTreeObserver throws
                        // IllegalStateException.
                        if (getViewTreeObserver().isAlive()) {
                            ViewUtils.removeOnGlobalLayoutListener(
                                    getViewTreeObserver(), this);
                        }

                        // Uses the options and layoutState captured from the constructor
                        // arguments.
                        initWithModel(options, layoutState);

                    }
                });
    }

    @Override
    public void applyState(Size2 state) {
        // The new state takes effect at the next layout, when columns are recomputed and tiles
        // rebuilt.
        layoutState = state;
        listenForLayout();
    }

    @Override
    protected View getViewAt(int pos) {
        return tileContainer.getChildAt(pos);
    }

    @Override
    protected int getViewOffset(View child) throws Exception {
        return (((View) child.getParent()).getTop() + child.getTop());
    }

    @Override
    public boolean canNavigate(boolean back) {
        return true;
    }

    @Override
    public void onClick(View view) {
        // Only views tagged with a tile index are handled; other clicks are ignored.
        if (view == null || view.getTag(R.id.tag_view_index) == null) {
            return;
        }

        int whichButton = (Integer) view.getTag(R.id.tag_view_index);
        AnswerRecord record = new AnswerRecord(
                model.getItemKey(whichButton),
                model.getItemValue(whichButton),
                model.getItemText(whichButton));

        // Send either a mid event, or a custom event based on the mode we're in
        if (listMode) {
            // In list mode the record goes out as a result under the screen key; otherwise it is
            // wrapped in an action event using the item's own event id.
            eventSink.onResult(record, model.getScreenKey());
        } else {
            eventSink.onAction(
                    createEvent(model.getItemEventId(whichButton),
                            record));
        }
    }

    @Override
    public void applyUpdates() {
        // The flag is cleared whether or not a rebuild ran, so a pending rebuild happens at most
        // once per batch.
        if (dirty) {
            rebuildTiles();
        }
        dirty = false;
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        listenForLayout();
    }

    @Override
    public void beginUpdates() {
        // Starting a batch clears any earlier request, so only changes made within this batch
        // trigger a rebuild.
        dirty = false;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public void updateItem(int id) {
        // While a rebuild is pending, the tiles list may not match the model's indices, so single
        // updates are skipped.
        if (dirty) {
            return;
        }

        // Out-of-range ids and tiles that were never created are ignored; after onScreenHidden the
        // list is empty, so every id is ignored until the next rebuild.
        if (id < 0 || id >= tiles.size() || tiles.get(id) == null) {
            return;
        }

        ValueFormatter.updateTile(tiles.get(id), model, id, columnCount);
    }

    @Override
    public Object getEventData() {
        return null;
    }

    @Override
    public void clearState() {
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onScreenHidden() {
        super.onScreenHidden();
        // Frees tile bitmaps and empties the list once the screen is no longer shown.
        clearTiles();
    }

    @Override
    public void refreshView() {
    }

    @Override
    public void updateViewIds() {
        dirty = true;
    }

    @Override
    public void removeItem(int index, boolean removeFromContainer) {
        dirty = true;
    }

    @Override
    public void addItem(int index, boolean addToContainer) {
        dirty = true;
    }

    /******************
     * HELPER METHODS *
     ******************/

    // Create the tile for the given option
    private void addTile(int id) {

        // Let the tile value formatter create a tile based on the model
        View createdTile = ValueFormatter.createTile(model,
                id, 
                columnCount, 
                this);

        // Spans and break flags are read for every index, but they are used only when a tile
        // exists.
        byte columnSpan = model.getColumnSpan(id);
        byte rowSpan = model.getRowSpan(id);
        boolean breakColumn = model.isColumnBreak(id);
        boolean rowL = model.isRowBreak(id);

        // Finally add tile to container
        if (createdTile != null) {
            // A null tile is left out of the layout but keeps its place in the tiles list.
            tileContainer.addTile(createdTile, columnSpan, rowSpan, breakColumn, rowL);
        }

        tiles.add(createdTile);
    }

    private void initWithModel(FormViewOptions options, Size2 layoutState) {
        model = (QuizResult) options;

        // The action code is checked once at setup, and onClick then uses the result to route
        // every click.
        listMode = ByteCodeSets.isMidCode(model.getActionCode());

        this.layoutState = layoutState;

        // Compute column count
        computeColumnCount();

        initViews();

        setContentDescription("TileScreenView");
    }

    private void listenForLayout() {
        // Each call adds its own one-shot listener, so several calls before a layout pass lead to
        // several recomputations and rebuilds.
        getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getViewTreeObserver().isAlive()) {
                        ViewUtils.removeOnGlobalLayoutListener(
                                getViewTreeObserver(), this);
                    }

                    computeColumnCount();
                    rebuildTiles();
                }
            });
    }

    private int getRowLayoutWidth() {

        // Walks up from this view to the ancestor whose tag under that key equals "RowLayout".
        View found = ViewTreeHelper.findParentByTag(this,
                        1677721600,
                        "RowLayout");

        if (found != null && found instanceof ViewGroup) {
            ViewGroup layout = (ViewGroup) found;
            // Available width is the row layout's measured width minus its horizontal padding, the
            // horizontal margins of each ViewGroup child and this view's own margins; for example,
            // 1080 − (16+16) − (8+8) − 0 gives 1032.
            int paddingSize = layout.getPaddingLeft() + layout.getPaddingRight();
            int marginSize = 0;

            for (int i = 0; i < layout.getChildCount(); i++) {
                if (layout.getChildAt(i) instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) layout.getChildAt(i);
                    ViewGroup.LayoutParams lp = vg.getLayoutParams();

                    if (lp != null && lp instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                        marginSize += (mlp.leftMargin + mlp.rightMargin);
                    }
                }
            }

            ViewGroup.MarginLayoutParams l = (ViewGroup.MarginLayoutParams) getLayoutParams();
            if (l != null) {
                marginSize += l.leftMargin + l.rightMargin;
            }

            return layout.getMeasuredWidth() - paddingSize - marginSize;

        }

        // Without such an ancestor, this view's own measured width is used.
        return getMeasuredWidth();
    }

    private void clearTiles() {

        for (int i = 0; i < tiles.size(); i++) {
            View cell = tiles.get(i);
            // Only BaseCellView tiles hold bitmaps to recycle; null entries fail the instanceof
            // test and are skipped.
            if (cell instanceof BaseCellView) {
                BaseCellView tile = (BaseCellView) cell;
                tile.recycleBitmaps();
            }
        }

        tiles.clear();
    }

    private void initViews() {
        ViewGroup parent = null;

        // In a dialog the tiles go straight into this view; otherwise they go into the content
        // area of a newly created scroll view.
        if (isDialog) {
            addHeaderButton(model, this);
            parent = this;
        } else {
            setupHeader(model);

            View scrollView = ViewFactory.createSimpleScreenScrollView(model);
            addView(scrollView);
            parent = (ViewGroup) scrollView.findViewById(R.id.SynevelScreenContent);
        }

        addTextLabel(model.getLabelText(), parent);

        // Create tile view container
        tileContainer = new TileLayout(getContext());
        // Tiles run horizontally unless the model asks for a vertical layout.
        tileContainer.setHorizontalStyle(!model.isVerticalLayout());

        // Wrap tileContainer in scroll view
        HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
        scrollView.addView(tileContainer);

        parent.addView(scrollView);

        // First build, using the column count computed in initWithModel.
        rebuildTiles();
    }

    private void computeColumnCount() {

        // Determine the number of columns to build by looking at
        // the available space and the style
        int measuredSize = getRowLayoutWidth();

        // The layout state's width is passed as the first argument to the column calculation,
        // together with the measured width and the model's tile size and style.
        int itemCount = layoutState.getWidth();
        int nrColumns = ValueFormatter.calculateColumns(
                itemCount,
                measuredSize,
                model.getTileSize(),
                model.getTileStyle());

        columnCount = nrColumns;
    }

    private void rebuildTiles() {

        clearTiles();

        // The layout is emptied after the list, so both start from zero before tiles are re-added
        // in index order.
        tileContainer.removeAllViews();

        int itemCount = model.getItemCount();

        for (int i = 0; i < itemCount; i++) {
            addTile(i);
        }

        // Arrangement runs once, after all tiles are added, using the current columnCount.
        tileContainer.arrangeTiles(columnCount, this);

    }
}
