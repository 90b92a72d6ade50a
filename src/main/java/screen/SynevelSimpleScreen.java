/*
 * Shows a single question component built from a FormViewOptions. handleData sets up the header
 * and footer, creates one ScreenView through the factory, registers it with the FocusManager as
 * group 0 and with the FocusChainHelper, and inserts it into the screen layout. Lifecycle, change
 * dispatch, value, focus and resize calls are forwarded to that one component, and navigation
 * leaves through sendMessage. handleData must run before any method that uses component,
 * screenData or the bars.
 */
package screen;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.header.HeaderBar;

import app.events3.ResultCallback2;
import app.events3.ControllerEvent;
import app.events3.EventOptions;
import app.events3.ErrorLog;
import app.screen2.ScreenFactory;
import app.screen2.ScreenView;
import app.radio.KeyEventHandler;
import app.radio.RowListener;
import app.radio.BaseScreenView;
import app.navigation.NavigationListener;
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
import app.form4.FormViewOptions;
import app.state.ScreenBase;
import event.HotkeyEventData;
import event.EventInfo;
import app.model2.ValueSource;
import app.events2.ChangeTracker;
import app.events2.CompositeChangeTracker;
import app.sidebar.SidebarListener;

public class SynevelSimpleScreen extends QuestionScreen implements KeyEventHandler, RowListener, ControllerEvent, app.bluetooth.callback.ResultCallback2, NavigationListener, StateCallback, BaseScreenView, FocusGroupListener {
    /**
     * Not final: bindData replaces it with the latest size once a component exists.
     */
    private Size2 dimensions;
    private ScreenView component;
    /**
     * False while handleData builds, so onItemsReady ignores callbacks until the component is
     * placed.
     */
    private boolean ready;
    private FormViewOptions screenData;
    private FocusManager layoutBinder;
    private FocusChainHelper stateBinder;
    private final EventOptions eventOptions;
    private LinearLayout focusAnchor;

    public SynevelSimpleScreen(final Size2 dimensions, int layoutId, final EventOptions eventOptions, ErrorLog callback, ScreenFactory viewFactory, SidebarListener listener) {
        super(layoutId, eventOptions, callback, viewFactory, listener);
        this.eventOptions = eventOptions;
        this.dimensions = dimensions;
        this.layoutBinder = new FocusManager(this);
        this.stateBinder = new FocusChainHelper(this);
    }

    @Override
    public void updateOkButton() {
        ViewStyleHelper.setupFooterBar(footerBar, screenData);
        footerBar.setOkButton(screenData.getHint(), (Bitmap) screenData.getFont().getOkIcon(false), (Bitmap) screenData.getFont().getOkIcon(true));
    }

    @Override
    public void updateBackButton() {
        ViewStyleHelper.setupFooterBar(footerBar, screenData);
        // The back label is the ScreenBase title text, so screenData must also be a ScreenBase for
        // this cast to succeed.
        if (backPending)
            footerBar.setBackButton(((ScreenBase) screenData).getTitleText(), (Bitmap) screenData.getFont().getBackIcon(false), (Bitmap) screenData.getFont().getBackIcon(true));
    }

    @Override
    public void onPause() {
        component.onLoad();
    }

    @Override
    public void onResume() {
        component.onPrepare();
    }

    @Override
    public void clearState() {
        // Also reached from the SPACE and 0 keys in onKeyDown.
        component.clearState();
    }

    @Override
    public void updateFooterVisibility() {}

    @Override
    public void updateFooterActionMenu() {
        footerBar.setActionMenu(screenData.getSecondaryPartition(), screenData.getFont(), screenData.getStyle(), screenData.isScrollBarEnabled(), screenData.getListBrush());
        footerBar.setActionMenuItemListener(this);
        footerBar.setHotkeyListener(this);
    }

    @Override
    public void setLoading(boolean loading) {
        headerBar.setSideBarButtonVisibility(loading);
    }

    @Override
    public boolean onKeyEvent(final int keyCode, final KeyEvent event) {
        return onKeyDown(keyCode, event);
    }

    @Override
    public void handleEvent(final ChangeTracker event, final ResultCallback2 callback) {
        if (event instanceof CompositeChangeTracker) {
            ((CompositeChangeTracker) event).dispatch(component, this, this);
            footerBar.setOkButtonEnabled(screenData.hasErrors());
            callback.clearBusy();
            dequeueMessage();
            stateBinder.restoreListeners();
        }
    }

    @Override
    public void handleData(EventInfo info) {
        super.handleCheckResult(info);
        ready = false;
        screenData = ((FormViewOptions) info);
        backPending = screenData.isEnabled2();

        final ValueSource font = info.getFont();
        final LinearLayout l = findView(R.id.SynevelScreen, LinearLayout.class);
        l.setTag(R.id.tag_synevel_screen_view, true);

        // headerBar takes the return value, which updateHeaderActionMenu then casts and uses.
        headerBar = ViewStyleHelper.buildHeaderBar(view, info, R.id.SynevelScreenHeaderBar, dataSource, this);
        updateHeaderActionMenu();

        // footerbar
        footerBar = findView(R.id.SynevelScreenFooterBar, FooterBar.class);
        ViewStyleHelper.setupFooterBar(footerBar, screenData);
        footerBar.setNavigationListener(this);
        if (backPending) {
            footerBar.setBackButton(((ScreenBase) screenData).getTitleText(),
                    (Bitmap) font.getBackIcon(false),
                    (Bitmap) font.getBackIcon(true));
        }

        footerBar.setOkButton(screenData.getHint(),
                (Bitmap) font.getOkIcon(false),
                (Bitmap) font.getOkIcon(true));

        updateFooterActionMenu();
        component = viewFactory.createScreen(view, screenData, false, callback, eventOptions, this, this, dimensions, this, this);
        // The only component always gets group index 0.
        layoutBinder.addGroup(0, screenData, component);
        stateBinder.attach(component, screenData);

        // Refreshed when a soft keyboard is needed.
        if (KeyboardHelper.needsSoftKeyboard(getContext())) {
            component.refreshView();
        }

        reportUnsupportedQuestion(component, screenData);

        //add invisible focus target
        final LinearLayout dummyLayout = ViewFactory.createDummyLayout();
        // The dummy asks for focus and is then made unfocusable so focus cannot return to it.
        dummyLayout.requestFocus();
        dummyLayout.setFocusable(false);
        focusAnchor = ViewFactory.createDummyLayout();
        focusAnchor.setFocusable(false);
        // When getRowHeight() is 0x22 the layout is emptied and holds only the component, with no
        // dummy, anchor, margins or background shape.
        if (screenData.getRowHeight() == 0x22) {
            l.removeAllViews();
            l.addView(component);
        } else {

            // Otherwise the dummy goes to index 1, the component to index 2 and the anchor to the
            // end.
            l.addView(dummyLayout, 1);
            l.addView(component, 2);
            l.addView(focusAnchor);
            ViewStyleHelper.setMarginsFromSpacing(component.getLayoutParams(), screenData.getSubtitleAlign(), getContext());
            ViewStyleHelper.setBackgroundShape(component, screenData.isMultiSelect(), screenData.getLabelBytes(), screenData.getMinChoices(), UiDimens.cornerRadiusSmall);
        }
        // OK state and base handling run before ready is set, as in the multi-component screen.
        footerBar.setOkButtonEnabled(screenData.hasErrors());
        this.handleScreenData(screenData);
        ready = true;
    }

    @Override
    public void updateHeaderActionMenu() {
        headerBar.setActionMenu(screenData.getPrimaryPartition(), screenData.getFont(), screenData.getStyle(), screenData.isScrollBarEnabled(), screenData.getListBrush());
        headerBar.setActionMenuItemListener(this);
    }

    @Override
    public void buildHeaderBar() {
        // Unlike handleData, this discards the built header and sets no title.
        ViewStyleHelper.buildHeaderBar(view, screenData, R.id.SynevelScreenHeaderBar, dataSource, this);
    }

    @Override
    public void goNext() {
        // If the component is not ready, submit does nothing. A delayed submit from done is
        // also checked here when it fires.
        if (this.component.isReady()) {
            super.sendMessage(this, true);
        }
    }

    public void done() {
        // Schedules goNext after 200 ms only when hasErrors() is true; goNext then checks
        // isReady() when the Runnable fires.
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
        // The base class cancels first, then the component is told it is hidden, then prepareInput
        // runs.
        component.onScreenHidden();
        this.prepareInput();
    }

    @Override
    public void onItemsReady(final FormViewOptions info) {
        Log.i("movii", " navigationViewsChanged");

        if (ready) {

            // A one-element array lets the same FocusManager and FocusChainHelper calls as the
            // multi-component screen apply.
            ScreenView[] components = {component};
            layoutBinder.updateGroup(info.getGap(), components);
            stateBinder.requestInitialFocus(info, components);
        }
    }

    @Override
    protected ControllerEvent createMessage() {
        return this;
    }

    @Override
    public Object getValue() {
        // Returns the component's data itself, not an array, so hotkeys and submits carry a single
        // value.
        return component.getEventData();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        byte rowHeight;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // BACK is always consumed, even when backPending is false and nothing happens.
                if (backPending)
                    goBack();
                return true;
            case KeyEvent.KEYCODE_SPACE:
                // SPACE acts only while the footer action button is visible; row heights 8, 9 and
                // 16 pass it on, any other clears the state and consumes it.
                if (footerBar.isActionButtonVisible()) {
                    rowHeight = screenData.getRowHeight();

                    if (rowHeight == 8 || rowHeight == 9 || rowHeight == 16) {
                        return false;
                    }

                    clearState();
                    return true;
                }

                return false;

            case KeyEvent.KEYCODE_0:
                // 0 with any meta key pressed and a visible action button clears the state except
                // for row heights 8, 9 and 16; all other cases fall through to the text-input
                // check.
                if ((event.getMetaState() != 0) && footerBar.isActionButtonVisible()) {
                    rowHeight = screenData.getRowHeight();

                    if (rowHeight != 8 && rowHeight != 9 && rowHeight != 16) {
                        clearState();
                        return true;
                    }
                }

                break;

            case KeyEvent.KEYCODE_ENTER:
                // ENTER is consumed and submits only when hasErrors() is true.
                if (screenData.hasErrors()) {
                    goNext();
                    return true;
                }

                return false;

            default:
        }

        // A printable key whose character screenData accepts moves focus to the anchor and sends
        // the character with the component's value through sendCancel.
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
    public void bindData(final Size2 dimensions) {
        if (this.component != null) {
            // The new size is stored only when a component exists; before handleData the call does
            // nothing.
            this.dimensions = dimensions;
            this.component.applyState(dimensions);
        }
    }

    @Override
    public boolean hasChanges() {
        // The single component is always asked with true.
        return component.canNavigate(true);
    }

    @Override
    public void clearComponentFocus() {
        // Clears focus on the component whatever its type, unlike the type checks in the
        // multi-component screen.
        component.clearFocus();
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
