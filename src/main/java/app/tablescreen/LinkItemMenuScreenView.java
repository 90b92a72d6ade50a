/*
 * Shows a QuizGroup as a searchable menu of icon items and progress items inside contentGroup,
 * with a header, search bar and label above it. buildLayout adds every item through addItem and
 * then applies the search text, and the constructor then binds the groups. A tap builds an
 * AnswerRecord from that item's group, value and text and sends it as a result, while search input
 * is sent as a TextValueData request. Clicks find the item through its view ID, which
 * updateViewIds keeps equal to the item's position in views.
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
import app.list.ItemClickListener;
import app.model2.Color2;
import app.quiz.model.QuizGroup;
import app.radio.BaseScreenView;
import app.text.TextMetrics;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.link.LinkItemView;
import app.ui4.ButtonView;
import app.ui7.ViewFactory;
import screen.ScreenHandler;
import search.SearchListener;

public class LinkItemMenuScreenView extends GroupedItemView implements ConnectionCallback, ConfigCallback, ShutdownCallback,
        ReadCallback, ItemClickListener, View.OnClickListener, SearchListener {

    private static final String TAG = LinkItemMenuScreenView.class.getSimpleName();

    /**
     * Model read for every item; the same object is passed as both model arguments to addItemView.
     */
    private final QuizGroup menu;
    /**
     * Holds the item views; it is added after the label and is the target of addItemView and
     * removeItemView.
     */
    private final ViewGroup contentGroup;


    public LinkItemMenuScreenView(View view, FormViewOptions options, boolean nullValues, ScreenHandler screenHandler,
                                  BaseScreenView screenView, ErrorLog errorLog, boolean isDialog, Size2 theme) {
        super(view, options, nullValues, screenHandler, screenView, errorLog, isDialog, theme);

        this.menu = ((QuizGroup) options);
        // contentGroup is created before buildLayout because buildLayout adds it to the screen and
        // fills it with items.
        this.contentGroup = app.ui.style.ViewFactory.createFocusBlockingLayout(getContext());
        this.buildLayout();
        // Runs after buildLayout, so every item view exists when the groups are bound.
        this.bindGroups(menu, true);

        this.setContentDescription("LinkItemMenuScreenView");
    }

    private void buildLayout() {
        ViewGroup listLayout = this;

        // Dialogs put the header button and search bar straight into this view; full screens add a
        // header and search bar and then place the items in a scroll view's content.
        if (isDialog) {
            addHeaderButton(menu, this);
            addSearchBar(this, this, menu.isSearchActive(), this.menu);
        } else {
            this.setupHeader(menu);
            addSearchBar(this, this, menu.isSearchActive(), this.menu);

            View scroll = app.ui.style.ViewFactory.createSimpleScreenScrollView(menu);
            this.addView(scroll);
            listLayout = (ViewGroup) scroll.findViewById(R.id.SynevelScreenContent);
        }

        // Add a dummy item to keep the first item unselected
        if (!compactLayout) {
            listLayout.addView(app.ui.style.ViewFactory.createFocusableDummyLayout());
        }

        addTextLabel(menu.getLabel(), listLayout);

        listLayout.addView(this.contentGroup);

        String searchText = menu.getSearchText();
        // noSearchText is true only for a null search text. addItem here ignores the flag.
        boolean noSearchText = searchText == null;
        int itemCount = menu.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            addItem(i, noSearchText);
        }

        this.scrollIndex = menu.getScrollIndex();

        // Applied only after every item view has been added.
        applySearchText(searchText);
    }


    /**
     * Icon views get their margins and padding here. Type 9 progress views get none at creation.
     * No ID is set here, so onClick relies on updateViewIds numbering the views.
     */
    @Override
    protected View createItemView(int index) {
        // Any item type other than 9 becomes an icon view with this as its click listener.
        if (menu.getItemType(index) != 9) {
            LinkItemView view = ViewFactory.createIconView(getContext(), menu, index);
            view.setOnClickListener(this);
            ViewStyleHelper.applyMarginsToViews(menu.getMarginSpacing(index), view);
            ViewStyleHelper.applyPaddingToViews(menu.getPaddingSpacing(index), view);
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
        // Offset within the parent's parent: a parent top of 120 plus a view top of 40 gives 160.
        return ((View) view.getParent()).getTop() + view.getTop();
    }

    @Override
    public void onListItemClick(int index, Object obj) {
        // The given index is used directly and obj is ignored.
        lastGroupIndex = index;
        AnswerRecord selectedItem = new AnswerRecord(menu.getAnswerGroup(index), menu.getAnswerValue(lastGroupIndex), menu.getAnswerText(lastGroupIndex));
        eventSink.onResult(selectedItem, menu.getSource());
    }

    @Override
    public void onClick(View caller) {
        // createItemView sets no ID, so this relies on updateViewIds having numbered the views.
        lastGroupIndex = caller.getId();
        AnswerRecord selectedItem = new AnswerRecord(menu.getAnswerGroup(lastGroupIndex), menu.getAnswerValue(lastGroupIndex), menu.getAnswerText(lastGroupIndex));
        eventSink.onResult(selectedItem, menu.getSource());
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
    public void updateItem(int index) {
        // Hidden and editable items are not rebound here; their item IDs are queued in
        // pendingGroupIds instead. Only the remaining items are rebound and get their spacing
        // again.
        if (menu.isHidden(index)) {
            pendingGroupIds.add(menu.getItemId(index));
        } else if (menu.isEditable(index)) {
            pendingGroupIds.add(menu.getItemId(index));
        } else {
            View view = views.get(index);
            if (menu.getItemType(index) != 9) {
                LinkItemView stateView = (LinkItemView) view;
                ViewFactory.bindIconView(stateView, menu, index);
            } else {
                ViewFactory.bindProgressView((ButtonView) view, menu, index);
            }

            ViewStyleHelper.applyMarginsToViews(menu.getMarginSpacing(index), view);
            ViewStyleHelper.applyPaddingToViews(menu.getPaddingSpacing(index), view);
        }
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
            // Children of a group view get the same ID, so a click on a child reports the item's
            // index too.
            if (view instanceof ViewGroup) {
                ViewGroup vg = ((ViewGroup) view);
                for (int j = 0, nbp = vg.getChildCount(); j < nbp; j++) {
                    vg.getChildAt(j).setId(i);
                }
            }
        }
    }

    @Override
    public void removeItem(int index, boolean removeFromContainer) {

        // Removes the item at index from contentGroup. Later items shift down and keep stale IDs
        // until updateViewIds.
        removeItemView(this.contentGroup, index);
    }

    @Override
    public void applyState(Size2 source) {

    }

    @Override
    public void addItem(int index, boolean addToContainer) {
        // The addToContainer flag is ignored; the item is always added.
        addItemView(this.contentGroup, menu, menu, index);
    }

    @Override
    public void refreshView() {

    }


    @Override
    public int measure(String text, Color2 font) {
        // Text width for the given font, computed with this view's context.
        return TextMetrics.computeWidth(text, font, getContext());
    }
}
