package app.tablescreen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zenlaro.client.android.app.demo.R;

import app.bluetooth.callback.ConfigCallback;
import app.bluetooth.callback.ConnectionCallback;
import app.bluetooth.callback.ReadCallback;
import app.bluetooth.callback.ShutdownCallback;
import app.events3.ErrorLog;
import app.form4.AnswerRecord;
import app.form4.FormViewOptions;
import app.list.ItemClickListener;
import app.quiz.model.QuizTimer;
import app.radio.BaseScreenView;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui4.ButtonView;
import app.events2.TextValueData;
import screen.ScreenHandler;
import search.SearchListener;

/**
 * Menu screen whose items are clickable button rows or progress items, all built into one
 * container. A click posts the item's answer together with getScreenIndex() of the model.
 */
public class MenuScreenView2 extends GroupedItemView implements ConnectionCallback, ConfigCallback, ShutdownCallback, ReadCallback, ItemClickListener, View.OnClickListener, SearchListener {

    private static final String TAG = MenuScreenView2.class.getSimpleName();
    private final QuizTimer menu;
    private final ViewGroup container;

    public MenuScreenView2(View parent, FormViewOptions options, boolean batch, ScreenHandler screenHandler, BaseScreenView baseView, ErrorLog errorLog, boolean compact, Size2 theme) {
        super(parent, options, batch, screenHandler, baseView, errorLog, compact, theme);
        // The options must be a QuizTimer; any other type fails here with a ClassCastException.
        menu = (QuizTimer) options;
        // Created before buildContent, which adds it to the tree and fills it with the item views.
        container = app.ui.style.ViewFactory.createFocusBlockingLayout(getContext());
        buildContent();
        // Runs only after every item view exists.
        bindGroups(menu, true);
        setContentDescription("MenuScreenView");
    }

    private void buildContent() {
        ViewGroup parentGroup;

        if (isDialog) {
            addHeaderButton(menu, this);
            addSearchBar(this, this, menu.isSearchBarShown(), menu);
            parentGroup = this;

        } else {
            // headline and menu title if it has been set on a screen
            // title is only shown if drawn inside a screen, not on dialog view
            setupHeader(menu);
            addSearchBar(this, this, menu.isSearchBarShown(), menu);

            // creates a Scroll View
            ScrollView scrollParent = app.ui.style.ViewFactory.createSimpleScreenScrollView(menu);
            ViewStyleHelper.applyScrollViewStyle(scrollParent, menu);
            addView(scrollParent);
            // content that is embedded in scroll view
            parentGroup = scrollParent.findViewById(R.id.SynevelScreenContent);
        }

        if (!compactLayout) {
            // don't show any initial focus; so put this at the beginning
            parentGroup.addView(app.ui.style.ViewFactory.createFocusableDummyLayout());
        }

        // headline and button title if it has been set on a screen
        addTextLabel(menu.getQuestionText(), parentGroup);

        // Added after the label, so the items appear below it.
        parentGroup.addView(container);

        String searchQuery = menu.getSearchBarText();
        boolean noSearchQuery = searchQuery == null;

        int itemCount = menu.getListItemCount();
        // Items are appended in model order, so the item for position i is the i-th child built.
        for (int i = 0; i < itemCount; i++) {
            addItem(i, noSearchQuery);
        }
        scrollIndex = menu.getListScrollIndex();
        // The stored search text is applied only after every item is built, so it reaches all of
        // them.
        applySearchText(searchQuery);
    }


    @Override
    public void applyUpdates() {
        // update visibility of model items
        bindGroups(menu, false);
        updateVisibility(menu);
    }

    @Override
    public void beginUpdates() {

    }

    @Override
    public void setSearchText(String name) {
        applySearchText(name);
    }

    @Override
    public void updateItem(int pos) {
        // For a group header or member, only its group id is queued in pendingGroupIds and
        // the view is not rebound now.
        if (menu.isGroupHeaderAt(pos)) {
            pendingGroupIds.add(menu.getGroupIdAt(pos));
        } else if (menu.isGroupMemberAt(pos)) {
            pendingGroupIds.add(menu.getGroupIdAt(pos));
        } else {
            // update model item
            View view = views.get(pos);
            // The type must still match the one the view was created with. A non-9 item is a
            // LinearLayout from createButtonLayout and type 9 is a ButtonView from
            // createProgressView; otherwise the cast throws.
            int type = menu.getListItemType(pos);
            // type 9 is a progress item
            if (type != 9) {
                app.ui7.ViewFactory.applyButtonStyle((LinearLayout) view, menu, pos);
            } else {
                app.ui7.ViewFactory.bindProgressView((ButtonView) view, menu, pos);
            }

            // update margins and padding
            ViewStyleHelper.applyMarginsToViews(menu.getListItemMargins(pos), view);
            ViewStyleHelper.applyPaddingToViews(menu.getListItemPadding(pos), view);
        }
    }


    @Override
    public void updateViewIds() {
        // Each view's id becomes its index, and onClick reads that id back as the item position.
        // For example, the third view and its children get id 2.
        int pos = 0;
        for (View view : views) {
            // set id for structural matching
            view.setId(pos);
            // Children of a group header view keep their own ids.
            if (view instanceof ViewGroup && !menu.isGroupHeaderAt(pos)) {
                // set id for items of an item group
                ViewGroup list = ((ViewGroup) view);
                for (int j = 0; j < list.getChildCount(); j++) {
                    list.getChildAt(j).setId(pos);
                }
            }
            pos++;
        }
    }

    @Override
    public void showItems(int[] ids) {
        // apply visibility immediately
        applyVisibility(views, ids);
    }

    @Override
    protected View getViewAt(int pos) {
        return views.get(pos);
    }

    @Override
    protected int getViewOffset(View view) throws Exception {
        // Item views sit inside the container, so their top is relative to it. Adding the
        // container's top gives the offset within the container's parent.
        return container.getTop() + view.getTop();
    }

    @Override
    public void onClick(View view) {
        // Relies on the ids assigned in updateViewIds, since the clicked view's id is taken as
        // the item position.
        lastGroupIndex = view.getId();
        AnswerRecord answer = new AnswerRecord(menu.getAnswerKey(lastGroupIndex), menu.getClientKey(lastGroupIndex), menu.getRawAnswerText(lastGroupIndex));
        eventSink.onResult(answer, menu.getScreenIndex());
    }


    @Override
    public void onListItemClick(int pos, Object data) {
        // Builds the same answer as onClick, but from the given position.
        lastGroupIndex = pos;
        AnswerRecord answer = new AnswerRecord(menu.getAnswerKey(lastGroupIndex), menu.getClientKey(lastGroupIndex), menu.getRawAnswerText(lastGroupIndex));
        eventSink.onResult(answer, menu.getScreenIndex());
    }

    @Override
    public void onScreenHidden() {
        super.onScreenHidden();
    }


    @Override
    public void onSearchQuery(View parent, String text) {
        TextValueData data = new TextValueData(menu.getScreenIndex(), text);
        eventSink.onRequest(data);
    }

    @Override
    protected View createItemView(int pos) {
        int type = menu.getListItemType(pos);
        if (type != 9) {
            LinearLayout layout = app.ui7.ViewFactory.createButtonLayout(menu, pos);
            layout.setOnClickListener(this);
            return layout;
        } else {
            return app.ui7.ViewFactory.createProgressView(getContext(), menu, pos);
        }
    }

    @Override
    public void removeItem(int pos, boolean removeFromContainer) {
        removeItemView(container, pos);
    }

    @Override
    public void applyState(Size2 theme) {
        // The new theme is stored before every group is bound again with true, as in the
        // constructor.
        this.theme = theme;
        bindGroups(menu, true);
    }

    @Override
    public void clearState() {

    }

    @Override
    public void addItem(int pos, boolean addToContainer) {
        addItemView(container, menu, menu, pos);
    }

    @Override
    public void refreshView() {

    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public Object getEventData() {
        return null;
    }

    @Override
    public boolean canNavigate(boolean forward) {
        return true;
    }
}
