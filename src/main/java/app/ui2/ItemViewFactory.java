/*
 * Builds the Android view for one item of a QuizFull screen and later refreshes such a view for
 * another item, picking the widget class from the item's type byte. createView reads the item's
 * properties from the screen, constructs the widget, attaches the selection and value listeners
 * and tags the view with its index. bindView reads the same properties again and pushes them into
 * a view that is already built, without attaching listeners. Both methods share one mapping from
 * type to widget class, because bindView casts the view it receives to the class createView
 * produced for that type. Any type not listed in either switch falls to the inflated
 * TextItemEditText.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.radio.BaseScreenView;
import app.radio.RadioChoiceGroup;
import app.radio.RadioOption;
import app.radio.SelectionListener;
import app.radio.ValueListener;
import app.radio.ViewEventListener;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.edittext.AutoSuggestEditText;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;
import com.zenlaro.client.android.ui.textitem.widget.TextItemTextBox;

import app.form4.ChoiceOption;
import app.form4.LabelSpec;

import app.ui.fields.ButtonItemView;
import app.ui.fields.DateField;
import app.ui.fields.FormFieldView;
import app.ui.fields.LabelGroupView;
import app.ui.fields.LabelView;
import app.ui.fields.MultiInputField;
import app.ui.fields.RadioField;
import app.ui.fields.SelectableItemView;
import app.ui.fields.SliderField;

import app.quiz.model.QuizFull;

import app.answers.AnswerItem;

import app.ui.helpers.ViewStyleHelper;
import app.ui7.ViewFactory;
import app.core2.ViewUtils;
import app.core2.ZenlaroClientProxy;

import app.model2.Canvas2;
import app.model2.ValueSource;
import app.model2.Color2;

import app.base.label.ValueTextView;
import app.ui.link.LinkItemView;
import app.util.StringUtil;
import app.events3.ErrorLog;
import screen.Refreshable;
import app.base.text.BaseTextField;
import app.format.TextFormatter;
import app.ui4.ButtonView;

/**
 * Stateless holder of the two static entry points; every call reads all of its input from the
 * screen and its arguments.
 */
public class ItemViewFactory {

    /**
     * Returns a new view for the item at viewIndex, tagged with that index. Each listener argument
     * is attached only by the branches whose widget takes it, so an unused argument is ignored.
     * For example, errorLog reaches only the date types 65 to 67, and viewEventListener reaches
     * only the number pickers and multi-input fields.
     */
    public static View createView(final Context context, QuizFull screen, boolean enabled,
                                  final int viewIndex, SelectionListener selectionListener,
                                  ErrorLog errorLog, Refreshable refreshable,
                                  BaseScreenView baseScreenView, ViewEventListener viewEventListener,
                                  ValueListener valueListener, boolean showLabel) {

        // Every per-item property is read up front, before the switch on type, even though most
        // branches use only a few of them.
        Color2 color = screen.getColor(viewIndex);
        byte align = screen.getAlignment(viewIndex);
        String label = screen.getStringValue(viewIndex);
        byte type = screen.getType(viewIndex);
        boolean isClickable = screen.isClickable(viewIndex);
        boolean isEditable = screen.isEditable(viewIndex);
        String itemLabel = screen.getItemLabel(viewIndex);
        Color2 labelColor = screen.getLabelColor(viewIndex);
        byte labelAlignment = screen.getLabelAlignment(viewIndex);
        // The density is used only by the RadioField branch (type 6).
        int dpi = ZenlaroClientProxy.getInstance().getDpi();

        View viewToReturn;

        // The cast assumes the screen hands back a Bitmap or null for this item; any other object
        // type throws ClassCastException here, whatever the item type.
        Bitmap bitmap = (Bitmap) screen.getImage(viewIndex);

        boolean checked;

        // color_background says whether color_changeable should be applied at all; branches that
        // paint a background test it first and leave the widget's own background otherwise.
        boolean color_background = screen.hasBackgroundColor(viewIndex);

        int color_changeable = screen.getBackgroundColor(viewIndex);

        final boolean isMultiline = screen.isMultiline(viewIndex);

        ValueSource valueSource = screen.getValueSource();

        Canvas2 canvas = screen.getCanvas();


        Color2 hintColor = screen.getHintColor(viewIndex);
        String hint = screen.getHint(viewIndex);
        boolean isMutable = screen.isMutable(viewIndex);

        // The type byte picks both the widget class and which properties it receives. bindView's
        // switch must keep the same pairing, or its casts fail on reused views.
        switch (type) {

            // Check boxes; any non-blank value marks them as checked
            case 11:
            case 60:
                // Only blankness matters, not the content, so a label of "0" or "false" still
                // renders as checked.
                checked = !StringUtil.isBlank(label);
                SelectableItemView selectableItemView = new SelectableItemView(context, enabled, checked, isClickable, showLabel, type, valueSource, canvas, refreshable, hint, isMutable);
                // Both branches return the same view; type 60 differs only in also showing the
                // item label beside the box.
                if (type == 60) {
                    viewToReturn = selectableItemView;
                    selectableItemView.setLabel(itemLabel, labelColor, labelAlignment);
                } else {
                    viewToReturn = selectableItemView;
                }
                if (color_background) {
                    selectableItemView.getHighlightCheckBoxItemLayout().setBackgroundColor(color_changeable);
                }
                // Alignment byte mapping used throughout this class: 0 is left, 1 is right, 2 is
                // centre, and any other value falls back to left. Check boxes keep TOP in every
                // case, so, for example, align 1 gives TOP | RIGHT.
                switch (align) {
                    case 0:
                        selectableItemView.setGravity(Gravity.TOP | Gravity.LEFT);
                        break;
                    case 2:
                        selectableItemView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        break;
                    case 1:
                        selectableItemView.setGravity(Gravity.TOP | Gravity.RIGHT);
                        break;
                    default:
                        selectableItemView.setGravity(Gravity.TOP | Gravity.LEFT);
                }
                selectableItemView.setValueChangeListener(selectionListener);
                break;
            case 9:
                // The progress view comes wholly from the shared factory, which reads its own
                // properties from the screen and index; no listener is attached here.
                viewToReturn = ViewFactory.createProgressView(context, screen, viewIndex);
                break;
            case 12:
                // The image sits inside a LinearLayout so that the layout's gravity can position
                // it. bindView relies on the ImageView being child 0 of this layout.
                LinearLayout linearLayoutImageItem = new LinearLayout(context);
                ImageView imageView = new ImageView(context);
                linearLayoutImageItem.addView(imageView);
                linearLayoutImageItem.setFocusable(false);
                // With no bitmap the fresh ImageView stays empty.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
                // Images are centred vertically rather than pinned to the top; align 2 centres on
                // both axes.
                switch (align) {
                    case 0:
                        linearLayoutImageItem.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        break;
                    case 2:
                        linearLayoutImageItem.setGravity(Gravity.CENTER);
                        break;
                    case 1:
                        linearLayoutImageItem.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        break;
                    default:
                        linearLayoutImageItem.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }
                viewToReturn = linearLayoutImageItem;
                break;
            case 14: {

                byte numberOfRows = screen.getNumberOfRows(viewIndex);
                int[] numberOfColumns = screen.getNumberOfColumns(viewIndex);
                // Row count and the per-row column array are passed as given; how buttons are laid
                // out from them is up to ButtonItemView.
                ButtonItemView buttonItemView = new ButtonItemView(context, bitmap, numberOfRows, numberOfColumns, labelColor, labelAlignment, itemLabel, canvas, refreshable, isClickable, screen.getButtonStyle(viewIndex), hint, isMutable);
                buttonItemView.setValueChangeListener(selectionListener);
                viewToReturn = buttonItemView;
            }
            break;
            case 39:
                // The shared factory builds the icon link from the screen; only the selection
                // listener is added here.
                LinkItemView linkItemView = ViewFactory.createIconView(context, screen, viewIndex);
                viewToReturn = linkItemView;
                linkItemView.setValueChangeListener(selectionListener);
                break;
            // Read-only text, formatted according to the item type
            case 8:
            case 15:
            case 16:
            case 25:
            case 26:
            case 27:
            case 36:

                ValueTextView textView = new ValueTextView(context);
                ViewStyleHelper.applyTextViewStyleAligned(textView, color, align);
                viewToReturn = textView;

                // TextFormatter gets the item type plus the item's format string, so the same raw
                // value can render differently per type. The two leading nulls are passed
                // unchanged in both methods.
                CharSequence text = TextFormatter.format(null, null, type, label, screen.getFormat(viewIndex));
                textView.setText(text);
                if (color_background) {
                    textView.setBackgroundColor(color_changeable);
                }
                break;
            // Single-line text, cut off at the end
            case 13: {
                ValueTextView singleLineView = new ValueTextView(context);
                viewToReturn = singleLineView;
                ViewStyleHelper.applyTextViewStyleAligned(singleLineView, color, align);
                singleLineView.setText(label);
                // One line with an end ellipsis: a long label is cut and ends in "…" rather than
                // wrapping.
                singleLineView.setLines(1);
                singleLineView.setEllipsize(TextUtils.TruncateAt.END);
                if (color_background) {
                    singleLineView.setBackgroundColor(color_changeable);
                }
            }
            break;
            case 17: {

                // The maximum length is read per item and handed to configure along with the
                // keyboard type.
                int maxLength = screen.getMaxLength(viewIndex);
                final TextItemTextBox inputView = new TextItemTextBox(context);
                byte keyboard = screen.getKeyboardType(viewIndex);
                viewToReturn = inputView;

                // The null in the tenth position is passed as is; all other item properties go
                // straight from the locals read above.
                inputView.configure(type, isEditable, isClickable, label, color, align, canvas,
                        valueSource, isMultiline, null, maxLength, color_background, color_changeable,
                        keyboard, hint, isMutable);

                // The value listener is used as the input-error callback, so validation failures
                // in this box reach it.
                inputView.setInputErrorCallback(valueListener);

                // The background is a state list built from the canvas, the background flag and
                // colour, and clickability. Setting it replaces whatever background configure may
                // have left.
                StateListDrawable drawable = app.ui.style.ViewFactory.createTextFieldDrawable(canvas, color_background, color_changeable, isClickable);
                ViewUtils.setBackgroundDrawable(inputView, drawable);
                inputView.setValueChangeListener(selectionListener);

                // The hint text comes from getHintText, while configure above received the
                // separate getHint value. The canvas hint colour and the item hint colour are both
                // passed for setHintWithStyle to choose between.
                ViewStyleHelper.setHintWithStyle(screen.getHintText(viewIndex), canvas.getHintColor(), inputView, hintColor);
            }
            break;
            case 18: {
                // Range values are narrowed to int by cast before the slider receives them.
                int startValue = (int) screen.getStartValue(viewIndex);
                int endValue = (int) screen.getEndValue(viewIndex);
                int stepValue = (int) screen.getStepValue(viewIndex);
                // The slider takes the selection listener and screen view in its constructor, not
                // through a setter as most other branches do.
                viewToReturn = new SliderField(context, startValue, endValue, label, stepValue, color, canvas, selectionListener, baseScreenView, isClickable);
            }
            break;
            case 19:
                // A single label is built from one LabelSpec; type 22 below builds a group from an
                // array of them.
                LabelSpec labelSpec = screen.getLabelSpec(viewIndex);
                LabelView labelView = new LabelView(context);
                labelView.configure(context, color, align, labelSpec, canvas);
                viewToReturn = labelView;
                break;
            case 22: {
                LabelSpec[] labelSpecs = screen.getLabelSpecs(viewIndex);
                LabelGroupView labelGroupView = new LabelGroupView(context);
                labelGroupView.buildLabels(context, color, align, labelSpecs, canvas);
                viewToReturn = labelGroupView;
            }
            break;
            // Number pickers; 21 also styles the hint of its stepper field
            case 20:
            case 21: {

                int startValue = (int) screen.getStartValue(viewIndex);
                int endValue = (int) screen.getEndValue(viewIndex);
                int stepValue = (int) screen.getStepValue(viewIndex);
                // The position byte is passed to configure unchanged; its meaning lies with
                // FormFieldView.
                byte position = screen.getPosition(viewIndex);
                final FormFieldView formFieldView = new FormFieldView(context);
                formFieldView.setInputErrorCallback(valueListener);
                viewToReturn = formFieldView;
                // The false after isClickable is a fixed flag for this call site; bindView's bind
                // call has no counterpart, so whatever it sets stays as configured.
                formFieldView.configure(type, isEditable, label, startValue, endValue, position, stepValue, color_background, color_changeable, color, align, isClickable, false, isMultiline, canvas, valueSource, refreshable, selectionListener, baseScreenView, viewEventListener, hint, isMutable);
                // Only type 21 exposes a stepper edit text whose hint is styled; type 20 gets no
                // hint styling here.
                if (type == 21) {
                    ViewStyleHelper.setHintWithStyle(screen.getHintText(viewIndex), canvas.getHintColor(), formFieldView.getStepperEditText(), hintColor);
                }
            }
            break;
            case 6:

                // The full option list goes to the RadioField, with the current string value, so
                // the field can show which option matches.
                ChoiceOption[] options = screen.getChoiceOptions(viewIndex);

                final RadioField radioField = new RadioField(context, itemLabel, labelColor, labelAlignment, label, options, isEditable, isClickable, color, align, dpi, refreshable, canvas, valueSource, screen, hint, isMutable);
                // Same state-list background as the text box, then text colour and gravity from
                // the item.
                StateListDrawable drawable = app.ui.style.ViewFactory.createTextFieldDrawable(canvas, color_background, color_changeable, isClickable);
                ViewUtils.setBackgroundDrawable(radioField, drawable);
                ViewStyleHelper.setEditTextStyleWithGravity(radioField, color, align);
                viewToReturn = radioField;
                radioField.setValueChangeListener(selectionListener);
                radioField.setInputErrorCallback(valueListener);
                ViewStyleHelper.setHintWithStyle(screen.getHintText(viewIndex), canvas.getHintColor(), radioField, hintColor);
                break;
            case 37:
                RadioOption radioOption = new RadioOption(context);

                // These values duplicate reads already done above and are re-read under their own
                // names for the radio option.
                Bitmap radioBitmap = (Bitmap) screen.getImage(viewIndex);
                String radioLabel = screen.getRadioLabel(viewIndex);
                // The checked flag handed to the option is taken from isClickable, and whether a
                // radio label is non-blank becomes a separate flag; the fourth argument is fixed
                // false.
                boolean radioChecked = screen.isClickable(viewIndex);
                String radioItemLabel = screen.getItemLabel(viewIndex);
                Color2 radioItemColor = screen.getLabelColor(viewIndex);
                byte radioItemAlignment = screen.getLabelAlignment(viewIndex);
                radioOption.bind(radioBitmap, !StringUtil.isBlank(radioLabel), radioChecked, false, radioItemLabel, radioItemColor, radioItemAlignment, valueSource, selectionListener);
                viewToReturn = radioOption;

                break;
            case 38: {
                // The group is created empty with a fixed false flag and then filled from the
                // screen item in populate.
                RadioChoiceGroup radioChoiceGroup = new RadioChoiceGroup(context, selectionListener, valueSource, canvas, refreshable, false);
                radioChoiceGroup.populate(screen, viewIndex);
                radioChoiceGroup.setInputErrorCallback(valueListener);
                viewToReturn = radioChoiceGroup;
            }
            break;
            case 30: {
                LinearLayout comboLayout = new LinearLayout(context);
                // Editability is the negation of the read-only flag. For example, isReadOnly true
                // builds a non-editable selection view.
                View selectionView = ViewFactory.createSelectionView(context, screen, !screen.isReadOnly(viewIndex), viewIndex, selectionListener, valueSource);
                // The selection view's id is set to the item index so it can be found by id.
                // bindView does not reset the id, so a reused combo keeps the id of the index it
                // was built for.
                int id = viewIndex;
                selectionView.setId(id);
                comboLayout.addView(selectionView);
                comboLayout.setFocusable(false);

                switch (align) {
                    case 0:
                        comboLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        break;
                    case 2:
                        comboLayout.setGravity(Gravity.CENTER);
                        break;
                    case 1:
                        comboLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        break;
                    default:
                        comboLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }
                viewToReturn = comboLayout;
            }
            break;
            // Auto-suggest fields; 29 shows the label of the selected option
            case 28:
            case 29: {

                // Choice labels are copied into a plain String array for the suggestion list, in
                // option order.
                ChoiceOption[] choiceOptions = screen.getChoiceOptions(viewIndex);
                String[] items = new String[choiceOptions.length];
                byte selectionMode = screen.getSelectionMode(viewIndex);
                boolean displayInput = screen.isDisplayInput(viewIndex);
                for (int i = 0; i < choiceOptions.length; i++) {
                    items[i] = choiceOptions[i].getLabel();
                }
                String labelName = label;
                // For type 29 the text shown is the label of a selected option; if several are
                // selected the loop keeps the last. For example, with options 2 and 4 selected it
                // shows option 4's label. With none selected it keeps the raw string value.
                if (type == 29) {
                    for (int i = 0; i < choiceOptions.length; i++) {
                        AnswerItem answerItem = new AnswerItem(choiceOptions[i]);
                        if (answerItem.isSelected()) {
                            labelName = answerItem.getLabel();
                        }
                    }
                }

                // The field is inflated with no parent, so layout_ attributes on the layout's root
                // are not applied; the caller's container decides layout params.
                AutoSuggestEditText autoCompleteTextView = (AutoSuggestEditText) ZenlaroClientProxy.getInstance().getLayoutInflater().inflate(R.layout.synevel_screens_textitem_autosuggest_edittext, null);
                // The trailing false is a fixed flag; bindView calls initField with the same
                // argument list, so both paths set the field up identically.
                autoCompleteTextView.initField(type, isEditable, isClickable, color_background, color_changeable, labelName, color, align, isMultiline, refreshable, items, selectionMode, displayInput, canvas, valueSource, screen, hint, isMutable, false);
                autoCompleteTextView.setValueChangeListener(selectionListener);
                autoCompleteTextView.setInputErrorCallback(valueListener);

                ViewStyleHelper.setHintWithStyle(screen.getHintText(viewIndex), canvas.getHintColor(), autoCompleteTextView, hintColor);
                viewToReturn = autoCompleteTextView;
            }
            break;
            case 23:
            case 24: {
                MultiInputField multiInputField = new MultiInputField(context);
                // Total length caps the combined input, while the captions and per-part lengths
                // arrays describe each sub-field. The delimiter is the value read from
                // getConcatPropertyName.
                int maxLength = screen.getTotalLength(viewIndex);
                String[] lengths1 = screen.getInputCaptions(viewIndex);
                int[] lengths2 = screen.getInputLengths(viewIndex);
                String delimiter = screen.getConcatPropertyName(viewIndex);
                boolean asCharArray = screen.isCharArray(viewIndex);
                // The trailing false is fixed here; bindView later calls rebuild, which takes only
                // the display and length properties, not the listeners.
                multiInputField.init(type, isEditable, isClickable, maxLength, lengths1, lengths2, delimiter, screen.getSecuredInputs(viewIndex), asCharArray, color, align, color_background, color_changeable, isMultiline, canvas, valueSource, refreshable, selectionListener, baseScreenView, viewEventListener, false);
                viewToReturn = multiInputField;
                multiInputField.setInputErrorCallback(valueListener);
            }
            break;
            case 65:
            case 66:
            case 67:
                // Date and time types are built by the shared factory, which gets the error log so
                // it can report parse problems. Type, canvas and value source are re-read from the
                // screen and equal the locals above.
                DateField dateField = ViewFactory.createValueView(context, screen, screen.getType(viewIndex), viewIndex, refreshable, errorLog, selectionListener, screen.getCanvas(), screen.getValueSource(), screen);
                viewToReturn = dateField;
                dateField.setInputErrorCallback(valueListener);
                break;
            default:
                // Fallback for every unlisted type: a plain text field inflated without a parent
                // and bound through bindField.
                TextItemEditText editText = (TextItemEditText) ZenlaroClientProxy.getInstance().getLayoutInflater().inflate(R.layout.synevel_screens_textitem_edittext, null);
                viewToReturn = editText;
                // The keyboard type and the screen-wide input config go only to this fallback
                // field.
                editText.bindField(type, screen.getKeyboardType(viewIndex), isEditable, isClickable, color_background, color_changeable, label, color, align, isMultiline, refreshable, canvas, valueSource, hint, isMutable, false, screen.getInputConfig());
                editText.setValueChangeListener(selectionListener);
                editText.setInputErrorCallback(valueListener);
                ViewStyleHelper.setHintWithStyle(screen.getHintText(viewIndex), canvas.getHintColor(), editText, hintColor);
        }
        // Tagging last covers every branch, including views built by the shared factory.
        setViewIndexTag(viewToReturn, viewIndex);
        return viewToReturn;
    }

    /**
     * Stores the index boxed as an Integer under a resource id key, so it does not clash with
     * other tags on the view.
     */
    private static void setViewIndexTag(View view, int index) {
        view.setTag(R.id.tag_view_index, index);
    }

    /**
     * Rebinds an existing view to the item at viewIndex. The view must be of the class createView
     * builds for that item's type, otherwise the cast in the chosen branch throws
     * ClassCastException. Listeners set when the view was created are left in place, and the index
     * tag is rewritten at the end.
     */
    public static void bindView(Context context, View viewToReturn, int viewIndex, QuizFull screen, ErrorLog errorLog, Refreshable refreshable) {

        // Here the local hint holds getHintText and hintText holds getHint, the reverse of
        // createView's naming; branches below use them accordingly.
        byte type = screen.getType(viewIndex);

        boolean isClickable = screen.isClickable(viewIndex);
        boolean isEditable = screen.isEditable(viewIndex);
        Color2 color = screen.getColor(viewIndex);
        byte align = screen.getAlignment(viewIndex);
        String label = screen.getStringValue(viewIndex);
        String hint = screen.getHintText(viewIndex);
        String itemLabel = screen.getItemLabel(viewIndex);
        Color2 labelColor = screen.getLabelColor(viewIndex);
        byte labelAlignment = screen.getLabelAlignment(viewIndex);

        Bitmap bitmap = (Bitmap) screen.getImage(viewIndex);

        boolean color_background = screen.hasBackgroundColor(viewIndex);

        int color_changeable = screen.getBackgroundColor(viewIndex);

        final boolean isMultiline = screen.isMultiline(viewIndex);

        Canvas2 canvas = screen.getCanvas();

        ValueSource valueSource = screen.getValueSource();

        Color2 hintColor = screen.getHintColor(viewIndex);
        String hintText = screen.getHint(viewIndex);
        boolean isMutable = screen.isMutable(viewIndex);

        switch (type) {
            // Check boxes; any non-blank value marks them as checked
            case 11:
            case 60:
                // Same rule as in createView: a non-blank value means checked.
                boolean checked1 = !StringUtil.isBlank(label);
                SelectableItemView selectableItemView = (SelectableItemView) viewToReturn;
                // State is updated in place rather than by building a new box, and clickability is
                // reapplied at the same time.
                selectableItemView.setSelectedState(checked1, isClickable);
                if (type == 60) {
                    selectableItemView.setLabel(itemLabel, labelColor, labelAlignment);
                }
                if (color_background) {
                    selectableItemView.getHighlightCheckBoxItemLayout().setBackgroundColor(color_changeable);
                }
                switch (align) {
                    case 0:
                        selectableItemView.setGravity(Gravity.TOP | Gravity.LEFT);
                        break;
                    case 2:
                        selectableItemView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        break;
                    case 1:
                        selectableItemView.setGravity(Gravity.TOP | Gravity.RIGHT);
                        break;
                    default:
                        selectableItemView.setGravity(Gravity.TOP | Gravity.LEFT);
                }
                break;
            case 9:
                // The view is expected to be a ButtonView, which rebinds itself from the screen
                // and index.
                ButtonView buttonView = (ButtonView) viewToReturn;
                buttonView.bindItem(screen, viewIndex);
                break;
            case 12:
                // Relies on createView's layout, with the ImageView as child 0 of the
                // LinearLayout.
                LinearLayout linearLayoutImageItem = (LinearLayout) viewToReturn;
                ImageView imageView = (ImageView) linearLayoutImageItem.getChildAt(0);
                // A null bitmap clears the image, so the reused view shows none.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageDrawable(null);
                }
                switch (align) {
                    case 0:
                        linearLayoutImageItem.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        break;
                    case 2:
                        linearLayoutImageItem.setGravity(Gravity.CENTER);
                        break;
                    case 1:
                        linearLayoutImageItem.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        break;
                    default:
                        linearLayoutImageItem.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }
                break;
            case 14: {
                // Rows, columns, label and style are all reapplied so that the button view
                // reflects the new item.
                byte numberOfRows = screen.getNumberOfRows(viewIndex);
                int[] numberOfColumns = screen.getNumberOfColumns(viewIndex);
                ButtonItemView buttonItemView = (ButtonItemView) viewToReturn;
                buttonItemView.applyStyle(bitmap, numberOfRows, numberOfColumns, labelColor, labelAlignment, itemLabel, isClickable, screen.getButtonStyle(viewIndex), hintText, isMutable);
            }
            break;
            case 39:
                LinkItemView linkItemView = (LinkItemView) viewToReturn;
                ViewFactory.bindIconView(linkItemView, screen, viewIndex);
                break;
            // Read-only text, formatted according to the item type
            case 8:
            case 13:
            case 15:
            case 16:
            case 25:
            case 26:
            case 27:
            case 36:

                // Type 13 joins this group on rebind, so its text goes through TextFormatter here.
                // The single-line and ellipsize settings made in createView stay on the view.
                TextView textView = (ValueTextView) viewToReturn;
                ViewStyleHelper.applyTextViewStyleAligned(textView, color, align);
                CharSequence text = TextFormatter.format(null, null, type, label, screen.getFormat(viewIndex));
                textView.setText(text);
                if (color_background) {
                    textView.setBackgroundColor(color_changeable);
                }

                break;
            case 17:
                // The box is updated with fresh text, colours, keyboard type and hint. Unlike
                // createView, the state-list background is not rebuilt; the background flag and
                // colour are passed to updateWith instead.
                final TextItemTextBox inputView = (TextItemTextBox) viewToReturn;
                int maxLength1 = screen.getMaxLength(viewIndex);
                byte keyboard = screen.getKeyboardType(viewIndex);
                inputView.updateWith(color, label, maxLength1, isClickable, align, hint, canvas.getHintColor(), color_background, color_changeable, hintColor, keyboard);
                break;
            case 18: {
                int startValue = (int) screen.getStartValue(viewIndex);
                int endValue = (int) screen.getEndValue(viewIndex);
                int stepValue = (int) screen.getStepValue(viewIndex);
                // The slider is reconfigured with a new range, value and colour, while its
                // listener and screen view from construction stay.
                SliderField sliderField = (SliderField) viewToReturn;
                sliderField.configure(label, startValue, endValue, stepValue, isClickable, color);
            }
            break;
            case 19:

                LabelSpec labelSpec = screen.getLabelSpec(viewIndex);
                LabelView labelView = (LabelView) viewToReturn;
                // The label is rebound in place from the new LabelSpec.
                labelView.bind(color, align, canvas, labelSpec);

                break;
            case 22: {
                LabelSpec[] labelSpecs = screen.getLabelSpecs(viewIndex);
                LabelGroupView labelGroupView = (LabelGroupView) viewToReturn;
                // The label group is rebuilt from the new LabelSpec array, so the number of labels
                // may change between items.
                labelGroupView.rebuildLabels(color, align, labelSpecs, canvas);
            }
            break;
            // Number pickers; 21 also styles the hint of its stepper field
            case 20:
            case 21: {

                int startValue = (int) screen.getStartValue(viewIndex);
                int endValue = (int) screen.getEndValue(viewIndex);
                int stepValue = (int) screen.getStepValue(viewIndex);
                byte position = screen.getPosition(viewIndex);

                FormFieldView formFieldView = (FormFieldView) viewToReturn;
                // The value, range, position and styling are pushed in one call; the listeners
                // attached at creation are kept.
                formFieldView.bind(label, startValue, endValue, stepValue, position, isEditable, isClickable, color, align, color_changeable, color_background, hintText, isMutable);

                if (type == 21) {
                    ViewStyleHelper.setHintWithStyle(hint, canvas.getHintColor(), formFieldView.getStepperEditText(), hintColor);
                }

            }
            break;
            case 6:
                ChoiceOption[] options = screen.getChoiceOptions(viewIndex);
                RadioField radioField = (RadioField) viewToReturn;
                // The density is fetched again here because bindView has no dpi local.
                radioField.reinitialize(itemLabel, labelColor, labelAlignment, label, options, isEditable, isClickable, color, align, ZenlaroClientProxy.getInstance().getDpi(), hintText, isMutable);
                // The background drawable is rebuilt so that a change in background colour or
                // clickability on the new item shows.
                StateListDrawable drawable = app.ui.style.ViewFactory.createTextFieldDrawable(canvas, color_background, color_changeable, isClickable);
                ViewUtils.setBackgroundDrawable(radioField, drawable);
                ViewStyleHelper.setEditTextStyleWithGravity(radioField, color, align);

                ViewStyleHelper.setHintWithStyle(screen.getHintText(viewIndex), canvas.getHintColor(), radioField, hintColor);
                break;
            case 37:
                RadioOption radioOption = (RadioOption) viewToReturn;

                Bitmap radioBitmap = (Bitmap) screen.getImage(viewIndex);
                String radioLabel = screen.getRadioLabel(viewIndex);
                boolean radioChecked = screen.isClickable(viewIndex);
                String radioItemLabel = screen.getItemLabel(viewIndex);
                Color2 radioItemColor = screen.getLabelColor(viewIndex);
                byte radioItemAlignment = screen.getLabelAlignment(viewIndex);
                // The same flags as in createView: checked comes from isClickable and the second
                // flag from the radio label being non-blank.
                radioOption.updateView(radioBitmap, !StringUtil.isBlank(radioLabel), radioChecked, radioItemLabel, radioItemColor, radioItemAlignment);

                break;
            case 38:
                RadioChoiceGroup radioChoiceGroup = (RadioChoiceGroup) viewToReturn;
                // The group rebuilds its options from the screen item, so the option count can
                // differ from the previous binding.
                radioChoiceGroup.rebuildOptions(screen, viewIndex);
                break;
            case 30:
                LinearLayout comboItemLayout = (LinearLayout) viewToReturn;
                // Relies on createView having put the selection view as the first and only child
                // of the combo layout; that view has to be a BaseTextField for the cast to hold.
                BaseTextField selectableTextView = (BaseTextField) comboItemLayout.getChildAt(0);
                ViewFactory.bindSelectionView(selectableTextView, screen, viewIndex);
                switch (align) {
                    case 0:
                        comboItemLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        break;
                    case 2:
                        comboItemLayout.setGravity(Gravity.CENTER);
                        break;
                    case 1:
                        comboItemLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        break;
                    default:
                        comboItemLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }
                break;
            // Auto-suggest fields; 29 shows the label of the selected option
            case 28:
            case 29: {

                // This derives the suggestion items and the shown label exactly as createView
                // does, so a rebound field matches a freshly built one.
                ChoiceOption[] choiceOptions = screen.getChoiceOptions(viewIndex);
                byte selectionMode = screen.getSelectionMode(viewIndex);
                boolean displayInput = screen.isDisplayInput(viewIndex);

                String[] items = new String[choiceOptions.length];
                for (int i = 0; i < choiceOptions.length; i++) {
                    items[i] = choiceOptions[i].getLabel();
                }

                String labelName = label;

                if (type == 29) {
                    for (int i = 0; i < choiceOptions.length; i++) {
                        AnswerItem answerItem = new AnswerItem(choiceOptions[i]);
                        if (answerItem.isSelected()) {
                            labelName = answerItem.getLabel();
                        }
                    }
                }

                final AutoSuggestEditText autoSuggestEditText = (AutoSuggestEditText) viewToReturn;
                // Reinitialises the reused field fully, passing the same arguments as at creation,
                // with the newly derived items and label.
                autoSuggestEditText.initField(type, isEditable, isClickable, color_background, color_changeable, labelName, color, align, isMultiline, refreshable, items, selectionMode, displayInput, canvas, valueSource, screen, hintText, isMutable, false);
                // As in the default text field, the text is selected only while the field lacks
                // focus.
                if (isClickable && !autoSuggestEditText.isFocused()) {
                    autoSuggestEditText.selectAll();
                }

                ViewStyleHelper.setHintWithStyle(screen.getHintText(viewIndex), canvas.getHintColor(), autoSuggestEditText, hintColor);
            }
            break;
            case 23:
            case 24: {

                int maxLength = screen.getTotalLength(viewIndex);
                String[] inputCaptions = screen.getInputCaptions(viewIndex);
                int[] inputLengths = screen.getInputLengths(viewIndex);
                String concatPropertyName = screen.getConcatPropertyName(viewIndex);
                boolean asCharArray = screen.isCharArray(viewIndex);
                MultiInputField multiInputField = (MultiInputField) viewToReturn;
                // The captions, lengths, delimiter and secured inputs are reapplied, so the
                // sub-field layout can change with the item.
                multiInputField.rebuild(isEditable, isClickable, maxLength, inputCaptions, inputLengths, concatPropertyName, screen.getSecuredInputs(viewIndex), asCharArray, color, align, color_background, color_changeable);
            }
            break;
            case 65:
            case 66:
            case 67:
                DateField dateField = (DateField) viewToReturn;
                // The shared factory rebinds the date view and receives the error log for parse
                // reporting.
                ViewFactory.bindValueView(dateField, screen, type, viewIndex, errorLog);
                // Unlike createView, the hint is styled here with the getHintText value.
                ViewStyleHelper.setHintWithStyle(hint, canvas.getHintColor(), dateField, hintColor);
                break;
            default:
                // The fallback field is rebound with bindField using the same argument list as at
                // creation; the keyboard type and input config are re-read from the screen.
                TextItemEditText editText = (TextItemEditText) viewToReturn;
                editText.bindField(type, screen.getKeyboardType(viewIndex), isEditable, isClickable, color_background, color_changeable, label, color, align, isMultiline, refreshable, canvas, valueSource, hintText, isMutable, false, screen.getInputConfig());
                if (isClickable && !editText.isFocused()) {
                    editText.selectAll();
                }
                ViewStyleHelper.setHintWithStyle(screen.getHintText(viewIndex), canvas.getHintColor(), editText, hintColor);
        }
        // The tag is rewritten so that the reused view now reports the index it was bound to, not
        // the one it was built for.
        setViewIndexTag(viewToReturn, viewIndex);
    }


}
