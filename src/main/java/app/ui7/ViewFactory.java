/*
 * Builds and fills Android views for form and list items from per-type data sources, each entry
 * looked up by an index or id. Every create method makes the view, sets its id, layout and
 * listeners, then calls the matching public bind method, which reads the data source and pushes
 * text, style, state and visibility into the view; the bind methods take an existing view, so
 * callers can apply fresh data to a view made earlier. The button, icon and picture-button
 * creators share key handling that turns a Space or DPAD Center release into a click and hide the
 * soft keyboard on focus. Holds no state.
 */
package app.ui7;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import accessibility.AccessibilityHelper;
import app.base.label.ValueTextView;
import app.codes.ByteCodeRules;
import app.events3.ErrorLog;
import app.list.SelectionItemChangedListener;
import app.list.SelectionItemView;
import app.model2.Canvas2;
import app.model2.Theme;
import app.model2.ValueSource;
import app.model4.ButtonDataSource;
import app.model4.CheckBoxDataSource;
import app.model4.DetailDataSource;
import app.model4.IconDataSource;
import app.model4.ItemDataSource;
import app.model4.PictureDataSource;
import app.model4.ProgressDataSource;
import app.model4.SimpleLabelDataSource;
import app.model4.TextDataSource;
import app.model4.TextFieldDataSource;
import app.model4.ValueDataSource;
import app.quiz.model.QuizSettings;
import app.radio.SelectionListener;
import app.ui.fields.DateField;
import app.ui.helpers.DateUtils2;
import app.ui.helpers.KeyboardHelper;
import app.ui.helpers.ViewStyleHelper;
import app.ui.link.LinkItemView;
import app.ui.style.UiDimens;
import app.ui3.ListTileView;
import app.ui4.ButtonView;
import app.util.ColorUtils;
import app.util.StringUtil;
import com.zenlaro.client.android.app.demo.R;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;
import app.core2.ViewUtils;
import screen.Refreshable;
import app.base.text.BaseTextField;

import java.util.Calendar;
import java.util.Date;

public class ViewFactory {

	/**
	 * The layout must contain R.id.buttonText and R.id.buttonIcon, since applyButtonStyle looks
	 * both up and uses them without a null check; the id given becomes the view id and also
	 * selects the entry in data.
	 */
	public static LinearLayout createButtonLayout(PictureDataSource data, int id) {

		// Fully qualified because this class has the same simple name.
		LinearLayout buttonLayout = app.ui.style.ViewFactory.createButtonLayout();
		buttonLayout.setId(id);

		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ViewStyleHelper.applyDefaultMargins(buttonLayoutParams);
		buttonLayout.setLayoutParams(buttonLayoutParams);

		// Releasing Space or DPAD Center triggers click()
		buttonLayout.setOnKeyListener(new View.OnKeyListener() {
			// Only the release of Space or DPAD Center is consumed. The press returns false, so
			// default key handling still sees it. setPressed before performClick shows the pressed
			// state, which is cleared once the click has run.
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// If the event is a key event on the "space" or "DPAD Center" button
				if ((keyCode == KeyEvent.KEYCODE_SPACE)
						|| (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
					// Perform action on key release
					if ((view != null) && (event.getAction() == KeyEvent.ACTION_UP)) {
						view.setPressed(true);
						view.performClick();
						view.setPressed(false);
					} else {
						return false;
					}
					return true;
				}
				return false;
			}
		});

		// gaining focus hides the keyboard
		buttonLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(final View v, boolean hasFocus) {
				if (hasFocus) {
					KeyboardHelper.hideKeyboard(v);
				}
			}
		});

		// applyButtonStyle then fills text, icon, enabled state and the accessibility description.
		buttonLayout.setMinimumHeight(UiDimens.buttonMinHeight);
		applyButtonStyle(buttonLayout, data, id);
		return buttonLayout;

	}

	/**
	 * Builds the field from getDate, getFormat and getLabel, then bindValueView configures it
	 * again from getDateText parsed with dateformat, plus title, hint, enabled state and styling;
	 * the index is stored both as the R.id.tag_view_index tag and as the view id.
	 */
	public static DateField createValueView(Context context, ValueDataSource source, byte dateformat, int index,
	                                        Refreshable refreshable, ErrorLog callback, SelectionListener listener,
	                                        Canvas2 canvase, ValueSource fieldMap, Theme theme) {
		DateField dateField = new DateField(context, dateformat, source.getDate(index), source.getFormat(index),
				source.getLabel(index), refreshable, canvase, fieldMap, theme);
		dateField.setValueChangeListener(listener);
		bindValueView(dateField, source, dateformat, index, callback);

		dateField.setTag(R.id.tag_view_index, index);
		dateField.setId(index);

		return dateField;
	}

	/**
	 * Only field-bound settings get bindField, with the literal arguments passed as they stand;
	 * the editor is multi-line, selects all text on focus and fills its parent in both directions
	 * before bindTextEditor adds hint, focusability, background and margins.
	 */
	public static TextItemEditText createTextEditor(Context context, QuizSettings settings, Canvas2 canvas) {

		TextItemEditText textField = new TextItemEditText(context);

		if (settings.isFieldBound()) {
			textField.bindField((byte) 0, settings.getFieldType(), false, settings.isEnabled(), false,
					-1, settings.getEntryText(), settings.getFormatter(), settings.getAlignment(), settings.isSecure(),
					null, settings.getCanvas(), settings.getSource(), settings.getHint(), settings.isRequired(), false,
					settings.isAutoFocus());
		}
		textField.setSingleLine(false);
		textField.setSelectAllOnFocus(true);

		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		textField.setLayoutParams(lParams);

		bindTextEditor(textField, settings, canvas);

		return textField;
	}

	/**
	 * getFlags(index) is read both at construction and again in bindSelectionView; the field type
	 * comes from the source as a whole, not per index.
	 */
	public static BaseTextField createSelectionView(Context context, TextFieldDataSource source, boolean isInsideList,
	                                                int index, SelectionListener listener, ValueSource valueSource) {
		BaseTextField seltv = new BaseTextField(context, isInsideList, source.getFieldType(), valueSource, source.getFlags(index));
		seltv.setId(index);
		seltv.setValueChangeListener(listener);
		bindSelectionView(seltv, source, index);
		return seltv;
	}

	public static ValueTextView createLabelView(Context context, ItemDataSource source, byte descriptionDisplay,
	                                            boolean isEnabled, int id) {
		ValueTextView myText = new ValueTextView(context);
		// A descriptionDisplay of 13 limits the label to one line ending in an ellipsis;
		// bindLabelView tests descriptionDisplay again to decide visibility.
		if (descriptionDisplay == 13) {
			myText.setLines(1);
			myText.setEllipsize(TextUtils.TruncateAt.END);
		}
		bindLabelView(myText, source, descriptionDisplay, isEnabled, id);
		return myText;
	}

	/**
	 * The view id is the index, and the same index selects the icon, text, style and enabled state
	 * in bindIconView.
	 */
	public static LinkItemView createIconView(Context context, IconDataSource source, int index) {
		LinkItemView iconView = new LinkItemView(context);
		iconView.setId(index);

		iconView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// If the event is a key event on the "space" or "DPAD Center" button
				if ((keyCode == KeyEvent.KEYCODE_SPACE)
						|| (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
					// Perform action on key release
					if ((view != null) && (event.getAction() == KeyEvent.ACTION_UP)) {
						// The cast holds because this listener is registered only on the
						// LinkItemView made above.
						LinkItemView b = (LinkItemView) view;
						b.setPressed(true);
						view.performClick();
						b.setPressed(false);
					} else {
						return false;
					}
					return true;
				}
				return false;
			}
		});

		// gaining focus hides the keyboard
		iconView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(final View v, boolean hasFocus) {
				if (hasFocus) {
					KeyboardHelper.hideKeyboard(v);
				}
			}
		});
		bindIconView(iconView, source, index);
		return iconView;
	}

	/**
	 * Same key and focus handling as createIconView; vo is passed on only to supply the divider
	 * colour in bindPictureButton.
	 */
	public static ListTileView createPictureButton(Context context, ButtonDataSource source, int index, Canvas2 vo) {
		ListTileView v = new ListTileView(context);
		v.setId(index);

		v.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// If the event is a key event on the "space" or "DPAD Center" button
				if ((keyCode == KeyEvent.KEYCODE_SPACE)
						|| (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
					// Perform action on key release
					if ((view != null) && (event.getAction() == KeyEvent.ACTION_UP)) {
						// As in createIconView, this listener is only attached to a ListTileView,
						// so the cast holds.
						ListTileView b = (ListTileView) view;
						b.setPressed(true);
						view.performClick();
						b.setPressed(false);
					} else {
						return false;
					}
					return true;
				}
				return false;
			}
		});

		// gaining focus hides the keyboard
		v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(final View v, boolean hasFocus) {
				if (hasFocus) {
					KeyboardHelper.hideKeyboard(v);
				}
			}
		});

		bindPictureButton(v, source, index, vo);
		return v;
	}

	/**
	 * Spans the parent's width and wraps its height; bindTextView hides it when its text is blank.
	 */
	public static TextView createTextView(Context context, TextDataSource source, int index) {
		TextView textView = new TextView(context);

		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		textView.setId(index);

		ViewStyleHelper.applyDefaultPadding(textView);

		bindTextView(textView, source, index);

		return textView;
	}

	public static SelectionItemView createCheckBoxWithText(Context context, CheckBoxDataSource source, int id,
	                                                       ValueSource valueSource, Canvas2 canvas, SelectionItemChangedListener listener,
	                                                       Refreshable refreshable, String location, boolean insideList) {
		// The check-state drawable reflects isEnabled(id) at build time; bindCheckBoxWithText
		// builds a new one on each bind.
		StateListDrawable selector = app.ui.style.ViewFactory.createCheckableStateDrawable(false, valueSource, canvas, source.isEnabled(id), false);
		SelectionItemView eCurrentCheckBoxWithText = new SelectionItemView(context,
				SelectionItemView.ItemType.CHECKBOX_WITHTEXT, id, source.getText(id),
				source.isChecked(id), (Bitmap) source.getIcon(id), selector, canvas.getAccentColor(),
				source.isEnabled(id), listener, refreshable, location, insideList);
		eCurrentCheckBoxWithText.setId(id);

		// add the new description label
		eCurrentCheckBoxWithText.addDescriptionView(source.getDescription(id), source.getDescriptionAlign(id),
				source.getDescriptionStyle(id));

		// Padding, text style, background and minimum height are applied after the description
		// view is added, and the text style targets the inner view from getSelectionItemTextView
		// rather than the row.
		ViewStyleHelper.applyDefaultPadding(eCurrentCheckBoxWithText);
		ViewStyleHelper.applyTextViewStyleAligned(eCurrentCheckBoxWithText.getSelectionItemTextView(),
				source.getFontStyle(id), source.getAlignment(id));
		ViewStyleHelper.setBackgroundIfEnabled(eCurrentCheckBoxWithText, source.isBackgroundEnabled(id),
				source.getBackgroundColor(id));
		eCurrentCheckBoxWithText.setMinimumHeight(UiDimens.buttonMinHeight);

		return eCurrentCheckBoxWithText;
	}

	public static ButtonView createProgressView(Context context, ProgressDataSource source, int id) {
		// The ButtonView receives source and id in its constructor, and bindProgressView hands
		// them to bindItem again.
		ButtonView progressBarView = new ButtonView(context, source, id);
		progressBarView.setId(id);
		// The lists that hold it set its margins through these parameters.
		progressBarView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		bindProgressView(progressBarView, source, id);
		return progressBarView;
	}

	/**
	 * Creates a bare label; all styling, text and visibility come from bindSimpleLabel.
	 */
	public static ValueTextView createSimpleLabel(Context context, SimpleLabelDataSource source, int index) {
		ValueTextView simpleText = new ValueTextView(context);
		bindSimpleLabel(simpleText, source, index);
		return simpleText;
	}

	public static ValueTextView createDetailLabel(Context context, DetailDataSource source, int index) {
		ValueTextView detailText = new ValueTextView(context);
		bindDetailLabel(detailText, source, index);
		return detailText;
	}

	/**
	 * Styling comes first so shape, colours, font, alignment and padding are in place before text
	 * and icon. The text is set in both branches; with no icon the image is set to null, which
	 * clears any bitmap left from an earlier bind.
	 */
	public static void applyButtonStyle(LinearLayout b, PictureDataSource source, int index) {
		String text = source.getText(index);
		Bitmap buttonIcon = (Bitmap) source.getIcon(index);

		// Apply button style
		ViewStyleHelper.applyStyledButton(b, source.getShape(index), source.getColors(index),
				source.getFontStyle(index), source.getAlignment(index), source.getPaddingSize(index));

		TextView tv = (TextView) b.findViewById(R.id.buttonText);
		ImageView imageView = (ImageView) b.findViewById(R.id.buttonIcon);

		if (buttonIcon != null) {
			tv.setText(text);
			imageView.setImageBitmap(buttonIcon);
		} else {
			tv.setText(text);
			imageView.setImageBitmap(null);
		}

		b.setEnabled(source.isEnabled(index));

		// The description is the button text and is only set while accessibility is enabled.
		if (AccessibilityHelper.isAccessibilityEnabled()) {
			AccessibilityHelper.setDescription(b, text, false);
		}
	}

	public static void bindValueView(DateField dateField, ValueDataSource source, byte dateformat, int index,
	                                 ErrorLog callback) {
		// The date is parsed from getDateText using dateformat, with callback handed to the
		// parser; every other setting is read from source at the same index.
		Date date = DateUtils2.parseDate(source.getDateText(index), dateformat, callback);
		String labelContent = source.getTitle(index);
		String labelHint = source.getHint(index);

		dateField.configure(date, labelContent, source.isEnabled(index), source.getFormatter(index),
				source.getResourceProvider(index), source.getStyleId(index), source.getStyle(index),
				source.getImageProvider(index), labelHint, source.getErrorCallback(index));
	}

	/**
	 * Field-bound settings first get a length limit, highlight colour, alignment and text; hint,
	 * focusability, background, margins and accessibility are applied in every case.
	 */
	public static void bindTextEditor(TextItemEditText editText, QuizSettings settings, Canvas2 canvas) {

		if (settings.isFieldBound()) {
			// limit the maximum number of characters
			ViewStyleHelper.setMaxLength(editText, settings.getMaxLength());

			editText.setHighlightColor(canvas.getHighlightColor());
			// set editable/selectable background
			ViewUtils.setBackgroundDrawable(editText,
					app.ui.style.ViewFactory.createTextFieldDrawable(canvas, false, -1, settings.isEnabled()));

			ViewStyleHelper.setEditTextAlignment(editText, settings.getFormatter(), settings.getAlignment());

			// text contents
			String contents = settings.getEntryText();

			// Text is replaced only when it differs, because setText resets the cursor and
			// selection and notifies text watchers even for identical text.
			if (!StringUtil.equalsNullSafe(editText.getText().toString(), contents)) {
				editText.setText(contents);
			}
		}

		// make sure the hint text is styled properly
		ViewStyleHelper.setHintWithStyle(settings.getLabel(), canvas.getHintColor(), editText,
				settings.getHintStyle());
		editText.setHintTextColor(canvas.getHintColor());

		ViewStyleHelper.setEditTextFocusable(editText, settings.isEnabled());

		// set selectable/not selectable background
		ViewUtils.setBackgroundDrawable(editText,
				app.ui.style.ViewFactory.createTextFieldDrawable(canvas, false, 0, settings.isEnabled()));

		// Margins come from settings.getFrame(), and single-line mode is switched off here so it
		// stays off whether or not createTextEditor was the caller.
		ViewStyleHelper.applyMarginsToViews(settings.getFrame(), editText);
		editText.setSingleLine(false);

		if (AccessibilityHelper.isAccessibilityEnabled()) {
			AccessibilityHelper.setDescription(editText, settings.isEnabled(), settings.getHint(),
					settings.isRequired());
		}
	}

	public static void bindSelectionView(BaseTextField textField, TextFieldDataSource source, int index) {
		// Every value comes from source at the same index except the field type, which applies to
		// the whole source.
		textField.bind((Bitmap) source.getIcon(index), source.getFieldType(), source.getHint(index),
				source.getValue(index), source.getFontStyle(index), source.getFlags(index),
				source.getFormat(index), source.isRequired(index));
	}

	public static void bindLabelView(ValueTextView label, ItemDataSource source, byte descriptionDisplay,
	                                 boolean isEnabled, int id) {

		// The same style supplies both the text appearance and the bullet colour below.
		ViewStyleHelper.applyTextViewStyleAligned(label, source.getStyle(id), source.getAlign(id));

		String content = source.getText(id);

		boolean isBlank = StringUtil.isBlank(content);
		// Enabled labels get a coloured bullet: superscript after text, or full size on its own
		// when blank. For "Name" the markup becomes "Name<font color='…'>
		// <sup>&#9679;</sup></font>".
		String appHintSymbol = isBlank ? "&#9679;" : "<sup>&#9679;</sup>";
		// Null content counts as empty, so an enabled blank label shows just the full-size bullet;
		// a disabled label gets plain text, not HTML, and no bullet.
		label.setText(isEnabled ? Html.fromHtml((content == null ? "" : content) + "<font color='" + ColorUtils.toHexString(source.getStyle(id).getColor())
				+ "'> " + appHintSymbol + "</font>") : content);

		// Hide label if the descriptionDisplay level hides it, or if it is empty and no symbol is shown
		label.setVisibility(
				(ByteCodeRules.isValidSuffix((byte) 5, descriptionDisplay) || (isBlank && !isEnabled)) ?
						View.GONE : View.VISIBLE);
	}

	public static void bindIconView(LinkItemView iconView, IconDataSource source, int id) {

		// Icon, text, font, alignment and enabled state go to the view in one bind call; the
		// background colour is passed along with its isBackgroundEnabled flag.
		iconView.bind((Bitmap) source.getIcon(id), source.getText(id), source.getFontStyle(id),
				source.getAlignment(id), source.isEnabled(id));
		ViewStyleHelper.setBackgroundIfEnabled(iconView, source.isBackgroundEnabled(id),
				source.getBackgroundColor(id));
		if (AccessibilityHelper.isAccessibilityEnabled()) {
			AccessibilityHelper.setDescription(iconView, source.getText(id), false);
		}

	}

	public static void bindPictureButton(ListTileView v, ButtonDataSource source, int index, Canvas2 vo) {
		// All values come from source at index except the divider colour, which comes from the
		// canvas vo.
		v.bind(source.isEnabled(index), (Bitmap) source.getIcon(index), source.isSelected(index),
				source.getColors(index), source.getTitle(index), source.getFontStyle(index),
				source.getAlignment(index), source.getSubtitle(index), source.getSubtitleStyle(index),
				source.getSubtitleAlignment(index), vo.getDividerColor(), source.getDescription(index),
				source.isHighlighted(index));

	}

	public static void bindTextView(TextView textView, TextDataSource source, int id) {
		String contents = source.getText(id);
		textView.setText(contents);

		// The background uses the source's corner style with the small corner radius from
		// UiDimens.
		ViewStyleHelper.setBackgroundDrawable(textView, source.isBackgroundEnabled(id),
				source.getBackgroundColor(id), source.getCornerStyle(id), UiDimens.cornerRadiusSmall);
		ViewStyleHelper.applyTextViewStyleAligned(textView, source.getFontStyle(id), source.getAlignment(id));

		// Visibility is judged on the text the view now holds, so null content, which a TextView
		// shows as empty, hides the view.
		textView.setVisibility(
				StringUtil.isBlank(textView.getText().toString()) ? View.GONE : View.VISIBLE);

		if (AccessibilityHelper.isAccessibilityEnabled()) {
			AccessibilityHelper.makeAccessible(textView);
		}
	}

	public static void bindCheckBoxWithText(SelectionItemView view, CheckBoxDataSource source, int index,
	                                        ValueSource valueSource,
	                                        Canvas2 canvas) {
		// A fresh check-state drawable is built on each bind, so the enabled look follows
		// isEnabled(index).
		view.setButtonDrawable(
				app.ui.style.ViewFactory.createCheckableStateDrawable(false, valueSource, canvas, source.isEnabled(index), false));

		view.refresh(source.isChecked(index), source.isEnabled(index), (Bitmap) source.getIcon(index),
				source.getFontStyle(index), source.getAlignment(index));
		view.getSelectionItemTextView().setText(source.getText(index));

		// Here updateDescription is called, where creation used addDescriptionView.
		view.updateDescription(source.getDescription(index), source.getDescriptionAlign(index),
				source.getDescriptionStyle(index));
		ViewStyleHelper.setBackgroundIfEnabled(view, source.isBackgroundEnabled(index),
				source.getBackgroundColor(index));

	}

	public static void bindProgressView(ButtonView view, ProgressDataSource source, int id) {
		// All binding is done by the view's own bindItem.
		view.bindItem(source, id);
	}

	/**
	 * binds the text of a simple label and hides the label when the text is blank
	 */
	public static void bindSimpleLabel(ValueTextView label, SimpleLabelDataSource source, int app) {
		ViewStyleHelper.applyTextViewStyleAligned(label, source.getFontStyle(app), source.getAlignment(app));

		String text = source.getText(app);
		label.setText(text);

		// Hidden whenever StringUtil.isBlank reports the text blank and shown otherwise, so
		// binding non-blank text again brings the label back.
		label.setVisibility(StringUtil.isBlank(text) ? View.GONE : View.VISIBLE);
	}

	public static void bindDetailLabel(ValueTextView label, DetailDataSource source, int index) {
		ViewStyleHelper.applyTextViewStyleAligned(label, source.getFontStyle(index), source.getAlignment(index));

		String text = source.getText(index);
		label.setText(text);

		// Same visibility rule as bindSimpleLabel, applied to the detail text.
		label.setVisibility(StringUtil.isBlank(text) ? View.GONE : View.VISIBLE);
	}
}
