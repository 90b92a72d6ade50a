/*
 * Static helpers that turn one QuizData cell, addressed by row and column, into an Android view
 * and keep that view in step with the model. Table cells come from getCellView, which can recycle
 * a view, or from createTableCell, which stacks createTableValueView's view above an info label in
 * a vertical LinearLayout. Form rows use createFormValueView and the MultiTextItem refresh
 * methods. Later calls read view tags written earlier: recycling checks tag_constraint, and focus
 * navigation reads the CellCoordinates default tag. Pending user input lives in a Hashtable keyed
 * "row_col" by buildCellKey, which getRowFromKey and getColumnFromKey parse back.
 */
package app.tablefield.event;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.radio.SelectionListener;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;
import com.zenlaro.client.android.ui.commons.edittext.AutoSuggestEditText;
import com.zenlaro.client.android.ui.commons.edittext.TableAutoSuggestEditText;
import com.zenlaro.client.android.ui.table.widget.TableEditText;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;

import app.base.checkbox.CheckBoxItem;
import app.base.date.DateEditText;
import app.answers.AnswerItem;
import app.answers.DialogAnswerField;
import app.codes.ByteCodeRules;
import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;
import app.events3.ErrorLog;
import app.form4.ChoiceOption;
import app.form4.LabelSpec;
import app.ui.fields.FormFieldView;
import app.ui2.MultiTextItem;
import app.text2.TextCodec;
import app.model2.Canvas2;
import app.index.ItemTree;
import app.model2.Color2;
import app.model2.Theme;
import app.model2.ValueSource;
import app.quiz.model.QuizData;
import app.radio.BaseScreenView;
import app.radio.ValueListener;
import app.radio.ViewEventListener;
import app.tablefield.TableFieldButton;
import app.tablefield.TableFieldCheckBox;
import app.tablefield.TableFieldDate;
import app.tablefield.TableFieldDropdown;
import app.tablefield.TableFieldText;
import app.tablefield.TableFieldLabel;
import ui.search.SearchDateEditText;
import ui.search.SelectEditText;
import ui.search.SearchEditText;
import app.ui.fields.ButtonItemView;
import app.ui.fields.SelectableItemView;
import app.ui.fields.DateField;
import app.ui.fields.RadioField;
import app.ui.fields.LabelView;
import app.ui.helpers.DateUtils2;
import app.ui.helpers.DisplayUtils;
import app.ui.helpers.InputValidator;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import app.ui.helpers.ViewTreeHelper;
import app.ui.style.UiDimens;
import app.ui.style.ViewFactory;
import app.util.StringUtil;
import app.format.TextFormatter;
import app.base.text.BaseTextField;
import app.base.label.ValueTextView;
import model.PositionException;
import screen.Refreshable;

import java.util.Date;
import java.util.Hashtable;

/**
 * Handles creation, configuration and recycling of individual cell views inside a table.
 *
 * <p>
 * This class is responsible for translating a model cell (via {@link QuizData} accessors) into
 * a concrete Android {@link View}. It supports both creating a brand-new view and reusing/updating
 * a previously recycled view (provided through the {@code view} parameter).
 *
 * <p>
 * View tags like {@code R.id.tag_field_valid}, {@code R.id.tag_highlighted_item} and
 * {@code R.id.tag_editfield_readonly} are used to decide whether an existing recycled view can be
 * reused and whether its background has to be rebuilt.
 */
public class KeyHandler {

    /**
     * Updates visibility for a pair of {@link TextView}s that represent mutually exclusive text
     * slots (for example: primary label and secondary/alternative label).
     *
     * <p>
     * Rules:
     * <ul>
     *   <li>If <strong>both</strong> are blank: show the <strong>first</strong>, keep a
     *   minimum height (button-like height) and hide the <strong>second</strong>.</li>
     *   <li>If <strong>neither</strong> is blank: show both, and remove their minimum heights.</li>
     *   <li>If only <strong>first</strong> is blank: hide the <strong>first</strong> and show the
     *   <strong>second</strong>, applying a minimum height to the second.</li>
     *   <li>If only <strong>second</strong> is blank: show the <strong>first</strong> and hide the
     *   <strong>second</strong>, applying a minimum height to the first.</li>
     * </ul>
     *
     * @param first  Primary text slot. May be {@code null}.
     * @param second Secondary text slot. May be {@code null}.
     */
    public static void updateTextPairVisibility(TextView first, TextView second) {
        // If either slot is null the method returns at once, and the other slot is left untouched
        // as well.
        if (first == null || second == null) {
            return;
        }

        // Both flags are read before any view changes, so exactly one of the four branches below
        // runs for every combination of the two flags.
        boolean firstEmpty = app.util.StringUtil.isBlank(first.getText().toString());
        boolean secondEmpty = app.util.StringUtil.isBlank(second.getText().toString());

        // Example: first holds "" and second holds "" gives both flags true, so this branch keeps
        // the first slot visible at UiDimens.buttonMinHeight and hides the second; the cell then
        // never collapses to zero height.
        if (firstEmpty && secondEmpty) {
            first.setMinimumHeight(UiDimens.buttonMinHeight);
            second.setMinimumHeight(0);
            first.setVisibility(View.VISIBLE);
            second.setVisibility(View.GONE);
        } else if (!firstEmpty && !secondEmpty) {
            first.setMinimumHeight(0);
            second.setMinimumHeight(0);
            first.setVisibility(View.VISIBLE);
            second.setVisibility(View.VISIBLE);
        } else if (firstEmpty && !secondEmpty) {
            first.setMinimumHeight(0);
            second.setMinimumHeight(UiDimens.buttonMinHeight);
            first.setVisibility(View.GONE);
            second.setVisibility(View.VISIBLE);
        } else if (!firstEmpty && secondEmpty) {
            first.setMinimumHeight(UiDimens.buttonMinHeight);
            second.setMinimumHeight(0);
            first.setVisibility(View.VISIBLE);
            second.setVisibility(View.GONE);
        }
    }

    /**
     * Returns (creates or reuses) the {@link View} that should be displayed for a specific table cell.
     *
     * @param view                A previously created view that can be reused. May be {@code null}.
     *                            It is reused only if its stored cell type matches the current one.
     * @param c                   The {@link Context} used to inflate layouts and create views.
     * @param showCellContentFlag Flag passed to the check box widget on creation.
     * @param data                {@link QuizData} model adapter providing cell configuration and values.
     * @param row                 Row index of the cell inside the table.
     * @param col                 Column index of the cell inside the table.
     * @param el                  {@link ErrorLog} used when parsing date values.
     * @param mainScreen          {@link Refreshable} passed to the interactive widgets.
     * @param changeDataTable     Table with user input values (keyed by {@link #buildCellKey(int, int)}),
     *                            used in place of the model value when present.
     * @param selectionListener   Value change listener passed to stepper cells.
     * @param owner               Parent {@link BaseScreenView}, passed to stepper cells.
     * @param compactFactor       Minimum height for newly created label and stepper cells.
     * @return The reused or newly created cell view, or an empty placeholder cell if the cell
     * is not initialized in the model.
     */
    public static View getCellView(View view, Context c, boolean showCellContentFlag, QuizData data, int row, int col,
                                   ErrorLog el, Refreshable mainScreen, Hashtable changeDataTable, SelectionListener selectionListener, BaseScreenView owner, int compactFactor) {
        // A PositionException from any QuizData getter in this block, for a cell the model has not
        // initialized, ends in the placeholder from createEmptyCell. Other exceptions, such as a
        // ClassCastException from a recycled view of an unexpected class, are not caught here and
        // reach the caller.
        try {
            // tag_constraint holds the cell type that setStateTags or createTableCell wrote when
            // the view was last bound. A view without that tag is dropped here, so each branch
            // below sees either null or a view whose old type is known. The cast expects the tag
            // to be a Byte.
            Byte lastCellType = view != null ? (Byte) view.getTag(R.id.tag_constraint) : null;
            if (lastCellType == null) view = null;
            View cellView;

            byte cellType = data.getType(row, col);
            byte formatCode = data.getFormatCode(row, col);
            // A value the user typed, stored under buildCellKey(row, col), wins over the model
            // value. Example: row 2, column 5 looks up "2_5"; if that key is absent,
            // data.getValue(2, 5) is shown. changeDataTable must not be null.
            String changedValue = (String) changeDataTable.get(buildCellKey(row, col));
            String cellValue = changedValue == null ? data.getValue(row, col) : changedValue;

            LayoutInflater li = LayoutInflater.from(c);
            Canvas2 canvas = data.getCanvas();
            ValueSource formServerData = data.getValueSource();
            String cellLabel = data.getLabelText(col);
            Color2 labelStyle = data.getLabelStyle(row, col);
            byte layoutStyle = data.getStyle(row, col);
            boolean editable = data.isEditable(row, col);
            Color2 textStyle = data.getTextStyle(row, col);
            byte alignment = data.getAlign(row, col);
            // The bounded screen size is read once from the client proxy instance and passed to
            // the dropdown constructor and reloadItems.
            int scaledWidth = ZenlaroClientProxy.getInstance().getBoundedScreenSize();
            boolean highlighted = data.isHighlighted(row, col);
            int highlightColor = data.getHighlightColor(row, col);
            // Option labels are collected for every cell type. getOptionTexts gives null when the
            // options cannot be read, and this array feeds the autosuggest fields and
            // InputValidator.validate after the switch.
            String[] cellValues = getOptionTexts(row, col, data);
            Color2 suggestBackgroundColor = data.getHintStyle(row, col);
            String cellHint = data.getHint(row, col);
            boolean required = data.isRequired(row, col);

            // Each branch either rebinds the recycled view, when its stored type belongs to the
            // same family, or builds a new one, and every branch assigns cellView. The tags
            // written after the switch are what the next call compares against.
            switch (cellType) {

                // Type 6 cells are a TableFieldDropdown. A recycled one is only rebound when its
                // stored type is also 6.
                case 6: {
                    boolean isReusedView = true;
                    Boolean cellHighlightedBoolean = Boolean.FALSE;
                    Boolean readOnlyBoolean;
                    ChoiceOption[] choices = data.getOptions(row, col);
                    TableFieldDropdown mUimlTableFieldDropDown;
                    // The recycled dropdown is reloaded in place and loses focus. Its previous
                    // highlight and read-only tags are kept so the background decision below can
                    // compare old state with new.
                    if ((view != null) && (lastCellType == 6)) {
                        mUimlTableFieldDropDown = (TableFieldDropdown) view;
                        // applyOptionSelection builds new ChoiceOption objects with the selection
                        // marked, so the options array returned by the model is not modified.
                        mUimlTableFieldDropDown.reloadItems(cellLabel, labelStyle, layoutStyle,
                                cellValue, applyOptionSelection(choices, cellValue), false, editable,
                                textStyle, alignment, scaledWidth, cellHint, required);
                        mUimlTableFieldDropDown.clearFocus();
                        cellHighlightedBoolean = (Boolean) view.getTag(R.id.tag_highlighted_item);
                        readOnlyBoolean = (Boolean) view.getTag(R.id.tag_editfield_readonly);
                    } else {
                        mUimlTableFieldDropDown = new TableFieldDropdown(c,
                                cellLabel, labelStyle, layoutStyle, cellValue, applyOptionSelection(choices, cellValue),
                                false, editable, textStyle, alignment, scaledWidth, canvas, formServerData, mainScreen, data, cellHint, required);
                        // A new view has no stored state, so readOnlyBoolean takes the FALSE that
                        // cellHighlightedBoolean starts with; isReusedView set to false forces the
                        // background build below anyway.
                        readOnlyBoolean = cellHighlightedBoolean;
                        isReusedView = false;
                    }
                    cellView = mUimlTableFieldDropDown;
                    // Rebuild the background only when highlight or read-only state changed
                    if (!isReusedView || cellHighlightedBoolean || (cellHighlightedBoolean && !highlighted)
                            || (!cellHighlightedBoolean && highlighted) || (readOnlyBoolean && editable)
                            || (!readOnlyBoolean && !editable)) {
                        // Trace: a reused view tagged highlighted FALSE and read-only FALSE, now
                        // not highlighted and editable, makes every term false and keeps its old
                        // drawable. The same view now read-only (editable false) matches the last
                        // term and gets a new drawable, and a view tagged highlighted TRUE matches
                        // the second term and is always rebuilt.
                        ViewUtils.setBackgroundDrawable(cellView, ViewFactory.createTextFieldDrawable(canvas, highlighted, highlightColor, editable));
                    }
                    // applyFieldProperties sets the cell's text label as the hint after the
                    // background is in place; it catches its own exceptions, so a hint failure
                    // never stops the cell from being returned.
                    applyFieldProperties(row, col, data, canvas, mUimlTableFieldDropDown);
                    break;
                }

                // Type 11 cells are a TableFieldCheckBox, rebuilt in place through updateSelection
                // when the old view was also type 11.
                case 11: {
                    // Only "X", in any letter case, checks the box; null, an empty string or any
                    // other text leaves it unchecked. getCellValue writes "X" or "" back for this
                    // type, so the round trip stays consistent.
                    boolean isChecked = (cellValue != null) && cellValue.equalsIgnoreCase("X");
                    TableFieldCheckBox itemCheckBox;
                    if ((view != null) && (lastCellType == 11)) {
                        itemCheckBox = (TableFieldCheckBox) view;
                        itemCheckBox.updateSelection(isChecked, editable, cellHint, required);
                    } else {
                        itemCheckBox = new TableFieldCheckBox(c, showCellContentFlag, isChecked, editable, formServerData, canvas,
                                mainScreen, cellHint, required);
                    }
                    cellView = itemCheckBox;
                    // The highlight colour goes on the check box's inner highlight layout rather
                    // than on the check box view itself.
                    if (highlighted) itemCheckBox.getHighlightCheckBoxItemLayout().setBackgroundColor(highlightColor);

                    // Alignment codes 0, 1 and 2 map to left, right and centre; any other code
                    // falls back to left, all vertically centred.
                    if (alignment == 0) {
                        itemCheckBox.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    } else if (alignment == 1) {
                        itemCheckBox.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    } else if (alignment == 2) {
                        itemCheckBox.setGravity(Gravity.CENTER);
                    } else {
                        itemCheckBox.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                    break;
                }

                // Types 8, 13, 15, 16, 25, 26, 27 and 36 are all shown as a read-only
                // TableFieldLabel whose text comes from TextFormatter.
                case 8:
                case 13:
                case 15:
                case 16:
                case 25:
                case 26:
                case 27:
                case 36: {
                    // A label view is recycled only when the new cell is not highlighted and the
                    // old view was not tagged highlighted, so a highlight background set on an
                    // earlier cell is never carried onto this one. Any of the eight label types
                    // may take over another's view.
                    boolean reuseCell = false;

                    if (!highlighted && (view != null) &&
                            ((lastCellType == 8) ||
                                    (lastCellType == 15) ||
                                    (lastCellType == 16) ||
                                    (lastCellType == 36) ||
                                    (lastCellType == 13) ||
                                    (lastCellType == 25) ||
                                    (lastCellType == 26) ||
                                    (lastCellType == 27))) {
                        Boolean cellHighlighted = (Boolean) view.getTag(R.id.tag_highlighted_item);
                        // A missing highlight tag counts the same as FALSE.
                        if (cellHighlighted == null || !cellHighlighted) {
                            reuseCell = true;
                        }
                    }

                    TableFieldLabel cell;
                    if (reuseCell) {
                        cell = (TableFieldLabel) view;
                    } else {
                        cell = new TableFieldLabel(c);
                    }
                    cellView = cell;

                    ViewStyleHelper.applyTextViewStyleAligned(cell, textStyle, alignment);
                    // TextFormatter.format receives the cell type and format code, so the same raw
                    // value can be displayed differently per type.
                    cell.setText(TextFormatter.format(null, null, cellType, cellValue, formatCode));

                    // Line settings are rewritten only for a new view or when the type changed; a
                    // recycled view of the same type already has the right settings.
                    if (!reuseCell || (lastCellType != cellType)) {

                        // When you change between wrapped and non wrapped, you must configure TextView
                        if (cellType == 13) {
                            cell.setEllipsize(TextUtils.TruncateAt.END);
                            cell.setLines(1);
                        } else {
                            cell.setEllipsize(null);
                            cell.setMinLines(0);
                            cell.setMaxLines(Integer.MAX_VALUE);
                        }
                    }

                    if (highlighted) cell.setBackgroundColor(highlightColor);

                    break;
                }

                // Types 28 and 29 share one autosuggest field class, so either may recycle the
                // other's view.
                case 28:
                case 29: {
                    byte suggestLimit = data.getSuggestLimit(row, col);
                    boolean strict = data.isStrict(row, col);

                    ChoiceOption[] choiceOptions = data.getOptions(row, col);

                    // For type 29 the shown value becomes the code of the last option whose
                    // AnswerItem reports itself selected; with no selected option the value from
                    // the change table or model is kept.
                    if (cellType == 29)
                        cellValue = resolveSelectedValue(cellValue, choiceOptions);

                    TableAutoSuggestEditText mUimlTableAutoSuggestEditText;

                    // The stored valid tag is handed back to bindFieldValue; setStateTags always
                    // writes it as TRUE or FALSE, so a view built by this class carries one.
                    if ((view != null) && ((lastCellType == 28) || (lastCellType == 29))) {
                        mUimlTableAutoSuggestEditText = (TableAutoSuggestEditText) view;
                        boolean allowFullWidth = data.isFullWidth(row, col);

                        mUimlTableAutoSuggestEditText.bindFieldValue((Boolean) view.getTag(R.id.tag_field_valid), cellType,
                                editable, cellValue,
                                textStyle, alignment, highlighted,
                                highlightColor, allowFullWidth, canvas, formServerData, mainScreen, cellValues, suggestLimit, strict);

                    } else {
                        // The new field is inflated with no parent, so it gets no layout params
                        // from the inflater and the caller that adds it supplies them.
                        mUimlTableAutoSuggestEditText = (TableAutoSuggestEditText) li.inflate(R.layout.synevel_screens_table_autosuggest_edittext, null);
                        mUimlTableAutoSuggestEditText.initTableField(cellType, false, editable, cellValue, textStyle, alignment, highlighted,
                                highlightColor, data.isFullWidth(row, col), mainScreen, cellValues, suggestLimit, strict, canvas, formServerData, data, cellHint, required);
                    }
                    cellView = mUimlTableAutoSuggestEditText;
                    applyFieldProperties(row, col, data, canvas, mUimlTableAutoSuggestEditText);
                    break;
                }

                // Type 20 cells are a FormFieldView stepper; min, max and step size come from the
                // model and are cast to int, dropping any fractional part.
                case 20: {
                    FormFieldView stepper;
                    if ((view != null) && (lastCellType == 20)) {
                        stepper = (FormFieldView) view;
                    } else {
                        stepper = new FormFieldView(c);
                    }
                    cellView = stepper;
                    int minValue = (int) data.getMinValue(row, col);
                    int maxValue = (int) data.getMaxValue(row, col);
                    int stepSize = (int) data.getStepSize(row, col);
                    byte stepMode = data.getStepMode(row, col);
                    boolean fullWidth = data.isFullWidth(row, col);
                    // Old children are removed without a layout pass before initTableCell builds
                    // the stepper's content again, so a recycled stepper does not end up with two
                    // sets of children.
                    stepper.removeAllViewsInLayout();
                    stepper.initTableCell(cellType, cellValue, minValue, maxValue, stepMode, stepSize, highlighted, highlightColor,
                            textStyle, alignment, editable, fullWidth, canvas, formServerData, mainScreen, selectionListener, owner,
                            cellHint, required);
                    // A type 20 stepper's value view gets the minimum height; initTableCell makes
                    // the value view anew, so it is set after it.
                    stepper.getValueView().setMinimumHeight(compactFactor);
                    break;
                }

                // Type 21 is built like type 20, but instead of a minimum height on the value view
                // its stepper edit text gets the hint styling through applyFieldProperties.
                case 21: {
                    FormFieldView stepper;
                    if ((view != null) && (lastCellType == 21)) {
                        stepper = (FormFieldView) view;
                    } else {
                        stepper = new FormFieldView(c);
                    }
                    cellView = stepper;
                    int minValue = (int) data.getMinValue(row, col);
                    int maxValue = (int) data.getMaxValue(row, col);
                    int stepSize = (int) data.getStepSize(row, col);
                    byte stepMode = data.getStepMode(row, col);
                    boolean fullWidth = data.isFullWidth(row, col);
                    stepper.removeAllViewsInLayout();
                    stepper.initTableCell(cellType, cellValue, minValue, maxValue, stepMode, stepSize, highlighted, highlightColor,
                            textStyle, alignment, editable, fullWidth, canvas, formServerData, mainScreen, selectionListener, owner,
                            cellHint, required);
                    applyFieldProperties(row, col, data, canvas, stepper.getStepperEditText());
                    break;
                }

                // Types 65, 66 and 67 are date fields and may recycle one another's views; the
                // string is parsed per type by DateUtils2, which reports problems to el.
                case 65:
                case 66:
                case 67: {
                    boolean isReusedView;
                    Boolean readOnlyBoolean;
                    Date cellDate = DateUtils2.parseDate(cellValue, cellType, el);
                    Boolean cellHighlightedBoolean = Boolean.FALSE;
                    TableFieldDate mUimlTableFieldDate;

                    if ((view != null) && ((lastCellType == 65) || (lastCellType == 67) || (lastCellType == 66))) {
                        isReusedView = true;
                        mUimlTableFieldDate = (TableFieldDate) view;
                        mUimlTableFieldDate.clearFocus();
                        cellHighlightedBoolean = (Boolean) view.getTag(R.id.tag_highlighted_item);
                        readOnlyBoolean = (Boolean) view.getTag(R.id.tag_editfield_readonly);
                    } else {
                        isReusedView = false;
                        mUimlTableFieldDate = new TableFieldDate(c, cellType, formatCode,
                                cellLabel, suggestBackgroundColor,
                                mainScreen, canvas, formServerData, data);
                        readOnlyBoolean = cellHighlightedBoolean;
                    }
                    cellView = mUimlTableFieldDate;
                    // configure reads highlight, highlight colour, text style and alignment from
                    // data again rather than using the locals read above; the calls are the same,
                    // so the values match.
                    mUimlTableFieldDate.configure(cellDate, data.getTextLabel(row, col), false,
                            editable, data.isHighlighted(row, col), data.getHighlightColor(row, col),
                            data.getTextStyle(row, col), data.getAlign(row, col), cellHint, required);
                    // Same background rule as the dropdown branch: a new view, a view tagged
                    // highlighted, a highlight change or a read-only change rebuilds the drawable.
                    if (!isReusedView || cellHighlightedBoolean || (cellHighlightedBoolean && !highlighted)
                            || (!cellHighlightedBoolean && highlighted) || (readOnlyBoolean && editable)
                            || (!readOnlyBoolean && !editable)) {
                        ViewUtils.setBackgroundDrawable(cellView, ViewFactory.createTextFieldDrawable(canvas, highlighted, highlightColor, editable));
                    }

                    applyFieldProperties(row, col, data, canvas, mUimlTableFieldDate);
                    break;
                }

                // Type 12 shows a bitmap; a recycled image cell is a LinearLayout whose first
                // child is the ImageView added when it was created.
                case 12: {
                    final LinearLayout mLinearLayout;
                    final ImageView mUimlTableFieldImage;
                    if ((view != null) && (lastCellType == 12)) {
                        mLinearLayout = (LinearLayout) view;
                        mUimlTableFieldImage = (ImageView) mLinearLayout.getChildAt(0);
                    } else {
                        mLinearLayout = new LinearLayout(c);
                        mUimlTableFieldImage = new ImageView(c);
                        mLinearLayout.addView(mUimlTableFieldImage);
                    }
                    // Unlike the refresh methods, this sets the bitmap even when it is null, which
                    // clears the image a recycled cell was showing.
                    mUimlTableFieldImage.setImageBitmap((Bitmap) data.getBitmap(row, col));
                    // The image container is made non-focusable, so the focus walks in
                    // focusPreviousInTable and handleRowEnd do not stop on it.
                    mLinearLayout.setFocusable(false);
                    if (alignment == 0) {
                        mLinearLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    } else if (alignment == 1) {
                        mLinearLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    } else if (alignment == 2) {
                        mLinearLayout.setGravity(Gravity.CENTER);
                    } else {
                        mLinearLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                    cellView = mLinearLayout;
                    break;
                }

                // Type 14 cells are a TableFieldButton; a recycled one is updated through
                // updateState with the same arguments the constructor takes, minus the canvas and
                // screen.
                case 14: {
                    final Bitmap bitmap = (Bitmap) data.getBitmap(row, col);

                    if ((view != null) && (lastCellType == 14)) {
                        final TableFieldButton mUimlTableFieldButton = (TableFieldButton) view;
                        mUimlTableFieldButton.updateState(bitmap, data.getBitmapWidth(row, col),
                                data.getWidths(row, col), data.getLabelStyle(row, col), data.getStyle(row, col),
                                data.getIconSize(row, col), data.isEditable(row, col), data.isCentered(row, col), cellHint, required);
                        cellView = mUimlTableFieldButton;
                    } else {
                        cellView = new TableFieldButton(c, bitmap,
                                data.getBitmapWidth(row, col), data.getWidths(row, col),
                                data.getLabelStyle(row, col), data.getStyle(row, col),
                                data.getIconSize(row, col), canvas, mainScreen, editable, data.isCentered(row, col), cellHint, required);
                    }
                    break;
                }

                // Type 19 cells are a LabelView configured from the model's LabelSpec. The minimum
                // height is set only when the view is created; a recycled LabelView keeps the
                // height it already had.
                case 19: {
                    LabelView labelView;
                    if ((view != null) && (lastCellType == 19)) {
                        labelView = (LabelView) view;
                    } else {
                        labelView = new LabelView(c);
                        labelView.setMinimumHeight(compactFactor);
                    }
                    cellView = labelView;
                    labelView.configure(c, textStyle, alignment, data.getLabelSpec(row, col), canvas);
                    break;
                }

                // Type 30 cells are held as a BaseTextField but created as a TableFieldText, and
                // recycling casts to TableFieldText, so only views built that way can be reused
                // here.
                case 30: {
                    Bitmap bitmap = (Bitmap) data.getBitmap(row, col);
                    byte iconMode = data.getIconMode();
                    int[] widths = data.getWidths(row, col);
                    BaseTextField iconButton;

                    if ((view != null) && (lastCellType == 30)) {
                        iconButton = (TableFieldText) view;
                    } else {
                        iconButton = new TableFieldText(c, false, iconMode, formServerData, editable);
                    }
                    iconButton.update(bitmap, iconMode, widths, data.getIconSize(row, col),
                            data.getLabelStyle(row, col), editable, cellHint, required);
                    cellView = iconButton;
                    break;
                }

                // Every type without its own case gets a TableEditText. Only views last bound as
                // types 0, 1, 2, 3, 4, 5, 7 or 35 are recycled, so any other default type always
                // gets a freshly inflated field.
                default: {
                    TableEditText mUimlTableEditText;
                    if ((view != null) && ((lastCellType == 4) || (lastCellType == 3) || (lastCellType == 2)
                            || (lastCellType == 35) || (lastCellType == 5) || (lastCellType == 1)
                            || (lastCellType == 7) || (lastCellType == 0))) {
                        mUimlTableEditText = (TableEditText) view;
                        boolean allowFullWidth = data.isFullWidth(row, col);
                        mUimlTableEditText.bindFieldValue((Boolean) view.getTag(R.id.tag_field_valid), cellType, editable,
                                cellValue, textStyle, alignment, highlighted, highlightColor, allowFullWidth, canvas,
                                formServerData, mainScreen);
                    } else {
                        mUimlTableEditText = (TableEditText) li.inflate(R.layout.synevel_screens_table_edittext, null);
                        mUimlTableEditText.bindField(cellType, false, editable, cellValue, textStyle, alignment,
                                highlighted, highlightColor, data.isFullWidth(row, col), mainScreen, canvas,
                                formServerData, cellHint, required);
                    }
                    cellView = mUimlTableEditText;
                    applyFieldProperties(row, col, data, canvas, mUimlTableEditText);
                    break;
                }
            }

            // The validity check runs on the final shown value, which for type 29 is the resolved
            // option code. Writing the tags after the switch makes them describe exactly the state
            // this call bound.
            setStateTags(cellView, highlighted, editable, InputValidator.validate(cellValue, cellType, editable, cellValues), cellType);
            setCellPositionTags(cellView, row, col);
            // A LinearLayout wrapping exactly one TableFieldLabel also passes the position tags to
            // that child, so the inner label carries the same CellCoordinates and row index as its
            // container.
            if (cellView instanceof LinearLayout && ((LinearLayout) cellView).getChildCount() == 1
                    && ((LinearLayout) cellView).getChildAt(0) instanceof TableFieldLabel) {
                setCellPositionTags(((LinearLayout) cellView).getChildAt(0), row, col);
            }
            return cellView;
        } catch (PositionException e1) {
            // The placeholder has CellCoordinates but no tag_constraint, so passing it back in as
            // view makes the next call build a new view.
            return createEmptyCell(c, row, col);
        }
    }

    /**
     * Shared parser for getRowFromKey and getColumnFromKey. Example: "3_7" gives 3 for the row
     * part and 7 for the column part; a blank key, a key that does not split into exactly two
     * parts, or a part that is not an integer gives -1.
     */
    private static int parseKeyPart(String key, boolean rowPart) {
        String[] parts = splitCellKey(key);
        if (parts == null) {
            return -1;
        }
        try {
            if (rowPart) {
                return Integer.parseInt(parts[0]);
            }
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Sets the cell's text label as the hint of the given EditText, in the canvas hint colour and
     * the cell's hint style. Any exception, whether a PositionException from the getters or one
     * thrown by a null canvas, is logged and swallowed, so the caller still gets its view without
     * a hint.
     */
    private static void applyFieldProperties(int row, int col, QuizData data, Canvas2 canvas, EditText text) {
        try {
            ViewStyleHelper.setHintWithStyle(data.getTextLabel(row, col), canvas.getHintColor(), text, data.getHintStyle(row, col));
        } catch (Exception e) {
            Log.e("TableUtil", "Exception in TableItemUtil: " + e.toString());
        }
    }

    /**
     * This replaces the view's default tag with the CellCoordinates that focus navigation and
     * hasCellPosition read. The row index also goes into its own tag.
     */
    public static void setCellPositionTags(View view, int row, int col) {
        view.setTag(new CellCoordinates(row, col));
        view.setTag(R.id.tag_table_row_idx, new Integer(row));
    }

    /**
     * Writes the tags getCellView reads on the next recycle: valid, highlighted, read-only as the
     * inverse of editable, focused, and the cell type. Each flag is stored as Boolean.TRUE or
     * Boolean.FALSE, never null, so the Boolean unboxing in getCellView's dropdown and date
     * branches has a value for any view passed through here.
     */
    public static void setStateTags(View view, boolean highlighted, boolean editable, boolean valid, byte cellType) {
        if (valid) {
            view.setTag(R.id.tag_field_valid, Boolean.TRUE);
        } else {
            view.setTag(R.id.tag_field_valid, Boolean.FALSE);
        }
        if (highlighted) {
            view.setTag(R.id.tag_highlighted_item, Boolean.TRUE);
        } else {
            view.setTag(R.id.tag_highlighted_item, Boolean.FALSE);
        }
        if (editable) {
            view.setTag(R.id.tag_editfield_readonly, Boolean.FALSE);
        } else {
            view.setTag(R.id.tag_editfield_readonly, Boolean.TRUE);
        }
        // Focus is captured only at bind time; the tag is not updated when focus later moves.
        if (view.isFocused()) {
            view.setTag(R.id.tag_field_focused, Boolean.TRUE);
        } else {
            view.setTag(R.id.tag_field_focused, Boolean.FALSE);
        }
        // Written last, the type tag is what lets getCellView recycle this view for a cell of the
        // same family.
        view.setTag(R.id.tag_constraint, Byte.valueOf(cellType));
    }

    /**
     * Rebinds an existing form value view to the current model cell without creating one. All
     * getters run first inside one try, so an uninitialized cell returns with the view untouched.
     * Each branch casts the view to the class createFormValueView builds for that type, so the
     * view must have been built for the same cell type, or the cast throws ClassCastException.
     */
    public static void refreshFormValueView(View view, int row, int col, QuizData data, ErrorLog errorLog, Refreshable screen) {
        Color2 textStyle;
        byte alignment;
        String value;
        Bitmap bitmap;
        byte labelAlign;
        boolean fullWidth;
        Color2 labelStyle;
        ChoiceOption[] options;
        String[] optionTexts;
        byte suggestLimit;
        boolean strict;
        int[] widths;
        byte formatCode;
        String hint;
        boolean required;
        int screenSize;
        String labelText;
        boolean highlighted;
        byte cellType;
        String textLabel;
        Color2 hintStyle;
        int highlightColor;
        boolean editable;
        // Only the model value is read here; a pending value in a change table is not consulted,
        // unlike getCellView.
        try {
            formatCode = data.getFormatCode(row, col);
            textStyle = data.getTextStyle(row, col);
            alignment = data.getAlign(row, col);
            value = data.getValue(row, col);
            textLabel = data.getTextLabel(row, col);
            cellType = data.getType(row, col);
            editable = data.isEditable(row, col);
            labelText = data.getLabelText(col);
            labelStyle = data.getLabelStyle(row, col);
            labelAlign = data.getStyle(row, col);
            bitmap = (Bitmap) data.getBitmap(row, col);
            highlighted = data.isHighlighted(row, col);
            highlightColor = data.getHighlightColor(row, col);
            fullWidth = data.isFullWidth(row, col);
            options = data.getOptions(row, col);
            optionTexts = getOptionTexts(row, col, data);
            suggestLimit = data.getSuggestLimit(row, col);
            strict = data.isStrict(row, col);
            widths = data.getWidths(row, col);
            hintStyle = data.getHintStyle(row, col);
            hint = data.getHint(row, col);
            required = data.isRequired(row, col);
            screenSize = ZenlaroClientProxy.getInstance().getBoundedScreenSize();
        } catch (PositionException e) {
            return;
        }
        Canvas2 canvas = data.getCanvas();
        ValueSource valueSource = data.getValueSource();
        // Three paths: type 6 goes to the else branch at the end; types 8 and 36 skip the switch
        // and reach the shared label code after it; the rest switch on type, and types 13, 15, 16,
        // 25, 26 and 27 break out of the labelled switch to reach that same label code.
        if (cellType != 6) {
            if (cellType != 8 && cellType != 36) {
                labelCell:
                switch (cellType) {
                    case 11: {
                        // In a form any non-blank value checks the box, whereas
                        // createFormValueView checks it only for "X".
                        boolean checked = !StringUtil.isBlank(value);
                        SelectableItemView checkBox = (SelectableItemView) view;
                        checkBox.setSelectedState(editable, checked);
                        if (highlighted) {
                            checkBox.getHighlightCheckBoxItemLayout().setBackgroundColor(highlightColor);
                        }
                        if (alignment == 0) {
                            // Form check boxes align to the top edge, while table check boxes are
                            // vertically centred.
                            checkBox.setGravity(Gravity.LEFT | Gravity.TOP);
                        } else if (alignment == 1) {
                            checkBox.setGravity(Gravity.RIGHT | Gravity.TOP);
                        } else if (alignment == 2) {
                            checkBox.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                        } else {
                            checkBox.setGravity(Gravity.LEFT | Gravity.TOP);
                        }
                        return;
                    }
                    case 12: {
                        LinearLayout layout = (LinearLayout) view;
                        ImageView imageView = (ImageView) layout.getChildAt(0);
                        // A null bitmap leaves the current image in place.
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                        if (alignment == 0) {
                            layout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        } else if (alignment == 1) {
                            layout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        } else if (alignment == 2) {
                            layout.setGravity(Gravity.CENTER);
                        } else {
                            layout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        }
                        return;
                    }
                    case 13:
                    case 15:
                    case 16:
                    case 25:
                    case 26:
                    case 27:
                        // break labelCell leaves the labelled switch and continues at the shared
                        // label code below it, skipping the return every other case ends with.
                        break labelCell;
                    case 14: {
                        ButtonItemView button = (ButtonItemView) view;
                        try {
                            // The extra getters can still throw PositionException; it is caught
                            // here, so only this rebinding is skipped while the method still
                            // returns normally.
                            button.applyStyle(bitmap, data.getBitmapWidth(row, col), data.getWidths(row, col),
                                    data.getLabelStyle(row, col), data.getStyle(row, col), data.getIconSize(row, col),
                                    editable, data.isCentered(row, col), hint, required);
                        } catch (PositionException e) {
                            // the cell is not initialized, nothing to refresh
                        }
                        return;
                    }
                    case 19: {
                        LabelView labelView = (LabelView) view;
                        try {
                            labelView.bind(textStyle, alignment, canvas, data.getLabelSpec(row, col));
                        } catch (PositionException e) {
                            // the cell is not initialized, nothing to refresh
                        }
                        return;
                    }
                    case 20:
                    case 21: {
                        FormFieldView stepper;
                        // The view is accepted either as a FormFieldView or as a FormFieldView.
                        if (view instanceof FormFieldView) {
                            stepper = (FormFieldView) view;
                        } else {
                            stepper = (FormFieldView) view;
                        }
                        try {
                            stepper.bind(value, (int) data.getMinValue(row, col), (int) data.getMaxValue(row, col),
                                    (int) data.getStepSize(row, col), data.getStepMode(row, col), false, editable,
                                    textStyle, alignment, highlightColor, highlighted, hint, required);
                            // Only type 21 gets the hint on its stepper edit text, as
                            // createFormValueView does when building it.
                            if (cellType == 21) {
                                ViewStyleHelper.setHintWithStyle(textLabel, canvas.getHintColor(), stepper.getStepperEditText(), hintStyle);
                            }
                        } catch (PositionException e) {
                            // the cell is not initialized, nothing to refresh
                        }
                        return;
                    }
                    case 28:
                    case 29: {
                        // Type 29 shows the selected option's code here too, so a refresh shows
                        // the same text as creation did.
                        String shownValue = cellType == 29 ? resolveSelectedValue(value, options) : value;
                        AutoSuggestEditText text = (AutoSuggestEditText) view;
                        text.initField(cellType, false, editable, highlighted, highlightColor, shownValue, textStyle,
                                alignment, fullWidth, screen, optionTexts, suggestLimit, strict, canvas, valueSource, data,
                                hint, required, false);
                        ViewStyleHelper.setHintWithStyle(textLabel, canvas.getHintColor(), text, hintStyle);
                        return;
                    }
                    case 30: {
                        BaseTextField iconButton = (BaseTextField) view;
                        byte iconMode = data.getIconMode();
                        try {
                            iconButton.update(bitmap, iconMode, widths, data.getIconSize(row, col),
                                    data.getLabelStyle(row, col), editable, hint, required);
                        } catch (PositionException e) {
                            // the cell is not initialized, nothing to refresh
                        }
                        return;
                    }
                    case 65:
                    case 66:
                    case 67: {
                        // The view is cast to DateField and held as a DateEditText, the type whose
                        // configure call follows.
                        DateEditText dateView = (DateField) view;
                        dateView.configure(DateUtils2.parseDate(value, cellType, errorLog), textLabel, false, editable,
                                highlighted, highlightColor, textStyle, alignment, hint, required);
                        ViewStyleHelper.setHintWithStyle(textLabel, canvas.getHintColor(), dateView, hintStyle);
                        return;
                    }
                    default: {
                        // The default form field is a TextItemEditText rebound with the same
                        // arguments createFormValueView passes to bindField, including the model's
                        // text settings.
                        TextItemEditText text = (TextItemEditText) view;
                        text.bindField(cellType, (byte) 0, false, editable, highlighted, highlightColor, value, textStyle,
                                alignment, fullWidth, screen, canvas, valueSource, hint, required, false,
                                data.getTextSettings());
                        ViewStyleHelper.setHintWithStyle(textLabel, canvas.getHintColor(), text, hintStyle);
                        return;
                    }
                }
            }
            // Shared label code for types 8, 13, 15, 16, 25, 26, 27 and 36; the view must be a
            // ValueTextView, as createFormValueView builds for them.
            TextView labelView = (ValueTextView) view;
            ViewStyleHelper.applyTextViewStyleAligned(labelView, textStyle, alignment);
            labelView.setText(TextFormatter.format(null, null, cellType, value, formatCode));
            if (highlighted) {
                labelView.setBackgroundColor(highlightColor);
            }
        } else {
            // The type 6 form view is a RadioField, reinitialized with the model options as they
            // are, while the table paths in getCellView and createTableValueView pass them through
            // applyOptionSelection first.
            RadioField dropdown = (RadioField) view;
            dropdown.reinitialize(labelText, labelStyle, labelAlign, value, options, false, editable, textStyle, alignment,
                    screenSize, hint, required);
            // Unlike getCellView, the background drawable is always rebuilt here, whatever the
            // earlier highlight or read-only state was.
            ViewUtils.setBackgroundDrawable(dropdown, ViewFactory.createTextFieldDrawable(canvas, highlighted, highlightColor, editable));
            ViewStyleHelper.setEditTextStyleWithGravity(dropdown, textStyle, alignment);
            ViewStyleHelper.setHintWithStyle(textLabel, canvas.getHintColor(), dropdown, hintStyle);
        }
    }

    /**
     * Fills a column header label with the column's label text, header style and header alignment,
     * and hides it with GONE when the text is blank so it takes no space in the row.
     */
    public static void bindLabel(ValueTextView labelView, QuizData data, int col) {
        String text = data.getLabelText(col);
        ViewStyleHelper.applyTextViewStyleAligned(labelView, data.getHeaderTextStyle(col), data.getHeaderAlign(col));
        labelView.setText(text);
        labelView.setVisibility(StringUtil.isBlank(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * A null row view is ignored. The value view is refreshed after the label and sub text and
     * before the info text; then the texts are arranged again with the label and value alignments
     * the row was built with. When those cannot be read, the row keeps its arrangement.
     */
    public static void refreshFormRow(MultiTextItem rowView, QuizData data, int row, int col, ErrorLog errorLog, Refreshable screen) {
        if (rowView != null) {
            bindLabel(rowView.getLabelView(), data, col);
            bindSubText(rowView.getSubTextView(), data, col);
            refreshFormValueView(rowView.getValueView(), row, col, data, errorLog, screen);
            bindInfoText(rowView.getValueInfoTextView(), data, row, col);
            try {
                // A PositionException from the two byte getters only skips the rearrangement; the
                // texts bound above stay in place.
                rowView.arrangeTexts(false, data.getThirdByte(row, col), data.getFlagByte(row, col));
            } catch (PositionException e) {
                // the cell is not initialized, the arrangement stays unchanged
            }
        }
    }

    /**
     * Same pattern as bindLabel, using the column's sub text and its own style and alignment.
     */
    public static void bindSubText(ValueTextView subTextView, QuizData data, int col) {
        String text = data.getSubText(col);
        ViewStyleHelper.applyTextViewStyleAligned(subTextView, data.getSubTextStyle(col), data.getSubTextAlign(col));
        subTextView.setText(text);
        subTextView.setVisibility(StringUtil.isBlank(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Refreshes a cell container laid out as createTableCell builds it: child 0 is the value view
     * and child 1 the info label. Containers with fewer than two children are left alone, and
     * child 1 must be a TableFieldLabel for the cast. adjustCellHeights runs last because it reads
     * both texts after they have been rebound.
     */
    public static void refreshCellContainer(ViewGroup group, QuizData data, int row, int col, ErrorLog errorLog, Refreshable screen) {
        if (group != null && group.getChildCount() > 1) {
            View valueView = group.getChildAt(0);
            TextView infoView = (TextView) group.getChildAt(1);
            if (valueView != null && infoView != null) {
                refreshTableValueView(group.getContext(), valueView, row, col, data, errorLog, screen);
                bindCellInfoText((TableFieldLabel) infoView, data, row, col);
                adjustCellHeights(group, valueView, infoView);
            }
        }
    }

    /**
     * Applies the same four-way minimum height rule as updateTextPairVisibility, without changing
     * visibility, and only when the value view is a TableFieldLabel. Example: an empty value label
     * with info text "Due" gives the value a minimum of 0 and the info label buttonMinHeight, so
     * the visible text keeps the cell tall.
     */
    public static void adjustCellHeights(ViewGroup group, View valueView, TextView infoView) {
        // The reset comes first so the info label never keeps a minimum from an earlier call,
        // whatever the value view's class; for a value view that is not a TableFieldLabel nothing
        // else changes.
        infoView.setMinimumHeight(0);
        if (valueView != null && valueView instanceof TableFieldLabel) {
            boolean valueEmpty = StringUtil.isBlank(((TableFieldLabel) valueView).getText().toString());
            boolean infoEmpty = StringUtil.isBlank(infoView.getText().toString());
            if (valueEmpty && infoEmpty) {
                valueView.setMinimumHeight(UiDimens.buttonMinHeight);
                infoView.setMinimumHeight(0);
            } else if (!valueEmpty && !infoEmpty) {
                valueView.setMinimumHeight(0);
                infoView.setMinimumHeight(0);
            } else if (valueEmpty && !infoEmpty) {
                valueView.setMinimumHeight(0);
                infoView.setMinimumHeight(UiDimens.buttonMinHeight);
            } else if (!valueEmpty && infoEmpty) {
                valueView.setMinimumHeight(UiDimens.buttonMinHeight);
                infoView.setMinimumHeight(0);
            }
        }
    }

    /**
     * Table counterpart of refreshFormValueView: rebinds a table value view in place from the
     * model value, with the same early return on an uninitialized cell and the same three-way
     * dispatch. Each branch casts to the table class that getCellView or createTableValueView
     * builds for that type, so the view must match the cell's current type.
     */
    public static void refreshTableValueView(Context context, View view, int row, int col, QuizData data, ErrorLog errorLog, Refreshable screen) {
        Color2 textStyle;
        byte alignment;
        String value;
        byte cellType;
        boolean editable;
        String labelText;
        Bitmap bitmap;
        boolean highlighted;
        boolean fullWidth;
        ChoiceOption[] options;
        String[] optionTexts;
        byte suggestLimit;
        int[] widths;
        int screenSize;
        byte formatCode;
        byte labelAlign;
        String hint;
        Color2 labelStyle;
        boolean required;
        int highlightColor;
        try {
            formatCode = data.getFormatCode(row, col);
            textStyle = data.getTextStyle(row, col);
            alignment = data.getAlign(row, col);
            value = data.getValue(row, col);
            cellType = data.getType(row, col);
            editable = data.isEditable(row, col);
            labelText = data.getLabelText(col);
            labelStyle = data.getLabelStyle(row, col);
            labelAlign = data.getStyle(row, col);
            bitmap = (Bitmap) data.getBitmap(row, col);
            highlighted = data.isHighlighted(row, col);
            highlightColor = data.getHighlightColor(row, col);
            fullWidth = data.isFullWidth(row, col);
            options = data.getOptions(row, col);
            optionTexts = getOptionTexts(row, col, data);
            suggestLimit = data.getSuggestLimit(row, col);
            widths = data.getWidths(row, col);
            screenSize = ZenlaroClientProxy.getInstance().getBoundedScreenSize();
            hint = data.getHint(row, col);
            required = data.isRequired(row, col);
        } catch (PositionException e) {
            return;
        }
        Canvas2 canvas = data.getCanvas();
        ValueSource valueSource = data.getValueSource();
        if (cellType != 6) {
            if (cellType != 8 && cellType != 36) {
                labelCell:
                switch (cellType) {
                    case 11: {
                        boolean checked = !StringUtil.isBlank(value);
                        TableFieldCheckBox checkBox = (TableFieldCheckBox) view;
                        checkBox.updateSelection(checked, editable, hint, required);
                        if (highlighted) {
                            checkBox.getHighlightCheckBoxItemLayout().setBackgroundColor(highlightColor);
                        }
                        if (alignment == 0) {
                            checkBox.setGravity(Gravity.LEFT | Gravity.TOP);
                        } else if (alignment == 1) {
                            checkBox.setGravity(Gravity.RIGHT | Gravity.TOP);
                        } else if (alignment == 2) {
                            checkBox.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                        } else {
                            checkBox.setGravity(Gravity.LEFT | Gravity.TOP);
                        }
                        return;
                    }
                    // Only a non-null bitmap replaces the image; the container's alignment is not
                    // reapplied on refresh.
                    case 12: {
                        ImageView imageView = (ImageView) ((LinearLayout) view).getChildAt(0);
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                        return;
                    }
                    case 13:
                    case 15:
                    case 16:
                    case 25:
                    case 26:
                    case 27:
                        break labelCell;
                    case 14: {
                        TableFieldButton button = (TableFieldButton) view;
                        try {
                            button.updateState(bitmap, data.getBitmapWidth(row, col), data.getWidths(row, col),
                                    data.getLabelStyle(row, col), data.getStyle(row, col), data.getIconSize(row, col),
                                    editable, data.isCentered(row, col), hint, required);
                        } catch (PositionException e) {
                            // the cell is not initialized, nothing to refresh
                        }
                        return;
                    }
                    case 19: {
                        LabelView labelView = (LabelView) view;
                        try {
                            labelView.bind(textStyle, alignment, canvas, data.getLabelSpec(row, col));
                        } catch (PositionException e) {
                            // the cell is not initialized, nothing to refresh
                        }
                        return;
                    }
                    case 20:
                    case 21: {
                        FormFieldView stepper = (FormFieldView) view;
                        try {
                            stepper.bind(value, (int) data.getMinValue(row, col), (int) data.getMaxValue(row, col),
                                    (int) data.getStepSize(row, col), data.getStepMode(row, col), false, editable,
                                    textStyle, alignment, highlightColor, highlighted, hint, required);
                        } catch (PositionException e) {
                            // the cell is not initialized, nothing to refresh
                        }
                        return;
                    }
                    case 28:
                    case 29: {
                        String shownValue = cellType == 29 ? resolveSelectedValue(value, options) : value;
                        TableAutoSuggestEditText text = (TableAutoSuggestEditText) view;
                        // updateFromModel receives the option labels and suggest limit; the strict
                        // flag is not passed on this path.
                        text.updateFromModel(cellType, editable, shownValue, textStyle, alignment, highlighted,
                                highlightColor, fullWidth, canvas, valueSource, screen, optionTexts, suggestLimit);
                        applyFieldProperties(row, col, data, canvas, text);
                        return;
                    }
                    case 30: {
                        byte iconMode = data.getIconMode();
                        BaseTextField iconButton = (TableFieldText) view;
                        try {
                            iconButton.update(bitmap, iconMode, widths, data.getIconSize(row, col),
                                    data.getLabelStyle(row, col), editable, hint, required);
                        } catch (PositionException e) {
                            // the cell is not initialized, nothing to refresh
                        }
                        return;
                    }
                    case 65:
                    case 66:
                    case 67:
                        // The date case has no braces; its try covers the getters called inside
                        // configure's argument list, so any of them failing only skips the
                        // rebinding.
                        try {
                            ((TableFieldDate) view)
                                    .configure(DateUtils2.parseDate(value, cellType, errorLog), data.getTextLabel(row, col),
                                            false, editable, data.isHighlighted(row, col),
                                            data.getHighlightColor(row, col), data.getTextStyle(row, col),
                                            data.getAlign(row, col), hint, required);
                        } catch (PositionException e) {
                            // the cell is not initialized, nothing to refresh
                        }
                        return;
                    default: {
                        TableEditText text = (TableEditText) view;
                        text.updateField(cellType, editable, value, textStyle, alignment, highlighted,
                                highlightColor, fullWidth, canvas, valueSource, screen);
                        applyFieldProperties(row, col, data, canvas, text);
                        return;
                    }
                }
            }
            // Shared label code for the label types; the view must be a TableFieldLabel.
            TextView labelView = (TableFieldLabel) view;
            ViewStyleHelper.applyTextViewStyleAligned(labelView, textStyle, alignment);
            labelView.setText(TextFormatter.format(null, null, cellType, value, formatCode));
            if (highlighted) {
                labelView.setBackgroundColor(highlightColor);
            }
        } else {
            // Here the options go to initialize unmarked, while getCellView and
            // createTableValueView pass the result of applyOptionSelection; the background is
            // always rebuilt on this path.
            TableFieldDropdown dropdown = (TableFieldDropdown) view;
            dropdown.initialize(labelText, labelStyle, labelAlign, value, options, false, editable, textStyle, alignment,
                    screenSize, hint, required);
            ViewUtils.setBackgroundDrawable(dropdown, ViewFactory.createTextFieldDrawable(canvas, highlighted, highlightColor, editable));
            ViewStyleHelper.setEditTextStyleWithGravity(dropdown, textStyle, alignment);
            applyFieldProperties(row, col, data, canvas, dropdown);
        }
    }

    /**
     * Fills a table cell's info label and hides it with GONE when the text is blank; an
     * uninitialized cell hides it as well. Text is set before the style here, the reverse of
     * bindInfoText, and both end with the same visibility rule.
     */
    public static void bindCellInfoText(TableFieldLabel infoView, QuizData data, int row, int col) {
        try {
            String text = data.getInfoText(row, col);
            infoView.setText(text);
            ViewStyleHelper.applyTextViewStyleAligned(infoView, data.getInfoTextStyle(row, col), data.getInfoTextAlign(row, col));
            infoView.setVisibility(StringUtil.isBlank(text) ? View.GONE : View.VISIBLE);
        } catch (PositionException e) {
            infoView.setVisibility(View.GONE);
        }
    }

    /**
     * Form row counterpart of bindCellInfoText; on an uninitialized cell it hides the label and
     * also logs the PositionException.
     */
    public static void bindInfoText(ValueTextView infoView, QuizData data, int row, int col) {
        try {
            String text = data.getInfoText(row, col);
            ViewStyleHelper.applyTextViewStyleAligned(infoView, data.getInfoTextStyle(row, col), data.getInfoTextAlign(row, col));
            infoView.setText(text);
            infoView.setVisibility(StringUtil.isBlank(text) ? View.GONE : View.VISIBLE);
        } catch (PositionException e) {
            infoView.setVisibility(View.GONE);
            Log.e("TableUtil", "Exception in TableItemUtil: " + e.toString());
        }
    }

    /**
     * Copies the options and marks those whose text equals the value; if none matches by text,
     * the first option whose key equals the value is marked instead.
     */
    private static ChoiceOption[] applyOptionSelection(ChoiceOption[] options, String value) {
        // options must not be null; an empty array gives an empty result. Example: options ("A",
        // "Apple") and ("B", "Banana") as key and label with value "B": no label equals "B", so
        // the key pass marks the second option. Every option whose label equals the value is
        // marked, so duplicate labels give several marked options.
        int length = options.length;
        ChoiceOption[] result = new ChoiceOption[length];
        for (int index = 0; index < length; index++) {
            ChoiceOption option = options[index];
            result[index] = new ChoiceOption(option.getValue(), option.getLabel(), option.getOrder(),
                    StringUtil.equalsNullSafe(value, option.getLabel()));
        }
        // The key pass runs only when the label pass marked nothing, and it stops at the first
        // matching key, so at most one option is marked by key.
        boolean anySelected = false;
        for (int index = 0; index < length; index++) {
            if (result[index].isPrimary()) {
                anySelected = true;
                break;
            }
        }
        if (!anySelected) {
            for (int index = 0; index < length; index++) {
                if (StringUtil.equalsNullSafe(value, result[index].getValue())) {
                    result[index] = new ChoiceOption(result[index].getValue(), result[index].getLabel(),
                            result[index].getOrder(), true);
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * A new row of the table list: selected or not, shown in the row options' colour when
     * selected, and on the base colour the item tree gives the row otherwise.
     */
    public static SelectableRow createRow(Context context, ItemTree header, int row, boolean selected, Color2 rowOptions) {
        // Selectability and level are read from the item tree at the same row index; rowOptions
        // must not be null because its colour is read unconditionally.
        SelectableRow rowView = new SelectableRow(context, selected, rowOptions.getColor(), header.canSelect(row),
                header.getLevel(row), false);
        return rowView;
    }

    /**
     * Key format shared by the change table and the two key parsers: row 4, column 12 gives
     * "4_12". A negative index such as -1 gives "-1_2", which still splits into two parts.
     */
    public static String buildCellKey(int row, int col) {
        return row + "_" + col;
    }

    /** The cell of a group header row: the tree's name, colour, style and flags at that row. */
    public static TableFieldLabel createHeaderCell(Context context, ItemTree header, int col) {
        // All four ItemTree getters take the column index: getName gives the text, getLevel the
        // background colour, getValue the text style and getFlags the alignment.
        String text = header.getName(col);
        int backgroundColor = header.getLevel(col);
        Color2 textStyle = header.getValue(col);
        byte alignment = header.getFlags(col);
        TableFieldLabel label = new TableFieldLabel(context);
        label.setBackgroundColor(backgroundColor);
        // Only the left padding changes, to 6 dp converted to pixels; the top, right and bottom
        // keep the label's current padding.
        label.setPadding((int) DisplayUtils.dpToPx(6.0F), label.getPaddingTop(), label.getPaddingRight(), label.getPaddingBottom());
        ViewStyleHelper.applyTextViewStyleAligned(label, textStyle, alignment);
        label.setText(text);
        // Zero width with weight 1 makes the TableRow size this cell by weight rather than by the
        // length of its text.
        TableRow.LayoutParams params = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
        int margin = UiDimens.cellMargin;
        params.leftMargin = margin;
        params.topMargin = margin;
        params.rightMargin = margin;
        params.bottomMargin = margin;
        label.setLayoutParams(params);
        // Header text stays on one line and ends with an ellipsis when it does not fit, and
        // rowMinHeight keeps empty headers from collapsing.
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setLines(1);
        label.setMinimumHeight(UiDimens.rowMinHeight);
        return label;
    }

    /**
     * Form mode walks the MultiTextItem rows; otherwise the table's view hierarchy is walked.
     * rows, data and row are used only in form mode, and formTable and container only in table
     * mode.
     */
    public static void moveFocusBackward(boolean formMode, boolean formTable, View container, View focusedView,
                                         MultiTextItem[] rows, QuizData data, int row) {
        if (formMode) {
            focusPreviousInForm(rows, data, focusedView, row);
        } else {
            focusPreviousInTable(formTable, focusedView, container);
        }
    }

    /**
     * Finds the row whose value view is the focused view, then focuses the nearest earlier value
     * view that is focusable and whose type is not 20. The model type is read as data.getType(row,
     * previous), so the index in rows is passed as the column. The outer loop stops at index 1, so
     * focus in row 0 finds no target and ends with focus cleared and the keyboard hidden.
     */
    public static void focusPreviousInForm(MultiTextItem[] rows, QuizData data, View focusedView, int row) {
        int target = -1;
        for (int index = rows.length - 1; index > 0; index--) {
            if (!rows[index].getValueView().equals(focusedView)) {
                continue;
            }
            for (int previous = index - 1; previous >= 0; previous--) {
                View valueView;
                try {
                    valueView = rows[previous].getValueView();
                    // Views that cannot take focus, type 20 steppers and rows whose type lookup
                    // fails are all skipped, and the search moves one row further back.
                    if (!valueView.isFocusable() || data.getType(row, previous) == 20) {
                        continue;
                    }
                } catch (PositionException e) {
                    continue;
                }
                valueView.requestFocus();
                target = previous;
                break;
            }
            // Only the first row matching the focused view is considered; the outer loop ends here
            // whether or not a target was found.
            break;
        }
        // When a target exists the keyboard is hidden only for types outside the list below; when
        // none exists focus is dropped and the keyboard hidden.
        if (target != -1) {
            try {
                byte cellType = data.getType(row, target);
                // hide the keyboard unless the newly focused field takes text input
                if (cellType != 0 && cellType != 1 && cellType != 2 && cellType != 3 && cellType != 4 && cellType != 5
                        && cellType != 7 && cellType != 17 && cellType != 21 && cellType != 35 && cellType != 23
                        && cellType != 24) {
                    KeyboardHelper.hideKeyboard(focusedView);
                }
            } catch (PositionException e) {
                // the cell is not initialized, the keyboard stays as it is
            }
        } else {
            focusedView.clearFocus();
            KeyboardHelper.hideKeyboard(focusedView);
        }
    }

    /**
     * Walks backward from the focused cell, first through earlier children of its own
     * SelectableRow, then row by row through findPreviousRow. The first cell that is a ViewGroup
     * with a focusable first child, other than the focused view itself, receives focus.
     */
    public static void focusPreviousInTable(boolean formTable, View focusedView, View container) {
        // Precondition: the focused view's default tag must be a CellCoordinates, as written by
        // setCellPositionTags, createEmptyCell or createFormValueView. A null tag or any other tag
        // type makes this method throw.
        CellCoordinates position = (CellCoordinates) focusedView.getTag();
        // When no enclosing SelectableRow is found, childCount is 0 and the own-row scan is
        // skipped, so the search starts with findPreviousRow.
        SelectableRow rowView = ViewTreeHelper.findTypedAncestor(focusedView);
        int childCount;
        if (rowView != null) {
            childCount = rowView.getChildCount();
        } else {
            childCount = 0;
        }
        // Example: focus at column 2 gives childIndex 3, so the loop checks children 2, 1, 0 and
        // then -1; getChildAt returns null at -1, which fails the ViewGroup test and ends the
        // scan.
        int childIndex = position.getColumn() + 1;
        int rowIndex = position.getRow();
        while (rowIndex >= 0) {
            if (childIndex <= childCount && rowView != null) {
                for (; childIndex >= 0; childIndex--) {
                    int previousIndex = childIndex - 1;
                    if (rowView.getChildAt(previousIndex) instanceof ViewGroup) {
                        ViewGroup cell = (ViewGroup) rowView.getChildAt(previousIndex);
                        // The identity check keeps the focused view from being chosen again; a
                        // bare View placeholder fails the ViewGroup test and is passed over.
                        if (cell.getChildCount() > 0 && cell.getChildAt(0).isFocusable()
                                && focusedView != cell.getChildAt(0)) {
                            cell.getChildAt(0).requestFocus();
                            return;
                        }
                    }
                }
            }
            // childCount is not recomputed, so every earlier row is scanned starting from the
            // starting row's child count. The walk ends when findPreviousRow gives null or
            // rowIndex drops below 0.
            rowView = findPreviousRow(formTable, container, rowView, rowIndex);
            if (rowView == null) {
                return;
            }
            rowIndex--;
            childIndex = childCount;
        }
    }

    /**
     * Returns the labels of the cell's options in order. An exception from getOptions, or a null
     * options array, is caught before any array is made, so the result is null.
     */
    private static String[] getOptionTexts(int row, int col, QuizData data) {
        String[] texts = null;
        try {
            ChoiceOption[] options = data.getOptions(row, col);
            texts = new String[options.length];
            for (int index = 0; index < options.length; index++) {
                texts[index] = options[index].getLabel();
            }
        } catch (Exception e) {
            // options are not available for this cell
        }
        return texts;
    }

    /**
     * Each option is wrapped in an AnswerItem, and the code of each selected one overwrites value,
     * so with two selected options the later one wins and with none the input comes back
     * unchanged. options must not be null.
     */
    private static String resolveSelectedValue(String value, ChoiceOption[] options) {
        for (int index = 0; index < options.length; index++) {
            AnswerItem item = new AnswerItem(options[index]);
            if (item.isSelected()) {
                value = item.getCode();
            }
        }
        return value;
    }

    /**
     * Column part of a key from buildCellKey, or -1 when the key cannot be parsed; "4_12" gives
     * 12.
     */
    public static int getColumnFromKey(String key) {
        return parseKeyPart(key, false);
    }

    /**
     * The placeholder cannot take focus. It still carries a CellCoordinates, so position lookups and
     * focus navigation treat it like any other cell.
     */
    private static View createEmptyCell(Context context, int row, int col) {
        View view = new View(context);
        view.setFocusable(false);
        // tag_empty_cell marks the view as a placeholder. No tag_constraint is set, so getCellView
        // will not try to recycle it.
        view.setTag(R.id.tag_empty_cell, Boolean.TRUE);
        view.setTag(new CellCoordinates(row, col));
        return view;
    }

    /**
     * Reads back the value a cell view currently shows, in the form the model stores; with no view
     * the model value is returned. Each branch casts the view to the class built for that type, so
     * the view must match the model's type for the cell.
     */
    public static String getCellValue(QuizData data, View view, int row, int col) {
        try {
            byte cellType = data.getType(row, col);
            if (view == null) {
                return data.getValue(row, col);
            }
            switch (cellType) {
                case 0:
                case 1:
                case 3:
                case 4:
                case 28:
                case 29: {
                    // Types 0, 1, 3, 4, 28 and 29 are trimmed unless the text is blank, in which
                    // case it is returned as it is; types 2, 5, 7 and 35 below keep their text
                    // exactly.
                    String text = ((EditText) view).getText().toString();
                    return !StringUtil.isBlank(text) ? text.trim() : text;
                }
                case 2:
                case 5:
                case 7:
                case 35:
                    return ((EditText) view).getText().toString();
                case 6:
                    // The dropdown's shown value is mapped back to its option key through the
                    // model, so the key, not the label, is returned.
                    return data.getOptionKey(row, col, ((DialogAnswerField) view).getDropDownValue());
                case 8:
                case 13:
                case 15:
                case 16:
                case 36:
                    return ((TextView) view).getText().toString().trim();
                case 11:
                    // A check box comes back as "X" or "", the same values the builders read to
                    // decide whether it starts checked.
                    return ((CheckBoxItem) view).isSelected() ? "X" : "";
                case 14:
                    return ((ZenlaroCompoundButton) view).getText().toString().trim();
                case 20:
                case 21:
                    return ((FormFieldView) view).getValue();
                case 30:
                    return ((BaseTextField) view).getIconButtonText().trim();
                case 65:
                case 66:
                case 67:
                    return ((DateEditText) view).getDateAsString();
                // Types without a branch here, such as 12 and 19, give null.
                default:
                    return null;
            }
        } catch (PositionException e) {
            // An uninitialized cell is logged with the position the exception describes, and null
            // is returned.
            Log.e("TableUtil", "Error getting event data. Table cell (" + e.describePosition() + ") is not initialized.");
            return null;
        }
    }

    /**
     * Builds a new value view for a form row, with no recycling and no change table. All getters
     * run before the switch, so a PositionException from any of them skips building and falls
     * through to the empty view at the end. Types 12, 13 and 19 get no value listener; buttons,
     * icon fields and the label types always get one; the other types only when editable.
     */
    public static View createFormValueView(Context context, boolean showContent, QuizData data, int row, int col,
                                           ErrorLog errorLog, Refreshable screen, SelectionListener valueListener,
                                           BaseScreenView owner, ViewEventListener stepperListener,
                                           ValueListener inputErrorCallback) {
        try {
            byte formatCode = data.getFormatCode(row, col);
            LayoutInflater inflater = LayoutInflater.from(context);
            Color2 textStyle = data.getTextStyle(row, col);
            byte alignment = data.getAlign(row, col);
            String value = data.getValue(row, col);
            String textLabel = data.getTextLabel(row, col);
            byte cellType = data.getType(row, col);
            boolean editable = data.isEditable(row, col);
            String labelText = data.getLabelText(col);
            Color2 labelStyle = data.getLabelStyle(row, col);
            byte labelAlign = data.getStyle(row, col);
            Bitmap bitmap = (Bitmap) data.getBitmap(row, col);
            boolean highlighted = data.isHighlighted(row, col);
            int highlightColor = data.getHighlightColor(row, col);
            boolean fullWidth = data.isFullWidth(row, col);
            int screenSize = ZenlaroClientProxy.getInstance().getBoundedScreenSize();
            Canvas2 canvas = data.getCanvas();
            ValueSource valueSource = data.getValueSource();
            Color2 hintStyle = data.getHintStyle(row, col);
            String hint = data.getHint(row, col);
            boolean required = data.isRequired(row, col);
            View view;
            switch (cellType) {
                case 6: {
                    ChoiceOption[] options = data.getOptions(row, col);
                    RadioField dropdown = new RadioField(context, labelText, labelStyle, labelAlign, value, options,
                            false, editable, textStyle, alignment, screenSize, screen, canvas, valueSource, data, hint, required);
                    ViewUtils.setBackgroundDrawable(dropdown, ViewFactory.createTextFieldDrawable(canvas, highlighted, highlightColor, editable));
                    ViewStyleHelper.setEditTextStyleWithGravity(dropdown, textStyle, alignment);
                    // A read-only dropdown gets no value listener, so it reports no changes.
                    if (editable) {
                        dropdown.setValueChangeListener(valueListener);
                    }
                    ViewStyleHelper.setHintWithStyle(textLabel, canvas.getHintColor(), dropdown, hintStyle);
                    view = dropdown;
                    break;
                }
                case 11: {
                    // Only "X", in any letter case, checks the box on creation, while
                    // refreshFormValueView later treats any non-blank value as checked.
                    boolean checked = value != null && value.equalsIgnoreCase("X");
                    SelectableItemView checkBox = new SelectableItemView(context, showContent, checked, editable, false, cellType,
                            valueSource, canvas, screen, hint, required);
                    if (highlighted) {
                        checkBox.getHighlightCheckBoxItemLayout().setBackgroundColor(highlightColor);
                    }
                    if (alignment == 0) {
                        checkBox.setGravity(Gravity.LEFT | Gravity.TOP);
                    } else if (alignment == 1) {
                        checkBox.setGravity(Gravity.RIGHT | Gravity.TOP);
                    } else if (alignment == 2) {
                        checkBox.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                    } else {
                        checkBox.setGravity(Gravity.LEFT | Gravity.TOP);
                    }
                    if (editable) {
                        checkBox.setValueChangeListener(valueListener);
                    }
                    view = checkBox;
                    break;
                }
                case 12: {
                    LinearLayout layout = new LinearLayout(context);
                    view = layout;
                    ImageView imageView = new ImageView(context);
                    layout.addView(imageView);
                    layout.setFocusable(false);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                    if (alignment == 0) {
                        layout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    } else if (alignment == 1) {
                        layout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    } else if (alignment == 2) {
                        layout.setGravity(Gravity.CENTER);
                    } else {
                        layout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                    break;
                }
                // Type 13 here shows the raw value without TextFormatter, on one line with an
                // ellipsis; the other label types further down are formatted.
                case 13: {
                    ValueTextView textView = new ValueTextView(context);
                    view = textView;
                    ViewStyleHelper.applyTextViewStyleAligned(textView, textStyle, alignment);
                    textView.setText(value);
                    textView.setLines(1);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    if (highlighted) {
                        textView.setBackgroundColor(highlightColor);
                    }
                    break;
                }
                case 14: {
                    ButtonItemView button = new ButtonItemView(context, bitmap, data.getBitmapWidth(row, col),
                            data.getWidths(row, col), data.getLabelStyle(row, col), data.getStyle(row, col),
                            data.getIconSize(row, col), canvas, screen, editable, data.isCentered(row, col), hint, required);
                    // The button gets the listener whatever its editable flag.
                    button.setValueChangeListener(valueListener);
                    view = button;
                    break;
                }
                case 19: {
                    LabelSpec labelSpec = data.getLabelSpec(row, col);
                    LabelView labelView = new LabelView(context);
                    labelView.configure(context, textStyle, alignment, labelSpec, canvas);
                    view = labelView;
                    break;
                }
                case 20:
                case 21: {
                    int minValue = (int) data.getMinValue(row, col);
                    int maxValue = (int) data.getMaxValue(row, col);
                    int stepSize = (int) data.getStepSize(row, col);
                    byte stepMode = data.getStepMode(row, col);
                    FormFieldView stepper = new FormFieldView(context);
                    // configure already receives valueListener and stepperListener; the listener
                    // is set again below only when the stepper is editable.
                    stepper.configure(cellType, false, value, minValue, maxValue, stepMode, stepSize, highlighted,
                            highlightColor, textStyle, alignment, editable, false, fullWidth, canvas, valueSource, screen,
                            valueListener, owner, stepperListener, hint, required);
                    stepper.setIsUsedInTableForm(true);
                    if (editable) {
                        stepper.setValueChangeListener(valueListener);
                    }
                    if (cellType == 21) {
                        ViewStyleHelper.setHintWithStyle(textLabel, canvas.getHintColor(), stepper.getStepperEditText(), hintStyle);
                    }
                    view = stepper;
                    break;
                }
                case 28:
                case 29: {
                    ChoiceOption[] options = data.getOptions(row, col);
                    String[] optionTexts = getOptionTexts(row, col, data);
                    byte suggestLimit = data.getSuggestLimit(row, col);
                    boolean strict = data.isStrict(row, col);
                    // Type 29 shows the selected option's code, as in the table paths.
                    String shownValue = cellType == 29 ? resolveSelectedValue(value, options) : value;
                    AutoSuggestEditText text = (AutoSuggestEditText) inflater.inflate(R.layout.synevel_screens_textitem_autosuggest_edittext,
                            null);
                    view = text;
                    text.initField(cellType, false, editable, highlighted, highlightColor, shownValue, textStyle, alignment,
                            fullWidth, screen, optionTexts, suggestLimit, strict, canvas, valueSource, data, hint, required,
                            false);
                    if (editable) {
                        text.setValueChangeListener(valueListener);
                    }
                    ViewStyleHelper.setHintWithStyle(textLabel, canvas.getHintColor(), text, hintStyle);
                    break;
                }
                case 30: {
                    byte iconMode = data.getIconMode();
                    int[] widths = data.getWidths(row, col);
                    BaseTextField iconButton = new BaseTextField(context, false, iconMode, valueSource, editable);
                    iconButton.setValueChangeListener(valueListener);
                    iconButton.update(bitmap, iconMode, widths, data.getIconSize(row, col), data.getLabelStyle(row, col),
                            editable, hint, required);
                    view = iconButton;
                    break;
                }
                case 65:
                case 66:
                case 67: {
                    Date date = DateUtils2.parseDate(value, cellType, errorLog);
                    DateField dateField = new DateField(context, cellType, formatCode, labelText, hintStyle, screen,
                            canvas, valueSource, data);
                    dateField.configure(date, textLabel, false, editable, highlighted, highlightColor, textStyle, alignment,
                            hint, required);
                    ViewUtils.setBackgroundDrawable(dateField, ViewFactory.createTextFieldDrawable(canvas, highlighted, highlightColor, editable));
                    ViewStyleHelper.setEditTextStyleWithGravity(dateField, textStyle, alignment);
                    ViewStyleHelper.setHintWithStyle(textLabel, canvas.getHintColor(), dateField, hintStyle);
                    if (editable) {
                        dateField.setValueChangeListener(valueListener);
                    }
                    view = dateField;
                    break;
                }
                case 8:
                case 15:
                case 16:
                case 25:
                case 26:
                case 27:
                case 36: {
                    ValueTextView textView = new ValueTextView(context);
                    view = textView;
                    ViewStyleHelper.applyTextViewStyleAligned(textView, textStyle, alignment);
                    textView.setText(TextFormatter.format(null, null, cellType, value, formatCode));
                    textView.setValueChangeListener(valueListener);
                    if (highlighted) {
                        textView.setBackgroundColor(highlightColor);
                    }
                    break;
                }
                default: {
                    TextItemEditText text = (TextItemEditText) inflater.inflate(R.layout.synevel_screens_textitem_edittext,
                            null);
                    view = text;
                    text.bindField(cellType, (byte) 0, false, editable, highlighted, highlightColor, value, textStyle,
                            alignment, fullWidth, screen, canvas, valueSource, hint, required, false,
                            data.getTextSettings());
                    // Only the default text field receives the input error callback.
                    text.setInputErrorCallback(inputErrorCallback);
                    if (editable) {
                        text.setValueChangeListener(valueListener);
                    }
                    ViewStyleHelper.setHintWithStyle(textLabel, canvas.getHintColor(), text, hintStyle);
                    break;
                }
            }
            // Only the CellCoordinates tag is set here. Form views carry none of the state tags that
            // table cells get.
            view.setTag(new CellCoordinates(row, col));
            return view;
        } catch (PositionException e) {
            // the cell is not initialized, an empty view is returned below
        }
        // The fallback is a zero-height view spanning the width. Its default tag is the boxed
        // tag_empty_cell id itself rather than a CellCoordinates, so hasCellPosition gives false
        // for it.
        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        view.setTag(Integer.valueOf(R.id.tag_empty_cell));
        return view;
    }

    /**
     * Builds a new ValueTextView and fills it through bindLabel, so a blank label text leaves it
     * hidden.
     */
    public static ValueTextView createLabelView(Context context, QuizData data, int col) {
        ValueTextView labelView = new ValueTextView(context);
        bindLabel(labelView, data, col);
        return labelView;
    }

    private static SelectableRow findPreviousRow(boolean formTable, View container, SelectableRow currentRow, int rowIndex) {
        SelectableRow previousRow;
        if (formTable) {
            ViewGroup group = (ViewGroup) container;
            // The scan starts one child before currentRow; if currentRow is not a child of the
            // group, indexOfChild gives -1, the scan starts at -2 and nothing is found.
            int start = group.indexOfChild(currentRow) - 1;
            previousRow = null;
            View candidate = null;
            // Non-row children of the container, such as separators or headers, are skipped. The
            // nearest earlier SelectableRow is taken, or null when there is none.
            for (int index = start; index >= 0; index--) {
                candidate = group.getChildAt(index);
                if (candidate instanceof SelectableRow) {
                    break;
                }
            }
            // candidate holds the last child looked at, so the instanceof test is repeated to tell
            // a found row from a scan that ran out of children.
            if (candidate instanceof SelectableRow) {
                previousRow = (SelectableRow) candidate;
            }
            return previousRow;
        }
        // In a plain table, the table list's row shown before the row at rowIndex is taken.
        previousRow = ((TableListView) container).findPreviousRow(rowIndex);
        return previousRow;
    }

    /**
     * Returns the two parts of a row_col key, or null. String.split drops trailing empty strings,
     * so "5_" gives one part and null, while "_5" gives two parts and fails later in parseInt.
     */
    private static String[] splitCellKey(String key) {
        if (StringUtil.isBlank(key)) {
            return null;
        }
        String[] parts = key.split("_");
        if (parts.length != 2) {
            return null;
        }
        return parts;
    }

    /**
     * Row part of a key from buildCellKey, or -1 when the key cannot be parsed; "4_12" gives 4.
     */
    public static int getRowFromKey(String key) {
        return parseKeyPart(key, true);
    }

    /**
     * Builds the input for a search filter on one column: a SelectEditText for types 6 and 11, an
     * empty LinearLayout for 12, a SearchDateEditText for types 25 to 27 and 65 to 67, and a
     * SearchEditText for every other type. Each field background is built with highlight off, and
     * TextView-based filters get 5 dp side padding at the end.
     */
    public static View createFilterView(Context context, String label, Color2 labelStyle, byte labelAlign, String value,
                                        Color2 textStyle, byte alignment, byte cellType, ChoiceOption[] options,
                                        ErrorLog errorLog, Refreshable screen, byte formatCode, Color2 hintStyle,
                                        Canvas2 canvas, ValueSource valueSource, Theme filterOptions) {
        // The localizer is used only by the check box branch, for its option labels.
        TextCodec translations = ZenlaroClientProxy.getInstance().getLocalizer();
        int screenSize = ZenlaroClientProxy.getInstance().getBoundedScreenSize();
        View view;
        if (cellType == 6) {
            SelectEditText dropdown = new SelectEditText(context, false, label, labelStyle, labelAlign, value, options,
                    false, true, textStyle, alignment, screenSize, screen, canvas, valueSource, filterOptions);
            ViewUtils.setBackgroundDrawable(dropdown, ViewFactory.createTextFieldDrawable(canvas, false, -1, true));
            view = dropdown;
        } else if (cellType == 11) {
            // A check box filter becomes a three-option dropdown: no filter, not selected, and "X"
            // for selected, the value getCellValue gives for a checked box. The first option has
            // an empty label; the other two come from the localizer.
            ChoiceOption noFilter = new ChoiceOption("CODE_CHKBOX_NOFILTER", "", 0);
            ChoiceOption unselected = new ChoiceOption("CODE_CHKBOX_UNSELECTED", translations.strip("search-not-selected"), 1);
            ChoiceOption selected = new ChoiceOption("X", translations.strip("search-selected"), 2);
            ChoiceOption[] checkBoxOptions = new ChoiceOption[3];
            checkBoxOptions[0] = noFilter;
            checkBoxOptions[1] = unselected;
            checkBoxOptions[2] = selected;
            SelectEditText dropdown = new SelectEditText(context, true, label, labelStyle, labelAlign, value,
                    checkBoxOptions, false, true, textStyle, alignment, screenSize, screen, canvas, valueSource,
                    filterOptions);
            ViewUtils.setBackgroundDrawable(dropdown, ViewFactory.createTextFieldDrawable(canvas, false, -1, true));
            view = dropdown;
        } else if (cellType == 12) {
            view = new LinearLayout(context);
        } else {
            switch (cellType) {
                case 25:
                case 26:
                case 27:
                case 65:
                case 66:
                case 67: {
                    Date date = DateUtils2.parseDate(value, cellType, errorLog);
                    SearchDateEditText dateField = new SearchDateEditText(context, cellType, formatCode, null, label,
                            hintStyle, canvas, valueSource, filterOptions);
                    dateField.setDate(date, "", textStyle, alignment);
                    view = dateField;
                    break;
                }
                default: {
                    StateListDrawable drawable = ViewFactory.createTextFieldDrawable(canvas, false, -1, true);
                    final SearchEditText textField = new SearchEditText(context);
                    view = textField;
                    ViewUtils.setBackgroundDrawable(view, drawable);
                    // Types 2, 16, 20, 21, 35 and 36 are set up as type 2 with the raw value;
                    // types 5 and 15 as type 5 with the formatted value; any other type keeps its
                    // own type with the formatted value.
                    if (cellType != 2) {
                        if (cellType == 5 || cellType == 15) {
                            textField.setup((byte) 5, TextFormatter.format(null, null, cellType, value, formatCode), valueSource, screen);
                        } else if (cellType != 16 && cellType != 20 && cellType != 21 && cellType != 35 && cellType != 36) {
                            textField.setup(cellType, TextFormatter.format(null, null, cellType, value, formatCode), valueSource, screen);
                        } else {
                            textField.setup((byte) 2, value, valueSource, screen);
                        }
                    } else {
                        textField.setup((byte) 2, value, valueSource, screen);
                    }
                    textField.setHighlightColor(canvas.getHighlightColor());
                    ViewStyleHelper.setImeAction(textField, EditorInfo.IME_ACTION_DONE);
                    // The done action clears focus; any other editor action moves focus through
                    // KeyboardHelper. Returning false leaves the action unconsumed, so the
                    // platform's default handling still runs.
                    textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                textField.clearFocus();
                            } else {
                                KeyboardHelper.moveFocusToEditText(textView, actionId);
                            }
                            return false;
                        }
                    });
                    ViewStyleHelper.setEditTextStyleWithGravity(textField, textStyle, alignment);
                    break;
                }
            }
        }
        // Only TextView-based filters get the padding; the image LinearLayout keeps its own.
        if (view instanceof TextView) {
            int padding = (int) DisplayUtils.dpToPx(5.0F);
            TextView textView = (TextView) view;
            textView.setPadding(padding, textView.getPaddingTop(), padding, textView.getPaddingBottom());
        }
        return view;
    }

    public static ValueTextView createSubTextView(Context context, QuizData data, int col) {
        ValueTextView subTextView = new ValueTextView(context);
        bindSubText(subTextView, data, col);
        return subTextView;
    }

    /**
     * Builds a full table cell: the value view from createTableValueView stacked above an info
     * label in a vertical LinearLayout, with equal margins and a width share taken from
     * weights[col]. Both the container and the value view carry position tags, listeners are
     * attached by view class, and adjustCellHeights sets the minimum heights last. weights must
     * have an entry at index col.
     */
    public static LinearLayout createTableCell(Context context, boolean showContent, QuizData data, int row, int col,
                                               ErrorLog errorLog, Refreshable screen, Hashtable<String, String> changedValues,
                                               SelectionListener valueListener, BaseScreenView owner, int minHeight,
                                               int[] weights, View.OnLongClickListener longClickListener,
                                               View.OnClickListener clickListener, CellCallback selectListener) {
        View view = createTableValueView(context, showContent, data, row, col, errorLog, screen, changedValues,
                valueListener, owner, minHeight);
        view.setOnLongClickListener(longClickListener);
        // The position tags are written again because createTableValueView's failure path,
        // createEmptyCell, sets only the CellCoordinates and not the row index.
        setCellPositionTags(view, row, col);
        boolean editable = false;
        TableRow.LayoutParams params = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weights[col]);
        int margin = UiDimens.cellMargin;
        params.leftMargin = margin;
        params.topMargin = margin;
        params.rightMargin = margin;
        params.bottomMargin = margin;
        // Defaults apply when the cell is uninitialized: verticalAlign stays 1, which maps to top
        // below, and cellType becomes 0; when only the editable lookup fails the cell stays
        // read-only.
        byte verticalAlign = 1;
        byte cellType;
        try {
            verticalAlign = data.getVerticalAlign(row, col);
            cellType = data.getType(row, col);
            try {
                editable = data.isEditable(row, col);
            } catch (PositionException e) {
                // the cell stays read-only
            }
        } catch (PositionException e) {
            cellType = 0;
        }
        // These tags overwrite the type and read-only tags setStateTags wrote with the same
        // values, and they also give the placeholder view a type and a read-only flag.
        view.setTag(R.id.tag_constraint, Byte.valueOf(cellType));
        view.setTag(R.id.tag_editfield_readonly, Boolean.valueOf(!editable));
        LinearLayout layout = new LinearLayout(context);
        layout.setOnLongClickListener(longClickListener);
        layout.setOnClickListener(clickListener);
        setCellPositionTags(layout, row, col);
        // Codes 0, 1 and 2 give centre, top and bottom, applied to both the cell's position in the
        // row and its content; any other code leaves both at their defaults.
        if (verticalAlign == 0) {
            params.gravity = Gravity.CENTER_VERTICAL;
            layout.setGravity(Gravity.CENTER_VERTICAL);
        } else if (verticalAlign == 1) {
            params.gravity = Gravity.TOP;
            layout.setGravity(Gravity.TOP);
        } else if (verticalAlign == 2) {
            params.gravity = Gravity.BOTTOM;
            layout.setGravity(Gravity.BOTTOM);
        }
        // The first matching instanceof wins, so where one class extends another the order of
        // these tests decides which wiring applies. Views matching none, such as the image
        // LinearLayout, a LabelView or the placeholder, get the container's click listener
        // instead.
        if (view instanceof TableAutoSuggestEditText) {
            TableAutoSuggestEditText text = (TableAutoSuggestEditText) view;
            text.setValueChangeListener(valueListener);
            text.setTableFieldSelectListener(selectListener);
        } else if (view instanceof TableEditText) {
            TableEditText text = (TableEditText) view;
            text.setValueChangeListener(valueListener);
            text.setTableFieldSelectListener(selectListener);
        } else if (view instanceof TableFieldButton) {
            TableFieldButton button = (TableFieldButton) view;
            button.setValueChangeListener(valueListener);
            button.setTableFieldSelectListener(selectListener);
        } else if (view instanceof TableFieldText) {
            TableFieldText iconButton = (TableFieldText) view;
            iconButton.setValueChangeListener(valueListener);
            iconButton.setTableFieldSelectListener(selectListener);
        } else if (view instanceof TableFieldCheckBox) {
            TableFieldCheckBox checkBox = (TableFieldCheckBox) view;
            checkBox.setValueChangeListener(valueListener);
            checkBox.setTableFieldSelectListener(selectListener);
        } else if (view instanceof TableFieldDate) {
            TableFieldDate dateField = (TableFieldDate) view;
            dateField.setValueChangeListener(valueListener);
            dateField.setTableFieldSelectListener(selectListener);
        } else if (view instanceof TableFieldDropdown) {
            TableFieldDropdown dropdown = (TableFieldDropdown) view;
            dropdown.setValueChangeListener(valueListener);
            dropdown.setTableFieldSelectListener(selectListener);
        } else if (view instanceof FormFieldView) {
            FormFieldView stepper = (FormFieldView) view;
            stepper.setValueChangeListener(valueListener);
            stepper.setOnLongClickListener(longClickListener);
            stepper.setTableFieldSelectListener(selectListener);
        } else if (view instanceof TableFieldLabel) {
            TableFieldLabel label = (TableFieldLabel) view;
            label.setTableFieldSelectListener(selectListener);
            label.setOnLongClickListener(longClickListener);
            label.setValueChangeListener(valueListener);
        } else {
            view.setOnClickListener(clickListener);
        }
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);
        layout.setTag(R.id.tag_table_row_idx, new Integer(row));
        // Child order matters: refreshCellContainer expects the value view at index 0 and the info
        // label at index 1.
        layout.addView(view);
        TableFieldLabel infoView = createInfoTextCell(context, data, row, col, cellType, longClickListener,
                valueListener, selectListener);
        layout.addView(infoView);
        adjustCellHeights(layout, view, infoView);
        return layout;
    }

    /**
     * A plain text cell with the row minimum height and 5 dp side padding; wrap set to false
     * limits it to one line ending in an ellipsis.
     */
    public static TableFieldLabel createTextCell(Context context, Color2 textStyle, byte alignment, boolean wrap,
                                                 Canvas2 canvas, String text) {
        TableFieldLabel label = new TableFieldLabel(context);
        ViewStyleHelper.applyTextViewStyleAligned(label, textStyle, alignment);
        label.setText(text);
        label.setMinimumHeight(UiDimens.rowMinHeight);
        if (!wrap) {
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setLines(1);
        }
        int padding = (int) DisplayUtils.dpToPx(5.0F);
        label.setPadding(padding, label.getPaddingTop(), padding, label.getPaddingBottom());
        return label;
    }

    /**
     * Builds a fresh value view for a table cell with the same type dispatch as getCellView but no
     * recycling, showing the pending value from changedValues in place of the model value when one
     * exists. Any exception, not only PositionException, is logged and turns into the
     * createEmptyCell placeholder.
     */
    public static View createTableValueView(Context context, boolean showContent, QuizData data, int row, int col,
                                            ErrorLog errorLog, Refreshable screen, Hashtable<String, String> changedValues,
                                            SelectionListener valueListener, BaseScreenView owner, int minHeight) {
        try {
            View view;
            byte cellType = data.getType(row, col);
            byte formatCode = data.getFormatCode(row, col);
            String changedValue = changedValues.get(buildCellKey(row, col));
            String value = changedValue == null ? data.getValue(row, col) : changedValue;
            LayoutInflater inflater = LayoutInflater.from(context);
            Canvas2 canvas = data.getCanvas();
            ValueSource valueSource = data.getValueSource();
            String labelText = data.getLabelText(col);
            Color2 headerStyle = data.getHeaderTextStyle(col);
            byte headerAlign = data.getHeaderAlign(col);
            boolean editable = data.isEditable(row, col);
            Color2 textStyle = data.getTextStyle(row, col);
            byte alignment = data.getAlign(row, col);
            boolean highlighted = data.isHighlighted(row, col);
            int highlightColor = data.getHighlightColor(row, col);
            int screenSize = ZenlaroClientProxy.getInstance().getBoundedScreenSize();
            String[] optionTexts = getOptionTexts(row, col, data);
            Color2 hintStyle = data.getHintStyle(row, col);
            String hint = data.getHint(row, col);
            boolean required = data.isRequired(row, col);
            switch (cellType) {
                case 6: {
                    ChoiceOption[] options = data.getOptions(row, col);
                    // The dropdown here receives the column's header style and header alignment,
                    // where getCellView passes the cell's label style and style byte.
                    TableFieldDropdown dropdown = new TableFieldDropdown(context, labelText, headerStyle, headerAlign,
                            value, applyOptionSelection(options, value), false, editable, textStyle, alignment,
                            screenSize, canvas, valueSource, screen, data, hint, required);
                    StateListDrawable drawable = ViewFactory.createTextFieldDrawable(canvas, highlighted, highlightColor, editable);
                    view = dropdown;
                    ViewUtils.setBackgroundDrawable(view, drawable);
                    applyFieldProperties(row, col, data, canvas, dropdown);
                    break;
                }
                case 8:
                case 13:
                case 15:
                case 16:
                case 25:
                case 26:
                case 27:
                case 36: {
                    TextView label = new TableFieldLabel(context);
                    ViewStyleHelper.applyTextViewStyleAligned(label, textStyle, alignment);
                    label.setText(TextFormatter.format(null, null, cellType, value, formatCode));
                    if (highlighted) {
                        label.setBackgroundColor(highlightColor);
                    }
                    // Only type 13 is limited to one line with an ellipsis; the other label types
                    // keep wrapping.
                    if (cellType == 13) {
                        label.setEllipsize(TextUtils.TruncateAt.END);
                        label.setLines(1);
                    }
                    if (highlighted) {
                        label.setBackgroundColor(highlightColor);
                    }
                    view = label;
                    break;
                }
                case 11: {
                    boolean checked = value != null && value.equalsIgnoreCase("X");
                    LinearLayout layout = new TableFieldCheckBox(context, showContent, checked, editable, valueSource,
                            canvas, screen, hint, required);
                    if (highlighted) {
                        layout.setBackgroundColor(highlightColor);
                    }
                    if (alignment == 0) {
                        layout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    } else if (alignment == 1) {
                        layout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    } else if (alignment == 2) {
                        layout.setGravity(Gravity.CENTER);
                    } else {
                        layout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                    view = layout;
                    break;
                }
                case 12: {
                    Bitmap bitmap = (Bitmap) data.getBitmap(row, col);
                    LinearLayout layout = new LinearLayout(context);
                    // The image container gets the button minimum height here, which getCellView's
                    // image branch does not set.
                    layout.setMinimumHeight(UiDimens.buttonMinHeight);
                    ImageView imageView = new ImageView(context);
                    layout.addView(imageView);
                    layout.setFocusable(false);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                    if (alignment == 0) {
                        layout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    } else if (alignment == 1) {
                        layout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    } else if (alignment == 2) {
                        layout.setGravity(Gravity.CENTER);
                    } else {
                        layout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                    view = layout;
                    break;
                }
                case 14: {
                    Bitmap bitmap = (Bitmap) data.getBitmap(row, col);
                    TableFieldButton button = new TableFieldButton(context, bitmap, data.getBitmapWidth(row, col),
                            data.getWidths(row, col), data.getLabelStyle(row, col), data.getStyle(row, col),
                            data.getIconSize(row, col), canvas, screen, editable, data.isCentered(row, col), hint, required);
                    button.setValueChangeListener(valueListener);
                    view = button;
                    break;
                }
                case 19: {
                    LabelSpec labelSpec = data.getLabelSpec(row, col);
                    LabelView labelView = new LabelView(context);
                    labelView.configure(context, textStyle, alignment, labelSpec, canvas);
                    view = labelView;
                    break;
                }
                case 20:
                case 21: {
                    int minValue = (int) data.getMinValue(row, col);
                    int maxValue = (int) data.getMaxValue(row, col);
                    int stepSize = (int) data.getStepSize(row, col);
                    byte stepMode = data.getStepMode(row, col);
                    boolean fullWidth = data.isFullWidth(row, col);
                    FormFieldView stepper = new FormFieldView(context);
                    stepper.initTableCell(cellType, value, minValue, maxValue, stepMode, stepSize, highlighted,
                            highlightColor, textStyle, alignment, editable, fullWidth, canvas, valueSource, screen,
                            valueListener, owner, hint, required);
                    // The minimum height goes on the value view for types 20 and 21 alike, whereas
                    // getCellView sets it only for type 20.
                    stepper.getValueView().setMinimumHeight(minHeight);
                    view = stepper;
                    break;
                }
                case 28:
                case 29: {
                    ChoiceOption[] options = data.getOptions(row, col);
                    boolean fullWidth = data.isFullWidth(row, col);
                    byte suggestLimit = data.getSuggestLimit(row, col);
                    boolean strict = data.isStrict(row, col);
                    if (cellType == 29) {
                        value = resolveSelectedValue(value, options);
                    }
                    TableAutoSuggestEditText text = (TableAutoSuggestEditText) inflater.inflate(R.layout.synevel_screens_table_autosuggest_edittext,
                            null);
                    text.initTableField(cellType, false, editable, value, textStyle, alignment, highlighted,
                            highlightColor, fullWidth, screen, optionTexts, suggestLimit, strict, canvas, valueSource,
                            data, hint, required);
                    applyFieldProperties(row, col, data, canvas, text);
                    view = text;
                    break;
                }
                case 30: {
                    Bitmap bitmap = (Bitmap) data.getBitmap(row, col);
                    byte iconMode = data.getIconMode();
                    int[] widths = data.getWidths(row, col);
                    BaseTextField iconButton = new TableFieldText(context, false, iconMode, valueSource, editable);
                    iconButton.setValueChangeListener(valueListener);
                    iconButton.update(bitmap, iconMode, widths, data.getIconSize(row, col), data.getLabelStyle(row, col),
                            editable, hint, required);
                    view = iconButton;
                    break;
                }
                case 65:
                case 66:
                case 67: {
                    Date date = DateUtils2.parseDate(value, cellType, errorLog);
                    TableFieldDate dateField = new TableFieldDate(context, cellType, formatCode, labelText, hintStyle,
                            screen, canvas, valueSource, data);
                    dateField.configure(date, data.getTextLabel(row, col), false, editable, data.isHighlighted(row, col),
                            data.getHighlightColor(row, col), data.getTextStyle(row, col), data.getAlign(row, col),
                            hint, required);
                    view = dateField;
                    break;
                }
                default: {
                    boolean fullWidth = data.isFullWidth(row, col);
                    TableEditText text = (TableEditText) inflater.inflate(R.layout.synevel_screens_table_edittext,
                            null);
                    text.bindField(cellType, false, editable, value, textStyle, alignment, highlighted,
                            highlightColor, fullWidth, screen, canvas, valueSource, hint, required);
                    applyFieldProperties(row, col, data, canvas, text);
                    view = text;
                    break;
                }
            }
            // The tags are written only after the view exists, so a failure in the switch leaves
            // the placeholder without state tags.
            setStateTags(view, highlighted, editable, InputValidator.validate(value, cellType, editable, optionTexts), cellType);
            setCellPositionTags(view, row, col);
            if (view instanceof LinearLayout && ((LinearLayout) view).getChildCount() == 1
                    && ((LinearLayout) view).getChildAt(0) instanceof TableFieldLabel) {
                setCellPositionTags(((LinearLayout) view).getChildAt(0), row, col);
            }
            return view;
        } catch (Exception e) {
            Log.e("TableUtil", "Exception in getTableValueView", e);
            return createEmptyCell(context, row, col);
        }
    }

    /**
     * Builds the info label under a table value view: it shares the cell's long-click and select
     * listeners and position tags, and bindCellInfoText fills it or hides it with GONE.
     */
    public static TableFieldLabel createInfoTextCell(Context context, QuizData data, int row, int col, byte cellType,
                                                     View.OnLongClickListener longClickListener,
                                                     SelectionListener valueListener,
                                                     CellCallback selectListener) {
        TableFieldLabel infoView = new TableFieldLabel(context);
        infoView.setOnLongClickListener(longClickListener);
        infoView.setTableFieldSelectListener(selectListener);
        setCellPositionTags(infoView, row, col);
        // The info label reports value changes only for label cell types.
        if (ByteCodeRules.isLabelType(cellType)) {
            infoView.setValueChangeListener(valueListener);
        }
        bindCellInfoText(infoView, data, row, col);
        return infoView;
    }

    /**
     * The arguments arrive as (col, row) here, while bindInfoText takes (row, col); they are
     * swapped back in the call.
     */
    public static ValueTextView createInfoTextView(Context context, QuizData data, int col, int row) {
        ValueTextView infoView = new ValueTextView(context);
        bindInfoText(infoView, data, row, col);
        return infoView;
    }

    /**
     * Returns {@code true} and notifies the listener when no focusable cell follows the given
     * one in its row.
     */
    public static boolean handleRowEnd(View view, CellCoordinates position, CellCallback selectListener) {
        // This assumes the view sits in a cell LinearLayout whose parent is a SelectableRow, as
        // createTableCell builds it. Any other parent type makes this cast throw.
        TableRow parent = (SelectableRow) view.getParent().getParent();
        // Example: a cell at column 1 in a row of 5 children gives childIndex 2; the loop
        // increments first, so it checks children 3 and 4, and any focusable first child there
        // means the row has not ended.
        int childCount = parent.getChildCount();
        int childIndex = position.getColumn() + 1;
        if (childIndex < childCount) {
            while (childIndex < childCount - 1) {
                childIndex++;
                if (!(parent.getChildAt(childIndex) instanceof ViewGroup)) {
                    continue;
                }
                ViewGroup cell = (ViewGroup) parent.getChildAt(childIndex);
                if (cell.getChildCount() > 0 && cell.getChildAt(0).isFocusable()) {
                    return false;
                }
            }
        }
        // With no listener the row end is not reported and false is returned, the same result as
        // when a focusable cell follows.
        if (selectListener != null) {
            selectListener.onRowEnd(view);
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the default tag holds a CellCoordinates. A null tag or any other tag
     * gives false.
     */
    public static boolean hasCellPosition(View view) {
        return view.getTag() != null && view.getTag() instanceof CellCoordinates;
    }
}
