/*
 * Shows a QuizRule as a searchable menu of picture tiles and progress views in listContainer,
 * below a header, search bar and label. This menu manages the views list itself: addItem inserts
 * into views and listContainer at the same index, and removeItem takes the view out of both.
 * Tapping a tile sends an AnswerRecord for that item as a result, and search input is sent as a
 * TextValueData request. onClick finds the item through the view ID, so updateViewIds must run
 * after items are added or removed.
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
import app.quiz.model.QuizRule;
import app.radio.BaseScreenView;
import app.text.TextMetrics;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui3.ListTileView;
import app.ui4.ButtonView;
import app.ui7.ViewFactory;
import screen.ScreenHandler;
import search.SearchListener;

public class ListTileMenuScreenView extends GroupedItemView implements ConnectionCallback, ConfigCallback, ShutdownCallback,
        ReadCallback, ItemClickListener, View.OnClickListener, SearchListener {

    private static final String TAG = ListTileMenuScreenView.class.getSimpleName();

    /**
     * Holds the item views in the same order as views.
     */
    private final ViewGroup listContainer;
    private final QuizRule menu;


    public ListTileMenuScreenView(View view, FormViewOptions options, boolean nullValues, ScreenHandler screenHandler,
                                  BaseScreenView screenView, ErrorLog errorLog, boolean isDialog, Size2 theme) {
        super(view, options, nullValues, screenHandler, screenView, errorLog, isDialog, theme);

        // The model is stored and listContainer is created before buildLayout, which reads both.
        this.menu = ((QuizRule) options);
        this.listContainer = app.ui.style.ViewFactory.createFocusBlockingLayout(getContext());
        this.buildLayout();

        this.setContentDescription("ListTileMenuScreenView");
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

        listLayout.addView(this.listContainer);

        String searchText = menu.getSearchText();
        // noSearchText is true only for a null search text. addItem here ignores the flag.
        boolean noSearchText = searchText == null;
        int itemCount = menu.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            addItem(i, noSearchText);
        }

        this.scrollIndex = menu.getScrollIndex();

        // Applied only after every tile has been added.
        applySearchText(searchText);
    }

    /**
     * Tiles get their spacing on their content layout, not on the outer view. Progress views get
     * it on the view itself. No ID is set here; updateViewIds assigns the IDs that onClick
     * reads.
     */
    @Override
    protected View createItemView(int index) {
        // Any item type other than 9 becomes a tile in the menu's tile style, with this as its
        // click listener.
        if (menu.getItemType(index) != 9) {
            ListTileView view = ViewFactory.createPictureButton(this.getContext(), menu, index, menu.getTileStyle());
            view.setOnClickListener(this);
            ViewStyleHelper.applyMarginsToViews(menu.getMarginSpacing(index), view.getContentLayout());
            ViewStyleHelper.applyPaddingToViews(menu.getPaddingSpacing(index), view.getContentLayout());
            return view;
        } else {
            ButtonView view = ViewFactory.createProgressView(this.getContext(), menu, index);
            ViewStyleHelper.applyMarginsToViews(menu.getMarginSpacing(index), view);
            ViewStyleHelper.applyPaddingToViews(menu.getPaddingSpacing(index), view);
            return view;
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
        // Redraws the container and updates visibility; no groups are rebound here.
        listContainer.invalidate();
        updateVisibility(menu);
    }

    @Override
    public void setSearchText(String name) {
        applySearchText(name);
    }

    @Override
    public void updateItem(int index) {
        // Every item is rebound at once, with nothing queued. Tiles get their spacing on their
        // content layout and progress views on themselves, the same as in createItemView.
        View view = views.get(index);

        if (menu.getItemType(index) != 9) {
            ListTileView stateView = (ListTileView) view;
            ViewFactory.bindPictureButton(stateView, menu, index, menu.getTileStyle());
            ViewStyleHelper.applyMarginsToViews(menu.getMarginSpacing(index), stateView.getContentLayout());
            ViewStyleHelper.applyPaddingToViews(menu.getPaddingSpacing(index), stateView.getContentLayout());
        } else {
            ViewFactory.bindProgressView((ButtonView) view, menu, index);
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
        // Removes the view from the list and from the container by object, not by container index.
        // Later items shift down and keep stale IDs until updateViewIds.
        View view = views.get(index);
        views.remove(index);
        listContainer.removeView(view);
    }

    @Override
    public void applyState(Size2 source) {

    }

    @Override
    public void addItem(int index, boolean addToContainer) {
        // Inserting at the same index in views and listContainer keeps both in the same order. The
        // addToContainer flag is ignored.
        View view = createItemView(index);
        views.add(index, view);
        listContainer.addView(view, index);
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
