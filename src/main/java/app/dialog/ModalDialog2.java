/*
 * Builds a modal form from a FormElement model. For each item index, the constructor picks a
 * widget by the item's constraint code, wraps it with its labels in a MultiTextItem row, tags the
 * row with index, answer id, client key and constraint, and adds the row to the content. The lists
 * inputViews, labelViews and itemViews each get one entry per item in item order, so the index
 * passed to onValueChanged or onValueSelected maps straight into them. Clicking OK validates the
 * widgets and keeps the dialog open if validation fails; any other click dismisses. collectAnswers
 * reads the tagged rows back into AnswerRecords.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.radio.BaseScreenView;
import app.base.label.ValueTextView;
import app.core2.ZenlaroClientProxy;
import app.core2.ViewUtils;
import app.form4.AnswerRecord;
import app.form4.ChoiceOption;
import app.form4.FormElement;
import app.format.TextFormatter;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Metrics;
import app.model2.ValueSource;
import app.radio.ErrorSource;
import app.radio.InputValidator;
import app.radio.RadioChoiceGroup;
import app.radio.Refreshable;
import app.radio.ValueListener;
import app.radio.ViewEventListener;
import app.text2.TextCodec;
import app.ui.helpers.EditTextUtils;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import app.ui.fields.DropdownField;
import app.ui.fields.FormFieldView;
import app.ui.fields.MultiInputField;
import app.ui.fields.SelectableItemView;
import app.ui.fields.SliderField;
import app.ui.style.ViewFactory;
import app.ui2.MultiTextItem;
import app.answers.AnswerItem;

import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.commons.edittext.AutoSuggestEditText;
import com.zenlaro.client.android.ui.commons.edittext.SecureEditText;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText2;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ModalDialog2 extends ModalDialog implements screen.Refreshable, TextView.OnEditorActionListener, ViewEventListener, ValueListener, BaseScreenView {
	private final String tag = "ModalDialog";

	/**
	 * One widget per model item, in item order, tagged or not; validateInputs and onViewRemoved
	 * walk this list.
	 */
	private ArrayList<View> inputViews;
	/**
	 * Detail labels, indexed like inputViews; onValueSelected rebinds the label at the item's
	 * index.
	 */
	private ArrayList<View> labelViews;
	/**
	 * The MultiTextItem rows, indexed like inputViews; collectAnswers reads everything it needs
	 * from their tags.
	 */
	private ArrayList<View> itemViews;
	private FormElement model;
	/**
	 * The widgets that join the IME NEXT/DONE chain, in item order; this is a subset of
	 * inputViews.
	 */
	private List<View> focusableViews;
    /**
     * Set by an OK click before validation runs, and never reset.
     */
    private boolean submitted = false;

    private Metrics theme;
    private TextCodec strings;
    private final Object okHandler;
    private final Object cancelHandler;

    /**
     * Construction order matters: header and description come first, then one row for each index
     * from 0 to getSize()-1, then the footer, and last the IME wiring, which needs the complete
     * focusable list.
     */
    public ModalDialog2(final Context context, final FormElement model, Object okHandler, Object cancelHandler) {
		super(model);
		// Localizer used later for the required-input warning text.
		this.strings = ZenlaroClientProxy.getInstance().getLocalizer();
		this.model = model;
        this.theme = model.getMetrics();
		this.inputViews = new ArrayList<View>();
		this.labelViews = new ArrayList<View>();
		this.itemViews = new ArrayList<View>();

		this.okHandler = okHandler;
		this.cancelHandler = cancelHandler;

		// add the title bar
        setupHeader((Bitmap) model.getIcon(), model.getCaption(), false, model);
        setupText(model.getDescription(), model);

		// set up the content body
		final int size = model.getSize();

		String tooltip;

		// set up the items and cache their views
		this.focusableViews = new ArrayList<View>();
		// When size is 0, no rows are built, the focusable list stays empty, and validateInputs
		// later returns true at once.
		for (int i = 0; i < size; ++i) {
			final byte constraint = model.getConstraint(i);
			final ValueTextView labelView = app.ui7.ViewFactory.createLabelView(this
					.getContext(), model, constraint, model.isCompact(i), i);
			final ValueTextView simpleLabelView = app.ui7.ViewFactory
					.createSimpleLabel(this.getContext(), model, i);

			View widgetView = null;

            final Color2 textColor = model.getTextColor(i);
            final byte alignType = model.getAlignment(i);
            String textValue = model.getValueText(i);
            final boolean editable = model.isEditable(i);
            final String placeholder = model.getDefaultValue(i);
            final byte columnsizetype = model.getColumnSizeType(i);
            final Color2 labelColor = model.getLabelColor(i);
            final byte labelTextStyle = model.getLabelStyle(i);
            final boolean highlight = model.isHighlighted(i);
            final int highlightColor = model.getHighlightColor(i);
            final boolean readonly = model.isReadOnly(i);
            final byte inputMode = model.getInputMode(i);
            final boolean compact = model.isCompact(i);
            final ValueSource borderSpec = model.getBorderSpec();
            final Canvas2 alignmentSpec = model.getAlignmentSpec();
            final Color2 hintColor = model.getHintColor(i);
            String fieldName = model.getFieldName(i);
            boolean disabled = model.isDisabled(i);

            // create the widget (sub) view
			switch (constraint) {
            // Text-entry constraints 0 to 5 and 7 share one inflated edit text; the index tag is
            // what lets validateInputs map it back to its item.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            {
                TextItemEditText textItemEditText = (TextItemEditText) ZenlaroClientProxy.getInstance().getLayoutInflater().inflate(R.layout.synevel_screens_textitem_edittext, null);
                textItemEditText.bindField(constraint, inputMode, compact, editable, highlight, highlightColor, textValue, textColor, alignType, readonly, this, alignmentSpec, borderSpec, fieldName, disabled, true, model.isCompactLayout());
                widgetView = textItemEditText;
			    textItemEditText.setInputErrorCallback(this);
                textItemEditText.setTag(R.id.tag_view_index, i);

                ViewStyleHelper.setHintWithStyle(model.getHint(i), alignmentSpec.getHintColor(), textItemEditText, hintColor);

                break;
            }

			// read-only value labels
			case 8:
			// These value labels get no index tag, so validateInputs skips them, and
			// collectAnswers writes no record for them.
			case 13:
			case 25:
			case 26:
			case 27:
			{
				final ValueTextView valueTextView = new ValueTextView(
						this.getContext());
                ViewStyleHelper.applyTextViewStyleAligned(valueTextView, textColor, alignType);

				String namedFormat = model.getFormat(i);
				// The displayed text is the raw value run through the formatter, using the
				// constraint and the item's named format.
				String valueString = TextFormatter.format(null, null, constraint,
						textValue, namedFormat);
				valueTextView.setText(valueString);

				if (constraint == 13) {
					valueTextView.setLines(1);
					valueTextView.setEllipsize(TextUtils.TruncateAt.END);
				}
				widgetView = valueTextView;
				break;
			}

			case 11:
			case 60: {
				// Only the text "X", in any case, marks the box as checked; null or any other text
				// leaves it clear, and collectAnswers writes back "X" or "".
				final boolean isSelected = textValue != null && (textValue.equalsIgnoreCase("X"));
				final SelectableItemView selectableItemView = new SelectableItemView(
						getContext(), KeyboardHelper.needsSoftKeyboard(this.getContext()), isSelected, editable, true, constraint, borderSpec, alignmentSpec, this, fieldName, disabled);
				widgetView = selectableItemView;
				if (constraint == 60) {
					selectableItemView.setLabel(placeholder, labelColor,
							labelTextStyle);
				}
				if (highlight) {
					selectableItemView.getHighlightCheckBoxItemLayout()
							.setBackgroundColor(highlightColor);
				}
				// Alignment codes 0, 1 and 2 map to left, right and center, all top-aligned; any
				// other code also lands on left.
				switch(alignType) {
				case 0: // left
					selectableItemView.setGravity(Gravity.LEFT
							| Gravity.TOP);
					break;
				case 1: // right
					selectableItemView.setGravity(Gravity.RIGHT
							| Gravity.TOP);
					break;
				case 2: // center
					selectableItemView.setGravity(
							Gravity.CENTER_HORIZONTAL | Gravity.TOP);
					break;
				default:
					// use default gravity
					selectableItemView.setGravity(Gravity.LEFT
							| Gravity.TOP);
				}
				break;
			}

			// dropdown
			case 6: {
				// The dropdown gets no index tag, so validation does not look at it; its answer is
				// later the selected option's client key.
				ChoiceOption[] options = model.getOptions(i);
				int boundedScreenSize = ZenlaroClientProxy.getInstance()
						.getBoundedScreenSize();

				final DropdownField dropdownField = new DropdownField(this.getContext(),
						placeholder, labelColor, labelTextStyle, textValue,
						options, editable, textColor, alignType, boundedScreenSize, alignmentSpec, borderSpec, this, compact, fieldName, disabled);
				dropdownField.initialize(placeholder, labelColor, labelTextStyle,
						textValue, options, true, textColor, alignType, boundedScreenSize, compact, fieldName, disabled);

				widgetView = dropdownField;
				
				ViewStyleHelper.setEditTextStyleWithGravity(dropdownField, textColor, alignType);
				ViewUtils.setBackgroundDrawable(widgetView, ViewFactory.createTextFieldStateDrawable(this.getContext(), this.theme, editable));
				break;
			}

			// The radio group fills itself from the model at index i and is tagged, so it takes
			// part in validation.
			case 38: {
				final RadioChoiceGroup choiceLayout = new RadioChoiceGroup(
						this.getContext(), null, borderSpec, alignmentSpec, this, true);
				choiceLayout.populate(model, i);
				choiceLayout.setInputErrorCallback(this);
                choiceLayout.setTag(R.id.tag_view_index, i);
				widgetView = choiceLayout;
				break;
			}
            case 18: {

                final int min = (int) model.getMinValue(i);
                final int max = (int) model.getMaxValue(i);
                final int step = (int) model.getStep(i);

                // The slider gets no index tag and no error callback, so validateInputs skips it.
                SliderField sliderField = new SliderField(this.getContext(), min, max, textValue, step, textColor, alignmentSpec, null, this, editable);
                widgetView = sliderField;
                break;
            }
            case 20:
            case 21:
            {
                final int min  = (int) model.getMinValue(i);
                final int max  = (int) model.getMaxValue(i);
                final int step = (int) model.getStep(i);
                final byte unit = model.getUnitType(i);
                boolean donotBlink = true;
                FormFieldView formFieldView = new FormFieldView(this.getContext());
                // Stepper and numeric fields are tagged for validation; the value view only gets
                // the field background when it is an EditText.
                formFieldView.configure(constraint, compact, textValue, min, max, unit, step, highlight, highlightColor,  textColor, alignType, editable, donotBlink, readonly, alignmentSpec, borderSpec, this, null, this,
                        this, model.getFieldName(i), model.isDisabled(i));
                widgetView = formFieldView;
                formFieldView.setInputErrorCallback(this);
                widgetView.setTag(R.id.tag_view_index, i);

                if (formFieldView.getValueView() instanceof EditText) {
                    ViewUtils.setBackgroundDrawable(formFieldView.getValueView(), ViewFactory.createTextFieldStateDrawable(this.getContext(), this.theme, editable));
                }

                if(constraint == 21){
                    ViewStyleHelper.setHintWithStyle(model.getHint(i), alignmentSpec.getHintColor(), formFieldView.getStepperEditText(), hintColor);
                }

                break;
            }

            case 23:
            case 24:
            {
                MultiInputField multiInputField = new MultiInputField(this.getContext());
                // One value is split across several boxes, each with its own hint and length,
                // joined by the model's placeholder string; every returned box gets the field
                // background.
                int fieldCount = model.getFieldCount(i);
                String[] fieldTexts = model.getHints(i);
                int[] fieldLengths = model.getLengths(i);
                String concatenator = model.getPlaceholder(i);
                boolean wrap = model.isWrap(i);
                boolean editMode = true;
                boolean inline = model.isInline(i);
                multiInputField.init(constraint, compact, editable, fieldCount, fieldTexts, fieldLengths, concatenator,
                        inline, wrap, textColor, alignType, highlight, highlightColor, readonly, alignmentSpec, borderSpec, this, null, this, this, editMode);
                widgetView = multiInputField;
                multiInputField.setInputErrorCallback(this);
                widgetView.setTag(R.id.tag_view_index, i);

                ArrayList<TextItemEditText2> inputBoxes = multiInputField.getInputBoxes();
                if (inputBoxes != null) {
                    for (TextItemEditText2 inputBox : inputBoxes) {
                        ViewUtils.setBackgroundDrawable(inputBox, ViewFactory.createTextFieldStateDrawable(this.getContext(), this.theme, editable));
                    }
                }

                break;
            }
			// auto suggest
			case 28:
			case 29: {
				ChoiceOption[] options = model.getOptions(i);
				// Option labels form the search list index for index; an empty options array gives
				// an empty list and leaves the start text unchanged.
				String[] arrayToSearch = new String[options.length];
                byte suggestMode = model.getSuggestMode(i);
                boolean showSuggestions = model.isSuggestEnabled(i);
                for(int k = 0; k < options.length; k++) {
					arrayToSearch[k] = options[k].getLabel();
				}
                if(constraint == 29){
                    // For constraint 29, the shown text becomes the label of a selected option; if
                    // several are selected, the last one in array order wins.
                    for (int j = 0; j < options.length; j++) {
                        AnswerItem answerItem = new AnswerItem(options[j]);
                        if(answerItem.isSelected()){
                            textValue = answerItem.getLabel();
                        }
                    }
                }
                AutoSuggestEditText autoSuggestEditText = (AutoSuggestEditText) ZenlaroClientProxy.getInstance().getLayoutInflater().inflate(R.layout.synevel_screens_textitem_autosuggest_edittext, null);
				autoSuggestEditText.initField(constraint, compact, editable, highlight, highlightColor, textValue, textColor, alignType, readonly, this, arrayToSearch, suggestMode, showSuggestions, alignmentSpec, borderSpec, model, fieldName, disabled, true);
                widgetView = autoSuggestEditText;
				autoSuggestEditText.setInputErrorCallback(this);
                autoSuggestEditText.setTag(R.id.tag_view_index, i);

				ViewStyleHelper.setHintWithStyle(model.getHint(i), alignmentSpec.getHintColor(), autoSuggestEditText, hintColor);
                ViewUtils.setBackgroundDrawable(widgetView, ViewFactory.createTextFieldStateDrawable(this.getContext(), this.theme, editable));
				break;
			}

			default: {
                // Constraints without a case get a plain secure edit text with no index tag, so
                // they skip validation and collectAnswers writes no record for them.
                SecureEditText valueEditText = new SecureEditText(this.getContext());
                ViewUtils.setBackgroundDrawable(valueEditText, ViewFactory.createTextFieldDrawable(model.getAlignmentSpec(), false, -1, true));
                widgetView = valueEditText;
				break;
			}
			}

			// add inputs to list (for additional editText wiring)
			boolean isEditText = widgetView instanceof EditText;
			// Added on every pass, so position i in inputViews always matches item i, even for
			// widgets that validation skips.
			this.inputViews.add(widgetView);

			// add the detail label
			ValueTextView detailLabelView = app.ui7.ViewFactory.createDetailLabel(getContext(), model, i);
			// Added unconditionally as well, keeping labelViews aligned with the item index.
			labelViews.add(detailLabelView);

			// add the item
			byte labelSizePercent = model.getLabelSize(i);
			byte valueSizePercent = model.getValueSize(i);
			MultiTextItem multiTextItem =
					new MultiTextItem(this.getContext(),
							(byte) 5,
							columnsizetype,
							constraint,
							false,
							0,
							false,
							0,
							(byte) 0,
							labelView,
							simpleLabelView,
							widgetView,
							detailLabelView,
							false,
                            labelSizePercent,
                            valueSizePercent,
							alignmentSpec, true);
			itemViews.add(multiTextItem);


			
			//Using view tag for keeping track of the index value
			//when iterating from parent view
			multiTextItem.setTag(R.id.tag_view_index, i);
			// collectAnswers unboxes these tags as Byte, Short, String and Integer, so getAnswerId
			// must yield a short and getClientKey a String for its casts to succeed.
			multiTextItem.setTag(R.id.tag_answer_id, model.getAnswerId(i));
			multiTextItem.setTag(R.id.tag_answer_client_key, model.getClientKey(i));
			multiTextItem.setTag(R.id.tag_constraint, constraint);
			
			multiTextItem.arrangeTexts(false, labelSizePercent, valueSizePercent);
			ViewStyleHelper.applyMarginsToViews(model.getMargins(i), multiTextItem);
			ViewStyleHelper.applyPaddingToViews(model.getPaddings(i), multiTextItem);

			// add the item view
			this.addContentView(multiTextItem);

			// add the widget view to the array of focusable ones
			// (if any)
			boolean focusable = isEditText && widgetView.isFocusable();
			boolean hasStepper = widgetView instanceof FormFieldView && ((FormFieldView) widgetView).getStepperEditText() != null;
			boolean isEditableMultiPlus = (constraint == 23 || constraint == 24) && editable;
			boolean isEditableAutosuggest = (constraint == 17) && editable;
			if (focusable || hasStepper || isEditableMultiPlus || isEditableAutosuggest) {
				focusableViews.add(widgetView);
			}
		}

		// setup the OK button
		if (model.isRequired()) {
			tooltip = model.getTooltip();
		} else {
			tooltip = null;
		}

		setupFooter(tooltip, model.getName(), model);

		// wire up the IME actions of the focusable items
		setupImeActions(this.focusableViews);
	}
	
	/**
	 * Validate all user inputs and refresh the UI elements if something is wrong there
	 *
	 * @param refresh - when set - the first invalid element is refreshed
	 * @param warn - when set - missing required inputs are reported
	 * @return false, if some of the inputs are broken somehow, true when everything is OK
	 */
	private boolean validateInputs(boolean refresh, boolean warn) {
		if (this.inputViews == null || this.inputViews.size() < 1) {
			return true;
		}
		int size = this.inputViews.size();
		View failInput = null;
		boolean failed = false;
		for (int i = 0; i < size; ++i) {
			View view = this.inputViews.get(i);
			boolean ok = true;
			// Widgets without an index tag (labels, check boxes, dropdowns, sliders, the default
			// field) get -1 and are skipped entirely.
			int viewIndex = (int) (view.getTag(R.id.tag_view_index) != null ? view.getTag(R.id.tag_view_index) : -1);
			if (viewIndex < 0) {
				continue;
			}
			// A widget that is not an InputValidator counts as valid at this point.
			if (view instanceof InputValidator) {
				ok = !((InputValidator) view).isInvalid();
			}
			if (ok) {
				if (view != failInput && view instanceof ErrorSource) {
					ErrorSource error = (ErrorSource) view;
					if (!error.hasError()) {
						if (failInput == null) {
							failInput = view;
						}
						onValueChanged(viewIndex, error.getErrorText());
						failed = true;
					}
				}
			} else {
				// Only the first failing widget is remembered. For example, if items 2 and 5 are
				// invalid and warn is set, both get the required-input text, but only item 2 is
				// refreshed.
				if (failInput == null) {
					failInput = view;
				}
				if (warn) {
					onValueChanged(viewIndex, strings.strip("required-input"));
				}
				failed = true;
			}
		}
		if (refresh && failInput != null) {
			Object indexTag = failInput.getTag(R.id.tag_view_index);
			int viewIndex = indexTag != null ? (Integer) indexTag : -1;
			if (viewIndex >= 0) {
				if (failInput instanceof Refreshable) {
					((Refreshable) failInput).refresh();
				}
			}
		}
		return !failed;
	}

	/**
	 * Setup the field-to-field navigation + the IME actions
	 *
	 * @param list - the focusable items
	 */
	private void setupImeActions(List<View> list) {
		for (int i = 0; i < list.size(); ++i) {
			View view = list.get(i);

			// A stepper field is swapped for its stepper edit text, so the IME action lands on the
			// real input.
			if (view != null && view instanceof FormFieldView) {
				view = ((FormFieldView) view).getStepperEditText();
			}

			// then this is an general edit-text
			if (view instanceof EditText) {
				// this is NOT the last one
				if (i < (list.size() - 1)) {
					ViewStyleHelper.setImeAction((EditText) view, EditorInfo.IME_ACTION_NEXT);
				} else {
					// otherwise try to wire up the ok handler - change the action to DONE
					((EditText) view).setOnEditorActionListener(this);
					ViewStyleHelper.setImeAction((EditText) view, EditorInfo.IME_ACTION_DONE);
				}
			} else if (view instanceof MultiInputField) {
				// A multi-input field gets no IME action here; when it is last in the list,
				// focusLast() is called on it instead.
				if (view != null) {
					if (i == list.size() - 1) {
						((MultiInputField) view).focusLast();
					}
				}
			}
		}
	}

	@Override
	public void onValueChanged(int index, String text) {
		// The index is the item position, and an index outside the list throws from ArrayList.get;
		// the new text goes into the row's value info in the item's value color.
		View view = itemViews.get(index);
		if (view instanceof MultiTextItem) {
			Color2 valueColor = model.getValueColor(index);
			((MultiTextItem) view).setValueInfoStyled(text, Color2.OPAQUE_DEFAULT, valueColor, false);
		}else{
			onValueSelected(index);
		}
	}

	@Override
	public void refresh() {}

	@Override
	public void onValueSelected(int index) {
		// Rebinds the detail label from the model at this index, then lets the row rearrange its
		// texts with null size percentages.
		View view = itemViews.get(index);
		ValueTextView labelView = (ValueTextView)labelViews.get(index);
		app.ui7.ViewFactory.bindDetailLabel(labelView, model, index);
		if (view instanceof MultiTextItem) {
			((MultiTextItem) view).arrangeTexts(false, null, null);
		}
	}

	@Override
	public void onClick(View view) {
		// Any view other than OK, including null, dismisses at once; OK dismisses only when
		// validation passes with refresh and warnings switched on.
		if (view != null && view.equals(this.okButton)) {
			submitted = true;
		}
		// check the validity of the form
		if (view != null && view.equals(this.okButton) && !this.validateInputs(true, true)) {
			return;
		}
		dismiss();
	}

	@Override
	public void onViewAdded(View view) {
	}

	@Override
	public void onViewRemoved(final View view) {
		// The helper gets the full item-ordered input list and the model to choose where focus
		// goes next.
		EditTextUtils.focusNext(view, this.inputViews, this.model);
	}

	@Override
	public void onViewSelected(final View view) {
	}

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // DONE on an edit text hides the keyboard, drops focus and consumes the action; any other
        // action, such as NEXT, goes to the keyboard helper to move focus.
        if (v != null &&
                v instanceof EditText &&
                actionId == EditorInfo.IME_ACTION_DONE) {
            KeyboardHelper.hideKeyboard(v);
            v.clearFocus();
            return true;
        }
        return KeyboardHelper.moveFocusToEditText(v, actionId);
    }

	public AnswerRecord[] collectAnswers() {
		// Constraints without a case below, such as value labels 8, 13 and 25 to 27 or steppers 20
		// and 21, add no record, so the result can be shorter than the item count.
		Vector answer = new Vector();

		for(View v:itemViews){
			MultiTextItem mti = (MultiTextItem) v;
			byte itemType = (Byte)mti.getTag(R.id.tag_constraint);
            short answerId = (Short)mti.getTag(R.id.tag_answer_id);
            String clientKey = (String)mti.getTag(R.id.tag_answer_client_key);
            int viewIndex = (Integer)mti.getTag(R.id.tag_view_index);

			switch (itemType) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 7: {
				EditText editText = (EditText) mti.getValueView();
				String value = editText.getText().toString();
	            answer.add(new AnswerRecord(answerId, clientKey, value));
				break;
			}

			case 11:
			case 60:
			{

				SelectableItemView choiceItem = (SelectableItemView) mti.getValueView();
				String itemValue = choiceItem.isSelected() ? "X" : "";

				answer.add(new AnswerRecord(answerId, clientKey, itemValue));
                break;
			}

			case 6: {
				final DropdownField dropdownField = (DropdownField)mti.getValueView();
				// The stored answer is the selected option's client key, not its visible label.
				String selectedKey = dropdownField.getSelectedAnswerItemClientKey();
				answer.add(new AnswerRecord(answerId, clientKey, selectedKey));
				break;
			}
			case 38: {
				final RadioChoiceGroup choiceListEditText = (RadioChoiceGroup) mti.getValueView();
				final String answerClientKey = choiceListEditText.getCheckedRadioButtonKey();
				answer.add(new AnswerRecord(answerId, clientKey, answerClientKey));
                break;
			}
            case 18: {
				SliderField sliderField = (SliderField)mti.getValueView();
				String value = sliderField.getValue();
				answer.add(new AnswerRecord(answerId, clientKey, value));
                break;
			}

			case 23:
			case 24: {
				MultiInputField multiInputField = (MultiInputField) mti.getValueView();
				String value = multiInputField.getValue();
				answer.add(new AnswerRecord(answerId, clientKey, value));
				break;
			}

			case 28: {
				AutoSuggestEditText autoSuggestEditText = (AutoSuggestEditText) mti.getValueView();
				String value = autoSuggestEditText.getText().toString();
				answer.add(new AnswerRecord(answerId, clientKey, value));
				break;
			}

            case 29: {
				AutoSuggestEditText autoSuggestEditText = (AutoSuggestEditText) mti.getValueView();
				String selectedLabel = autoSuggestEditText.getText().toString();

				// map the chosen label back to its option value
				boolean labelFound = false;
				// Matching is exact and case-sensitive. For example, text "Red" with an option
				// labelled "Red" and valued "r" stores "r"; text matching no label stores "".
				ChoiceOption[] options = model.getOptions(viewIndex);
				for(int i = 0; i < options.length; i++){
					if(options[i].getLabel().equals(selectedLabel)){
						String value = options[i].getValue();
						answer.add(new AnswerRecord(answerId, clientKey, value));
						labelFound = true;
					}
				}
				if(!labelFound){
					answer.add(new AnswerRecord(answerId, clientKey, ""));
				}

                break;
			}
			}

		}

		// Copies the untyped Vector into a typed array in item order.
		AnswerRecord[] answers = new AnswerRecord[answer.size()];
		for(int i = 0; i < answer.size();i++){
			answers[i] = (AnswerRecord) answer.get(i);
		}

		return answers;
	}

	public boolean isSubmitted() {
		return submitted;
	}

	@Override
	public void clearComponentFocus() {
		// Failures while hiding the keyboard or clearing focus are logged with their stack trace
		// and swallowed, so callers never see them.
		try {
			KeyboardHelper.hideKeyboard(getWindow().getDecorView());
			getWindow().getDecorView().clearFocus();
		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e));
		}
	}
}
