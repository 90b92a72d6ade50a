/*
 * Shows a read-only list of message items from the QuizHint model, each as a text view or, for
 * list item type 9, a progress view, stacked in one vertical LinearLayout. The constructor builds
 * the header (a header button in a dialog, otherwise a header plus a scroll view), then the
 * question label, then the layout, and then adds every model item in position order. Model
 * positions are used directly as child indices of messageLayout by addItem, updateItem, removeItem
 * and getViewAt. No click or answer events are posted, isInteractive always returns false and
 * canNavigate always returns true.
 */
package app.tablescreen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;

import app.bluetooth.callback.ConnectionCallback;
import app.bluetooth.callback.ReadCallback;
import app.bluetooth.callback.ShutdownCallback;
import app.events3.ErrorLog;
import app.form4.FormViewOptions;
import app.quiz.model.QuizHint;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui4.ButtonView;
import screen.ScreenHandler;

public class MessageScreenView extends app.screen2.ScrollingScreenView implements ConnectionCallback, ShutdownCallback, ReadCallback {

    private final QuizHint model;
    /**
     * Created in buildContent before the item loop, so every item method relies on the constructor
     * having run buildContent first.
     */
    private LinearLayout messageLayout;

    public MessageScreenView(View parent, FormViewOptions options, boolean batch, ScreenHandler screenHandler, app.radio.BaseScreenView baseScreenView, ErrorLog errorLog) {
        super(parent, options, batch, screenHandler, baseScreenView, errorLog, false);
        model = (QuizHint) options;
        buildContent();
        setContentDescription("MessageScreenView");
    }

    private void buildContent() {
        ViewGroup parentGroup;
        if (isDialog) {
            addHeaderButton(model, this);
            parentGroup = this;

        } else {
            // headline and menu title if it has been set on a screen
            // title is only shown if drawn inside a screen, not on dialog view
            setupHeader(model);

            // creates a Scroll View
            ScrollView scrollParent = app.ui.style.ViewFactory.createSimpleScreenScrollView(model);
            addView(scrollParent);
            // content that is embedded in scroll view
            parentGroup = scrollParent.findViewById(R.id.SynevelScreenContent);
        }

        addTextLabel(model.getQuestionText(), parentGroup);

        // The layout must exist and be attached before the loop below, because addItem inserts
        // straight into it.
        messageLayout = new LinearLayout(getContext());
        messageLayout.setOrientation(LinearLayout.VERTICAL);
        parentGroup.addView(messageLayout);

        int itemCount = model.getListItemCount();
        for (int i = 0; i < itemCount; i++) {
            addItem(i, true);
        }

        // Read only after every item view has been added, so the index refers to an already filled
        // list.
        scrollIndex = model.getListScrollIndex();
    }

    @Override
    public void updateItem(int pos) {
        //returns the children of the linear layout.
        View messageView = messageLayout.getChildAt(pos);
        // The cast below follows the item's current type, so it assumes that type still matches
        // the one used when addItem created the view.
        int type = model.getListItemType(pos);
        // type 9 is a progress item
        if (type != 9) {
            app.ui7.ViewFactory.bindTextView((TextView) messageView, model, pos);
        } else {
            app.ui7.ViewFactory.bindProgressView((ButtonView) messageView, model, pos);
        }

        // update margins and padding
        ViewStyleHelper.applyMarginsToViews(model.getListItemMargins(pos), messageView);
        ViewStyleHelper.applyPaddingToViews(model.getListItemPadding(pos), messageView);
    }


    /**
     * No ids are set here, and nothing in this class reads view ids.
     */
    @Override
    public void updateViewIds() {
    }

    @Override
    public void onScreenHidden() {
        super.onScreenHidden();
    }

    @Override
    public void removeItem(int pos, boolean removeFromContainer) {
        // getChildAt returns null for an index outside the children, so removing a missing
        // position does nothing instead of throwing.
        if (messageLayout.getChildAt(pos) != null) {
            messageLayout.removeViewAt(pos);
        }
    }

    @Override
    public void applyState(Size2 theme) {
        // no state to apply
    }

    @Override
    public void clearState() {
        // no state to clear
    }

    @Override
    public void addItem(int pos, boolean addToContainer) {
        View view;
        int type = model.getListItemType(pos);
        if (type != 9) {
            view = app.ui7.ViewFactory.createTextView(getContext(), model, pos);
        } else {
            view = app.ui7.ViewFactory.createProgressView(getContext(), model, pos);
        }
        // Inserts at pos and shifts later children up, so pos must lie between 0 and the current
        // child count; with three children, addItem(1) puts the new view second and the old second
        // view moves to index 2.
        messageLayout.addView(view, pos);
        ViewStyleHelper.applyMarginsToViews(model.getListItemMargins(pos), view);
        ViewStyleHelper.applyPaddingToViews(model.getListItemPadding(pos), view);
    }

    @Override
    protected View getViewAt(int pos) {
        return messageLayout.getChildAt(pos);
    }

    @Override
    protected int getViewOffset(View view) throws Exception {
        // The parent is normally messageLayout, so the result is its top within the scroll content
        // plus the view's top inside it: a layout top of 120 and a view top of 40 give 160.
        View parent = (View) view.getParent();
        return parent.getTop() + view.getTop();
    }

    @Override
    public void applyUpdates() {

    }

    @Override
    public void beginUpdates() {

    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public void refreshView() {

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
