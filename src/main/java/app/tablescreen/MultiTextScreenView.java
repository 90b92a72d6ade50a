/*
 * Builds and maintains an Android form screen in which every position of the QuizFull model gets
 * its own set of views, kept in five lists that all use the model position as their index. A group
 * header becomes either an expandable group (an outer LinearLayout holding an ExpandableGroupView
 * and a TableLayout of member rows) or a HorizontalGroupLayout, and these are looked up by group
 * id in hashtables. Views are built once in the constructor and later added or dropped through
 * addItem and removeItem. Model updates queue group ids in pendingGroups and pendingHorGroups, and
 * applyUpdates drains those queues through regroupAll and refreshGroups. User input arrives
 * through the selection, editor, expand and search callbacks, is turned into an AnswerRecord by
 * collectAnswer and sent to the event sink, while validateInputs decides whether the screen may be
 * left.
 */
package app.tablescreen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.answers.DialogAnswerField;
import app.base.checkbox.CheckBoxItem;
import app.base.date.DateEditText;
import app.base.label.ValueTextView;
import app.bluetooth.callback.ConfigCallback;
import app.bluetooth.callback.ConnectionCallback;
import app.bluetooth.callback.ReadCallback;
import app.bluetooth.callback.ShutdownCallback;
import app.codes.ByteCodeRules;
import app.core2.ZenlaroClientProxy;
import app.events2.ScreenValueChangeData;
import app.events2.TextValueData;
import app.events3.ErrorLog;
import app.form4.AnswerRecord;
import app.form4.ChoiceOption;
import app.form4.FormLayout;
import app.form4.FormViewOptions;
import app.form4.HorizontalGroupItem;
import app.ui.link.LinkItemView;
import app.text.TextMetrics;
import app.model2.Border;
import app.model2.Color2;
import app.quiz.model.QuizFull;
import app.radio.BaseScreenView;
import app.radio.ErrorSource;
import app.radio.HorizontalGroupLayout;
import app.radio.RadioChoiceGroup;
import app.radio.RadioOption;
import app.radio.Refreshable;
import app.radio.SelectionListener;
import app.radio.ValueListener;
import app.radio.ViewEventListener;
import app.screen2.ScrollingScreenView;
import app.text.TextWidthMeasurer;
import app.ui.fields.FormFieldView;
import app.ui.fields.MultiInputField;
import app.ui.fields.SliderField;
import app.ui.helpers.EditTextUtils;
import app.ui.helpers.InputValidator;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.Size2;
import app.ui.helpers.ViewStyleHelper;
import app.ui.helpers.ViewTreeHelper;
import app.ui2.ExpandListener;
import app.ui2.ExpandableGroupView;
import app.ui2.ItemViewFactory;
import app.ui2.MultiTextItem;
import app.ui4.ButtonView;
import app.ui5.PausableHandler;
import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;
import app.util.StringUtil;
import formatter.FieldFormatter;
import screen.ScreenHandler;
import search.SearchListener;
import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText2;
import com.zenlaro.client.android.ui.textitem.widget.TextItemTextBox;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * The class registers itself as the listener on its own child views, so this one instance receives
 * editor actions, focus changes, group expand toggles, search queries and item selections.
 */
public class MultiTextScreenView extends ScrollingScreenView implements ConnectionCallback, ConfigCallback, ShutdownCallback, ReadCallback, TextWidthMeasurer, TextView.OnEditorActionListener, ExpandListener, SearchListener, SelectionListener, View.OnFocusChangeListener, ViewEventListener, ValueListener {

    private final String TAG = MultiTextScreenView.class.getSimpleName();
    private final String logTag = "ScreenUpdate";
    /**
     * Tag key under which every input view stores a Boolean copied from model.isEditable. Each
     * creation path sets it: createItemViews, createGroupLayout, the progress placeholder, and the
     * horizontal-group placeholder, which stores FALSE. isInteractive unboxes this tag for every
     * EditText, so any new input view must set it as well.
     */
    private final int tagKeyValid = 352321536;

    /**
     * Each item is either TableRow or LinearLayout
     */
    private final List<View> itemViews;
    /**
     * valueViews, secondaryViews, inputViews, labelViews and itemViews are parallel: entry i of
     * each belongs to model position i. Every add inserts at that position and removeItemState
     * removes from all five, so the lists keep equal sizes. Progress items store null in the three
     * label lists. Group headers store unattached ValueTextViews and a plain placeholder View as
     * their input.
     */
    private final ArrayList<ValueTextView> valueViews;
    private final ArrayList<ValueTextView> secondaryViews;
    private final ArrayList<View> inputViews;
    private final ArrayList<ValueTextView> labelViews;

    /**
     * Last non-label view that reported a selection; getViewAt and focusItem clear its focus
     * before focus moves elsewhere.
     */
    private View focusedView;
    /**
     * Set by scrollRunnable just before it calls focusItem, so that focusItem runs its keyboard
     * logic; focusItem resets it once that logic has run.
     */
    private boolean pendingFocus;
    /**
     * Horizontal group ids whose item grid must be rebuilt. addItem, updateItemViews and
     * removeItem add to it, and refreshGroups empties it.
     */
    private List<Byte> pendingHorGroups;
    /**
     * Expandable group ids whose member rows must be moved into the group's table. addItem adds to
     * it, and regroupAll empties it.
     */
    private List<Byte> pendingGroups;
    /**
     * Container whose child i is meant to line up with item i. Rows that live inside a group table
     * leave a zero-size spacer at their index here, so the indices stay aligned.
     */
    private LinearLayout itemTable;

    /**
     * The four tables below are keyed by group id. createGroupLayout fills groupLayouts,
     * groupWidgets and groupTables together, and removeItem's GROUP branch removes all three
     * together. Horizontal groups only have an entry in horGroupLayouts.
     */
    private final Hashtable<Byte, LinearLayout> groupLayouts;
    private final Hashtable<Byte, ExpandableGroupView> groupWidgets;
    private final Hashtable<Byte, TableLayout> groupTables;
    private final Hashtable<Byte, HorizontalGroupLayout> horGroupLayouts;

    /**
     * Used with computeOffset when horizontal group grids are built. applyState replaces it, and
     * every grid is then rebuilt.
     */
    private Size2 screenSize;

    /**
     * Zero-size focusable view. When it gains focus, onFocusChange hides the soft keyboard, which
     * gives focus a harmless place to land.
     */
    private View dummyFocusView;

    /**
     * Same object as formOptions, cast in the constructor. It is also passed as the FormLayout to
     * refreshGroups and refreshGroup.
     */
    private final QuizFull model;


    /**
     * The constructor runs initViews before updateViewIds, because the index and answer-id tags
     * are set on views that must already exist. validateInputs is called with both flags false, so
     * the required-input check shows no feedback.
     */
    public MultiTextScreenView(final View rootView, FormViewOptions formOptions, boolean isDialog, ScreenHandler eventSink, BaseScreenView listener, ErrorLog errorLog, boolean showKeyboard, Size2 screenSize) {

        super(rootView, formOptions, isDialog, eventSink, listener, errorLog, showKeyboard);

        this.itemViews = new ArrayList<>();
        this.valueViews = new ArrayList<>();
        this.secondaryViews = new ArrayList<>();
        this.inputViews = new ArrayList<>();
        this.labelViews = new ArrayList<>();
        this.groupLayouts = new Hashtable<>();
        this.groupWidgets = new Hashtable<>();
        this.groupTables = new Hashtable<>();
        this.horGroupLayouts = new Hashtable<>();
        this.focusedView = null;
        this.pendingFocus = false;
        this.pendingHorGroups = new ArrayList<>();
        this.pendingGroups = new ArrayList<>();

        // formOptions must be a QuizFull; any other FormViewOptions makes this cast throw
        // ClassCastException.
        this.model = (QuizFull) formOptions;
        this.screenSize = screenSize;
        new StringBuilder().append("MultiTextScreenView: init() viewW=").append(this.screenSize.getWidth());
        this.initViews();
        this.updateViewIds();
        this.validateInputs(false, false);
        this.setContentDescription("MultiTextScreenView");
    }


    /**
     * Reads the current value of position pos from its entry in inputViews, choosing how to read
     * it by item type, and wraps it with the model's answer id and pairing. The view's class must
     * match the type, because each branch casts without checking. Types 0 to 4, 7 and 35 all end
     * at the plain EditText read near the end.
     */
    private AnswerRecord collectAnswer(int pos) {
        byte itemType = this.model.getItemType(pos);
        short id = this.model.getAnswerId(pos);
        String pairing = this.model.getPairing(pos);

        if (itemType == 17) {
            final EditText p = (EditText) this.inputViews.get(pos);
            String value = p.getText().toString();
            return new AnswerRecord(id, pairing, value);
        } else if (itemType != 18) {
            if (itemType != 20 && itemType != 21) {
                if (itemType != 23 && itemType != 24) {
                    if (itemType == 38) {
                        RadioChoiceGroup radioGroup = (RadioChoiceGroup) this.inputViews.get(pos);
                        String value = radioGroup.getCheckedRadioButtonKey();
                        return new AnswerRecord(id, pairing, value);
                    } else if (itemType == 39) {
                        LinkItemView linkItemView = (LinkItemView) this.inputViews.get(pos);
                        String value = linkItemView.getValue();
                        return new AnswerRecord(id, pairing, value);
                    } else if (itemType != 33) {
                        if (itemType != 35) {
                            if (itemType == 11 || itemType == 60) {
                                boolean selected = ((CheckBoxItem) this.inputViews.get(pos)).isSelected();
                                // A checkbox is encoded as "X" when selected and as an empty
                                // string otherwise. The group-expansion answer further down uses
                                // the same encoding.
                                String value = selected ? "X" : "";

                                return new AnswerRecord(id, pairing, value);
                            }
                            switch (itemType) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    // These types break out of the switch and fall through to the
                                    // EditText read after the nested blocks.
                                    break;
                                case 5:
                                    final EditText decimalField = (EditText) this.inputViews.get(pos);
                                    String decimalText = decimalField.getText().toString();
                                    // Every comma becomes a dot, so "3,5" is sent as "3.5" and
                                    // "1,234,5" as "1.234.5".
                                    decimalText = decimalText.replace(",",".");
                                    return new AnswerRecord(id, pairing, decimalText);
                                case 6:
                                    DialogAnswerField dialogAnswerField = (DialogAnswerField) this.inputViews.get(pos);
                                    int selectedItemIndex = dialogAnswerField.getSelectedAnswerItemIndex();
                                    // A negative index means nothing is selected, which is sent as
                                    // an empty string. Otherwise the displayed text is mapped back
                                    // to its choice key through the model.
                                    if (selectedItemIndex >= 0) {
                                        String shownValue = dialogAnswerField.getDropDownValue();
                                        String choiceKey = this.model.getChoiceKey(pos, shownValue);
                                        return new AnswerRecord(id, pairing, choiceKey);
                                    } else {
                                        return new AnswerRecord(id, pairing, "");
                                    }
                                case 7:
                                    break;
                                default:
                                    switch (itemType) {
                                        case 14:
                                        case 30:
                                            // The answer for these types comes from the model's
                                            // text, not from any view.
                                            return new AnswerRecord(id, pairing, this.model.getText(pos));
                                        case 28:
                                            final EditText suggestField = (EditText) this.inputViews.get(pos);
                                            String suggestText = suggestField.getText().toString();
                                            return new AnswerRecord(id, pairing, suggestText);
                                        case 29:
                                            final EditText labelSuggestField = (EditText) this.inputViews.get(pos);
                                            String suggestedLabel = labelSuggestField.getText().toString();
                                            ChoiceOption[] items = this.model.getChoices(pos);
                                            // The typed text is compared exactly, case included,
                                            // with each choice label, and the first match sends
                                            // that choice's value. With choices labelled
                                            // "Yes"/"No" holding values "1"/"0", typing "No" sends
                                            // "0", while typing "no" finds no match and sends "no"
                                            // as typed.
                                            for (int i = 0; i < items.length; i++) {
                                                if (items[i].getLabel().equals(suggestedLabel)) {
                                                    return new AnswerRecord(id, pairing, items[i].getValue());
                                                }
                                            }
                                            return new AnswerRecord(id, pairing, suggestedLabel);
                                        default:
                                            switch (itemType) {
                                                case 65:
                                                case 66:
                                                case 67:
                                                    DateEditText dateEditText = (DateEditText) this.inputViews.get(pos);
                                                    String dateText = dateEditText.getDateAsString();
                                                    return new AnswerRecord(id, pairing, dateText);
                                            }

                                            if (ByteCodeRules.isLabelType(itemType)) {
                                                final TextView labelView = (TextView) this.inputViews.get(pos);
                                                String labelText = labelView.getText().toString();
                                                return new AnswerRecord(id, pairing, labelText);
                                            }
                                            // Any type not handled above sends a null value.
                                            return new AnswerRecord(id, pairing, null);
                                    }
                            }
                        }
                        // Reached by types 0 to 4 and 7 through the switch's break, and by type 35
                        // directly.
                        final EditText textField = (EditText) this.inputViews.get(pos);
                        String text = textField.getText().toString();
                        return new AnswerRecord(id, pairing, text);
                    } else {
                        // The value reflects whether the item's group is expanded in the model,
                        // using the same "X" or empty-string encoding as checkboxes.
                        byte groupId = this.model.getGroupId(pos);
                        boolean sel = this.model.isGroupExpanded(groupId);
                        String value = sel ? "X" : "";

                        return new AnswerRecord(id, pairing, value);
                    }
                }
                String valueMulti = ((MultiInputField) this.inputViews.get(pos)).getValue();
                return new AnswerRecord(id, pairing, valueMulti);
            }
            String value = ((FormFieldView) this.inputViews.get(pos)).getValue();
            return new AnswerRecord(id, pairing, value);
        } else {
            SliderField sliderField = (SliderField) this.inputViews.get(pos);
            String value = sliderField.getValue();
            return new AnswerRecord(id, pairing, value);
        }
    }

    /**
     * Builds the whole screen once: header, search bar, the text label, one row per model
     * position, the dummy focus view, and then group layout and editor actions. In dialog mode
     * this view itself is the container; otherwise a scroll view is created and its content view
     * is found by id.
     */
    private void initViews() {
        View scrollView;

        ViewGroup table;
        if (this.isDialog) {
            this.addHeaderButton(this.model, this);
            this.addSearchBar(this, this, this.model.getSearchSettings(), this.model);
            table = this;
        } else {
            this.setupHeader(this.model);
            this.addSearchBar(this, this, this.model.getSearchSettings(), this.model);
            scrollView = ViewFactory.createSimpleScreenScrollView(this.model);
            this.addView(scrollView);
            table = (ViewGroup) scrollView.findViewById(R.id.SynevelScreenContent);
        }

        this.addTextLabel(this.model.getScreenText(), table);

        this.itemTable = ViewFactory.createStandardTableLayout();
        this.itemTable.setContentDescription("MultiTextItem-TableLayout");
        this.itemTable.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        String name = this.model.getSearchText();

        int count = this.model.getItemCount();
        // Rows are attached to itemTable only when there is no search text. When search text is
        // present, the views are built and indexed but left unattached, and the text is handed to
        // applySearchText at the end.
        for (int i = 0; i < count; i++) {
            this.addItem(i, name == null);
        }

        this.scrollIndex = this.model.getScrollIndex();
        // A scroll target that is a member (not the header) of a collapsed group is dropped to -1.
        // For collapsed groups addItem has already detached the group's table from its layout, so
        // the row is not on screen.
        if ((this.scrollIndex > -1) && (!this.model.isGroupHeader(this.scrollIndex)) && (this.model.isGroupItem(this.scrollIndex))) {
            byte groupId = this.model.getGroupId(this.scrollIndex);
            boolean groupVisibility = this.model.isGroupExpanded(groupId);
            if (!groupVisibility) {
                this.scrollIndex = -1;
            }
        }

        table.addView(this.itemTable);



        this.dummyFocusView = new View(this.getContext());
        this.dummyFocusView.setContentDescription("DummyFocusView");

        // Zero size means it never takes room in the layout, even when made VISIBLE.
        this.dummyFocusView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));

        this.dummyFocusView.setFocusable(true);
        this.dummyFocusView.setFocusableInTouchMode(true);
        this.dummyFocusView.setOnFocusChangeListener(this);
        // It starts GONE so it cannot take focus while the rows are being built;
        // updateFocusableEditors makes it VISIBLE at its end.
        this.dummyFocusView.setVisibility(View.GONE);

        table.addView(this.dummyFocusView);

        // Read here and used by scrollRunnable after drawing settles, which moves focus to this
        // position once.
        this.anchorIndex = this.model.getFocusIndex();
        // Order matters. refreshGroups(true) builds every horizontal grid and regroupAll(true)
        // moves the members of every expandable group into their tables. Only then, with the rows
        // in their final containers, does updateFocusableEditors assign the keyboard actions.
        this.refreshGroups(this.model, true);
        this.regroupAll(true);
        this.updateFocusableEditors(null);

        this.applySearchText(name);
    }

    /**
     * Detaches one row from the screen without touching the lists, which removeItemState updates.
     * The tag_view_removed flag makes onItemSelected ignore events that the detached views still
     * deliver, and the date popup is dismissed so it does not outlive its field.
     */
    private void removeItemView(int index) {
        View item = this.itemViews.get(index);
        View inputView = this.inputViews.get(index);
        if (inputView != null) {
            inputView.setTag(R.id.tag_view_removed, true);
        }
        View labelView = this.labelViews.get(index);
        if (labelView != null) {
            labelView.setTag(R.id.tag_view_removed, true);
        }
        if (inputView instanceof DateEditText) {
            ((DateEditText) inputView).dismissPopup();
        }

        if (item instanceof LinearLayout) {
            ((LinearLayout) item).removeAllViews();
        } else if (item instanceof TableRow) {
            ((TableRow) item).removeAllViews();
        }

        this.itemTable.removeView(item);
    }

    /**
     * Must stay in step with every list add in addItem, createItemViews and
     * createGroupLayout.
     */
    private void removeItemState(int index) {
        // List.remove shifts later entries down, so the item at position index+1 becomes index.
        // View ids and the index and answer-id tags are not renumbered here; updateViewIds does
        // that, and onItemSelected rejects events whose tags no longer match.
        this.itemViews.remove(index);
        this.valueViews.remove(index);
        this.secondaryViews.remove(index);
        this.labelViews.remove(index);
        this.inputViews.remove(index);
    }

    /**
     * Copies the row index onto the ExpandableGroupView of the header's group, found through the
     * header's tag_group_id. A null item, a missing tag or a group id without a widget leaves
     * everything unchanged.
     */
    private void assignGroupLayoutId(View item, int index) {
        if (item == null) {
            return;
        }

        Byte groupByte = (Byte) item.getTag(R.id.tag_group_id);
        if (groupByte != null) {
            ExpandableGroupView expandableGroupView = this.groupWidgets.get(groupByte);
            if (expandableGroupView != null) {
                expandableGroupView.setId(index);
            }
        }
    }

    /**
     * First rebinds the header's look from the model, then brings the attached state of the member
     * table in line with the model's expansion flag. With the widget collapsed and the model
     * expanded, the table is attached and shown. In the opposite case it is hidden and detached.
     * When both already agree, nothing changes, so repeated calls do not add the table twice.
     */
    private void updateGroupWidget(int index, byte groupId) {

        ExpandableGroupView expandableGroupView = this.groupWidgets.get(new Byte(groupId));
        expandableGroupView.bind(
                this.model.getText(index),
                this.model.getColor(index) ,
                this.model.getAlignment(index),
                (Bitmap) this.model.getIcon(index),
                this.model.hasBackground(index),
                this.model.getBackgroundColor(index));

        boolean showTexts = this.model.isGroupExpanded(groupId);

        LinearLayout groupTitlesLayout = this.groupLayouts.get(groupId);
        TableLayout groupItemsTable = this.groupTables.get(groupId);
        ExpandableGroupView groupWidget = this.groupWidgets.get(groupId);

        if (groupWidget.isExpanded() == false && showTexts) {
            groupItemsTable.setVisibility(View.VISIBLE);
            groupTitlesLayout.addView(groupItemsTable);
            groupWidget.setExpanded(true);
        } else if (groupWidget.isExpanded() && showTexts == false) {
            groupItemsTable.setVisibility(View.GONE);
            groupTitlesLayout.removeView(groupItemsTable);
            groupWidget.setExpanded(false);
        }
    }

    /**
     * Only the background of a horizontal group is restyled here; its grid is rebuilt later
     * through refreshGroup.
     */
    private void updateHorGroup(int index, byte groupId) {
        HorizontalGroupLayout horizontalGroupLayout = this.horGroupLayouts.get(groupId);
        if (horizontalGroupLayout != null) {
            ViewStyleHelper.setBackgroundShape(horizontalGroupLayout, this.model.hasBackground(index), this.model.getBackgroundColor(index), this.model.getBackgroundShape(index), UiDimens.cornerRadiusSmall);
        }
    }

    /**
     * Rebinds every existing view of one row from the model. Type 9 rows hold a progress view and
     * are rebound as a whole. Null entries are skipped, because progress rows have no label views.
     * Each rebound view is invalidated so it redraws with the new data.
     */
    private void updateItemViews(int index) {

        if (this.model.getItemType(index) == 9) {
            app.ui7.ViewFactory.bindProgressView( (ButtonView) this.itemViews.get(index), this.model, index);
        } else {
            ValueTextView secondaryView = this.secondaryViews.get(index);
            if (secondaryView != null) {
                app.ui7.ViewFactory.bindSimpleLabel(secondaryView, this.model, index);
                secondaryView.invalidate();
            }
            ValueTextView labelView = this.labelViews.get(index);
            if (labelView != null) {
                app.ui7.ViewFactory.bindDetailLabel(labelView, this.model, index);
                labelView.invalidate();
            }
            ValueTextView valueView = this.valueViews.get(index);
            if (valueView != null) {
                app.ui7.ViewFactory.bindLabelView(valueView, this.model, this.model.getItemType(index), this.model.isCompact(index), index);
                valueView.invalidate();
            }
            View inputView = this.inputViews.get(index);
            if (inputView != null) {
                ItemViewFactory.bindView(
                        this.getContext(),
                        inputView,
                        index,
                        this.model,
                        this.viewCreator,
                        this.eventSinkCopy
                );
                inputView.invalidate();
            }

            View itemView = this.itemViews.get(index);
            if (itemView instanceof MultiTextItem) {
                if (this.model.isInHorizontalGroup(index)) {
                    // Inside a horizontal group the background goes on the item's inner layout,
                    // not on the whole row, because the group layout draws its own shape around
                    // its cells.
                    ViewStyleHelper.setBackgroundDrawable(((MultiTextItem) itemView).getItemsLayout(),
                            this.model.hasBackground(index), this.model.getBackgroundColor(index), this.model.getBackgroundShape(index),
                            UiDimens.cornerRadiusSmall);
                } else {

                    ViewStyleHelper.setBackgroundDrawable(itemView, this.model.hasBackground(index), this.model.getBackgroundColor(index), this.model.getBackgroundShape(index), UiDimens.cornerRadiusSmall);
                }
                ((MultiTextItem) itemView).arrangeTexts(
                        (this.model.isGroupItem(index) && this.model.isHorizontalGroup(this.model.getGroupId(index))),
                        this.model.getLabelTextAlignment(index),
                        this.model.getValueTextAlignment(index)
                );
            }
            ViewStyleHelper.applyMarginsToViews(this.model.getMargins(index), itemView);
            ViewStyleHelper.applyPaddingToViews(this.model.getPadding(index), itemView);
        }

        if (this.model.isInHorizontalGroup(index)) {
            byte groupId = this.model.getGroupId(index);
            // A changed item inside a horizontal group can change the grid's size, so its group is
            // queued for a rebuild on the next refreshGroups. The contains check keeps each group
            // in the queue once.
            if (!this.pendingHorGroups.contains(groupId)) {
                this.pendingHorGroups.add(groupId);
            }
        }
    }

    /**
     * Checks every input view that has a non-negative index tag; views without the tag, such as
     * those not yet seen by updateViewIds, are skipped. The first failing view becomes errorView.
     * An invalid InputValidator posts the "required-input" message only when feedbackErrors is
     * set, while the ErrorSource branch always posts its own error text. The result is false when
     * either branch matched, and true for an empty list. With showErrors set, the first failing
     * view is refreshed if it is Refreshable and not focused.
     */
    private boolean validateInputs(boolean showErrors, boolean feedbackErrors) {
        View errorView = null;
        if ((this.inputViews == null) || (this.inputViews.size() < 1)) {
            return true;
        }

        boolean result = true;
        int count = this.inputViews.size();
        for (int i = 0; i < count; i++) {
            View view = this.inputViews.get(i);
            Object indexTag = view.getTag(R.id.tag_view_index);
            int index = -1;
            if (indexTag != null) {
                index = ((Integer) indexTag).intValue();
            }

            if (index >= 0) {
                if ((view instanceof app.radio.InputValidator) && (((app.radio.InputValidator) view).isInvalid())) {
                    if (errorView == null) {
                        errorView = view;
                    }
                    final int position = index;
                    if (feedbackErrors == true) {
                        // Posting defers the message until the current validation pass and layout
                        // have finished, so onValueChanged never changes rows while this loop is
                        // still reading them.
                        this.post(new Runnable() {
                            @Override
                            public void run() {
                                MultiTextScreenView.this.onValueChanged(position, MultiTextScreenView.this.resources.strip("required-input"));
                            }
                        });
                    }
                    result = false;
                } else if ((view != errorView) && (view instanceof ErrorSource) && (!((ErrorSource) view).hasError())) {
                    if (errorView == null) {
                        errorView = view;
                    }
                    final int position = index;
                    this.post(new Runnable() {
                        @Override
                        public void run() {
                            MultiTextScreenView.this.onValueChanged(position, ((ErrorSource) view).getErrorText());
                        }
                    });
                    result = false;
                }
            }
        }
        if (showErrors && errorView != null) {
            Object indexTag = errorView.getTag(R.id.tag_view_index);
            int index = indexTag != null ? ((Integer) indexTag).intValue() : -1 ;

            if (index >= 0 && (errorView instanceof Refreshable)) {
                final Refreshable refreshable = (Refreshable) errorView;
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!((View) refreshable).hasFocus()) {
                            refreshable.refresh();
                        }
                    }
                });
            }
        }
        return result;
    }

    /**
     * Sums getTop of v and of up to five of its ancestors, six views at most, and stops early at a
     * parent that is not a View. Afterwards current is the first ancestor that was not summed, or
     * the last summed view when the walk stopped early. If that view is a HorizontalGroupLayout,
     * its top is added once more. For example, tops 4, 30, 0 and 200 with a root reached after
     * four views give 234.
     */
    private int computeViewOffset(View v) {
        int result = 0;
        View current = v;
        for (int i = 0; i < 6; i++) {
            int top = current.getTop();
            result += top ;
            ViewParent parent = current.getParent();
            if (parent == null) {
                break;
            }
            if (!(parent instanceof View)) {
                break;
            }

            current = (View) parent;
        }

        if ((current != null) && (current instanceof HorizontalGroupLayout)) {
            result += current.getTop();
        }

        return result;
    }

    /**
     * Empties a row's children but leaves the row itself attached to its parent.
     */
    private void clearRowViews(View viewToRemove) {
        if (viewToRemove instanceof TableRow) {
            ((TableRow) viewToRemove).removeAllViews();
        } else if (viewToRemove instanceof LinearLayout) {
            ((LinearLayout) viewToRemove).removeAllViews();
        }
    }

    // Walks the items from last to first; only the last focusable editor gets the "done" action
    private void updateFocusableEditors(int[] filter) {
        // A filter gives positions in display order, and the walk runs from its last entry to its
        // first. Without a filter, every model position is walked from last to first.
        boolean hasFilter = (filter != null && filter.length > 0);

        final int last = (hasFilter ? filter.length : this.model.getItemCount()) - 1;

        int first = 0;
        boolean found = false;

        for (int k = last; k >= first; k--) {

            int i = hasFilter ? filter[k]: k;

            byte type = this.model.getItemType(i);
            boolean isVisible = this.model.isEditable(i);

            // Editors qualify only if the model's isEditable flag is true; that flag is what the
            // local isVisible holds.
            if (((type >= 0 && type <= 5) ||
                 (type == 6) ||
                 (type == 65) ||
                 (type == 67) ||
                 (type == 66) ||
                 (type == 21) ||
                 (type == 7) ||
                 (type == 28) ||
                 (type == 29))
                    && isVisible) {

                View inputView = this.inputViews.get(i);

                this.model.prepareValue(i);

                // A FormFieldView is handled through its stepper EditText, because that is the
                // view that receives the keyboard action.
                if (inputView != null && inputView instanceof FormFieldView) {
                    inputView = ((FormFieldView) inputView).getStepperEditText();
                }

                if (inputView == null) {
                    continue;
                }

                if ((inputView instanceof EditText) && (inputView.isFocusable())) {

                    boolean isItem = this.model.isGroupItem(i);
                    byte groupId = this.model.getGroupId(i);
                    boolean isInGroup = this.model.isGroupExpanded(groupId);

                    // Editors after the first DONE in walk order, and editors inside a collapsed
                    // group, get NEXT. For example, editable text items at 2, 5 and 8, with 8 in a
                    // collapsed group, end up with 8 NEXT, 5 DONE and 2 NEXT.
                    if (found || (isItem && !isInGroup)) {

                        // Below Android O, NEXT fields also get this listener, so onEditorAction
                        // hands NEXT to KeyboardHelper.moveFocusToEditText.
                        if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ){
                            EditText editText = (EditText) inputView;
                            editText.setOnEditorActionListener(this);


                        }
                        ViewStyleHelper.setImeAction((EditText) inputView, EditorInfo.IME_ACTION_NEXT);
                    } else {

                        EditText editText = (EditText) inputView;
                        editText.setOnEditorActionListener(this);

                        ViewStyleHelper.setImeAction(editText, EditorInfo.IME_ACTION_DONE);

                        found = true;
                    }
                }
            } else if ((type == 23) || (type == 24)) {

                MultiInputField multiInputField = (MultiInputField) this.inputViews.get(i);

                if (multiInputField != null) {

                    // A multi-input field counts as the last editor if no DONE was assigned yet;
                    // its last box is focused and editors before it then get NEXT.
                    if (isVisible) {

                        if (!found) {
                            multiInputField.focusLast();
                            found = true;
                        }
                    }
                }
            } else if (type == 17) {

                View richView = this.inputViews.get(i);

                if (richView != null) {

                    // A type 17 view only marks the last editor as found, which makes every editor
                    // before it get NEXT.
                    if (isVisible) {
                        if (!found) {
                            found = true;
                        }
                    }
                }
            }
        }

        this.dummyFocusView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the outer layout of an expandable group with its header widget and member table, both
     * found by id in the inflated layout. Placeholders are inserted at position in the four view
     * lists, and the caller adds the itemViews entry. The member table stays attached here;
     * addItem detaches it when the group starts collapsed.
     */
    private View createGroupLayout(int position, byte groupId) {

        LinearLayout groupLayout = (LinearLayout) this.inflater.inflate(R.layout.synevel_multitext_group_layout, null);
        LinearLayout groupTitlesLayout = groupLayout.findViewById(R.id.MultiTextScreenGroupTitleLayout);
        TableLayout groupItemsTable = groupLayout.findViewById(R.id.MultiTextScreenGroupItemsTable);

        boolean showTexts = this.model.isGroupExpanded(groupId);
        String groupName = this.model.getText(position);
        Color2 color = this.model.getColor(position);
        byte alignment = this.model.getAlignment(position);
        Bitmap icon = (Bitmap) this.model.getIcon(position);
        boolean visible = this.model.hasBackground(position);
        int validation = this.model.getBackgroundColor(position);



        ExpandableGroupView groupWidget = new ExpandableGroupView(
                this.getContext(),
                this.compactLayout,
                groupName,
                color,
                alignment,
                icon,
                showTexts,
                fieldConfig,
                actionConfig,
                this,
                eventSinkCopy,
                visible,
                validation);

        groupWidget.setClickable(true);
        // The widget's tag is the group id and its id is the row position, so clicks on the header
        // can be traced to both.
        groupWidget.setTag(Byte.valueOf(groupId));
        groupWidget.setId(position);

        groupTitlesLayout.addView(groupWidget);

        View spacing = new View(getContext());
        spacing.setTag(tagKeyValid, this.model.isEditable(position));

        this.valueViews.add(position, new ValueTextView(this.getContext()));
        this.inputViews.add(position, spacing);
        this.secondaryViews.add(position, new ValueTextView(this.getContext()));
        this.labelViews.add(position, new ValueTextView(this.getContext()));

        this.groupLayouts.put(new Byte(groupId), groupLayout);
        this.groupWidgets.put(new Byte(groupId), groupWidget);
        this.groupTables.put(new Byte(groupId), groupItemsTable);

        return groupLayout;
    }

    private View createItemViews(int position, HorizontalGroupItem hgItem /* may be null */) {

        // A progress row has no label views: it stores null in the three label lists and a
        // placeholder input that carries only the editable tag.
        if (this.model.getItemType(position) == 9) {
            final View spacing = new View(this.getContext());
            spacing.setTag(tagKeyValid, this.model.isEditable(position));
            this.inputViews.add(position, spacing);
            this.valueViews.add(position, null);
            this.secondaryViews.add(position, null);
            this.labelViews.add(position, null);

            LinearLayout progressLayout = app.ui7.ViewFactory.createProgressView(this.getContext(), this.model, position);
            progressLayout.setId(position);
            return progressLayout;
        }

        // A normal row is made of four views (value label, secondary label, input and detail
        // label) wrapped in a MultiTextItem. Each is inserted at position so the lists stay
        // parallel.
        ValueTextView valueView = app.ui7.ViewFactory.createLabelView(this.getContext(), this.model, this.model.getItemType(position), this.model.isCompact(position), position);
        ValueTextView secondaryView = app.ui7.ViewFactory.createSimpleLabel(this.getContext(), this.model, position);
        View inputView = ItemViewFactory.createView(
                this.getContext(),
                this.model,
                this.compactLayout,
                position,
                this,
                this.viewCreator,
                this.eventSinkCopy,
                this.listener,
                this,
                this,
                false);
        ValueTextView labelView = app.ui7.ViewFactory.createDetailLabel(this.getContext(), this.model, position);

        inputView.setTag(tagKeyValid, this.model.isEditable(position));

        this.valueViews.add(position, valueView);
        this.secondaryViews.add(position, secondaryView);
        // The id equals the model position; onItemSelected reads this id back as the row index.
        inputView.setId(position);
        labelView.setId(position);

        // Label-type items with a nonzero event id report value changes to this screen. That
        // requires the input view to be a ValueTextView, which the cast assumes.
        if (ByteCodeRules.isLabelType(this.model.getItemType(position))) {
            if (this.model.getEventId(position) != 0) {
                ((ValueTextView) inputView).setValueChangeListener(this);
                labelView.setValueChangeListener(this);
            }
        }

        this.inputViews.add(position, inputView);
        this.labelViews.add(position, labelView);
        MultiTextItem itemView = new MultiTextItem(
                this.getContext(),
                this.model.getRowHeight(),
                this.model.getColumnSizeType(position),
                this.model.getItemType(position),
                false,
                0,
                this.model.hasBackground(position),
                this.model.getBackgroundColor(position),
                this.model.getBackgroundShape(position),
                valueView,
                secondaryView,
                inputView,
                labelView,
                hgItem != null,
                this.model.getLabelTextAlignment(position),
                this.model.getValueTextAlignment(position),
                this.model.getCanvas(),
                false
        );
        itemView.setId(position);

        return itemView;
    }

    /**
     * Drains only the queued groups (false means not all of them), then lets the base class update
     * visibility. An invalidate forces a redraw when a scroll target exists, and that redraw
     * reschedules scrollRunnable from onDraw.
     */
    @Override
    public void applyUpdates() {
        this.refreshGroups(this.model, false);
        this.regroupAll(false);
        this.updateVisibility(this.model);

        if (this.scrollIndex != -1) {
            this.invalidate();
        }
    }

    /**
     * The model is not changed here; an event goes to the sink instead. Expanding sends a null
     * value and collapsing sends "X".
     */
    @Override
    public void onExpandChanged(int position, boolean expanded) {
        short answerId = this.model.getAnswerId(position);
        String pairing = this.model.getPairing(position);
        AnswerRecord expansionModification = new AnswerRecord(answerId, pairing, expanded ? null : "X");
        this.eventSink.onAction(this.createEvent(this.model.getEventId(position), expansionModification));
    }

    /**
     * On a MultiTextItem row the error text is shown styled with the model's error colour. On
     * other rows, such as group headers and progress rows, only the detail label is rebound
     * through onValueSelected.
     */
    @Override
    public void onValueChanged(int position, String errorText) {
        View itemView = this.itemViews.get(position);
        if (itemView instanceof  MultiTextItem) {
            ((MultiTextItem) itemView).setValueInfoStyled(errorText, Color2.OPAQUE_DEFAULT, this.model.getErrorColor(position), this.model.isGroupItem(position) && this.model.isHorizontalGroup(this.model.getGroupId(position)));
        } else {
            onValueSelected(position);
        }
    }

    @Override
    public void setSearchText(String name) {
        this.applySearchText(name);
    }

    /**
     * Headers of expandable groups can attach or detach member rows, so the keyboard actions are
     * recomputed after them. Horizontal headers only restyle, and any other row is rebound.
     */
    @Override
    public void updateItem(int index) {
        new StringBuilder().append("updateItem(idx=").append(index).append(")");

        if (this.model.isGroupHeader(index)) {
            byte groupId = this.model.getGroupId(index);
            if (this.model.isHorizontalGroup(groupId)) {
                this.updateHorGroup(index, groupId);
            } else {
                this.updateGroupWidget(index, groupId);
                this.updateFocusableEditors(null);
            }
        } else {
            this.updateItemViews(index);
        }
    }

    /**
     * Rebuilds itemTable from scratch in filter order, so afterwards its children follow the
     * filter rather than model positions. A header clears its own member table, so the filter must
     * list a header before its members or members added earlier are dropped. Members of a group
     * that is in the filter go into that group's table and leave a spacer in itemTable. Any other
     * item is pulled out of its group table and attached directly.
     */
    @Override
    public void showItems(int[] filter) {
        this.itemTable.removeAllViews();

        for (int index : filter) {

            boolean isInGroup = this.model.isInFilteredGroup(index, filter);

            byte group = this.model.getGroupId(index);
            Byte groupId = group;
            if (this.model.isGroupHeader(index)) {
                boolean showTexts = this.model.isGroupExpanded(groupId.byteValue());
                LinearLayout groupTitlesLayout = (LinearLayout) this.itemViews.get(index);
                TableLayout groupItemsTable = this.groupTables.get(groupId);

                if (groupItemsTable != null) {
                    groupItemsTable.removeAllViews();
                }

                this.itemTable.addView(groupTitlesLayout);
                // A collapsed group shows only its header; its member table is detached from the
                // header's layout.
                if (!showTexts && groupItemsTable != null) {
                    groupTitlesLayout.removeView(groupItemsTable);
                }
            } else if (isInGroup) {

                View itemView = this.itemViews.get(index);

                TableLayout groupItemsTable = this.groupTables.get(groupId);

                if (groupItemsTable != null) {
                    groupItemsTable.addView(itemView);
                }

                View spacing = new View(this.getContext());
                spacing.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                this.itemTable.addView(spacing);
            } else {

                TableLayout groupItemsTable = this.groupTables.get(groupId);
                View itemView = this.itemViews.get(index);

                if (this.model.isGroupItem(index) && groupItemsTable != null) {
                    groupItemsTable.removeView(itemView);
                }

                this.itemTable.addView(itemView);
            }
        }
        this.updateFocusableEditors(filter);
    }

    @Override
    public void onSearchQuery(View view, String query) {
        // The query is not applied locally; it goes to the sink as a request tagged with this
        // screen's id.
        TextValueData textValueData = new TextValueData(this.model.getScreenId(), query);
        this.eventSink.onRequest(textValueData);
    }

    /**
     * Rebinds the detail label of the row and re-arranges its texts with null alignments. Rows
     * without a detail label, such as progress rows, are left unchanged.
     */
    @Override
    public void onValueSelected(final int position) {
        View item = this.itemViews.get(position);
        View labelView = this.labelViews.get(position);

        if (labelView != null) {
            app.ui7.ViewFactory.bindDetailLabel(this.labelViews.get(position), this.model, position);

            if (item instanceof MultiTextItem) {
                ((MultiTextItem) item).arrangeTexts(
                        (this.model.isGroupItem(position) && this.model.isHorizontalGroup(this.model.getGroupId(position))),
                        null,
                        null
                        );
            }
        }
    }

    /**
     * Returns an answer only for a row in one of a few states, and null otherwise. A text item
     * qualifies when it is focused, flagged with an error and its text now passes InputValidator
     * against the choice labels. A radio group always qualifies, and a single radio option
     * qualifies when focused. A text box, stepper field or multi-input box qualifies when focused
     * and flagged with errors. Positions past the end of the list give null.
     */
    public AnswerRecord getItemAnswer(int pos) {
        if (pos >= this.inputViews.size()) {
            return null;
        }
        View item = this.inputViews.get(pos);

        if (item instanceof TextItemEditText) {
            TextItemEditText textItemEditText = (TextItemEditText) item;

            ChoiceOption[] choiceList = this.model.getChoices(pos);

            String[] itemStringList = new String[choiceList.length];

            for (int i = 0; i < choiceList.length; i++) {
                itemStringList[i] = choiceList[i].getLabel();
            }


            if (     textItemEditText.hasFocus() &&
                    textItemEditText.hasError() &&
                    InputValidator.validate(textItemEditText.getText().toString(), this.model.getItemType(pos), true, itemStringList)) {

                return collectAnswer(pos);
            }
        } else if (item instanceof RadioChoiceGroup) {
            RadioChoiceGroup rg = (RadioChoiceGroup) item;
            return collectAnswer(pos);
        } else if (item instanceof RadioOption) {
            RadioOption radioButton = (RadioOption) item;
            if (radioButton.hasFocus()) {
                return collectAnswer(pos);
            }
        } else if (item instanceof TextItemTextBox) {
            TextItemTextBox textItemTextBox = (TextItemTextBox) item;
            if (textItemTextBox.hasFocus() && textItemTextBox.hasError()) {
                return collectAnswer(pos);
            }
        } else if (item instanceof FormFieldView) {
            FormFieldView formFieldView = (FormFieldView)item;
            TextItemEditText editText = formFieldView.getStepperEditText();

            if (editText != null && editText.hasFocus() && editText.hasError() && formFieldView.hasError()) {
                return collectAnswer(pos);
            }

        } else if (item instanceof MultiInputField) {
            MultiInputField multiInputField = (MultiInputField) item;

            List<TextItemEditText2> itemBoxes = multiInputField.getInputBoxes();
            for (TextItemEditText2 textBox : itemBoxes) {
                if (textBox.hasFocus() && textBox.hasError() && multiInputField.hasError()) {
                    return collectAnswer(pos);
                }
            }
        }

        return null;
    }

    /**
     * Reapplies the layout's margins and padding to one horizontal group and rebuilds its cell
     * grid from the current screenSize. The rebuilt grid is handed to the group view together with
     * itemViews, from which its rows are taken. An unknown group id does nothing.
     */
    protected void refreshGroup(final FormLayout layout, byte groupID) {
        HorizontalGroupLayout groupView = this.horGroupLayouts.get(groupID);

        if (groupView != null) {

            Border endAlign = layout.getEndAlignFor(groupID);
            Border startAlign = layout.getStartAlignFor(groupID);

            ViewStyleHelper.applyMarginsToViews(endAlign, groupView);
            ViewStyleHelper.applyPaddingToViews(startAlign, groupView);
            HorizontalGroupItem[][] items = layout.buildItemGrid(
                    groupID,
                    this.computeOffset(this.screenSize, this.model, this.model, groupID),
                    this,
                    ViewTreeHelper.getInstance());

            groupView.rebuild(items, this.itemViews);
        }
    }

    protected void refreshGroups(final FormLayout layout, boolean initializing) {

        // With initializing set, every horizontal group is rebuilt; otherwise only the queued
        // ones. The queue is cleared in both cases.
        if (initializing || this.pendingHorGroups.size() != 0) {
            if (initializing) {
                Enumeration<Byte> keyEnumeration = this.horGroupLayouts.keys();
                while (keyEnumeration.hasMoreElements()) {
                    byte groupID = keyEnumeration.nextElement().byteValue();
                    this.refreshGroup(layout, groupID);
                }
            } else {
                for (int i = 0; i < this.pendingHorGroups.size(); i++) {
                    this.refreshGroup(layout, this.pendingHorGroups.get(i));
                }
            }

            this.pendingHorGroups.clear();
        }
    }

    /**
     * Releases per-widget resources while the screen is hidden: a dropdown is reset, a date popup
     * dismissed, slider layout listeners removed and text items released.
     */
    @Override
    public void onScreenHidden() {
        super.onScreenHidden();
        for (View inputView : this.inputViews) {
            if (inputView instanceof DialogAnswerField) {
                ((DialogAnswerField) inputView).reset();
            } else if (inputView instanceof DateEditText) {
                ((DateEditText) inputView).dismissPopup();
            } else if (inputView instanceof SliderField) {
                ((SliderField) inputView).removeLayoutListeners();
            } else if (inputView instanceof TextItemEditText) {
                ((TextItemEditText) inputView).release();
            }
        }
    }

    /**
     * Moves the member rows of one expandable group into that group's table, in the order the
     * model lists them. Clearing the table first lets rows already in it be added again in the
     * current order; removeAllViewsInLayout does this without requesting a new layout. The group
     * must have a table in groupTables.
     */
    protected void regroupItems(byte groupId) {

        int[] group = this.model.getGroupItemIndices(groupId);

        TableLayout groupItemsTable = this.groupTables.get(groupId);
        groupItemsTable.removeAllViewsInLayout();

        for (int index = 0; index < group.length; index++) {
            int i = group[index];
            View item = this.itemViews.get(i);

            // This relies on itemTable child i being row i. When it is, the row is swapped for a
            // spacer at the same index, so later indices keep lining up.
            if (itemViews.get(i).equals(itemTable.getChildAt(i))) {
                itemTable.removeViewAt(i);
                View spacing = new View(getContext());
                spacing.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                itemTable.addView(spacing, i);

                // The plain tag drives removeItem, and tag_group_id tells it which group
                // table holds the row.
                item.setTag("GROUPITEM");
                item.setTag(R.id.tag_group_id, groupId);

            }
            this.groupTables.get(groupId).addView(this.itemViews.get(i), index);
        }
    }

    /**
     * Same pattern as refreshGroups: initializing regroups every expandable group, otherwise only
     * the queued ones, and the queue is cleared either way.
     */
    protected void regroupAll(boolean initializing) {
        if (initializing || this.pendingGroups.size() != 0) {
            if (initializing) {
                Enumeration<Byte> keyEnumeration = this.groupWidgets.keys();
                while (keyEnumeration.hasMoreElements()) {
                    byte groupID = keyEnumeration.nextElement().byteValue();
                    this.regroupItems(groupID);
                }
            } else {
                for (int i = 0; i < this.pendingGroups.size(); i++) {
                    this.regroupItems(pendingGroups.get(i).byteValue());
                }
            }
            this.pendingGroups.clear();
        }
    }

    @Override
    public void clearFocus() {

        int count = this.inputViews.size();

        for (int i = 0; i < count; i++) {
            View view = this.inputViews.get(i);
            // This covers every input view, placeholders included.
            view.clearFocus();
        }
    }

    @Override
    public void clearState() {

    }

    @Override
    public void beginUpdates() {

    }

    /**
     * True only when some EditText is focused and its editable tag is true.
     */
    @Override
    public boolean isInteractive() {
        final int count = this.inputViews.size();
        for (int i = 0; i < count; i++) {

            View view = this.inputViews.get(i);
            if (view instanceof EditText) {
                boolean t = (boolean) view.getTag(tagKeyValid);
                if (t && view.isFocused()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets each input view's id and index tag to its position and stores the model's answer id in
     * a tag. Calling it again after positions shift keeps onItemSelected and validateInputs
     * pointing at the right rows. Children of ViewGroup inputs get the same id, so a selection on
     * a child resolves to its row. A group header without a subgroup also passes its index to its
     * group widget.
     */
    @Override
    public void updateViewIds() {
        final int count = this.inputViews.size();


        for (int i = 0; i < count; i++) {

            int index = i;
            View inputView = this.inputViews.get(index);
            boolean isGroup = this.model.isGroupHeader(index);
            View groupTitles = null;

            if (isGroup) {
                if (! this.model.hasSubgroup(index)) {
                    groupTitles = this.itemViews.get(index);
                    assignGroupLayoutId(groupTitles, index);
                }
            } else if ((inputView instanceof ViewGroup) && (!this.model.isGroupHeader(index))) {
                ViewGroup horizontalLayout = (ViewGroup) inputView;
                for (int j = 0; j < horizontalLayout.getChildCount(); j++) {
                    View child = horizontalLayout.getChildAt(j);
                    child.setId(index);
                }
            }

            inputView.setId(index);

            inputView.setTag(R.id.tag_view_index, Integer.valueOf(index));
            inputView.setTag(R.id.tag_answer_id, Short.valueOf(this.model.getAnswerId(index)));

        }
        this.updateFocusableEditors(null);
    }

    @Override
    public boolean canNavigate(boolean showErrors) {
        // Feedback is always shown; showErrors only decides whether the first failing view is
        // refreshed.
        return this.validateInputs(showErrors, true);
    }

    @Override
    public Object getEventData() {
        // Returns the answer of the first position, in position order, for which getItemAnswer
        // gives one.
        final int count = this.inputViews.size();
        for (int i = 0; i < count; i++) {
            AnswerRecord answers = getItemAnswer(i);
            if (answers != null) {
                return answers;
            }
        }
        return null;
    }

    @Override
    public void removeItem(int position, boolean remove) {

        View view = this.itemViews.get(position);

        // The string tag set in addItem or regroupItems selects the branch. An untagged
        // view falls through to the last branch.
        String type = (String) view.getTag();

        // Horizontal group and expandable group headers drop their hashtable entries and detach
        // only when remove is true.
        if (StringUtil.equalsNullSafe(type, "HORGROUP")) {

            if (remove) {
                Byte groupId = (Byte) view.getTag(R.id.tag_group_id);
                this.horGroupLayouts.remove(groupId);
                this.removeItemView(position);
            }
        } else if (StringUtil.equalsNullSafe(type, "GROUP")) {

            if (remove) {
                Byte groupId = (Byte) view.getTag(R.id.tag_group_id);
                this.groupWidgets.remove(groupId);
                this.groupLayouts.remove(groupId);
                this.groupTables.remove(groupId);
                this.removeItemView(position);
            }
        } else if (StringUtil.equalsNullSafe(type, "GROUPITEM")) {

            Byte groupId = (Byte) view.getTag(R.id.tag_group_id);

            View itemView = this.itemViews.get(position);
            this.clearRowViews(itemView);

            TableLayout groupItemsTable = this.groupTables.get(groupId);
            if (groupItemsTable != null && remove) {
                groupItemsTable.removeView(itemView);
            }
        } else if (StringUtil.equalsNullSafe(type, "HORGROUPITEM")) {

            // Removing a cell changes the horizontal grid, so its group is queued for a rebuild.
            Byte groupId = (Byte) view.getTag(R.id.tag_group_id);
            if (groupId != null) {
                this.pendingHorGroups.add(groupId);
            }
            if (remove) {
                this.removeItemView(position);
            }
        } else {
            if (remove) {
                this.removeItemView(position);
            }
        }

        // List state is dropped in every case, even when remove is false and views stay attached.
        this.removeItemState(position);
    }

    /**
     * Validates with full feedback and refreshing. On failure it posts a reset of the footer's OK
     * button so the button no longer looks pressed.
     */
    @Override
    public boolean isReady() {

        boolean result = validateInputs(true, true);
        if (!result) {
            final FooterBar f = this.findFooterBar();
            if (f != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        f.setOkButtonPressed(false);
                    }
                });
            }
        }
        return result;
    }

    /**
     * Horizontal grid offsets depend on the viewport size, so every horizontal group is rebuilt
     * for the new size.
     */
    @Override
    public void applyState(Size2 viewPortSize) {
        this.screenSize = viewPortSize;
        this.refreshGroups(this.model, true);
    }

    @Override
    public void refreshView() {

        int focusPreference = KeyboardHelper.getStoredKeyboardState(this.getContext());

        int count = this.model.getItemCount();

        // Runs only with a non-zero stored keyboard preference, a non-empty model and no scroll
        // target. Only the first item that needsFocus accepts is handled, and every switch branch
        // then returns.
        if ((focusPreference != 0) && count != 0 && this.model.getScrollIndex() == -1) {
            for (int i = 0; i < count; i++) {
                byte type = this.model.getItemType(i);
                boolean isEditable = FieldFormatter.isEditableType(this.model.isEditable(i), type);

                if (needsFocus(isEditable, type)) {

                    View view = this.inputViews.get(i);
                    switch (type) {
                        case 2:
                        case 5:
                        case 35:
                            // Types 2, 5 and 35 request focus with preference 1 or 2, then fall
                            // through to the next check. With preference 1 focus is requested a
                            // second time there, while preference 2 returns without a second
                            // request.
                            if ((focusPreference == 2) ||
                                    (focusPreference == 1)) {
                                view.requestFocus();
                            }
                            // fall through
                        case 0:
                        case 1:
                        case 3:
                        case 4:
                        case 7:
                            if ((focusPreference == 1)) {
                                view.requestFocus();
                            }
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Non-editable items never qualify; editable ones qualify only for the listed types.
     */
    private boolean needsFocus(boolean isEditable, byte type) {
        if (!isEditable) {
            return false;
        }
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 14:
            case 21:
            case 23:
            case 24:
            case 35:
            case 65:
            case 66:
            case 67:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void addItem(int position, boolean addToContainer) {

        // Builds the views for one model position and inserts them at that index in every parallel
        // list. With addToContainer true it also places a view at the same child index of itemTable.
        // Grouped items leave a zero-size spacer there, so itemTable child i keeps lining up with
        // item i.
        View item = null;
        byte groupId = this.model.getGroupId(position);
        Byte groupByte = new Byte(groupId);

        // A horizontal header builds its grid right away and stores it in the tag_horgroupitems
        // tag, which its member items search later.
        if (this.model.isGroupHeader(position)) {
            if (this.model.isHorizontalGroup(groupId)) {

                HorizontalGroupItem[][] items = this.model.buildItemGrid(
                        groupId,
                        this.computeOffset(this.screenSize, this.model, this.model, groupId),
                        this,
                        ViewTreeHelper.getInstance());

                HorizontalGroupLayout groupView = new HorizontalGroupLayout(
                        this.getContext(),
                        items,
                        this.model.getGroupStyle(groupId),
                        this.model.getGroupColumns(groupId),
                        this.model.getGroupAlignment(groupId));
                groupView.setTag(R.id.tag_horgroupitems, items);
                groupView.setTag(R.id.tag_group_id, groupByte);
                this.horGroupLayouts.put(groupId, groupView);

                ViewStyleHelper.setBackgroundShape(groupView, this.model.hasBackground(position), this.model.getBackgroundColor(position), this.model.getBackgroundShape(position), UiDimens.cornerRadiusSmall);

                byte parentGroup = this.model.getParentGroup(groupId);
                // A horizontal group nested in a parent group goes into the parent's table at the
                // row i where the parent's index list holds this position, and leaves a spacer in
                // itemTable.
                if (parentGroup != -1) {
                    this.itemViews.add(position, groupView);
                    groupView.setTag("GROUPITEM");

                    int[] rowIndices = this.model.getGroupItemIndices(parentGroup);
                    int count = rowIndices.length;

                    for (int i = 0; i < count; i++) { // traverse the table row index array and add the group item in a new row
                        if (position == rowIndices[i]) {
                            this.groupTables.get(parentGroup).addView(groupView, i);
                        }
                    }

                    if (addToContainer) {
                        View spacing = new View(this.getContext());
                        spacing.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                        this.itemTable.addView(spacing, position);
                    }

                } else {
                    groupView.setTag("HORGROUP");
                    this.itemViews.add(position, groupView);

                    if (addToContainer) {
                        this.itemTable.addView(groupView, position);
                    }
                }

                // Horizontal headers have no input of their own; a placeholder with editable FALSE
                // keeps the lists parallel.
                View inputView = new View(getContext());
                inputView.setTag(tagKeyValid, Boolean.FALSE);
                this.inputViews.add(position, inputView);
                this.valueViews.add(position, new ValueTextView(this.getContext()));
                this.secondaryViews.add(position, new ValueTextView(this.getContext()));
                this.labelViews.add(position, new ValueTextView(this.getContext()));

            } else {

                boolean showTexts = this.model.isGroupExpanded(groupId);
                if (!this.pendingGroups.contains(groupId)) {
                    this.pendingGroups.add(groupId);
                }
                item = createGroupLayout(position, groupId);
                item.setTag("GROUP");
                item.setTag(R.id.tag_group_id, new Byte(groupId));
                this.itemViews.add(position, item);

                if (addToContainer) {
                    this.itemTable.addView(item, position);
                }

                // A group that starts collapsed has its member table detached from its outer
                // layout.
                if (!showTexts) {
                    this.groupLayouts.get(groupByte).removeView(this.groupTables.get(new Byte(groupByte.byteValue())));
                }
            }
        } else if (this.model.isGroupItem(position)) {
            HorizontalGroupItem hgItem = null;
            if (this.model.isHorizontalGroup(groupId)) { // If the item is horizontal, it can be found in the horGroupLayouts table.
                HorizontalGroupItem[][] items = (HorizontalGroupItem[][]) this.horGroupLayouts.get(groupId).getTag(R.id.tag_horgroupitems);
                // Searches the header's stored grid for the cell whose item index equals position;
                // the labelled break leaves that cell in hgItem.
                search:
                for (int a = 0; a < items.length; a++) { // Traverse the grid to find the group item with an index equal to the current position
                    for (int b = 0; b < items[a].length; b++) {
                        hgItem = items[a][b];
                        if (hgItem.getItemIdx() == position) {
                            break search;
                        }
                    }
                }
                item = createItemViews(position, hgItem);
                item.setTag("HORGROUPITEM");
                this.itemViews.add(position, item);

                if (!this.pendingHorGroups.contains(groupId)) {
                    this.pendingHorGroups.add(groupId);
                }

            } else {
                item = createItemViews(position, hgItem);
                item.setTag(R.id.tag_group_id, groupByte);
                this.itemViews.add(position, item);
                item.setTag("GROUPITEM");
                // The group is queued so regroupAll moves this row into the group's table.
                this.pendingGroups.add(groupId);
            }

            if (addToContainer) {
                View spacing = new View(this.getContext());
                spacing.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                this.itemTable.addView(spacing, position);
            }
        } else {
            item = createItemViews(position, null);
            item.setTag("NORMALITEM");
            this.itemViews.add(position, item);
            if (addToContainer) {
                this.itemTable.addView(item, position);
            }
        }
        ViewStyleHelper.applyMarginsToViews(this.model.getMargins(position), item);
        ViewStyleHelper.applyPaddingToViews(this.model.getPadding(position), item);
    }

    /**
     * Clears focus from the previously selected view before returning the input view at index.
     */
    @Override
    protected View getViewAt(int index) {
        if (this.focusedView != null) {
            this.focusedView.clearFocus();
        }
        return this.inputViews.get(index);
    }

    @Override
    protected int getViewOffset(View inputView) throws Exception {
        // Which ancestors are summed depends on whether the scroll target is a progress row (type
        // 9) and whether it belongs to a group, because those rows are nested at different depths.
        // Each branch casts parents without checking, and any failure is thrown to the caller.
        if (this.model.getItemType(this.scrollIndex) != 9) {
            byte groupId = this.model.getGroupId(this.scrollIndex);

            if (groupId != -1) {

                return computeViewOffset(inputView);
            } else {

                View frmLayout = (View) inputView.getParent();
                View tblRow = (View) frmLayout.getParent();

                View frmLayout2 = (View) tblRow.getParent();
                View tbl = (View) frmLayout2.getParent();

                // For an ungrouped non-progress row, the four-level climb returns only the tops of
                // its two highest levels.
                return tbl.getTop() + frmLayout2.getTop();
            }
        } else {

            if (this.model.getGroupId(this.scrollIndex) != -1) {

                View frmLayout = (View) inputView.getParent();
                View tblRow = (View) frmLayout.getParent();
                View tbl = (View) tblRow.getParent();

                return tbl.getTop() + tblRow.getTop() + frmLayout.getTop() + inputView.getTop();
            } else {
                View tblRow = (View) inputView.getParent();
                return tblRow.getTop() + inputView.getTop();
            }
        }
    }

    /**
     * Every draw pauses the notifier and pushes scrollRunnable 500 ms later, so the runnable fires
     * only after drawing has been quiet for 500 ms. Draws at 0, 200 and 400 ms make it run at
     * about 900 ms, and the notifier stays paused until then.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        PausableHandler h = ZenlaroClientProxy.getInstance().getHostActivity().getNotifier();
        h.setPaused(true);
        h.removeCallbacks(scrollRunnable);
        h.postDelayed(scrollRunnable, 500);
    }

    Runnable scrollRunnable = new Runnable() {

        @Override
        public void run() {

            final PausableHandler h = ZenlaroClientProxy.getInstance().getHostActivity().getNotifier();

            // focusItem sets anchorIndex again from the model, so resetting it to -1 afterwards
            // makes sure a later draw does not repeat the focus.
            if (anchorIndex > -1) {
                pendingFocus = true;
                focusItem(anchorIndex);
                anchorIndex = -1;
            }
            h.setPaused(false);
        }
    };

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // DONE hides the keyboard and clears focus, which ends editing on the last field. Any
        // other action is passed to KeyboardHelper.moveFocusToEditText.
        if ( v != null && v instanceof EditText && actionId == EditorInfo.IME_ACTION_DONE) {
            KeyboardHelper.hideCurrentKeyboard();
            v.clearFocus();
            return true;
        }

        return KeyboardHelper.moveFocusToEditText(v, actionId);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v != null && v == this.dummyFocusView && hasFocus) {
            KeyboardHelper.hideCurrentKeyboard();
        }
    }

    @Override
    public void onViewAdded(View child) {

    }

    @Override
    public void onViewRemoved(View child) {
        // Focus is moved on through EditTextUtils.focusNext, which is given the input list and the
        // model.
        EditTextUtils.focusNext(child, this.inputViews, this.model);
    }

    @Override
    public void onViewSelected(View child) {

    }

    /**
     * Moves focus to the input at pos and may toggle the keyboard. Any exception, such as an
     * out-of-range position or an empty multi-input field, is caught and logged.
     */
    @Override
    public void focusItem(int pos) {
        try {
            if (this.focusedView != null) {
                this.focusedView.clearFocus();
            }

            View inputItemView = this.inputViews.get(pos);

            // An already focused view causes no keyboard change; a Refreshable one only records
            // the model's focus index.
            if (inputItemView.isFocused()) {
                if (inputItemView instanceof Refreshable) {
                    anchorIndex = this.model.getFocusIndex();
                }
                return;
            }

            if (inputItemView instanceof MultiInputField) {
                MultiInputField multiInputField = (MultiInputField) inputItemView;
                List<TextItemEditText2> inputBoxes = multiInputField.getInputBoxes();

                TextItemEditText2 firstInputBox = inputBoxes.get(0);
                firstInputBox.requestFocus();
                anchorIndex = this.model.getFocusIndex();
            } else if (inputItemView instanceof Refreshable) {
                Refreshable refreshable = (Refreshable) inputItemView;
                refreshable.refresh();
                anchorIndex = this.model.getFocusIndex();
            } else {
                inputItemView.requestFocus();
                anchorIndex = this.model.getFocusIndex();
            }

            // After the branches above anchorIndex holds the model's focus index, so this runs
            // when that index is above -1 or a focus is pending. Preference 0 toggles the keyboard
            // for both type sets, preference 2 only for the second set, and preference 1 for
            // neither.
            if (pendingFocus || anchorIndex > -1) {
                byte type = this.model.getItemType(pos);

                int focusPreference = KeyboardHelper.getStoredKeyboardState(this.getContext());
                switch (type) {
                    case 2:
                    case 5:
                    case 21:
                    case 24:
                    case 35:
                        if (focusPreference == 0) {
                            KeyboardHelper.toggleKeyboard(inputItemView);
                        }
                        break;

                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 7:
                    case 23:
                        if (focusPreference == 0 || focusPreference == 2) {
                            KeyboardHelper.toggleKeyboard(inputItemView);
                        }
                        break;
                }

                this.pendingFocus = false;
            }

        } catch (Exception e) {
            Log.e("SCROLL", "Eception while focusing an item: " + e.toString());
        }
    }

    @Override
    public int measure(String s, Color2 color2) {
        return TextMetrics.computeWidth(s, color2, this.getContext());
    }

    @Override
    public void onItemSelected(View view, Object selection) {

        if (view.getTag(R.id.tag_view_removed) != null) {
            // Removed views still produce events but need to be rejected
            return;
        }

        // The view id is the model position, set in createItemViews and updateViewIds. Children
        // of grouped inputs carry the same id.
        int index = view.getId();

        try {
            // The stored answer-id tag must match the model's answer id at this position. A
            // mismatch, a missing tag or an index outside the list means the event belongs to an
            // outdated row, so it is ignored.
            short questionId = this.model.getAnswerId(index);
            short viewIndex = ((Short) (this.inputViews.get(index)).getTag(R.id.tag_answer_id)).shortValue();
            if (questionId != viewIndex) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        // Only non-label views are remembered, so that getViewAt and focusItem can clear
        // their focus later.
        if (!(view instanceof  ValueTextView)) {
            this.focusedView = view;
        }
        // The row's current value is collected and sent to the sink under the item's event id.
        AnswerRecord record = this.collectAnswer(index);
        ScreenValueChangeData data = this.createEvent(this.model.getEventId(index), record);
        this.eventSink.onAction(data);
    }
}
