/*
 * Shows several question components on one screen, built from the Selection2 that handleData
 * receives. Header and footer bars are set up first. Then each FormViewOptions item of each Bucket
 * gets a ScreenView from the factory, placed either in one shared scroll view (root data) or in
 * one weighted block per bucket. Each component is stored in components at the index its getGap()
 * gives, appended to componentList in build order, and registered with the FocusManager and
 * FocusChainHelper. Lifecycle calls, change dispatch, value collection and resizing are then
 * fanned out to all components, and results leave through sendMessage with one entry per
 * component.
 */
package screen;

import app.tablescreen.MultiTextScreenView;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.radio.WrappingLayout;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.header.HeaderBar;

import app.tablescreen.FullTextScreenView;
import app.events3.ControllerEvent;
import app.events3.EventOptions;
import app.events3.ErrorLog;
import app.events3.ObjectHolder;
import app.events3.ResultCallback2;
import app.screen2.ScreenFactory;
import app.screen2.ScreenView;
import app.radio.KeyEventHandler;
import app.radio.RowListener;
import app.radio.BaseScreenView;
import app.navigation.NavigationListener;
import app.bluetooth.callback.ConnectionListener;
import app.bluetooth.callback.StateCallback;
import app.ui5.FocusGroupListener;
import app.ui5.FocusManager;
import app.ui5.FocusChainHelper;
import app.ui.style.ViewFactory;
import app.ui.style.UiDimens;
import app.ui.helpers.ViewStyleHelper;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.Size2;
import app.util.StringUtil;
import keys.KeyCharUtils;
import app.selection.Selection2;
import app.selection.Bucket;
import app.form4.FormViewOptions;
import event.HotkeyEventData;
import event.EventInfo;
import app.model2.ValueSource;
import app.events2.ChangeTracker;
import app.events2.CompositeChangeTracker;
import app.sidebar.SidebarListener;

import java.util.ArrayList;
import java.util.List;

public class SynevelComplexLinearScreen extends QuestionScreen implements ControllerEvent, KeyEventHandler, RowListener, BaseScreenView, app.bluetooth.callback.ResultCallback2, NavigationListener, StateCallback, FocusGroupListener {
    /**
     * Holds components in build order (bucket by bucket, item by item); hasChanges walks this
     * list, while the other loops use the gap-indexed array.
     */
    private List<ScreenView> componentList = new ArrayList<>();

    private final Size2 dimensions;
    /**
     * Slot i holds the component whose item reports getGap() == i, so array order can differ from
     * build order; getValue and onResult return values in this slot order.
     */
    private ScreenView[] components;
    /**
     * False while handleData builds views, so onItemsReady callbacks fired during construction are
     * ignored until every component exists.
     */
    private boolean ready;
    private Selection2 screenData;
    /**
     * Created in the constructor with this screen as listener and filled during the build loops;
     * addGroup gets a running counter, while updateGroup later gets the item's getGap().
     */
    private FocusManager layoutBinder;
    private FocusChainHelper stateBinder;
    /**
     * Appended to the screen layout as an unfocusable placeholder; onKeyDown makes it focusable
     * and moves focus to it before sending a hotkey, pulling focus off the components.
     */
    private LinearLayout focusAnchor;
    private final EventOptions eventOptions;


    public SynevelComplexLinearScreen(final Size2 dimensions, int layoutId, final EventOptions eventOptions, ErrorLog callback, ScreenFactory viewFactory, SidebarListener listener) {
        super(layoutId, eventOptions, callback, viewFactory, listener);
        this.eventOptions = eventOptions;
        this.dimensions = dimensions;
        this.layoutBinder = new FocusManager(this);
        this.stateBinder = new FocusChainHelper(this);

        Log.i("movii", "SynevelComplexLinearScreen");
    }

    @Override
    public void updateHeaderActionMenu() {
        // The header takes the primary partition and the footer the secondary one; both need
        // screenData cast and the bar assigned, so they work only once handleData has run.
        headerBar.setActionMenu(screenData.getPrimaryPartition(), screenData.getFont(), screenData.getStyle(), screenData.isScrollBarEnabled(), screenData.getListBrush());
        headerBar.setActionMenuItemListener(this);
    }

    @Override
    public void updateOkButton() {
        ViewStyleHelper.setupFooterBar(footerBar, screenData);
        // The false and true calls supply the two OK icons the footer takes for the button.
        footerBar.setOkButton(screenData.getHint(), (Bitmap) screenData.getFont().getOkIcon(false), (Bitmap) screenData.getFont().getOkIcon(true));
        footerBar.invalidate();
        Log.i("seppp", "SynevelComplexLinearScreen   updateOkButton");
    }

    @Override
    public void updateBackButton() {
        ViewStyleHelper.setupFooterBar(footerBar, screenData);
        // The back button is set only when backPending, which handleData reads from isEnabled2();
        // otherwise this method sets no back button.
        if (backPending)
            footerBar.setBackButton(screenData.getLabel(), (Bitmap) screenData.getFont().getBackIcon(false), (Bitmap) screenData.getFont().getBackIcon(true));
        Log.i("seppp", "SynevelComplexLinearScreen   updateBackButton");
    }

    @Override
    public void onPause() {
        // components is null until handleData runs, so this, onResume, cancelTasks, onResult,
        // getValue and clearComponentFocus need handleData to have run first.
        for (int i = 0; i < components.length; i++) {
            // Pausing forwards onLoad and resuming forwards onPrepare to every component in slot
            // order.
            components[i].onLoad();
        }
    }

    @Override
    public void onResume() {
        for (int i = 0; i < components.length; i++) {
            components[i].onPrepare();
        }
    }

    @Override
    public void clearState() {}

    @Override
    public void updateFooterVisibility() {
        // the footer always shows, as on a one-question screen
        footerBar.setFooterbarVisible(true);
    }

    @Override
    public void updateFooterActionMenu() {
        footerBar.setActionMenu(screenData.getSecondaryPartition(), screenData.getFont(), screenData.getStyle(), screenData.isScrollBarEnabled(), screenData.getListBrush());
        footerBar.setActionMenuItemListener(this);
        footerBar.setHotkeyListener(this);
    }

    @Override
    public void setLoading(boolean loading) {
        // The sidebar button visibility follows the loading flag directly.
        headerBar.setSideBarButtonVisibility(loading);
    }

    @Override
    public boolean onKeyEvent(final int keyCode, final KeyEvent event) {
        // Keys arriving through the KeyEventHandler interface take the same path as onKeyDown, so
        // both sources behave alike.
        return onKeyDown(keyCode, event);
    }

    @Override
    public void handleEvent(final ChangeTracker event, final ResultCallback2 callback) {
        // Only CompositeChangeTracker events are handled; for any other ChangeTracker nothing
        // runs, including callback.clearBusy.
        if (event instanceof CompositeChangeTracker) {
            final int count = components.length;
            // Copied slot by slot so dispatchAll gets a ConnectionListener[] whose indexes match
            // components.
            final ConnectionListener[] data = new ConnectionListener[count];
            for (int i = 0; i < count; i++) {
                data[i] = components[i];
            }
            ((CompositeChangeTracker) event).dispatchAll(data, this, this);
            // After dispatch the OK button state is recomputed from hasErrors(), then the busy
            // state is cleared, the queued message released and focus-chain listeners restored, in
            // that order.
            footerBar.setOkButtonEnabled(screenData.hasErrors());
            callback.clearBusy();
            dequeueMessage();
            stateBinder.restoreListeners();
        }
    }

    @Override
    public void handleData(EventInfo info) {

        // The base class processes info first; ready is then dropped so focus callbacks during the
        // rebuild are ignored.
        super.handleCheckResult(info);
        ready = false;
        screenData = ((Selection2) info);
        // backPending controls both whether a back button is set and whether the BACK key calls
        // goBack.
        backPending = screenData.isEnabled2();

        // Back and OK icons come from the ValueSource of info.
        final ValueSource font = info.getFont();

        //headerbar
        headerBar = (HeaderBar) view.findViewById(R.id.SynevelScreenHeaderBar);
        // buildHeaderBar builds the header and sets its title. updateHeaderActionMenu then casts headerBar to attach
        // the action menu, so headerBar must already be assigned.
        buildHeaderBar();
        updateHeaderActionMenu();

        // footerbar
        footerBar = findView(R.id.SynevelScreenFooterBar, FooterBar.class);
        footerBar.setNavigationListener(this);
        ViewStyleHelper.setupFooterBar(footerBar, screenData);

        if (backPending) {
            footerBar.setBackButton(screenData.getLabel(),
                    (Bitmap) font.getBackIcon(false),
                    (Bitmap) font.getBackIcon(true));
        }

        footerBar.setOkButton(screenData.getHint(),
                (Bitmap) font.getOkIcon(false),
                (Bitmap) font.getOkIcon(true));

        updateFooterActionMenu();

        final LinearLayout screenLayout = findView(R.id.SynevelScreen, LinearLayout.class);
        screenLayout.setTag(R.id.tag_synevel_screen_view, true);

        //add invisible focus target
        final LinearLayout dummyLayout = ViewFactory.createDummyLayout();
        // The dummy asks for focus and is inserted at index 1 of the screen layout, ahead of the
        // content; focusAnchor instead starts unfocusable and is appended at the end.
        dummyLayout.requestFocus();
        screenLayout.addView(dummyLayout, 1);
        focusAnchor = ViewFactory.createDummyLayout();
        focusAnchor.setFocusable(false);
        screenLayout.addView(focusAnchor);

        final LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setContentDescription("ComplexLinearContent");
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 makes the content fill whatever height the screen layout
        // leaves after its other children.
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // Index 2 places the content right after the dummy inserted at index 1.
        screenLayout.addView(linearLayout, 2);

        final Bucket[] children = screenData.getBuckets();
        // Sized by getQuestionCount(). Every item's getGap() must be unique and within 0..getQuestionCount()-1.
        // An out-of-range value throws, and an unused slot stays null, which the loops over
        // components would hit.
        components = new ScreenView[screenData.getQuestionCount()];


        // Root data puts every item in one scroll view; otherwise each bucket gets its own
        // weighted block.
        if (screenData.isRoot()) {
            buildLinearComponents(linearLayout, children, dimensions);
        } else {
            buildGroupedComponents(linearLayout, children, dimensions);
        }

        // The OK state, a visible footer and the base handleScreenData all run before ready is
        // set, so onItemsReady acts only after this point.
        footerBar.setOkButtonEnabled(screenData.hasErrors());
        footerBar.setFooterbarVisible(true);
        this.handleScreenData(screenData);

        ready = true;
    }

    /**
     * Puts every item of every bucket, in bucket order, into the content layout of a single scroll
     * view, so the screen scrolls as one column.
     */
    private void buildLinearComponents(final LinearLayout linearLayout, final Bucket[] children, final Size2 viewDimensions) {
        final ScrollView wrapperScrollView = ViewFactory.createComplexScreenScrollView(screenData);
        ViewStyleHelper.applyScrollViewStyle(wrapperScrollView, screenData);
        wrapperScrollView.setContentDescription("ComplexLinearMainScrollbarView");
        linearLayout.addView(wrapperScrollView);

        // The content layout is looked up by id inside the scroll view the factory created.
        LinearLayout wrapperScrollViewLayout = (LinearLayout) wrapperScrollView.findViewById(R.id.SynevelScreenContent);
        wrapperScrollViewLayout.setContentDescription("ComplexLinearMainContentView");

        // Counts components across all buckets to give addGroup its index; for example buckets
        // with 2 and 3 items get indexes 0 to 4, whatever getGap() returns.
        int gap = 0;
        for (int i = 0; i < children.length; i++) {
            final Bucket bucket = children[i];
            final FormViewOptions[] items = bucket.getItems();
            for (int j = 0; j < items.length; j++) {
                final FormViewOptions cellSettings = items[j];

                final ScreenView component = viewFactory.createScreen(view, cellSettings, true, callback, eventOptions, this, this, viewDimensions, this, this);
                component.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                components[cellSettings.getGap()] = component;
                componentList.add(component);
                // j restarts at 0 for each bucket, so when a soft keyboard is needed the first
                // item of every bucket is refreshed.
                if (KeyboardHelper.needsSoftKeyboard(getContext()) && j == 0) {
                    component.refreshView();
                }

                layoutBinder.addGroup(gap++, cellSettings, component);
                stateBinder.attach(component, cellSettings);
                ViewStyleHelper.setMarginsFromSpacing(component.getLayoutParams(), cellSettings.getSubtitleAlign(), getContext());
                ViewStyleHelper.setBackgroundShape(component,
                        cellSettings.isMultiSelect(), cellSettings.getLabelBytes(), cellSettings.getMinChoices(),
                        UiDimens.cornerRadiusSmall);
                // Called after the margins and background shape are applied, on the fully styled
                // component.
                reportUnsupportedQuestion(component, cellSettings);

                wrapperScrollViewLayout.addView(component);
            }
        }
    }

    /**
     * Gives each bucket its own WrappingLayout with height 0 and weight getTotal(); for example
     * totals 1 and 2 split the content height one third and two thirds.
     */
    private void buildGroupedComponents(final LinearLayout linearLayout, final Bucket[] children, final Size2 viewDimensions) {
        int gap = 0;

        for (int i = 0; i < children.length; i++) {
            final Bucket bucket = children[i];

            final WrappingLayout wrappingLayout = new WrappingLayout(getContext());
            wrappingLayout.setOrientation(LinearLayout.VERTICAL);
            wrappingLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, bucket.getTotal()));
            wrappingLayout.setContentDescription("ComplexGroupMainLayout" + i);
            linearLayout.addView(wrappingLayout);
            wrappingLayout.wrapViewIfNecessary(bucket.isLast());


            final boolean isSingleTile = bucket.isSingleMarker();
            final View wrapperScrollView;

            // A single-marker bucket gets a plain cell layout without scrolling; any other bucket
            // gets a scroll view whose scrollbar does not fade, so it stays visible.
            if (isSingleTile) {
                wrapperScrollView = ViewFactory.createCellLayoutNoPadding();
                wrapperScrollView.setContentDescription("ComplexGroupLinearLayout");
            } else {
                wrapperScrollView = ViewFactory.createComplexScreenScrollView(screenData);
                ViewStyleHelper.applyScrollViewStyle(wrapperScrollView, screenData);
                wrapperScrollView.setScrollbarFadingEnabled(false);
                wrapperScrollView.setContentDescription("ComplexGroupScrollView");
            }

            // A single-marker bucket or one holding exactly one item fills its block; other scroll
            // views keep the factory's layout params.
            if (isSingleTile || bucket.getItems().length == 1) {
                wrapperScrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }

            wrappingLayout.addView(wrapperScrollView);

            final LinearLayout wrapperScrollViewLayout = (LinearLayout) wrapperScrollView.findViewById(R.id.SynevelScreenContent);
            wrapperScrollViewLayout.setOrientation(LinearLayout.VERTICAL);
            wrapperScrollViewLayout.setContentDescription("ComplexGroupContentView");

            final FormViewOptions[] items = bucket.getItems();

            for (int j = 0; j < items.length; j++) {
                final FormViewOptions cellSettings = items[j];

                final ScreenView component = viewFactory.createScreen(view, cellSettings, true, callback, eventOptions, this, this, viewDimensions, this, this);

                // With several items each component wraps its height; a lone item keeps the params
                // the factory gave it.
                if (items.length > 1) {
                    component.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                components[cellSettings.getGap()] = component;
                componentList.add(component);

                if (KeyboardHelper.needsSoftKeyboard(getContext()) && j == 0) {
                    component.refreshView();
                }

                // The counter carries across buckets, so group indexes run on through the whole
                // screen.
                layoutBinder.addGroup(gap++, cellSettings, component);
                stateBinder.attach(component, cellSettings);

                ViewStyleHelper.setMarginsFromSpacing(component.getLayoutParams(), cellSettings.getSubtitleAlign(), getContext());
                ViewStyleHelper.setBackgroundShape(component, cellSettings.isMultiSelect(), cellSettings.getLabelBytes(), cellSettings.getMinChoices(), UiDimens.cornerRadiusSmall);
                reportUnsupportedQuestion(component, cellSettings);

                wrapperScrollViewLayout.addView(component);
            }
        }
    }

    @Override
    public void buildHeaderBar() {
        ViewStyleHelper.buildHeaderBar(view, screenData, R.id.SynevelScreenHeaderBar, dataSource, this);
        // The title is set after the shared builder runs, on the headerBar handleData has already
        // assigned.
        headerBar.setScreenTitle(screenData.getTitle());
    }

    @Override
    public void goNext() {
        // Sends this screen as the message with true for forward; goBack sends false. There is no
        // readiness check here, unlike the single-component screen.
        super.sendMessage(this, true);
    }

    public void done() {
        // Schedules goNext 200 ms later on the calling thread's Looper only when hasErrors() is
        // true; each call posts its own Runnable, so repeated calls submit repeatedly.
        if (!screenData.hasErrors()) {
            return;
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                goNext();
            }
        }, 200);
    }

    @Override
    public void goBack() {
        super.sendMessage(this, false);
    }

    @Override
    public void cancelTasks() {
        super.cancelTasks();
        // The base class cancels first, then every component is told it is hidden, then
        // prepareInput runs.
        for (int i = 0; i < components.length; i++) {
            components[i].onScreenHidden();
        }
        this.prepareInput();
    }

    @Override
    public void onResult(final Object data, final int index) {
        // Builds one value per slot, with the reporting slot replaced by the new data; for example
        // with 3 components and index 1 the array is {c0 value, data, c2 value}. An index outside
        // 0..count-1 replaces nothing.
        final int count = components.length;
        final Object dataList[] = new Object[count];
        for (int i = 0; i < count; i++) {
            if (i == index) {
                dataList[i] = data;
            } else {
                dataList[i] = components[i].getEventData();
            }
        }

        super.sendMessage(new ObjectHolder(dataList), true);
    }

    @Override
    public void onItemsReady(final FormViewOptions info) {
        // Ignored while building; afterwards the group is looked up by the item's getGap() and
        // initial focus is requested across all components.
        if (ready) {
            layoutBinder.updateGroup(info.getGap(), components);
            stateBinder.requestInitialFocus(info, components);
        }
    }

    @Override
    protected ControllerEvent createMessage() {
        // The screen itself serves as the outgoing message.
        return this;
    }

    @Override
    public Object getValue() {
        final int count = components.length;
        final Object dataList[] = new Object[count];
        for (int i = 0; i < count; i++) {
            dataList[i] = components[i].getEventData();
        }
        return dataList;
    }

    @Override
    public void bindData(final Size2 dimensions) {
        // The final dimensions field keeps its constructor value; only the components receive the
        // new size, and the null check lets this run before handleData.
        Log.i("cmplxScreen", "(SynevelComplexLinearScreen)  |    onViewDimensionChanged");

        if (this.components != null) {
            for (int i = 0; i < this.components.length; i++) {
                components[i].applyState(dimensions);
            }
        }
    }

    @Override
    public boolean hasChanges() {
        // every component is asked; after the first refusal the rest get false
        boolean failed = false;
        // For example, with three components where the second refuses, the calls pass true, true,
        // false and the result is false.
        for (ScreenView screenView : componentList) {
            if (!screenView.canNavigate(!failed)) {
                failed = true;
            }
        }
        return !failed;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            // BACK is always consumed, even when backPending is false and nothing happens.
            case KeyEvent.KEYCODE_BACK:
                if (backPending)
                    goBack();
                return true;
            case KeyEvent.KEYCODE_ENTER:
                // ENTER is consumed and submits only when hasErrors() is true; otherwise it is
                // passed on.
                if (screenData.hasErrors()) {
                    goNext();
                    return true;
                }
                return false;
            default:
                break;
        }

        // A printable key whose character screenData accepts as a value moves focus to the anchor
        // and sends the character plus all current values through sendCancel.
        if (screenData.acceptsTextInput()) {
            final String c = KeyCharUtils.charFor(keyCode, event.getUnicodeChar());
            if (!StringUtil.isBlank(c)) {
                if (screenData.hasValue(c)) {
                    if (focusAnchor != null) {
                        focusAnchor.setFocusable(true);
                        focusAnchor.requestFocus(); //takes away focus from root components
                    }
                    sendCancel(new HotkeyEventData(c, getValue()));
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void clearComponentFocus() {
        int count = components.length;
        for (int i = 0; i < count; i++) {
            final ScreenView component = components[i];
            // Only FullTextScreenView and MultiTextScreenView components get clearFocus; other
            // types are left as they are.
            if (component instanceof FullTextScreenView) {
                ((FullTextScreenView) component).clearFocus();
            } else if (component instanceof MultiTextScreenView) {
                ((MultiTextScreenView) component).clearFocus();
            }
        }
    }

    /**
     * A confirm key on a field submits the screen as the OK button does.
     */
    @Override
    public void refresh() {
        // The hasErrors check and 200 ms delay of done apply to this path too.
        done();
    }
}
