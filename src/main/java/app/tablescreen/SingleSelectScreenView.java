/*
 * Builds a scrollable single-choice list from a QuizReview model. The constructor runs initViews
 * once: it places the header, search bar and label, then fills a RadioButtonContainer by calling
 * addItem for each model index. The items list and the container's children are kept in the same
 * order, so a row's position is also its model index and, after updateViewIds, its view id. Later
 * add, remove and update calls rebuild or rebind single rows from the model. Selecting a row looks
 * up model data by that view id and sends an AnswerRecord as an action event, while typed search
 * queries go out as request events.
 */
package app.tablescreen;

import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.zenlaro.client.android.app.demo.R;

import app.bluetooth.callback.ConfigCallback;
import app.bluetooth.callback.ConnectionCallback;
import app.bluetooth.callback.ReadCallback;
import app.bluetooth.callback.ShutdownCallback;
import app.model2.Color2;
import app.events2.TextValueData;
import app.form4.AnswerRecord;
import app.form4.FormViewOptions;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.list.RadioButtonContainer;
import app.list.SelectionItemView;
import app.events3.ErrorLog;
import app.quiz.model.QuizReview;
import app.radio.BaseScreenView;
import app.radio.SelectionListener;
import screen.ScreenHandler;
import app.screen2.ScrollingScreenView;
import search.SearchListener;
import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;
import app.ui4.ButtonView;

import java.util.ArrayList;
import java.util.List;

/**
 * View that displays the items of the {@link QuizReview} model
 * in a single selection fashion using {@link SelectionItemView}
 */
public class SingleSelectScreenView extends ScrollingScreenView
        implements ConnectionCallback, ConfigCallback, ShutdownCallback,
        ReadCallback, SearchListener, SelectionListener {

    private final String TAG = SingleSelectScreenView.class.getSimpleName();

    /**
     * The same object passed to the superclass as options, cast to QuizReview; any other options
     * type makes the constructor throw ClassCastException.
     */
    private final QuizReview model;

    /**
     * Row views in model-index order, parallel to the children of itemContainer; getViewAt,
     * updateItem and removeItem index it directly, so both must change together.
     */
    private List<View> items;
    private RadioButtonContainer itemContainer;
    /**
     * Index of the row that createItemView last saw as selected; refreshView focuses that child in
     * compact layout, and it stays 0 when no row is selected.
     */
    private int focusIndex = 0;

    public SingleSelectScreenView(View view,
                                  FormViewOptions options,
                                  boolean isDialog,
                                  ScreenHandler screenHandler,
                                  BaseScreenView screenView,
                                  ErrorLog errorLogger,
                                  boolean compactLayout) {
        super(view, options, isDialog, screenHandler, screenView, errorLogger, compactLayout);
        // Assigned before initViews because building the rows reads the model.
        model = (QuizReview) options;
        
        initViews();
        setContentDescription("SingleSelectScreenView");
    }

    @Override
    public void applyState(Size2 state) { }

    @Override
    protected View getViewAt(int pos) {
        return items.get(pos);
    }

    @Override
    protected int getViewOffset(View child) throws Exception {
        // Adds the parent's top to the child's top, giving the child's position relative to the
        // parent's parent; for example, container top 120 and row top 40 give 160.
        return (((View) child.getParent()).getTop() + child.getTop());
    }

    @Override
    public boolean canNavigate(boolean back) {
        return true;
    }

    @Override
    public void applyUpdates() {
        // Re-runs the container's first-selection setup once a batch of changes has been applied,
        // before visibility is refreshed from the model.
        if(itemContainer != null) {
            itemContainer.initFirstSelection();
        }
        updateVisibility(model);
    }

    @Override
    public void beginUpdates() {
        // Don't do anything in here
    }

    @Override
    public void setSearchText(String name) {
        applySearchText(name);
    }

    @Override
    public void updateItem(int id) {
        // The id serves both as a position in items and as a model index, so the two must line up;
        // an id past the list end throws IndexOutOfBoundsException.
        View itemView = items.get(id);

        // Values used to refresh the view
        String itemText = model.getItemText(id);
        Bitmap markerIcon = (Bitmap) model.getItemIcon(id);
        Color2 markerColor = model.getItemColor(id);
        byte markerShape = model.getItemStyle(id);
        boolean isSelected = model.isItemSelected(id);
        String descText = model.getDescriptionText(id);
        byte descImageId = model.getDescriptionImage(id);
        Color2 descColor = model.getDescriptionColor(id);

        // Rebind the values to the item view
        if (itemView instanceof ButtonView) {
            // ButtonView rows are rebound wholesale from the model, so the values read above are
            // used only by the SelectionItemView branch.
            ButtonView btn = (ButtonView)itemView;
            app.ui7.ViewFactory.bindProgressView(btn, model, id);
            btn.bindItem(model, id);
        } else if (itemView instanceof SelectionItemView) {
            SelectionItemView siv = (SelectionItemView)itemView;
            siv.refresh(isSelected, true, markerIcon, markerColor, markerShape);
            siv.updateDescription(descText, descImageId, descColor);
            siv.getSelectionItemTextView().setText(itemText);
            ViewStyleHelper.setBackgroundIfEnabled(siv, model.getItemBackground(id), model.getItemBackgroundStyle(id));
        }

        // Apply margins and padding
        ViewStyleHelper.applyMarginsToViews(model.getItemMargins(id), itemView);
        ViewStyleHelper.applyPaddingToViews(model.getItemPadding(id), itemView);
    }

    @Override
    public void showItems(int[] ids) {
        applyVisibility(items, ids);
    }

    @Override
    public void onSearchQuery(View source, String query) {
        // The query is paired with the screen key so the receiver can tell which screen it came
        // from, and it is sent as a request rather than an action.
        TextValueData event = new TextValueData(model.getScreenKey(), query);
        eventSink.onRequest(event);
    }

    @Override
    public Object getEventData() {
        return null;
    }

    @Override
    public void clearState() { }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onScreenHidden() {
        super.onScreenHidden();
    }

    /**
     * Set the IDs of the item views to their positions.
     */
    @Override
    public void updateViewIds() {
        // Inserting or removing rows shifts positions, so ids are renumbered to match; for
        // example, removing index 1 of four rows leaves ids 0, 2, 3 until this turns them into 0,
        // 1, 2, which onItemSelected then uses as model indices.
        int nim = items.size();
        for(int i = 0; i < nim; i++) {
            View view = items.get(i);
            view.setId(i);
        }
    }

    @Override
    public void removeItem(int index, boolean removeFromContainer) {

        // The view is dropped from both the list and the container so that their positions stay
        // aligned.
        View child = items.get(index);
        items.remove(index);
        itemContainer.removeView(child);
    }

    @Override
    public void refreshView() {

        // If the search bar is active, don't refresh the view
        if(model.isSearchActive()) {
            return;
        }

        // Move focus to the selected item
        if(compactLayout && itemContainer != null && itemContainer.getChildCount() > 0) {
            // focusIndex may point past the current rows after removals; getChildAt returns null
            // for an out-of-range index, which the check below handles.
            View firstItem = itemContainer.getChildAt(focusIndex);
            if(firstItem != null) {
                firstItem.requestFocus();
            }
        }
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public void addItem(int index, boolean addToContainer) {

        // Inserting at the same index in both the list and the container shifts later rows by one
        // in each; their ids stay stale until updateViewIds runs.
        View childView = createItemView(index);
        items.add(index, childView);
        itemContainer.addView(childView, index);

        // Apply margins and padding
        ViewStyleHelper.applyMarginsToViews(model.getItemMargins(index), childView);
        ViewStyleHelper.applyPaddingToViews(model.getItemPadding(index), childView);
    }

    /**
     * Create and return a view from model information for the given index
     */
    private View createItemView(int id) {

        // The item type decides which kind of view is built for this row.
        byte imgIndicatorId = model.getItemType(id);
        String descText = model.getDescriptionText(id);
        byte descImageId = model.getDescriptionImage(id);
        Color2 descColor = model.getDescriptionColor(id);

        // Items of type 9 are shown as a progress view instead of a radio button
        if (imgIndicatorId == 9) {
            return app.ui7.ViewFactory.createProgressView(getContext(), model, id);
        }

        // The state drawable built from fieldConfig is handed to the row as its image indicator.
        StateListDrawable sld =
                ViewFactory.createImageStateDrawable(
                        getContext(),
                        fieldConfig,
                        false);

        // The row receives its model index, text, initial selection, icon, the indicator drawable
        // and the accent colour, with eventSinkCopy passed in as its sink.
        SelectionItemView siv =
                new SelectionItemView(getContext(),
                        SelectionItemView.ItemType.RADIO_BUTTON,
                        id,
                        model.getItemText(id),
                        model.isItemSelected(id),
                        (Bitmap) model.getItemIcon(id),
                        sld,
                        actionConfig.getAccentColor(),
                        true,
                        null,
                        eventSinkCopy,
                        model.getItemAttributes(id),
                        model.getItemFormat(id));

        siv.addDescriptionView(descText, descImageId, descColor);

        siv.setFocusable(true);
        ViewStyleHelper.applyDefaultPadding(siv);
        ViewStyleHelper.applyTextViewStyleAligned(siv.getSelectionItemTextView(),
                                                  model.getItemColor(id),
                                                  model.getItemStyle(id));
        ViewStyleHelper.setBackgroundIfEnabled(siv, model.getItemBackground(id), model.getItemBackgroundStyle(id));
        siv.setMinimumHeight(UiDimens.buttonMinHeight);

        // Rows are created in index order, so if several are marked selected the last one wins;
        // with indices 1 and 4 selected, focusIndex ends as 4.
        if (model.isItemSelected(id)) {
            // We had a selected item
            // mark it for focus request
            focusIndex = id;
        }

        return siv;
    }

    private void initViews() {

        items = new ArrayList<>();

        ViewGroup container = null;
        
        // In a dialog the rows go straight into this view; otherwise they go into the content area
        // of a newly created scroll view.
        if (isDialog) {
            addHeaderButton(model, this);
            addSearchBar(this, this, model.isSearchActive(), model);

            container = this;
        } else {
            setupHeader(model);
            addSearchBar(this, this, model.isSearchActive(), model);

            View scrollView = ViewFactory.createSimpleScreenScrollView(model);
            addView(scrollView);
            container = (ViewGroup) scrollView.findViewById(R.id.SynevelScreenContent);
        }

        if (!compactLayout) {
            // The focusable placeholder is added ahead of the label and rows only when the layout
            // is not compact.
            container.addView(ViewFactory.createFocusableDummyLayout());
        }

        addTextLabel(model.getLabelText(), container);

        itemContainer = new RadioButtonContainer(getContext(), this);
        itemContainer.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        container.addView(itemContainer);

        String searchText = model.getSearchText();

        int nrOfItems = model.getItemCount();

        // Each index goes through addItem, so first-time rows get the same margins and padding as
        // rows inserted later.
        if (nrOfItems > 0) {
            for (int i = 0; i < nrOfItems; i++) {
                addItem(i, true);
            }
        }

        if (itemContainer != null) {
            // Runs once after every row exists, so the container sees the full set when setting up
            // the first selection.
            itemContainer.initFirstSelection();
        }

        // Restores the saved scroll position from the model.
        scrollIndex = model.getScrollIndex();

        // The stored search text is applied last, once all rows are in place.
        applySearchText(searchText);
    }

    @Override
    public void onItemSelected(View view, Object selection) {

        // Send the event for the clicked item

        if (view instanceof SelectionItemView) {

            SelectionItemView tag = (SelectionItemView) view;
            // The view id is used as the model index, which relies on updateViewIds having kept
            // ids equal to positions.
            int id = tag.getId();

            AnswerRecord event = new AnswerRecord(
                            model.getItemKey(id), model.getItemValue(id), model.getItemText(id));

            // Each item carries its own event id, which wraps the answer into the action sent to
            // the sink.
            eventSink.onAction(createEvent(
                    model.getItemEventId(id), event));
        }
    }
}
