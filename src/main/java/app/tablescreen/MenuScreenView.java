/*
 * Shows a QuizPage as a searchable list of selection views and progress views held in footerView,
 * below a header, search bar and label. Items are added through addItemView and removed through
 * removeItemView on footerView. Groups are bound after the layout is built and again on
 * applyUpdates and applyState. Selecting or clicking an item builds an AnswerRecord from its
 * group, value and text and sends it as a result, while search input goes out as a TextValueData
 * request.
 */
package app.tablescreen;

import android.view.View;
import android.view.ViewGroup;

import com.zenlaro.client.android.app.demo.R;

import app.bluetooth.callback.ConfigCallback;
import app.bluetooth.callback.ConnectionCallback;
import app.bluetooth.callback.ReadCallback;
import app.bluetooth.callback.ShutdownCallback;
import app.events2.TextValueData;
import app.events3.ErrorLog;
import app.form4.AnswerRecord;
import app.form4.FormViewOptions;
import app.quiz.model.QuizPage;
import app.radio.BaseScreenView;
import app.radio.SelectionListener;
import app.base.text.BaseTextField;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui4.ButtonView;
import app.ui7.ViewFactory;
import screen.ScreenHandler;
import search.SearchListener;

/**
 * MenuScreenView.java
 *
 * Displays the screen's items to the user as a selectable list.
 *
 */
public class MenuScreenView extends GroupedItemView implements ConnectionCallback, ConfigCallback, ShutdownCallback, ReadCallback, SelectionListener,
        View.OnClickListener, SearchListener {

    private static final String TAG = MenuScreenView.class.getSimpleName();

    /**
     * Container of the item views; addItem, removeItem and getViewOffset all use it.
     */
    private final ViewGroup footerView;
    private final QuizPage menu;


    public MenuScreenView(View view, FormViewOptions options, boolean nullValues, ScreenHandler screenHandler, BaseScreenView screenView, ErrorLog errorLog,
                              boolean isDialog, Size2 theme) {
        super(view, options, nullValues, screenHandler, screenView, errorLog, isDialog, theme);
        this.menu = ((QuizPage) options);
        // Created before buildLayout, which adds it to the screen and fills it with items.
        this.footerView = app.ui.style.ViewFactory.createFocusBlockingLayout(getContext());
        this.buildLayout();
        this.bindGroups(menu, true);
        this.setContentDescription("MenuScreenView");
    }



    @Override
    protected View createItemView(int index) {
        if (menu.getItemType(index) != 9) {
            // Items that are not editable get read-only selection views; this view is their
            // selection listener.
            boolean readOnly = !menu.isEditable(index);
            View view = ViewFactory.createSelectionView(getContext(), menu, readOnly, index, this, menu.getFont());
            // The ID is the index at creation time; later inserts or removals leave it stale until
            // updateViewIds runs.
            view.setId(index);
            return view;
        } else {
            return ViewFactory.createProgressView(this.getContext(), menu, index);
        }
    }

    @Override
    public void onSearchQuery(View queryView, String text) {

        // Search input goes out as a request carrying the menu's source, not as a result.
        TextValueData event = new TextValueData(menu.getSource(), text);

        eventSink.onRequest(event);
    }

    @Override
    protected View getViewAt(int index) {
        return views.get(index);
    }

    @Override
    protected int getViewOffset(View view) throws Exception {
        // Offset measured from footerView's top: a footerView top of 300 plus an item top of 40
        // gives 340.
        return footerView.getTop() + view.getTop();
    }

    /**
     * The item index comes from the caller's view ID, so IDs must match the item positions in
     * menu. updateViewIds renumbers them after changes.
     */
    @Override
    public void onItemSelected(View caller, Object obj) {
        lastGroupIndex = caller.getId();
        AnswerRecord selectedItem = new AnswerRecord(menu.getAnswerGroup(lastGroupIndex), menu.getAnswerValue(lastGroupIndex), menu.getAnswerText(lastGroupIndex));
        eventSink.onResult(selectedItem, menu.getSource());
    }

    @Override
    public void onClick(View caller) {
        // Same lookup as onItemSelected, so clicks also depend on IDs matching item positions.
        lastGroupIndex = caller.getId();
        AnswerRecord selectedItem = new AnswerRecord(menu.getAnswerGroup(lastGroupIndex), menu.getAnswerValue(lastGroupIndex), menu.getAnswerText(lastGroupIndex));
        eventSink.onResult(selectedItem, menu.getSource());
    }

    private void buildLayout() {
        ViewGroup itemsContainer = this;

        // Dialogs put the header button and search bar straight into this view; full screens add a
        // header and search bar and then place the items in a scroll view's content.
        if (isDialog) {
            addHeaderButton(menu, this);
            addSearchBar(this, this, menu.isSearchActive(), this.menu);
        } else {
            setupHeader(menu);
            addSearchBar(this, this, menu.isSearchActive(), this.menu);

            View scroll = app.ui.style.ViewFactory.createSimpleScreenScrollView(menu);
            addView(scroll);
            itemsContainer = (ViewGroup) scroll.findViewById(R.id.SynevelScreenContent);
        }

        // Add a dummy item to keep the first item unselected
        if (!compactLayout) {
            itemsContainer.addView(app.ui.style.ViewFactory.createFocusableDummyLayout());
        }

        addTextLabel(menu.getLabel(), itemsContainer);

        itemsContainer.addView(footerView);

        // noSearchText is true only for a null search text, not for an empty string. addItem here
        // ignores the flag.
        String searchText = menu.getSearchText();
        boolean noSearchText = searchText == null;
        int itemCount = menu.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            addItem(i, noSearchText);
        }
        scrollIndex = menu.getScrollIndex();

        // Applied only after every item has been added.
        applySearchText(searchText);
    }



    @Override
    public void applyUpdates() {
        // Rebinds the groups and recomputes visibility for the whole menu after the individual
        // updateItem calls.
        bindGroups(menu, false);
        updateVisibility(menu);
    }

    @Override
    public void setSearchText(String name) {
        applySearchText(name);
    }

    @Override
    public void updateItem(int itemIndex) {

        // A visible, editable item has its ID queued in pendingGroupIds and is still rebound
        // below; hidden or read-only items are only rebound.
        if (!menu.isHidden(itemIndex) && menu.isEditable(itemIndex)) {
            pendingGroupIds.add(menu.getItemId(itemIndex));
        }
        byte itemType = menu.getItemType(itemIndex);
        View view = views.get(itemIndex);
        // Type 33 is not rebound but still gets spacing; type 9 is rebound as a progress view and
        // every other type as a selection text field.
        switch (itemType) {
            case 33:
                break;
            case 9:
                ViewFactory.bindProgressView((ButtonView) view, menu, itemIndex);
                break;
            default:
                BaseTextField txtView = (BaseTextField) view;
                ViewFactory.bindSelectionView(txtView, menu, itemIndex);
        }

        ViewStyleHelper.applyMarginsToViews(menu.getMarginSpacing(itemIndex), view);
        ViewStyleHelper.applyPaddingToViews(menu.getPaddingSpacing(itemIndex), view);
    }

    @Override
    public void showItems(int[] idxStates) {
        applyVisibility(views, idxStates);
    }


    @Override
    public void beginUpdates() {

    }

    @Override
    public void clearState() {

    }

    @Override
    public void onScreenHidden() {
        super.onScreenHidden();
    }

    @Override
    public boolean isInteractive() {

        return false;
    }

    @Override
    public boolean canNavigate(boolean forward) {
        return true;
    }

    @Override
    public Object getEventData() {
        return null;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void updateViewIds() {
        // The click handlers read the item index back from the view IDs
        for (int i = 0, nb = views.size(); i < nb; i++) {
            View view = views.get(i);
            view.setId(i);
            // Children of hidden items keep their old IDs; only the item view itself is
            // renumbered.
            if ((view instanceof ViewGroup) && !menu.isHidden(i)) {
                ViewGroup vg = ((ViewGroup) view);
                for (int j = 0, nbp = vg.getChildCount(); j < nbp; j++) {
                    vg.getChildAt(j).setId(i);
                }
            }
        }
    }

    @Override
    public void removeItem(int index, boolean removeFromContainer) {

        // Later items shift down and keep stale IDs until updateViewIds.
        removeItemView(footerView, index);
    }

    @Override
    public void applyState(Size2 source) {
        // Stores the new theme and rebinds all groups with the same flag the constructor uses.
        theme = (source);
        bindGroups(menu, true);

    }

    /**
     * The addToContainer flag is ignored; the item is always added to the footer.
     */
    @Override
    public void addItem(int index, boolean addToContainer) {
        addItemView(footerView, menu, menu, index);
    }

    @Override
    public void refreshView() {

    }
}
