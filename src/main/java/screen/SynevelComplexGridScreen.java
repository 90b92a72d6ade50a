/*
 * Builds and runs a questionnaire screen that lays several question cells out in a grid, gathers
 * their answers into one array, and routes keys, focus and navigation for them. handleData is the
 * entry point. It casts the incoming result to the screen model and sets up the header and footer
 * bars. It then picks one of four builders by whether the model is root (outer scroll view) and
 * whether it has children (columns rather than rows). Every builder creates cells through the view
 * factory, stores each one in cells at its gap index and in cellList, and registers it with
 * cellTracker and cellListener, so those must exist before building. bindData later resizes the
 * same layouts for a new size hint, while getValue, onResult and hotkeys read answers back from
 * cells in gap order.
 */
package screen;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.bluetooth.callback.ConnectionListener;
import app.bluetooth.callback.StateCallback;
import app.events2.ChangeTracker;
import app.events2.CompositeChangeTracker;
import app.events3.ControllerEvent;
import app.events3.ErrorLog;
import app.events3.EventOptions;
import app.events3.ObjectHolder;
import app.events3.ResultCallback2;
import app.form4.FormViewOptions;
import keys.KeyCharUtils;
import app.model2.ValueSource;
import app.radio.BaseScreenView;
import app.navigation.NavigationListener;
import app.radio.KeyEventHandler;
import app.radio.RowListener;
import app.radio.WrappingLayout;
import app.screen2.ScreenFactory;
import app.screen2.ScreenView;
import app.selection.Bucket;
import app.selection.Selection2;
import app.state.ScreenBase;
import app.tablescreen.FullTextScreenView;
import app.tablescreen.MultiTextScreenView;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;
import app.sidebar.SidebarListener;
import app.ui5.FocusChainHelper;
import app.ui5.FocusGroupListener;
import app.ui5.FocusManager;
import app.util.StringUtil;
import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.header.HeaderBar;
import event.EventInfo;
import event.HotkeyEventData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SynevelComplexGridScreen extends QuestionScreen implements ControllerEvent, KeyEventHandler, RowListener, BaseScreenView, app.bluetooth.callback.ResultCallback2, NavigationListener, StateCallback, FocusGroupListener {

    /**
     * Cell views indexed by each item's gap, so getValue and onResult return answers in gap order.
     * The array is sized from getQuestionCount in handleData, and every gap must be below that
     * count or the store throws ArrayIndexOutOfBoundsException.
     */
    private ScreenView[] cells;
    private final EventOptions eventOptions;
    private Selection2 screenModel;
    /**
     * Size given at construction. The builders split its width among cells and columns and pass
     * its height unchanged to each cell; bindData uses its own argument instead.
     */
    private final Size2 sizeHint;
    /**
     * One layout per column, set only by the two column builders. bindData reads it only when the
     * model has children, which is the case those builders serve.
     */
    private LinearLayout[] columnLayouts;

    // Existing layout grids
    private View[][][] cellLayouts;

    /**
     * Every cell in build order (row or column, then group, then item); hasChanges walks this list
     * rather than the gap-indexed array.
     */
    private List<ScreenView> cellList = new ArrayList<ScreenView>();

    /**
     * Answer wrappers indexed [row][group][item], filled only by buildRowsFixedHeight and null
     * otherwise, which is why bindData checks it for null.
     */
    private View[][][] rowCellLayouts;

    /**
     * Records each cell with its row or column index; onItemsReady refreshes the entry for a gap
     * once the layout is built.
     */
    private FocusManager cellTracker;
    /**
     * False while buildCellLayout runs, so onItemsReady calls arriving mid-build do nothing.
     */
    private boolean layoutReady;

    /**
     * Empty layout appended last in handleData and left unfocusable. onKeyDown makes it focusable
     * and focuses it before sending a hotkey, which pulls focus off the cells.
     */
    private LinearLayout focusAnchor;

    /**
     * Created in the constructor with this screen so that builders can attach each cell;
     * handleEvent calls restoreListeners on it after a composite dispatch.
     */
    private FocusChainHelper cellListener;

    /**
     * Only stores the options and size hint; the grid itself is built later in handleData once the
     * model arrives.
     */
    public SynevelComplexGridScreen(Size2 sizeHint, int layoutId, EventOptions eventOptions, ErrorLog callback, ScreenFactory viewFactory, SidebarListener listener) {
        super(layoutId, eventOptions, callback, viewFactory, listener);

        this.eventOptions = eventOptions;
        this.sizeHint = sizeHint;

        this.cellListener = new FocusChainHelper(this);

        Log.i("movii", "SynevelComplexGridScreen");
    }

    @Override
    public void setLoading(boolean enabled) {
        headerBar.setSideBarButtonVisibility(enabled);
    }

    @Override
    public void buildHeaderBar() {
        // Create and initialize header bar
        ViewStyleHelper.buildHeaderBar(view, screenModel, R.id.SynevelScreenHeaderBar, dataSource, this);
        headerBar.setScreenTitle(screenModel.getTitle());

    }

    @Override
    public void updateHeaderActionMenu() {
        headerBar.setActionMenu(screenModel.getPrimaryPartition(), screenModel.getFont(), screenModel.getStyle(), screenModel.isScrollBarEnabled(), screenModel.getListBrush());
        headerBar.setActionMenuItemListener(this);
    }

    @Override
    public void updateBackButton() {
        ViewStyleHelper.setupFooterBar(footerBar, screenModel);

        // Update back button icon
        if (backPending) {
            footerBar.setBackButton(screenModel.getLabel(), (Bitmap) screenModel.getFont().getBackIcon(false), (Bitmap) screenModel.getFont().getBackIcon(true));
            footerBar.invalidate();
        }

    }

    @Override
    public void updateFooterActionMenu() {
        footerBar.setActionMenu(screenModel.getSecondaryPartition(), screenModel.getFont(), screenModel.getStyle(), screenModel.isScrollBarEnabled(), screenModel.getListBrush());
        footerBar.setActionMenuItemListener(this);
        footerBar.setHotkeyListener(this);

    }

    @Override
    public void updateFooterVisibility() {
        // the footer always shows, as on a one-question screen
        footerBar.setFooterbarVisible(true);
    }

    /**
     * Hides each cell after the base cancel, then calls prepareInput. cells is assigned only in
     * handleData, so this loop and the onPause and onResume loops need handleData to have run
     * first.
     */
    @Override
    public void cancelTasks() {
        super.cancelTasks();
        for (int i = 0; i < cells.length; i++) {
            cells[i].onScreenHidden();
        }

        prepareInput();
    }

    @Override
    public void onPause() {
        for (int i = 0; i < cells.length; i++) {
            cells[i].onLoad();
        }
    }

    @Override
    public void onResume() {
        for (int i = 0; i < cells.length; i++) {
            cells[i].onPrepare();
        }
    }

    @Override
    public void clearState() {
    }


    /**
     * Routes key events to onKeyDown so both entry points share one switch.
     */
    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        return this.onKeyDown(keyCode, event);
    }

    @Override
    public void handleData(EventInfo result) {
        super.handleCheckResult(result);

        // The cast requires the result to be a Selection2. backPending then decides whether the
        // footer gets a back button and whether KEYCODE_BACK navigates.
        screenModel = (Selection2) result;
        backPending = screenModel.isEnabled2();
        final ValueSource font = result.getFont();
        // Create and initialize header bar
        headerBar = (HeaderBar) view.findViewById(R.id.SynevelScreenHeaderBar);
        buildHeaderBar();
        updateHeaderActionMenu();

        // Create and initialize footer bar
        footerBar = findView(R.id.SynevelScreenFooterBar, FooterBar.class);
        ViewStyleHelper.setupFooterBar(footerBar, screenModel);
        footerBar.setNavigationListener(this);

        // Update back button icon
        if (backPending) {
            footerBar.setBackButton(screenModel.getLabel(), (Bitmap) font.getBackIcon(false), (Bitmap) font.getBackIcon(true));

        }

        // The OK button is always set here; whether it is enabled is decided after the layout is
        // built, below.
        footerBar.setOkButton(screenModel.getHint(), (Bitmap) font.getOkIcon(false), (Bitmap) font.getOkIcon(true));

        updateFooterActionMenu();


        LinearLayout mainLayout = findView(R.id.SynevelScreen, LinearLayout.class);
        mainLayout.setTag(R.id.tag_synevel_screen_view, Boolean.TRUE);

        // This placeholder requests focus before any cell exists and is inserted at index 1.
        // bodyLayout is later inserted at the same index, which moves the placeholder to index 2.
        LinearLayout dummyRef = ViewFactory.createDummyLayout();
        dummyRef.requestFocus();
        mainLayout.addView(dummyRef, 1);

        focusAnchor = ViewFactory.createDummyLayout();
        focusAnchor.setFocusable(false);
        mainLayout.addView(focusAnchor);

        // isRoot selects the outer scroll view and hasChildren selects columns over rows;
        // buildCellLayout maps the four combinations to the four builders.
        final boolean hasScrollView = screenModel.isRoot();
        final boolean isComplex = screenModel.hasChildren();
        int totalCells = screenModel.getQuestionCount();

        // cellTracker and the cells array must exist before buildCellLayout, since every builder
        // writes into both.
        cellTracker = new FocusManager(this, isComplex, true);
        cells = new ScreenView[totalCells];

        LinearLayout bodyLayout = new LinearLayout(getContext());
        bodyLayout.setContentDescription("ComplexGridContent");
        bodyLayout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the body take whatever vertical space the other children of
        // the main layout leave.
        bodyLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        mainLayout.addView(bodyLayout, 1);

        buildCellLayout(bodyLayout, hasScrollView, isComplex);

        // hasErrors drives the OK button here, in handleEvent, in done and for Enter, so all four
        // paths agree on when submitting is allowed.
        footerBar.setOkButtonEnabled(screenModel.hasErrors());
        footerBar.setFooterbarVisible(true);

        handleScreenData(screenModel);
    }

    /**
     * Each slot holds the answer of the cell whose gap equals the index; an empty grid yields an
     * empty array.
     */
    @Override
    public Object getValue() {

        Object[] cellData = new Object[cells.length];

        for (int i = 0; i != cells.length; ++i) {
            cellData[i] = cells[i].getEventData();
        }
        return cellData;
    }

    /**
     * Replaces only the answer at index gap with the incoming result, takes the rest from the
     * cells, then sends the whole array. Example: three cells with gap 1 give {cell0 data, result,
     * cell2 data}. A gap outside the range leaves every slot filled from the cells.
     */
    @Override
    public void onResult(Object result, int gap) {

        Object[] allResult = new Object[cells.length];

        for (int i = 0; i != allResult.length; ++i) {

            if (i == gap) {
                allResult[i] = result;
            } else {
                allResult[i] = cells[i].getEventData();
            }
        }


        super.sendMessage(new ObjectHolder(allResult), true);
    }

    /**
     * An auto-submit happens only when hasErrors() is true, the same flag that enables the OK
     * button. The 200 ms delay runs goNext after the current event finishes. The no-argument
     * Handler binds to the calling thread's Looper, so this must run on a thread that has one.
     */
    public void done() {
        if (!screenModel.hasErrors()) {
            return;
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                goNext();
            }
        }, 200);
    }

    /**
     * Ignored until the layout is built. After that it refreshes the tracker entry for the item's
     * gap and asks cellListener to set initial focus.
     */
    @Override
    public void onItemsReady(FormViewOptions item) {
        if (layoutReady) {
            cellTracker.updateGroup(item.getGap(), cells);
            cellListener.requestInitialFocus(item, cells);
        }
    }

    /**
     * Every cell is checked, even after a failure. The flag passed in is true until the first
     * failure and false afterward. Example: with A passing, B failing and C failing, A and B get
     * true and C gets false. The result is true only when no cell failed.
     */
    @Override
    public boolean hasChanges() {
        Iterator<ScreenView> it = cellList.iterator();
        Boolean error = null;
        while (it.hasNext()) {
            ScreenView cell = it.next();
            // Only the first failing cell is told to report its error
            boolean result = cell.canNavigate(error == null || !error);
            if (error == null && !result) {
                error = Boolean.TRUE;
            }
        }

        return error != null ? false : true;
    }

    /**
     * Unhandled keys fall through to the final return false so the caller can process them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is always consumed, but it navigates only when the model enabled back.
            case KeyEvent.KEYCODE_BACK:
                if (backPending) {
                    goBack();
                }
                return true;
            // Tab is always reported as handled and does nothing here.
            case KeyEvent.KEYCODE_TAB:
                return true;
            // Enter submits only under the same condition that enables the OK button.
            case KeyEvent.KEYCODE_ENTER:
                if (screenModel.hasErrors()) {
                    goNext();
                    return true;
                }
                // otherwise Enter is handled like any other hotkey
            default:
                // Without text-input hotkeys the switch breaks and the key is left unhandled.
                if (!screenModel.acceptsTextInput()) {
                    break;
                }

                // Any interactive cell keeps the key for itself, so no hotkey is sent while such a
                // cell is on screen.
                final ScreenView[] cells = this.cells;
                for (int i = 0; i != cells.length; ++i) {
                    if (cells[i].isInteractive()) {
                        return false;
                    }
                }


                String keyChar = KeyCharUtils.charFor(keyCode, event.getUnicodeChar());


                // A blank mapped character is left unhandled.
                if (StringUtil.isBlank(keyChar)) {
                    return false;
                }
                // Only characters the model lists as values count as hotkeys. Focus moves to the
                // anchor first, then the event carries every cell's current answer from getValue.
                if (screenModel.hasValue(keyChar)) {
                    if (focusAnchor != null) {
                        focusAnchor.setFocusable(true);
                        focusAnchor.requestFocus();
                    }
                    sendCancel(new HotkeyEventData(keyChar, getValue()));
                    return true;
                }
        }

        return false;
    }

    @Override
    public void goNext() {
        // Both navigation calls send this screen as the message; the boolean tells forward (true)
        // from back (false).
        super.sendMessage(SynevelComplexGridScreen.this, true);
    }

    @Override
    public void goBack() {
        super.sendMessage(this, false);
    }

    /**
     * Used when the model is root without children. One outer scroll view holds rows stacked
     * vertically, and each row is a horizontal line of padded cell layouts whose widths come from
     * computeCellWidths. Each padded layout is kept in cellLayouts at [row][group][item] so that
     * bindData can resize it.
     */
    private void buildRowsFixedWidth(LinearLayout layout) {
        //create outer scrollView
        final ScrollView mainScrollView = ViewFactory.createComplexScreenScrollView(screenModel);
        mainScrollView.setContentDescription("complexScreenMainScrollView");

        layout.addView(mainScrollView);

        // Both factory layouts used by the builders must hold a child with this id; otherwise the
        // lookup returns null and the next line throws.
        final LinearLayout mainScrollViewContent = (LinearLayout) mainScrollView.findViewById(R.id.SynevelScreenContent);
        mainScrollViewContent.setOrientation(LinearLayout.VERTICAL);
        mainScrollViewContent.setContentDescription("mainScrollViewContent");
        // Sized [rows][groups across all rows][items across all rows], so the inner dimensions
        // exceed what any single row needs. Indexes j and k count within one row.
        cellLayouts = new View[screenModel.getLeafGroups().length][countGroups()][countCells()];


        for (int i = 0; i < screenModel.getLeafGroups().length; ++i) {
            final LinearLayout rowLayout = new LinearLayout(getContext());
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setContentDescription("rowLayoutFixWidth");
            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            final Bucket[] cellGroup = screenModel.getChildAt(i);

            // Widths are computed per row: a row's items share the full hint width in proportion
            // to their minimum widths.
            int[][] cellWidths = computeCellWidths(cellGroup, sizeHint);

            for (int j = 0; j < cellGroup.length; ++j) {

                final FormViewOptions[] cellData = cellGroup[j].getItems();

                for (int k = 0; k != cellData.length; ++k) {
                    final FormViewOptions cellItem = cellData[k];
                    //Create the cell view which will contain the answer fields
                    final ScreenView cell = viewFactory.createScreen(view, cellItem, true, callback, eventOptions, this, this, new Size2(cellWidths[j][k], sizeHint.getHeight()), this,this);

                    // The gap fixes the cell's slot in cells, independent of its place in the
                    // layout. The same cell also goes into cellList, into cellTracker under row i,
                    // and into cellListener.
                    final int gap = cellItem.getGap();
                    cells[gap] = cell;
                    cellList.add(cell);
                    cellTracker.addGroup(i, cellItem, cell);
                    cellListener.attach(cell, cellItem);

                    LinearLayout cellLayout = ViewFactory.createCellLayoutPadding();
                    cellLayout.setContentDescription("complexGroupCell");
                    cellLayout.setLayoutParams(new LinearLayout.LayoutParams(cellWidths[j][k], LinearLayout.LayoutParams.WRAP_CONTENT));
                    cellLayouts[i][j][k] = cellLayout;

                    // Margins are written into the cell's current layout params, so they apply
                    // once the cell is added to its wrapper below.
                    ViewStyleHelper.setMarginsFromSpacing(cell.getLayoutParams(), cellItem.getSubtitleAlign(), getContext());
                    ViewStyleHelper.setBackgroundShape(cell, cellItem.isMultiSelect(), cellItem.getLabelBytes(), cellItem.getMinChoices(), UiDimens.cornerRadiusSmall);

                    reportUnsupportedQuestion(cell, cellItem);

                    cellLayout.addView(cell);
                    rowLayout.addView(cellLayout);
                    cellLayout.setTag(1694498816, "CellLayout");
                }
            }

            rowLayout.setTag(1677721600, "RowLayout");
            mainScrollViewContent.addView(rowLayout);
        }

    }

    /**
     * Used when the model has neither root nor children, so rows share the body's height by weight
     * instead of scrolling. Each group in a row gets a container weighted by its total: a plain
     * layout for single-marker groups, or a scroll view with non-fading scrollbars otherwise. Its
     * items sit side by side in answer wrappers kept in rowCellLayouts.
     */
    private void buildRowsFixedHeight(LinearLayout layout) {

        layout.setOrientation(LinearLayout.VERTICAL);
        // Holds one weight per row; the array needs at least as many entries as there are leaf
        // groups.
        final int[] rowHints = screenModel.getIndexes(100);

        final int rowCount = screenModel.getLeafGroups().length;

        // Allocated with the same shape as in the other row builder, but its entries stay null
        // here, and bindData skips them through its null check.
        cellLayouts = new View[screenModel.getLeafGroups().length][countGroups()][countCells()];

        rowCellLayouts = new LinearLayout[screenModel.getLeafGroups().length][countGroups()][countCells()];


        for (int i = 0; i < rowCount; ++i) {
            final WrappingLayout rowLayout = new WrappingLayout(getContext());

            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setContentDescription("rowLayoutFixHeight");
            // Height 0 with weight rowHints[i] splits the body's height; for example, rows with
            // hints 1 and 3 get a quarter and three quarters.
            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, rowHints[i]));

            final Bucket[] cellGroup = screenModel.getChildAt(i);

            int[][] cellWidths = computeCellWidths(cellGroup, sizeHint);

            for (int j = 0; j < cellGroup.length; ++j) {

                final Bucket cellGroupData = cellGroup[j];

                final FormViewOptions[] cellData = cellGroupData.getItems();
                boolean dynamicWidth = cellGroupData.isSingleMarker();

                // Single-marker groups get a plain wrapper and the others get a scroll view, so
                // their items can overflow and scroll.
                View cellLayout = dynamicWidth ? ViewFactory.createCellLayoutNoPadding() : ViewFactory.createComplexScreenScrollView(screenModel);

                if (!dynamicWidth)
                    cellLayout.setScrollbarFadingEnabled(false);

                final int total = cellGroupData.getTotal();

                cellLayout.setContentDescription("complexGroupView");

                final LinearLayout cellLayoutContent = (LinearLayout) cellLayout.findViewById(R.id.SynevelScreenContent);
                cellLayoutContent.setOrientation(LinearLayout.HORIZONTAL);
                cellLayoutContent.setContentDescription("scrollContentView");

                rowLayout.wrapViewIfNecessary(cellGroupData.isLast());

                for (int k = 0; k != cellData.length; ++k) {

                    final FormViewOptions cellItem = cellData[k];

                    final ScreenView cell = viewFactory.createScreen(view, cellItem, true, callback, eventOptions, this, this, new Size2(cellWidths[j][k], sizeHint.getHeight()), this,this);

                    final int gap = cellItem.getGap();
                    cells[gap] = cell;
                    cellList.add(cell);
                    cellTracker.addGroup(i, cellItem, cell);
                    cellListener.attach(cell, cellItem);

                    LinearLayout answerLayout = ViewFactory.createCellLayoutNoPadding();
                    answerLayout.setContentDescription("complexGroupCell");

                    // -2 and -1 are WRAP_CONTENT and MATCH_PARENT. Items whose getRowHeight is 32
                    // fill the row height and the rest wrap; bindData applies the same rule on
                    // resize.
                    int rowHeight = -2;
                    if (cellItem.getRowHeight() == 32) {
                        rowHeight = -1;
                    }

                    // The group container gets width 0 with weight total, so groups split the row
                    // width by their totals. It is reset for every item using the last item's
                    // height, and a group with no items keeps the factory's params.
                    cellLayout.setLayoutParams(new LinearLayout.LayoutParams(0, rowHeight, total));

                    if (dynamicWidth) {
                        // Plain wrappers get one pixel less than the computed width; scroll-view
                        // wrappers get the full width.
                        answerLayout.setLayoutParams(new LinearLayout.LayoutParams(cellWidths[j][k] - 1, rowHeight));
                    } else {
                        answerLayout.setLayoutParams(new LinearLayout.LayoutParams(cellWidths[j][k], rowHeight));
                    }

                    rowCellLayouts[i][j][k] = answerLayout;

                    ViewStyleHelper.setMarginsFromSpacing(cell.getLayoutParams(), cellItem.getSubtitleAlign(), getContext());
                    ViewStyleHelper.setBackgroundShape(cell, cellItem.isMultiSelect(), cellItem.getLabelBytes(), cellItem.getMinChoices(), UiDimens.cornerRadiusSmall);

                    reportUnsupportedQuestion(cell, cellItem);

                    answerLayout.addView(cell);


                    cellLayoutContent.addView(answerLayout);
                }

                rowLayout.addView(cellLayout);
            }

            layout.addView(rowLayout);
        }


    }

    /**
     * Used when the model has children but is not root: columns sit side by side with fixed widths
     * from computeColumnWidths and full height. Inside a column, each group sits in a wrapping
     * frame weighted by its total, and its items stack vertically. Unlike the row builders, this
     * one fills only columnLayouts, not cellLayouts or rowCellLayouts.
     */
    private void buildColumnsFixedWidth(LinearLayout layout) {
        layout.setOrientation(LinearLayout.HORIZONTAL);

        // Turns the column weights into pixel widths; the array needs an entry for each column.
        final int[] columnHints = screenModel.getIndexes(100);
        final int[] columnWidths = computeColumnWidths(columnHints, sizeHint);

        final int columnCount = screenModel.getLeafGroups().length;
        columnLayouts = new LinearLayout[columnCount];

        for (int i = 0; i < columnCount; ++i) {
            final LinearLayout columnLayout = new LinearLayout(getContext());
            columnLayout.setOrientation(LinearLayout.VERTICAL);
            columnLayout.setContentDescription("columnLayoutFixWidth");
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(columnWidths[i], LinearLayout.LayoutParams.MATCH_PARENT);
            columnLayout.setLayoutParams(params);
            columnLayouts[i] = columnLayout;

            final Bucket[] cellGroup = screenModel.getChildAt(i);

            for (int j = 0; j < cellGroup.length; ++j) {

                final Bucket cellGroupData = cellGroup[j];

                final WrappingLayout wrappingFrame = new WrappingLayout(getContext());
                wrappingFrame.setOrientation(LinearLayout.VERTICAL);

                int layoutWeight = cellGroupData.getTotal();
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, layoutWeight);
                wrappingFrame.setLayoutParams(layoutParams);
                columnLayout.addView(wrappingFrame);
                wrappingFrame.wrapViewIfNecessary(cellGroupData.isLast());

                final boolean isSingleMarker = cellGroupData.isSingleMarker();

                final View cellLayout = isSingleMarker ? ViewFactory.createCellLayoutNoPadding() : ViewFactory.createComplexScreenScrollView(screenModel);
                if (!isSingleMarker)
                    cellLayout.setScrollbarFadingEnabled(false);

                // A lone item or a single-marker group fills its frame; otherwise the scroll view
                // keeps its factory params.
                if (isSingleMarker || cellGroupData.getItems().length == 1) {
                    cellLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                }

                wrappingFrame.addView(cellLayout);
                cellLayout.setContentDescription("complexGroupView");

                final LinearLayout cellLayoutContent = (LinearLayout) cellLayout.findViewById(R.id.SynevelScreenContent);
                cellLayoutContent.setOrientation(LinearLayout.VERTICAL);
                cellLayoutContent.setContentDescription("complexGroupContent");

                final FormViewOptions[] cellData = cellGroupData.getItems();


                for (int k = 0; k != cellData.length; ++k) {

                    final FormViewOptions cellItem = cellData[k];
                    // Every cell in a column gets the full column width as its width hint, not a
                    // per-item share.
                    final ScreenView cell = viewFactory.createScreen(view, cellItem, true, callback, eventOptions, this, this, new Size2(columnWidths[i], sizeHint.getHeight()), this, this);

                    if (cellData.length > 1) {// If more than one answer field, wrap the content height
                        cell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    } else {
                        // A single item takes all the remaining height by weight 1.
                        cell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                    }

                    final int gap = cellItem.getGap();
                    cells[gap] = cell;
                    cellList.add(cell);
                    cellTracker.addGroup(i, cellItem, cell);
                    cellListener.attach(cell, cellItem);

                    LinearLayout answerLayout = ViewFactory.createCellLayoutNoPadding();
                    if (cellData.length > 1) {// If more than one answer field, wrap the content height
                        answerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    } else {
                        // With a single item, the wrapper's weight is the item's getMaxChoices,
                        // and the cell inside fills it by weight 1.
                        answerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, cellItem.getMaxChoices()));
                    }

                    cellLayoutContent.addView(answerLayout);
                    answerLayout.setContentDescription("complexGroupCell");
                    ViewStyleHelper.setMarginsFromSpacing(cell.getLayoutParams(), cellItem.getSubtitleAlign(), getContext());
                    ViewStyleHelper.setBackgroundShape(cell, cellItem.isMultiSelect(), cellItem.getLabelBytes(), cellItem.getMinChoices(), UiDimens.cornerRadiusSmall);

                    reportUnsupportedQuestion(cell, cellItem);
                    answerLayout.addView(cell);
                    cell.setContentDescription("questionScreenView");
                }
            }

            layout.addView(columnLayout);
        }
    }

    /**
     * Used when the model is root and has children: an outer scroll view holds columns side by
     * side, and each column wraps its height so the whole grid scrolls. Each group becomes one
     * padded layout that stacks its cells at full column width.
     */
    private void buildMainScrollColumns(LinearLayout layout) {
        //create outer scrollView
        final ScrollView mainScrollView = ViewFactory.createComplexScreenScrollView(screenModel);
        mainScrollView.setContentDescription("complexScreenMainScrollView");

        layout.addView(mainScrollView);

        final LinearLayout mainScrollViewContent = (LinearLayout) mainScrollView.findViewById(R.id.SynevelScreenContent);
        mainScrollViewContent.setOrientation(LinearLayout.HORIZONTAL);
        mainScrollViewContent.setContentDescription("mainScrollViewContent");

        final int[] columnHints = screenModel.getIndexes(100);
        //Column widths for the actual number of columns
        final int[] columnWidths = computeColumnWidths(columnHints, sizeHint);

        final int columnCount = screenModel.getLeafGroups().length;
        columnLayouts = new LinearLayout[columnCount];

        for (int i = 0; i < screenModel.getLeafGroups().length; ++i) {

            //Creates the column box
            final LinearLayout columnLayout = new LinearLayout(getContext());
            columnLayout.setOrientation(LinearLayout.VERTICAL);
            columnLayout.setContentDescription("columnLayoutFixWidth");

            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(columnWidths[i], LinearLayout.LayoutParams.WRAP_CONTENT); //Set width
            columnLayout.setLayoutParams(params);
            columnLayouts[i] = columnLayout;

            final Bucket[] cellGroup = screenModel.getChildAt(i);


            for (int j = 0; j < cellGroup.length; ++j) {
                final FormViewOptions[] cellData = cellGroup[j].getItems();

                final LinearLayout cellLayout = ViewFactory.createCellLayoutPadding();

                cellLayout.setContentDescription("complexGroupCell");

                for (int k = 0; k != cellData.length; ++k) {
                    final FormViewOptions cellItem = cellData[k];

                    //Create the cell view which will contain the answer fields
                    final ScreenView cell = viewFactory.createScreen(view, cellItem, true, callback, eventOptions, this, this, new Size2(columnWidths[i], sizeHint.getHeight()), this, this);

                    //set layout params width to fill_parent and height to wrap content
                    cell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    final int gap = cellItem.getGap();
                    cells[gap] = cell;
                    cellList.add(cell);
                    cellTracker.addGroup(i, cellItem, cell);
                    cellListener.attach(cell, cellItem);

                    ViewStyleHelper.setMarginsFromSpacing(cell.getLayoutParams(), cellItem.getSubtitleAlign(), getContext());
                    ViewStyleHelper.setBackgroundShape(cell, cellItem.isMultiSelect(), cellItem.getLabelBytes(), cellItem.getMinChoices(), UiDimens.cornerRadiusSmall);

                    reportUnsupportedQuestion(cell, cellItem);

                    cellLayout.addView(cell);
                }

                columnLayout.addView(cellLayout);
            }

            mainScrollViewContent.addView(columnLayout);
        }

    }

    /**
     * Root with children gives scrolling columns, root alone gives scrolling rows, children alone
     * gives fixed columns, and neither gives weighted rows. layoutReady becomes true only after
     * the chosen builder returns; an exception in a builder leaves it false.
     */
    protected void buildCellLayout(LinearLayout layout, boolean hasScrollView, boolean isComplex) {
        layoutReady = false;

        if (hasScrollView) {

            if (isComplex) {
                buildMainScrollColumns(layout);
            } else {
                buildRowsFixedWidth(layout);
            }
        } else {
            if (isComplex) {
                buildColumnsFixedWidth(layout);
            } else {
                buildRowsFixedHeight(layout);

            }
        }

        layoutReady = true;
    }

    /**
     * Resets the OK button label and icons from the current model; it does not change whether OK
     * is enabled.
     */
    @Override
    public void updateOkButton() {
        ViewStyleHelper.setupFooterBar(footerBar, screenModel);
        footerBar.setOkButton(screenModel.getHint(), (Bitmap) screenModel.getFont().getOkIcon(false), (Bitmap) screenModel.getFont().getOkIcon(true));
        footerBar.invalidate();

    }
    /**
     * Only the two text-entry cell types have their focus cleared; other cell types are left as
     * they are.
     */
    @Override
    public void clearComponentFocus() {
        final ScreenView[] cells = this.cells;
        for (int i = 0, n = cells.length; i != n; ++i) {
            if (cells[i] instanceof FullTextScreenView) {
                ((FullTextScreenView) cells[i]).clearFocus();
            } else if (cells[i] instanceof MultiTextScreenView) {
                ((MultiTextScreenView) cells[i]).clearFocus();
            }
        }
    }

    /**
     * Only composite trackers are handled; any other event is ignored, and its callback is not
     * cleared here. The tracker receives every cell as a ConnectionListener in gap order.
     * Afterwards the OK state is re-read, the caller's busy flag is cleared, the next queued
     * message is taken and the cell listeners are restored.
     */
    @Override
    public void handleEvent(ChangeTracker event, ResultCallback2 callback) {
        if (event instanceof CompositeChangeTracker) {
            ConnectionListener[] changeTrackers = new ConnectionListener[cells.length];
            for (int i = 0; i != changeTrackers.length; ++i) {
                changeTrackers[i] = cells[i];
            }
            ((CompositeChangeTracker) event).dispatchAll(changeTrackers, this, this);
            footerBar.setOkButtonEnabled(screenModel.hasErrors());
            callback.clearBusy();
            dequeueMessage();
            cellListener.restoreListeners();
        }
    }

    /**
     * Resizes an already built grid to a new size hint, using the same width computations the
     * builders used; before handleData has built cells it does nothing. Column layouts are resized
     * when the model has children and cell wrappers otherwise, and each cell receives its new size
     * through applyState.
     */
    @Override
    public void bindData(Size2 sizeHint) {
        if (cells != null) {
            final int[] columnWidths = computeColumnWidths(screenModel.getIndexes(100), sizeHint);

            for (int i = 0; i < screenModel.getLeafGroups().length; i++) {

                final Bucket[] rowData = screenModel.getChildAt(i);
                final int[][] cellWidths = computeCellWidths(rowData, sizeHint);

                for (int j = 0; j != rowData.length; ++j) {

                    final FormViewOptions[] cellData = rowData[j].getItems();

                    for (int k = 0; k != cellData.length; ++k) {

                        final FormViewOptions cellItem = cellData[k];
                        if (screenModel.hasChildren()) {
                            // -2 is WRAP_CONTENT for a scrolling root and -1 is MATCH_PARENT
                            // otherwise, matching the two column builders. It is reapplied for
                            // every item in the column.
                            int height = screenModel.isRoot() ? -2 : -1;
                            //If root then keep calculated height
                            columnLayouts[i].setLayoutParams(new LinearLayout.LayoutParams(columnWidths[i], height));

                            // getChildAt returns null when j is out of range, hence the check
                            // before resizing.
                            LinearLayout subItem = (LinearLayout) columnLayouts[i].getChildAt(j);

                            if (subItem != null) {
                                if (screenModel.isRoot()) {
                                    subItem.setLayoutParams(new LinearLayout.LayoutParams(subItem.getLayoutParams().width, LinearLayout.LayoutParams.WRAP_CONTENT));
                                }
                            }
                            cells[cellItem.getGap()].applyState(new Size2(columnWidths[i], sizeHint.getHeight()));
                        } else {
                            // Same rule as the fixed-height builder: a getRowHeight of 32 fills
                            // and anything else wraps.
                            int height = (cellItem.getRowHeight() == 32) ? -1 : -2;
                            // Entries stay null when the fixed-height builder allocated the array,
                            // so only the wrappers from the fixed-width row builder are resized
                            // here.
                            if (cellLayouts[i][j][k] != null) {
                                cellLayouts[i][j][k].setLayoutParams(new LinearLayout.LayoutParams(cellWidths[j][k], height));
                            }

                            if (rowCellLayouts != null) {
                                rowCellLayouts[i][j][k].setLayoutParams(new LinearLayout.LayoutParams(cellWidths[j][k], height));
                            }

                            cells[cellItem.getGap()].applyState(new Size2(cellWidths[j][k], sizeHint.getHeight()));
                        }
                    }
                }
            }
        }

    }

    @Override
    public ControllerEvent createMessage() {
        return this;
    }

    /**
     * Splits the hint width among a row's items in proportion to their minimum widths. The total
     * counts a zero minimum as 1, but the share uses the raw value, so such an item gets width 0.
     * Example: minimums 100, 0 and 300 with width 800 give total 401, a factor of about 1.995, and
     * widths 199, 0 and 598. The result is sized for all groups and items of the model and filled
     * only at [group][item] for this row.
     */
    private int[][] computeCellWidths(Bucket[] rowData, Size2 sizeHints) {
        int total = 0;//The sum of field min widths

        for (int j = 0; j < rowData.length; ++j) {
            final FormViewOptions[] cellData = rowData[j].getItems();
            for (int k = 0; k != cellData.length; ++k) {
                int minWidth = cellData[k].getMinWidth();
                if (minWidth == 0) {
                    minWidth++;
                }
                total = total + minWidth;
            }
        }

        int[][] widths = new int[countGroups()][countCells()];
        //Cannot divide by 0
        if (total == 0) {
            total = 1;
        }

        float multiplicator = (float) sizeHints.getWidth() / total;

        for (int j = 0; j < rowData.length; ++j) {
            final FormViewOptions[] cellData = rowData[j].getItems();
            for (int k = 0; k != cellData.length; ++k) {
                // The cast truncates, so a row's widths can sum to slightly less than the hint
                // width.
                widths[j][k] = (int) (cellData[k].getMinWidth() * multiplicator);
            }
        }


        return widths;
    }

    //Counting total number of groups
    private int countGroups() {
        // Sums group counts over all leaf groups. This is the middle dimension of the layout
        // arrays and the first dimension of computeCellWidths' result.
        int cellCount = 0;
        for (int i = 0; i < screenModel.getLeafGroups().length; ++i) {
            final Bucket[] cellGroup = screenModel.getChildAt(i);
            cellCount = cellCount + cellGroup.length;
        }
        return cellCount;
    }

    //Counting cells to return the array size when needed
    private int countCells() {
        // Sums items over every group of every leaf group, so it bounds the item count of any
        // single group.
        int cellCount = 0;
        for (int i = 0; i < screenModel.getLeafGroups().length; ++i) {
            final Bucket[] cellGroup = screenModel.getChildAt(i);

            for (int j = 0; j < cellGroup.length; ++j) {
                final FormViewOptions[] cellData = cellGroup[j].getItems();

                cellCount = cellCount + cellData.length;
            }
        }
        return cellCount;
    }

    /**
     * Scales the hints so they sum to the hint width, then takes one pixel off each column.
     * Example: hints 30 and 70 with width 1000 give a factor of 10 and widths 299 and 699.
     * All-zero hints return all-zero widths, and an empty hints array returns an empty array.
     */
    private int[] computeColumnWidths(int[] columnHints, Size2 sizeHints) {
        int[] columnWidths = new int[columnHints.length];
        int total = 0;
        for (int i = 0; i < columnHints.length; ++i) {
            total = total + columnHints[i];
        }

        if (total == 0) {
            return new int[columnHints.length];
        }

        float factor = (float) sizeHints.getWidth() / total;

        for (int i = 0; i < columnHints.length; ++i) {
            columnWidths[i] = (int) (columnHints[i] * factor) - 1;
        }

        return columnWidths;
    }

    /**
     * A confirm key on a field submits the screen as the OK button does.
     */
    @Override
    public void refresh() {
        done();
    }
}
