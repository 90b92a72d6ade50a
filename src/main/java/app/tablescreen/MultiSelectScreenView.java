/*
 * Shows a list of check box items from the QuizLink model, with an optional search bar, where each
 * selection change posts an action event for that item. buildContent adds one view per model
 * position, creating a selection row or, for list item type 9, a progress view, and stores each
 * view both in childViews and in the CheckBoxContainer at the same index. The model's stored
 * search text is applied only after all items exist. Later search input is sent out as a request
 * carrying the screen index, and setSearchText filters the shown items. updateViewIds gives each
 * view its list position as id.
 */
package app.tablescreen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.zenlaro.client.android.app.demo.R;

import java.util.ArrayList;
import java.util.List;

import app.bluetooth.callback.ConfigCallback;
import app.bluetooth.callback.ConnectionCallback;
import app.bluetooth.callback.ReadCallback;
import app.bluetooth.callback.ShutdownCallback;
import app.events3.ErrorLog;
import app.form4.AnswerRecord;
import app.form4.FormViewOptions;
import app.list.CheckBoxContainer;
import app.quiz.model.QuizLink;
import app.radio.BaseScreenView;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui4.ButtonView;
import app.events2.TextValueData;
import screen.ScreenHandler;
import search.SearchListener;

public class MultiSelectScreenView extends app.screen2.ScrollingScreenView implements ConnectionCallback, ConfigCallback, ShutdownCallback, ReadCallback, SearchListener, app.list.SelectionItemChangedListener {

    /**
     * Holds the simple class name; nothing in this class reads it.
     */
    private final String TAG = MultiSelectScreenView.class.getSimpleName();

    /**
     * Created in buildContent, so updateItem and addItem need the constructor to have run first.
     */
    private CheckBoxContainer multiSelectLayout;
    /**
     * Must stay in step with the children of multiSelectLayout. addItem inserts into both
     * and removeItem removes from both at the same index.
     */
    private List<View> childViews = new ArrayList<>();
    private final QuizLink model;

    public MultiSelectScreenView(View parent, FormViewOptions options, boolean batch, ScreenHandler screenHandler, BaseScreenView baseView, ErrorLog errorLog, boolean compact) {
        super(parent, options, batch, screenHandler, baseView, errorLog, compact);
        model = (QuizLink) options;
        buildContent();
        setContentDescription("MultiSelectScreenView");
    }

    private void buildContent() {
        ViewGroup parentGroup;
        if (isDialog) {
            addHeaderButton(model, this);
            addSearchBar(this, this, model.isSearchBarShown(), model);
            parentGroup = this;

        } else {
            // headline and menu title if it has been set on a screen
            // title is only shown if drawn inside a screen, not on dialog view
            setupHeader(model);
            addSearchBar(this, this, model.isSearchBarShown(), model);

            // creates a Scroll View
            ScrollView scrollParent = app.ui.style.ViewFactory.createSimpleScreenScrollView(model);
            addView(scrollParent);
            // content that is embedded in scroll view
            parentGroup = scrollParent.findViewById(R.id.SynevelScreenContent);
        }

        if (!compactLayout) {
            // don't show any initial focus; so put this at the beginning
            parentGroup.addView(app.ui.style.ViewFactory.createFocusableDummyLayout());
        }

        // headline and button title if it has been set on a screen
        addTextLabel(model.getQuestionText(), parentGroup);

        multiSelectLayout = new CheckBoxContainer(getContext());

        // With this setting the container itself takes focus before any of its child rows.
        multiSelectLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        parentGroup.addView(multiSelectLayout);

        // Read before the items are built but applied only after the loop, so the filter runs over
        // the full item list.
        String searchQuery = model.getSearchBarText();

        int itemCount = model.getListItemCount();
        for (int i = 0; i < itemCount; i++) {
            // Since i always equals the current list size here, each call appends at the end of
            // both the list and the container.
            addItem(i, true);
        }
        scrollIndex = model.getListScrollIndex();
        applySearchText(searchQuery);
    }

    @Override
    public void applyUpdates() {
        // update visibility of model items
        updateVisibility(model);
    }

    @Override
    public void beginUpdates() {

    }

    @Override
    public void setSearchText(String name) {
        applySearchText(name);
    }

    @Override
    public void onItemSelected(View parent, int pos, boolean selected) {
        String answer;
        if (selected) {
            // Deselecting posts an empty answer for the item instead of its raw answer text.
            answer = model.getRawAnswerText(pos);
        } else {
            answer = "";
        }

        // The same answer key and client key are sent for selecting and deselecting, and the event
        // action is looked up per position, so each item can trigger its own action.
        AnswerRecord data = new AnswerRecord(model.getAnswerKey(pos), model.getClientKey(pos), answer);
        eventSink.onAction(createEvent(model.getEventAction(pos), data));
    }


    @Override
    public void updateItem(int pos) {
        // Reads the container's child while getViewAt reads childViews; the two agree only as long
        // as both stay in step.
        View view = multiSelectLayout.getChildAt(pos);
        int type = model.getListItemType(pos);
        // type 9 is a progress item
        if (type != 9) {
            app.list.SelectionItemView itemView = (app.list.SelectionItemView) view;
            app.ui7.ViewFactory.bindCheckBoxWithText(itemView, model, pos, model.getValueSource(), model.getCanvas());

            // update margins and padding
            ViewStyleHelper.applyMarginsToViews(model.getListItemMargins(pos), view);
            // Margins and padding are reapplied only for selection rows; progress views keep the
            // values set in addItem.
            ViewStyleHelper.applyPaddingToViews(model.getListItemPadding(pos), view);
        } else {
            app.ui7.ViewFactory.bindProgressView((ButtonView) view, model, pos);
        }
    }


    @Override
    public void updateViewIds() {
        // Ids follow the current list order, so after position 1 of three is removed, this call
        // gives the former third view id 1.
        List<View> views = childViews;
        int pos = 0;
        for (View view : views) {
            // set id for structural matching
            view.setId(pos);
            pos++;
        }
    }

    @Override
    public void showItems(int[] ids) {
        // apply visibility immediately
        applyVisibility(childViews, ids);
    }

    @Override
    protected View getViewAt(int pos) {
        return childViews.get(pos);
    }

    @Override
    protected int getViewOffset(View view) throws Exception {
        // The parent is normally multiSelectLayout, so the offset is its top plus the row's top
        // inside it: a container top of 80 and a row top of 30 give 110.
        View parent = (View) view.getParent();
        return parent.getTop() + view.getTop();
    }

    @Override
    public void onSearchQuery(View parent, String text) {
        TextValueData data = new TextValueData(model.getScreenIndex(), text);
        eventSink.onRequest(data);
    }


    @Override
    public void onScreenHidden() {
        super.onScreenHidden();
    }

    @Override
    public void removeItem(int pos, boolean removeFromContainer) {
        // ArrayList.get throws IndexOutOfBoundsException for a position outside the list, so the
        // container is left unchanged in that case.
        View view = childViews.get(pos);
        multiSelectLayout.removeView(view);
        // Because pos is an int, this calls remove by index rather than remove by object.
        childViews.remove(pos);
    }

    /**
     * The theme argument is ignored, so rows keep the styling they were created with.
     */
    @Override
    public void applyState(Size2 theme) {
    }

    @Override
    public void clearState() {

    }

    @Override
    public void addItem(int pos, boolean addToContainer) {
        View view;
        int type = model.getListItemType(pos);
        if (type != 9) {
            // this is passed as the listener argument; the class implements
            // SelectionItemChangedListener, whose onItemSelected builds the answer event.
            view = app.ui7.ViewFactory.createCheckBoxWithText(getContext(), model, pos, model.getValueSource(), model.getCanvas(), this, eventSinkCopy, model.getSpokenLabel(pos), model.isAlwaysAnnounced(pos));
        } else {
            view = app.ui7.ViewFactory.createProgressView(getContext(), model, pos);
        }

        // Inserting at the same index in both places keeps the invariant: with rows A, B already
        // present, addItem(1) puts the new view between A and B in the list and in the container.
        childViews.add(pos, view);
        multiSelectLayout.addView(view, pos);
        ViewStyleHelper.applyMarginsToViews(model.getListItemMargins(pos), view);
        ViewStyleHelper.applyPaddingToViews(model.getListItemPadding(pos), view);
    }

    @Override
    public void refreshView() {

    }

    @Override
    public boolean isInteractive() {
        // Returns false even though rows post events when selected.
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
